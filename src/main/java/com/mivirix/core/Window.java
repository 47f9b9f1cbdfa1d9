package com.mivirix.core;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base class for screens on the WindowStack; every hook defaults to doing nothing.
 */
public class Window
{	/* ------------------------------------------------------------------------------------------ */
	/* --- CONSTANTS -------------------------------------------------------------------------- */
	
	public static final int	MENU_NULL	= 0;
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- METHODS ---------------------------------------------------------------------------- */
	
	
	/**
	 * Process event from the event queue.
	 * 
	 * @param	e	Event instance. The event can be deleted by the caller after the call so the
	 * 				method implementation must not store references to this object.
	 */
	public void processEvent( Event e )
	{	/* NOP */
	}
	
	/**
	 * Update the window's logic when the window is not on top of the window stack but it needs
	 * to update background content.
	 * 
	 * @param	deltaTimeMillis	Ellapsed time in millis since last update
	 */
	public void pasiveUpdate( int deltaTimeMillis )
	{	/* NOP */
	}
	
	/**
	 * Update the window's logic. This method is only called when the window is situated at the top
	 * of the window stack.
	 * 
	 * @param	deltaTimeMillis	Ellapsed time in millis since last update
	 */
	public void update( int deltaTimeMillis )
	{	/* NOP */
	}
	
	/**
	 * Draw the window's content. This method is only called when the window is situated at the top
	 * of the window stack.
	 * 
	 * @param	gl	GL context to draw with
	 */
	public void draw( GL10 gl )
	{	/* NOP */
	}

	/**
	 * Return the native menu resource id.
	 */
	public int getMenu()
	{	return MENU_NULL;
	}
}
