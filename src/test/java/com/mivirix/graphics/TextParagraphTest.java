/*
 * Draws a TextParagraph whose text has an emoji between two words on a proxy GL10 that sums the
 * vertex counts of every glDrawArrays call, checking that the glyphs after the unknown character
 * are still drawn.
 */
package com.mivirix.graphics;

import static org.junit.Assert.assertEquals;

import com.mivirix.lib.FontLib;
import com.mivirix.lib.TextureLib;
import com.mivirix.stubs.StubGL;
import com.mivirix.tileland.full.R;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextParagraphTest {

	@Test
	public void drawsEveryCharacterAfterAnEmoji() throws Exception {
		TextureLib texLib = new TextureLib(RuntimeEnvironment.getApplication(), R.raw.tileland_img);
		FontLib fontLib = new FontLib(RuntimeEnvironment.getApplication(), R.raw.tileland_fon, texLib);
		int[] vertices = { 0 };
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glDrawArrays")) {
						vertices[0] += (Integer) args[2];
					}
					return null;
				});
		// The font has no glyph for the emoji, so "Bye" and "now" are drawn: six glyphs of six vertices.
		TextParagraph paragraph = new TextParagraph("Bye \uD83D\uDE00 now", 280, 0, "font_medium", fontLib);
		paragraph.drawIntoScene(null, gl);
		// Three glyphs each for Bye and now at six vertices give 36; stopping at the emoji would
		// leave 18.
		assertEquals(36, vertices[0]);
		paragraph.destroy();
		texLib.destroy(StubGL.create());
	}
}
