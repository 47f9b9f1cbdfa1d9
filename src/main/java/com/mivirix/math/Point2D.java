package com.mivirix.math;

public final class Point2D {
	// Data fields
	public int x;
	public int y;

	// Static methods

	public static void Interpolate(Point2D p1, Point2D p2, float delta, Point2D result) {
		// Unclamped, so a delta past 1 goes beyond p2; result may be p1 or p2.
		int x = p1.x + (int) ((p2.x - p1.x) * delta);
		int y = p1.y + (int) ((p2.y - p1.y) * delta);
		// Both values are computed before either is written, so result can alias p1 or p2.
		result.x = x;
		result.y = y;
	}
}
