/*
 * Records each glClear mask while an empty Scene is drawn twice, first with its last argument
 * true, then false.
 */
package com.mivirix.graphics;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

public class SceneTest {

	@Test
	public void keepsTheColorBufferWhenAsked() {
		List<Integer> clears = new ArrayList<>();
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glClear")) {
						clears.add((Integer) args[0]);
					}
					return null;
				});
		Scene scene = new Scene();
		scene.draw(null, gl, true);
		scene.draw(null, gl, false);
		// True clears color and depth, false only depth, so what is already in the color buffer
		// stays.
		assertEquals(List.of(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT, GL10.GL_DEPTH_BUFFER_BIT), clears);
	}
}
