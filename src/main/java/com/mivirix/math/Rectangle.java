package com.mivirix.math;

public final class Rectangle {
	// Data fields
	public int x;
	public int y;
	/**
	 * There are no getters; a zero or negative size contains no point.
	 */
	private int mWidth;
	private int mHeight;

	// Public methods
	public Rectangle(int px, int py, int width, int height) {
		x = px;
		y = py;
		mWidth = width;
		mHeight = height;
	}

	public boolean collidesWith(int px, int py) {
		// Left and top edges are inside, right and bottom edges outside.
		return (px >= x) && (px < x + mWidth) && (py >= y) && (py < y + mHeight);
	}
}
