package com.mivirix.math;

/**
 * This class defines an interpolation function mapped to values of one 
 * parameter.
 */
public abstract class Interpolator1D extends Interpolator {
	// Main methods
	/**
	 * This method interpolates the 1-dimensional values according to the 
	 * normalization, mapping and the input data. The interpolation range 
	 * can be obtained through the interpolationRange method.
	 * 
	 * @param normalization Data normalization type. This can be NORMALIZED for
	 *              data in the 0 to 1 range or UNNORMALIZED for data greater 
	 *              than 1.
	 * @param mapping Defines how to map the interpolation values outside the
	 *              defined range. This can be set to either CLAMP, MODULE or 
	 *              PINGPONG. When CLAMP is set, all values outside the range
	 *              return the value stored at the previous range extremum for
	 *              the supplied data. MODULE interpolation wraps around the
	 *              range for the values on both ends. PINGPONG does the same
	 *              but in this case it changes the direction of the range when
	 *              the end is reached.
	 * @param data The position along the interpolation range.
	 *              
	 * @return The interpolated value.
	 */
	public abstract float interpolate(int normalization, int mapping, float data);
}
