/*
 * Loads the font_small texture through a context whose raw resource streams return at most 1000
 * bytes per read, runs its deferred upload on a proxy GL10 that captures the glTexSubImage2D pixel
 * buffer, and compares those bytes with the file minus its header.
 */
package com.mivirix.lib;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.mivirix.core.Core;
import com.mivirix.stubs.StubGL;
import com.mivirix.tileland.full.R;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureLibTest {

	@Test
	public void uploadsAllPixelsWhenTheResourceDeliversThemInPieces() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		// Raw resources whose streams hand out at most 1000 bytes per read, as a compressed one may.
		Resources chunked = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				return new FilterInputStream(res.openRawResource(id)) {
					@Override
					public int read(byte[] b, int off, int len) throws java.io.IOException {
						// Any request above 1000 bytes is cut to 1000, so the loader has to keep
						// reading until it has the whole file.
						return super.read(b, off, Math.min(len, 1000));
					}
				};
			}
		};
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return chunked;
			}
		};
		byte[][] uploaded = { null };
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (method.getName().equals("glTexSubImage2D")) {
						// Argument 8 of glTexSubImage2D is the pixel buffer; its backing array is
						// kept for the comparison.
						uploaded[0] = ((ByteBuffer) args[8]).array();
					}
					return null;
				});
		TextureLib texLib = new TextureLib(context, R.raw.tileland_img);
		texLib.loadTexture("font_small");
		// Taken off the queue as GLView does, then run here.
		Core.CancelDeferredTransfer(texLib);
		// The upload runs on the test thread, where the proxy records it.
		texLib.deferredTransfer(gl);
		byte[] file;
		// Read from the unwrapped resources, so this copy does not go through the 1000-byte cap.
		try (InputStream is = res.openRawResource(R.raw.font_small)) {
			file = is.readAllBytes();
		}
		// The file is a 20-byte header followed by the pixels.
		assertArrayEquals(Arrays.copyOfRange(file, 20, file.length), uploaded[0]);
		texLib.destroy(StubGL.create());
	}
}
