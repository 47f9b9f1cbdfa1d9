package com.mivirix.core;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Key-value store kept in the Activity's private preferences; every call needs Init first, or it
 * throws NullPointerException.
 */
public final class PersistentState
{


	/**
	 * Holds the activity until Destroy, so Destroy must run when the activity goes away.
	 */
	private static Activity msActivity = null;
	
	
	public static synchronized void Init( Activity activity )
	{	/* Save activity reference */
		// Calling Init again swaps in the new activity; getPreferences names the file after the
		// activity class.
		msActivity = activity;
	}
	
	public static synchronized void Destroy()
	{	/* Clear activity reference */
		// Any read or write after this throws NullPointerException.
		msActivity = null;
	}

	public static synchronized void WriteBoolean( String fieldName, boolean value )
	{	/* Open shared preferences */
		// Each write opens an editor and commits at once, writing to disk on the calling thread.
		SharedPreferences settings = msActivity.getPreferences( Activity.MODE_PRIVATE );
		
		/* Write value & commit changes */
		SharedPreferences.Editor editor = settings.edit();
		// A key written before under another type makes the typed read throw ClassCastException.
		editor.putBoolean( fieldName, value );
		editor.commit();
	}
	
	public static synchronized boolean ReadBoolean( String fieldName, boolean defaultValue )
	{	/* Open shared preferences */
		SharedPreferences settings = msActivity.getPreferences( Activity.MODE_PRIVATE );
		
		/* Read value and return */
		return settings.getBoolean( fieldName, defaultValue );
	}

	public static synchronized void WriteInt( String fieldName, int value )
	{	/* Open shared preferences */
		SharedPreferences settings = msActivity.getPreferences( Activity.MODE_PRIVATE );
		
		/* Write value & commit changes */
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt( fieldName, value );
		editor.commit();
	}
	
	public static synchronized int ReadInt( String fieldName, int defaultValue )
	{	/* Open shared preferences */
		SharedPreferences settings = msActivity.getPreferences( Activity.MODE_PRIVATE );
		
		/* Read value and return */
		return settings.getInt( fieldName, defaultValue );
	}

	public static synchronized void WriteString( String fieldName, String value )
	{	/* Open shared preferences */
		SharedPreferences settings = msActivity.getPreferences( Activity.MODE_PRIVATE );
		
		/* Write value & commit changes */
		SharedPreferences.Editor editor = settings.edit();
		editor.putString( fieldName, value );
		editor.commit();
	}
	
	public static synchronized String ReadString( String fieldName, String defaultValue )
	{	/* Open shared preferences */
		SharedPreferences settings = msActivity.getPreferences( Activity.MODE_PRIVATE );
		
		/* Read value and return */
		return settings.getString( fieldName, defaultValue );
	}

	
}
