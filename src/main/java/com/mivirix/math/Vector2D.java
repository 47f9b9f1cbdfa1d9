/*
 * A mutable 2D vector with length, angle and normalization helpers, plus static products that take
 * vectors as arguments.
 */
package com.mivirix.math;

public final class Vector2D {
	// Data fields
	public float x;
	public float y;

	// Public methods
	public Vector2D() {
	}
	
	public Vector2D(float px, float py) {
		x = px;
		y = py;
	}

	public Vector2D(Vector2D v) {
		x = v.x;
		y = v.y;
	}
	
	public void setState(Vector2D v) {
		x = v.x;
		y = v.y;
	}
	
	public void normalize() {
		float len = (float) java.lang.Math.sqrt(x * x + y * y);
		if (len < Math.EPSILON) {
			len = 100000.0f;
		} else {
			len = 1.0f / len;
		}
		x *= len;
		y *= len;
	}
	
	public void normalized(Vector2D result) {
		result.x = x;
		result.y = y;
		result.normalize();
	}
	
	public float module() {
		return (float) java.lang.Math.sqrt(x * x + y * y);
	}
	
	public float angle() {
		float a;
		// Angle in degrees in [0, 360): (1, 0) gives 0, (0, 1) gives 270 and (0, -1) gives 90.
		a = Math.RAD2DEG * (float) java.lang.Math.atan2(x, y) - 90.0f;
		if (a < 0.0f) {
			a += 360.0f;
		}
		return a;
	}
	
	public void setAngleAndModule(float a, float m) {
		// Negating the angle makes this the inverse of angle(): 90 with module 1 gives (0, -1).
		a = -a * Math.DEG2RAD;
		x = m * (float) java.lang.Math.cos(a);
		y = m * (float) java.lang.Math.sin(a);
	}
	
	// Static methods
	
	public static float DotProduct(Vector2D v1, Vector2D v2) {
		return (v1.x * v2.x + v1.y * v2.y);
	}

	public static void CrossProduct(Vector2D v1, Vector2D v2, Vector2D result) {
		result.x = v1.y * v2.x;
		result.y = v1.x * v2.y;
	}
}
