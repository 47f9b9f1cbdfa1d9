/*
 * Draws a sprite on a proxy GL10 that tracks only the 2D affine part of the modelview matrix and
 * reports the pixel box its vertices land in, then checks that a sprite marked as stored rotated
 * in the atlas covers the same box as the upright one.
 */
package com.mivirix.graphics;

import static org.junit.Assert.assertArrayEquals;

import com.mivirix.lib.SpriteLib;
import com.mivirix.lib.TextureLib;
import com.mivirix.math.RefSystem2D;
import com.mivirix.stubs.StubGL;
import com.mivirix.tileland.full.R;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {

	/** Draws the sprite on a GL10 that keeps the 2D part of the modelview matrix; returns the box drawn. */
	private static int[] drawnBox(Sprite sprite, RefSystem2D refSys) {
		int[] box = new int[4];
		ArrayDeque<float[]> stack = new ArrayDeque<>();
		// Row-major 2x3 affine matrix a0 a1 a2 over a3 a4 a5, starting as identity; held in a
		// one-element array so the lambda can replace it on pop.
		float[][] m = { { 1, 0, 0, 0, 1, 0 } };
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					float[] a = m[0];
					switch (method.getName()) {
					case "glPushMatrix":
						stack.push(a.clone());
						break;
					case "glPopMatrix":
						m[0] = stack.pop();
						break;
					case "glTranslatef": {
						float x = (Float) args[0], y = (Float) args[1];
						// The offset goes through the current linear part before it is added to
						// the translation column, post-multiplying as glTranslatef does.
						a[2] += a[0] * x + a[1] * y;
						a[5] += a[3] * x + a[4] * y;
						break;
					}
					case "glRotatef": {
						// Post-multiplies a rotation about z by the angle in degrees: each new
						// column is built from the two old ones with cos and sin.
						double r = Math.toRadians((Float) args[0]);
						float c = (float) Math.cos(r), s = (float) Math.sin(r);
						float a0 = a[0], a1 = a[1], a3 = a[3], a4 = a[4];
						a[0] = a0 * c + a1 * s;
						a[1] = -a0 * s + a1 * c;
						a[3] = a3 * c + a4 * s;
						a[4] = -a3 * s + a4 * c;
						break;
					}
					case "glDrawArrays": {
						box[0] = box[1] = Integer.MAX_VALUE;
						box[2] = box[3] = Integer.MIN_VALUE;
						for (int v = (Integer) args[1]; v < (Integer) args[1] + (Integer) args[2]; v++) {
							// Reads x and y at a stride of four floats per vertex from Drawable's
							// shared buffer, starting at the first vertex glDrawArrays was given.
							float x = Drawable.mBuffer.get(4 * v), y = Drawable.mBuffer.get(4 * v + 1);
							int px = Math.round(a[0] * x + a[1] * y + a[2]), py = Math.round(a[3] * x + a[4] * y + a[5]);
							box[0] = Math.min(box[0], px);
							box[1] = Math.min(box[1], py);
							box[2] = Math.max(box[2], px);
							box[3] = Math.max(box[3], py);
						}
						break;
					}
					default:
					}
					return null;
				});
		sprite.drawIntoScene(refSys, gl);
		return box;
	}

	@Test
	public void rotatedAtlasDataDrawsWhereUnrotatedDataDoes() throws Exception {
		TextureLib texLib = new TextureLib(RuntimeEnvironment.getApplication(), R.raw.tileland_img);
		SpriteLib sprLib = new SpriteLib(RuntimeEnvironment.getApplication(), R.raw.tileland_spr, texLib);
		RefSystem2D refSys = new RefSystem2D(100, 50, 0);
		// machine_slot is 72x8; the anchor is moved to the reference system's origin.
		Sprite upright = new Sprite("machine_slot", sprLib);
		upright.setAnchor(10, 3);
		// Worked box: origin 100,50 minus anchor 10,3 gives 90,47; adding the 72x8 size gives
		// 162,55.
		assertArrayEquals(new int[] { 90, 47, 162, 55 }, drawnBox(upright, refSys));
		upright.destroy();
		// The same sprite stored turned on its side in the atlas.
		sprLib.getSprite(sprLib.loadSprite("machine_slot")).isRotated = true;
		// The flag is set on the library's entry before this Sprite is built from it.
		Sprite rotated = new Sprite("machine_slot", sprLib);
		rotated.setAnchor(10, 3);
		assertArrayEquals(new int[] { 90, 47, 162, 55 }, drawnBox(rotated, refSys));
		rotated.destroy();
		texLib.destroy(StubGL.create());
	}
}
