/*
 * Static numeric helpers for the math classes: a small tolerance, degree and radian factors,
 * planar distances, and random integers and floats drawn from one shared generator created when
 * the class loads.
 */
package com.mivirix.math;

import java.util.Random;

public final class Math {
	public static final float EPSILON = 0.00001f;

	/**
	 * DEG2RAD is pi/180 and RAD2DEG is 180/pi.
	 */
	public static final float DEG2RAD = 0.0174532925f;
	public static final float RAD2DEG = 57.2957795f;

	// Random number generator
	private static final Random msRandom;

	static {
		msRandom = new Random();
	}

	// Public methods

	public static float Distance(float x0, float y0, float x1, float y1) {
		float dx = x0 - x1;
		float dy = y0 - y1;
		return (float)java.lang.Math.sqrt(dx*dx + dy*dy);
	}

	/**
	 * Skips the square root; enough when distances only need comparing.
	 */
	public static float DistancePow2(float x0, float y0, float x1, float y1) {
		float dx = x0 - x1;
		float dy = y0 - y1;
		return dx*dx + dy*dy;
	}

	public static int RndInt() {
		return msRandom.nextInt();
	}

	public static int RndIntAbs() {
		int i = msRandom.nextInt();
		return (i >= 0) ? i : -i;
	}

	/**
	 * Result lies in 0..maxVal inclusive; MAX_VALUE is handled apart because maxVal + 1 would
	 * overflow.
	 */
	public static int RndInt(int maxVal) {
		if (maxVal < 0) {
			return 0;
		} else if (maxVal == Integer.MAX_VALUE) {
			return RndIntAbs();
		} else {
			return msRandom.nextInt(maxVal + 1);
		}
	}

	public static int RndInt(int minVal, int maxVal) {
		// Inclusive range: (2, 5) draws nextInt(4) in 0..3 and returns 2..5; an empty or
		// single-value range returns minVal.
		if (minVal >= maxVal)
			return minVal;
		else {
			return msRandom.nextInt(maxVal - minVal + 1) + minVal;
		}
	}

	public static float RndFloat() {
		final float MaxUint = 2147483648.0f;
		// nextInt(Integer.MAX_VALUE) is at most 2^31 - 2, so dividing by 2^31 gives a value in [0,
		// 1); the second draw picks the sign.
		float r = msRandom.nextInt(Integer.MAX_VALUE) / MaxUint;
		if (msRandom.nextInt(2) == 0) {
			return r * Float.MAX_VALUE;
		} else {
			return -r * Float.MAX_VALUE;
		}
	}

	public static float RndFloatAbs() {
		final float MaxUint = 2147483648.0f;
		float r = msRandom.nextInt(Integer.MAX_VALUE) / MaxUint;
		return r * Float.MAX_VALUE;
	}

	public static float RndFloatNorm() {
		final float MaxUint = 2147483648.0f;
		return msRandom.nextInt(Integer.MAX_VALUE) / MaxUint;
	}

	public static float RndFloat(float maxVal) {
		if (maxVal <= 0.0f) {
			return 0.0f;
		} else {
			final float MaxUint = 2147483648.0f;
			return (msRandom.nextInt(Integer.MAX_VALUE) / MaxUint) * maxVal;
		}
	}

	public static float RndFloat(float minVal, float maxVal) {
		if (minVal >= maxVal)
			return minVal;
		else {
			final float MaxUint = 2147483648.0f;
			float r = msRandom.nextInt(Integer.MAX_VALUE) / MaxUint;
			return minVal + r * (maxVal - minVal);
		}
	}
}
