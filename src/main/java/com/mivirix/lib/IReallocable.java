package com.mivirix.lib;

import javax.microedition.khronos.opengles.GL10;

/**
 * Dynamic allocation callback prototypes. Call this when the 
 * 			surface view is created, invalidated or released.
 */
public interface IReallocable 
{
	/** 
	 * Reallocation function. Here the object must be recreated if necessary.
	 * 			Do not do the actual transfer/allocation here.
	 * 
	 * @param gl
	 * 			OpenGL ES 1.0 context
	 * @return
	 * 			Returns true on success
	 */
	boolean reallocate(GL10 gl);
}
