/*
 * Reads the device id and display size from an Activity, then maps screen pixel coordinates into a
 * fixed 320 by 480 base space. Init must run before the converters; until then the ratio is zero
 * and every conversion returns zero.
 */
package com.mivirix.core;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public final class Device
{	/* ------------------------------------------------------------------------------------------ */
	/* --- CLASS CONSTANTS -------------------------------------------------------------------- */
	
	public static final int	BASE_SCREEN_WIDTH	= 320;
	public static final int	BASE_SCREEN_HEIGHT	= 480;
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- CLASS ATTRIBUTES ------------------------------------------------------------------- */
	
	/* UDID string */
	public static String msUDIDString = null;
	
	/* Screen dimensions */
	public static int msScreenWidth = 0, msScreenHeight = 0;
	
	/* Screen-to-base ratio */
	private static float msScreenToBaseRatio;
	private static int msScreenToBaseYOffset = 0;
	
	
	/* ------------------------------------------------------------------------------------------ */
	/* --- CLASS METHODS ---------------------------------------------------------------------- */

	
	/* Init */
	public static void Init( Activity activity )
	{	/* Load UDID string */
		TelephonyManager telManager = (TelephonyManager)activity.getSystemService( Activity.TELEPHONY_SERVICE );
		msUDIDString = telManager.getDeviceId();
	
		/* Load screen width and height */
		DisplayMetrics dm = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics( dm );
    	msScreenWidth = dm.widthPixels;
    	msScreenHeight = dm.heightPixels;
    	
    	/* Calculate screen-to-base ratio */
    	float xRatio	= ((float)BASE_SCREEN_WIDTH) / msScreenWidth;
    	// On a 480 by 800 screen, xRatio is 320/480 = 0.667 and yRatio is 480/800 = 0.6.
    	float yRatio	= ((float)BASE_SCREEN_HEIGHT) / msScreenHeight;
    	// The larger ratio wins, 0.667 in the example, so the full screen width maps onto the base
    	// width of 320. The offset then comes out as 480/0.667 - 800 = -80 screen pixels.
    	msScreenToBaseRatio	= (xRatio > yRatio)? xRatio : yRatio;
    	
    	/* Calculate screen-to-base Y offset */
    	msScreenToBaseYOffset	= (int)(((float)BASE_SCREEN_HEIGHT) / msScreenToBaseRatio - msScreenHeight);
	}
	
	/* Destroy */
	public static void Destroy()
	{	/* Clear UDID string */
		// Only the id is cleared; the screen size and ratio keep their values.
		msUDIDString = null;
	}
	
	
	
	
	/* Getters */
	public static String GetUDIDString() { return msUDIDString; }
	public static int GetScreenWidth() { return msScreenWidth; }
	public static int GetScreenHeight() { return msScreenHeight; }
	public static int ScreenToBaseX( int x ) { return (int)(msScreenToBaseRatio * x); }
	public static float ScreenToBaseX( float x ) { return msScreenToBaseRatio * x; }
	/**
	 * The offset is added before scaling, so the bottom edge of the screen lines up with the
	 * bottom of the base space. In the example, y = 800 gives 0.667 * 720 = 480, and y = 0 gives
	 * about -53, which is above the base area.
	 */
	public static int ScreenToBaseY( int y ) { return (int)(msScreenToBaseRatio * (msScreenToBaseYOffset + y)); }
	public static float ScreenToBaseY( float y ) { return msScreenToBaseRatio * (msScreenToBaseYOffset + y); }
	
	
}
