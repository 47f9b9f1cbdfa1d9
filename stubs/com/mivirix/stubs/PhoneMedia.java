/*
 * Stand-in for the phone's media player. Robolectric's MediaPlayer plays only the data sources it
 * has been told about (MediaPlayer.create returns null for any other), so register() tells it about
 * raw WAV resources, each with the duration read from the file's header. As its shadow (set in
 * robolectric.properties) it also keeps one playback event pending at a time: Robolectric's own
 * shadow schedules a looping track's restart twice, doubling its events at every loop.
 */
package com.mivirix.stubs;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class PhoneMedia extends ShadowMediaPlayer {

	@Override
	public void postEventDelayed(MediaEvent event, long delay) {
		// Unlike ShadowMediaPlayer, any media event still queued is dropped first, so only the
		// newest stays pending.
		try {
			java.lang.reflect.Field handler = ShadowMediaPlayer.class.getDeclaredField("handler");
			handler.setAccessible(true);
			((Handler) handler.get(this)).removeMessages(MEDIA_EVENT);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.postEventDelayed(event, delay);
	}

	public static void register(Context context, int... rawIds) {
		for (int id : rawIds) {
			ShadowMediaPlayer.addMediaInfo(
					DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo(durationMillis(context, id), 0));
		}
	}

	private static int durationMillis(Context context, int id) {
		byte[] header = new byte[44];
		try (InputStream in = context.getResources().openRawResource(id)) {
			new DataInputStream(in).readFully(header);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Canonical WAV header: bytes per second at 28, data size at 40, little-endian.
		long byteRate = littleEndian(header, 28);
		long dataSize = littleEndian(header, 40);
		return (int) (dataSize * 1000 / byteRate);
	}

	private static long littleEndian(byte[] b, int at) {
		return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
	}
}
