package com.mivirix.math;

import com.mivirix.util.PooledDoubleLinkedList;

/**
 * Piecewise linear interpolator where each value is placed at the cumulative absolute difference
 * from the first value.
 */
public final class LinearInterpolator1D extends Interpolator1D {
	// Private structures
	
	/**
	 * This structure stores a single node for the interpolation list.
	 */
	private static final class Node {
		public float value;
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
			return new Node();
		}
		
		@Override
		protected void clearElement(Node element, Object param) {
		}
		
		@Override
		protected void destroyElement(Node element, Object param) {
		}
	}

	// Data fields
	private NodeList mList;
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

	public void add(float value) {
		float dist = 0.0f;
		Node node = mList.back();
		if (node != null) {
			dist = java.lang.Math.abs(value - node.value);
			// Values closer than EPSILON to the previous one are dropped so no segment has zero
			// length, which would divide by zero in interpolate.
			if (dist < Math.EPSILON) {
				return;
			}
			// Distance is cumulative: adding 2, 5, 3 gives distances 0, 3, 5.
			dist += node.distance;
		}
		Node newNode = mList.push_back();
		newNode.value = value;
		newNode.distance = dist;
	}
	
	@Override
	public float interpolate(int normalized, int method, float distance) {
		float result;
		int nNodes = mList.size();
		float intRange;
		
		if (nNodes <= 0) {
			throw new IllegalStateException("LinearInterpolator1D: No values to "
					+ "interpolate");
		}
		
		// Normal interpolation range
		intRange = mList.back().distance;
		
		// Compute normalized distance to interpolate
		switch (normalized) {
		case NORMALIZED:
			// NORMALIZED input 0..1 is scaled to the range: with range 5, 0.4 maps to 2.
			distance = distance * intRange;
			break;
		case UNNORMALIZED:
			break;
		default:
			throw new IllegalArgumentException("LinearInterpolator1D: Invalid "
					+ "normalization type");
		}
		
		// Apply interpolation method and interpolate result
		Node n1, n2;
		
		switch (method) {
		// Clamping
		case CLAMP:
			// Distance < 0
			if (distance < Math.EPSILON) {
				result = mList.front().value;
				break;
			}
			// Distance > MAX
			if (distance >= intRange) {
				result = mList.back().value;
				break;
			}
			// Otherwise: interpolate
			n1 = mIterator.first();
			n2 = mIterator.next();
			while (n2 != null) {
				if (n2.distance >= distance) {
					break;
				}
				n1 = n2;
				n2 = mIterator.next();
			}
			if (n2 == null) { // Should never happen
				result = mList.back().value;
			}
			else {
				// With nodes (value 2, distance 0) and (5, 3), distance 2 gives 2 + 3 * 2/3 = 4.
				result = n1.value + (n2.value - n1.value) *
					((distance - n1.distance) / (n2.distance - n1.distance));
			}
			break;
		// Pingpong and Module mapping are not implemented
		case MODULE: // Actually, this is the same as pingpong for now
		case PINGPONG:
			// MODULE and PINGPONG both return the first value.
			result = mList.front().value;
			break;
		default:
			throw new IllegalArgumentException("LinearInterpolator1D: Invalid "
					+ "mapping type");
		}

		return result;
	}

	// Constructors
	public LinearInterpolator1D() {
		// Create the node lists
		mList = new NodeList();

		// Create element iterators
		mIterator = mList.new Iterator();
	}
}
