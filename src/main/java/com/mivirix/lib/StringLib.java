package com.mivirix.lib;

import android.content.Context;

/**
 * String library class. Gives access to the string resources of the
 * application context, which allows supporting multiple languages.
 */
public class StringLib 
{
	//////////////////////////////////
	//            VARIABLES         //
	//////////////////////////////////
	
	// Reference to application context
	private Context mContext;
	
	//////////////////////////////////
	//         CONSTRUCTORS         //
	//////////////////////////////////

	/**
	 * Constructor
	 * 
	 * @param context
	 * 			Context
	 */
	public StringLib(Context context)
	{
		mContext = context;
	}
	
	//////////////////////////////////
	//            PUBLIC            //
	//////////////////////////////////
	
	/**
	 * Free resources
	 */
	public void destroy()
	{
		// After this, getString throws a NullPointerException.
		mContext = null;
	}
	
	/**
	 * Get a string from the application resources
	 * 
	 * @param stringId
	 * 			String resource ID
	 * @return
	 * 			Returns the current value of the string
	 */
	public String getString(int stringId)
	{
		// The returned value follows the context's current locale configuration, so it can change
		// between calls.
		return mContext.getString(stringId);
	}
}
