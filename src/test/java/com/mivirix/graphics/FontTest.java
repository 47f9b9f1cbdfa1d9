/*
 * Loads font_medium from the app's raw resources and checks that text with an emoji between two
 * spaces measures the same as the text with the emoji removed.
 */
package com.mivirix.graphics;

import static org.junit.Assert.assertEquals;

import com.mivirix.lib.FontLib;
import com.mivirix.lib.TextureLib;
import com.mivirix.math.Point2D;
import com.mivirix.stubs.StubGL;
import com.mivirix.tileland.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontTest {

	@Test
	public void measuresEveryCharacterAfterAnEmoji() throws Exception {
		TextureLib texLib = new TextureLib(RuntimeEnvironment.getApplication(), R.raw.tileland_img);
		Font font = new Font("font_medium", new FontLib(RuntimeEnvironment.getApplication(), R.raw.tileland_fon, texLib));
		Point2D plain = new Point2D();
		Point2D withEmoji = new Point2D();
		// The font has no glyph for the emoji, which adds no width.
		font.getTextSize("Bye  now", plain);
		// The emoji is a surrogate pair, two chars for one code point; equal sizes show neither
		// char adds width nor upsets the characters after it.
		font.getTextSize("Bye \uD83D\uDE00 now", withEmoji);
		assertEquals(plain.x, withEmoji.x);
		assertEquals(plain.y, withEmoji.y);
		texLib.destroy(StubGL.create());
	}
}
