/*
 * Stand-in for the phone's OpenGL ES 1.0 driver (GL10), which does not exist under Robolectric.
 * Every call does nothing and returns zero, false or null, except glGenTextures, which hands out
 * fresh texture names as a driver does.
 */
package com.mivirix.stubs;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class StubGL {

	private StubGL() {
	}

	public static GL10 create() {
		final int[] nextName = { 1 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glGenTextures")) {
						int n = (Integer) args[0];
						for (int i = 0; i < n; i++) {
							// The put advances the buffer's position, unlike Android's GL10, which
							// writes without moving it.
							if (args[1] instanceof IntBuffer) {
								((IntBuffer) args[1]).put(nextName[0]++);
							} else {
								((int[]) args[1])[(Integer) args[2] + i] = nextName[0]++;
							}
						}
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) {
						return false;
					}
					if (type == int.class) {
						return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : 0;
					}
					return method.getName().equals("equals") ? proxy == args[0] : null;
				});
	}
}
