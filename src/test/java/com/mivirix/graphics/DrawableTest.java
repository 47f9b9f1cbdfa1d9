/*
 * Fills Drawable's shared float buffer block by block until AllocateMemory throws
 * OutOfMemoryError, then frees every block it got.
 */
package com.mivirix.graphics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DrawableTest {

	@Test
	public void allocationStopsAtTheFloatsTheBufferHolds() {
		List<Integer> blocks = new ArrayList<>();
		try {
			// Fill the shared buffer in blocks of 1024 floats, writing each block as drawables do.
			for (int i = 0; i < 200; i++) {
				int ptr = Drawable.AllocateMemory(1024);
				blocks.add(ptr);
				Drawable.mBuffer.position(ptr);
				Drawable.mBuffer.put(new float[1024]);
			}
			fail("128 KB held 200 blocks of 1024 floats");
		} catch (OutOfMemoryError e) {
			// Each block was written in full, so no more blocks fit than the capacity divided by
			// 1024.
			assertTrue(blocks.size() <= Drawable.mBuffer.capacity() / 1024);
		} finally {
			for (int ptr : blocks) {
				Drawable.FreeMemory(ptr);
			}
		}
	}
}
