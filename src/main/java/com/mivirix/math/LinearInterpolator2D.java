/*
 * Interpolates linearly along a polyline of 2D points, using distance travelled along the line as
 * the parameter. add appends points and records each one's cumulative path length from the first
 * point; interpolate turns a normalized or raw distance into a position by finding the segment
 * that contains it and blending its endpoints. Nodes come from a pooled list where each node owns
 * a Vector2D, so add copies coordinates into an existing vector rather than keeping a reference.
 */
package com.mivirix.math;

import com.mivirix.util.PooledDoubleLinkedList;

public final class LinearInterpolator2D extends Interpolator2D {
	// Private structures
	
	/**
	 * This structure stores a single node for the interpolation list.
	 */
	private static final class Node {
		public Vector2D value;
		/**
		 * Path length from the first node to this one; it never decreases along the list, and the
		 * last node holds the total range.
		 */
		public float distance;
	}

	/**
	 * This class manages the node list.
	 */
	private static final class NodeList extends PooledDoubleLinkedList<Node> {
		// Constructors
		public NodeList() {
			super(null);
		}

		// Protected methods
		@Override
		protected Node createElement(Object param) {
			Node node = new Node();
			// Each pooled node gets its Vector2D once here; add overwrites both x and y, so
			// clearElement has nothing to reset.
			node.value = new Vector2D();
			return node;
		}
		
		@Override
		protected void clearElement(Node element, Object param) {
		}
		
		@Override
		protected void destroyElement(Node element, Object param) {
			element.value = null;
		}
	}

	// Data fields
	private NodeList mList;
	/**
	 * One iterator shared by every interpolate call to walk the list from the front.
	 */
	private PooledDoubleLinkedList<Node>.Iterator mIterator;

	// Public methods
	@Override
	public void destroy() {
		mList.destroy();
		mList = null;
		mIterator.destroy();
		mIterator = null;
	}
	
	@Override
	public void clear() {
		mList.clear();
	}
	
	@Override
	public int elementCount() {
		return mList.size();
	}

	@Override
	public float interpolationRange() {
		Node node = mList.back();
		return (node == null) ? 0.0f : node.distance;
	}

	public void add(float x, float y) {
		float dist = 0.0f;
		Node node = mList.back();
		if (node != null) {
			dist = Math.Distance(x,y, node.value.x,node.value.y);
			// A point within EPSILON of the previous one is dropped, so no segment has near-zero
			// length. Example: adding (0,0), (3,4), (3,10) gives distances 0, 5 and 11.
			if (dist < Math.EPSILON) {
				return;
			}
			dist += node.distance;
		}
		Node newNode = mList.push_back();
		newNode.value.x = x;
		newNode.value.y = y;
		newNode.distance = dist;
	}
	
	@Override
	public void interpolate(int normalized, int method, float distance, 
			Vector2D result) {
		int nNodes = mList.size();
		float intRange;
		
		if (result == null) {
			throw new IllegalArgumentException("LinearInterpolator2D: Invalid "
					+ "result argument");
		}
		if (nNodes <= 0) {
			throw new IllegalStateException("LinearInterpolator2D: No values to "
					+ "interpolate");
		}
		
		// Normal interpolation range
		intRange = mList.back().distance;
		
		// Compute normalized distance to interpolate
		switch (normalized) {
		case NORMALIZED:
			// Maps 0..1 onto 0..total length; with the nodes above, 0.5 becomes 5.5.
			distance = distance * intRange;
			break;
		case UNNORMALIZED:
			break;
		default:
			throw new IllegalArgumentException("LinearInterpolator2D: Invalid "
					+ "normalization type");
		}
		
		// Apply interpolation method and interpolate result
		Node n1, n2;
		float f;
		
		switch (method) {
		// Clamping
		case CLAMP:
			// Distance < 0
			if (distance < Math.EPSILON) {
				// Also catches negative distances, which return the first point.
				n1 = mList.front(); 
				result.x = n1.value.x;
				result.y = n1.value.y;
				break;
			}
			// Distance > MAX
			if (distance >= intRange) {
				n1 = mList.back();
				result.x = n1.value.x;
				result.y = n1.value.y;
				break;
			}
			// Otherwise: interpolate
			n1 = mIterator.first();
			n2 = mIterator.next();
			// Advances until n2 is the first node at or beyond the distance, with n1 just before
			// it; for 5.5 that is n1 at 5 and n2 at 11.
			while (n2 != null) {
				if (n2.distance >= distance) {
					break;
				}
				n1 = n2;
				n2 = mIterator.next();
			}
			if (n2 == null) { // Should never happen
				n1 = mList.back();
				result.x = n1.value.x;
				result.y = n1.value.y;
			}
			else {
				// Fraction along the segment: (5.5 - 5) / (11 - 5) ≈ 0.083, giving (3, 4.5).
				f = (distance - n1.distance) / (n2.distance - n1.distance);
				result.x = n1.value.x + (n2.value.x - n1.value.x) * f;
				result.y = n1.value.y + (n2.value.y - n1.value.y) * f;
			}
			break;
		// Pingpong and Module mapping are not implemented; result is left unchanged
		case MODULE:
		case PINGPONG:
			break;
		default:
			throw new IllegalArgumentException("LinearInterpolator2D: Invalid "
					+ "mapping type");
		}
	}

	// Constructors
	public LinearInterpolator2D() {
		// Create the node lists
		mList = new NodeList();

		// Create element iterators
		mIterator = mList.new Iterator();
	}
}
