package com.mivirix.math;

public abstract class Interpolator {
	// Data constants
	public static final int NORMALIZED = 0;
	public static final int UNNORMALIZED = 1;
	
	/**
	 * Mapping types for positions outside the interpolation range.
	 */
	public static final int CLAMP = 0;
	public static final int MODULE = 1;
	public static final int PINGPONG = 2;
	
	// Public methods
	/**
	 * Releases the memory resources allocated by this object.
	 */
	public abstract void destroy();

	/**
	 * Clears the interpolator for reuse.
	 */
	public abstract void clear();
	
	/**
	 * Returns the number of values to interpolate
	 * 
	 * @return Number of values to interpolate
	 */
	public abstract int elementCount();

	/**
	 * Returns the interpolation range of this object.
	 */
	public abstract float interpolationRange();
}
