/*
 * A mutable record for one input event: a type code, a timestamp and two coordinates. EventQueue
 * copies these fields into an instance supplied by the caller, so a single object can be reused
 * for every event.
 */
package com.mivirix.core;

public final class Event
{	/* ------------------------------------------------------------------------------------------ */
	/* --- FIELDS ----------------------------------------------------------------------------- */
	
	public int		type;
	public int		timestamp;
	/**
	 * Set only by the PushEvent overload that takes coordinates; read them only for event types
	 * pushed with a position.
	 */
	public float	x, y;
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- CONSTANTS -------------------------------------------------------------------------- */
	
	public static final int	EVT_TOUCH_DOWN			= 1000;
	public static final int	EVT_TOUCH_MOVE			= 1001;
	public static final int	EVT_TOUCH_UP			= 1002;
	public static final int	EVT_TOUCH_CANCEL		= 1003;
	
	public static final int	EVT_TRACKBALL_MOVE		= 2000;
	public static final int	EVT_TRACKBALL_DOWN		= 2001;
	public static final int	EVT_TRACKBALL_UP		= 2002;
	
	/**
	 * Each d-pad key has a pair of codes, where the DOWN code is even and the UP code is DOWN + 1.
	 */
	public static final int	EVT_DPAD_KEYUP_DOWN		= 3000;
	public static final int	EVT_DPAD_KEYUP_UP		= 3001;
	public static final int	EVT_DPAD_KEYDOWN_DOWN	= 3002;
	public static final int	EVT_DPAD_KEYDOWN_UP		= 3003;
	public static final int	EVT_DPAD_KEYRIGHT_DOWN	= 3004;
	public static final int	EVT_DPAD_KEYRIGHT_UP	= 3005;
	public static final int	EVT_DPAD_KEYLEFT_DOWN	= 3006;
	public static final int	EVT_DPAD_KEYLEFT_UP		= 3007;
	public static final int	EVT_DPAD_KEYCENTER_DOWN	= 3008;
	public static final int	EVT_DPAD_KEYCENTER_UP	= 3009;
	
	public static final int EVT_NATIVE_GUI_SHOW		= 4000;

}
