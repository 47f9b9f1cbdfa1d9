package com.mivirix.lib;

import javax.microedition.khronos.opengles.GL10;

/**
 * Semidinamic allocation callback prototypes. Call this when the 
 * 			surface view is created and invalidated.
 */
public interface IDeferredLoadable 
{
	/**
	 * Deferred loading, direct VRAM allocation function.
	 * 
	 * @param gl
	 * 			OpenGL ES 1.0 context
	 * @return
	 * 			Returns true on success
	 */
	boolean deferredTransfer(GL10 gl);
}
