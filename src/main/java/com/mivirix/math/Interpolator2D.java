package com.mivirix.math;

/**
 * Interpolator over a path of 2D points, parameterised by distance along the path.
 */
public abstract class Interpolator2D extends Interpolator {
	// Main methods
	/**
	 * This method interpolates the 2-dimensional values of the interpolator(s)
	 * according to the normalization, mapping and the input data. The
	 * interpolation range can be obtained through the interpolationRange
	 * method.
	 *
	 * @param normalization Data normalization type. This can be set to NORMALIZED for
	 *              data in the 0 to 1 range or UNNORMALIZED for data greater than
	 *              1.
	 * @param mapping Defines how to map the interpolation values outside the
	 *              defined range. This can be set to either CLAMP, MODULE or 
	 *              PINGPONG. When CLAMP is set, all values outside the range
	 *              return the value stored at the previous range extremum for
	 *              the supplied data. MODULE interpolation wraps around the
	 *              range for the values on both ends. With PINGPONG the
	 *              interpolation wraps around the range but in this case it
	 *              changes the direction of the range when the limit is reached.
	 * @param data The position along the interpolation range.
	 * @param result The resulting interpolated value.
	 */
	public abstract void interpolate(int normalization, int mapping, float data, Vector2D result);
}
