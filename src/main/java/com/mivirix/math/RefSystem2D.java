/*
 * A 2D frame with a position and a rotation in degrees, caching the rotation's cosine and sine so
 * translate moves along the frame's own rotated axes.
 */
package com.mivirix.math;

/**
 * This class implements a Reference System.
 */
public final class RefSystem2D {
	// Public fields
	public float x;
	public float y;
	public float rot;

	// Data fields
	private float mCos;
	private float mSin;

	// Public methods
	public RefSystem2D() {
		identity();
	}
	
	/**
	 * Rotation is set before translating from the origin, so (px, py) is read in the rotated
	 * frame: with r = 90, (1, 0) lands at (0, -1).
	 */
	public RefSystem2D(float px, float py, float r) {
		setRotation(r);
		x = y = 0.0f;
		translate(px, py);
	}
	
	public RefSystem2D(RefSystem2D refSys) {
		x = refSys.x;
		y = refSys.y;
		rot = refSys.rot;
		mCos = refSys.mCos;
		mSin = refSys.mSin;
	}

	public void setState(RefSystem2D refSys) {
		x = refSys.x;
		y = refSys.y;
		rot = refSys.rot;
		mCos = refSys.mCos;
		mSin = refSys.mSin;
	}
	
	public void identity() {
		x = y = rot = 0.0f;
		mCos = 1.0f;
		mSin = 0.0f;
	}
	
	public void setPosition(float px, float py) {
		x = px;
		y = py;
	}

	public void translate(float dx, float dy) {
		x += dx * mCos + dy * mSin;
		y += -dx * mSin + dy * mCos;
	}

	public void setRotation(float r) {
		rot = r;
		final double radians = rot * Math.DEG2RAD;
		mCos = (float) java.lang.Math.cos(radians);
		mSin = (float) java.lang.Math.sin(radians);
	}

	public void rotate(float r) {
		// Angles accumulate without wrapping to 0..360; the cached cosine and sine are recomputed
		// from the total.
		rot += r;
		final double radians = rot * Math.DEG2RAD;
		mCos = (float) java.lang.Math.cos(radians);
		mSin = (float) java.lang.Math.sin(radians);
	}
}
