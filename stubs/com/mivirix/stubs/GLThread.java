/*
 * Stand-in for GLSurfaceView's GL thread, which never gets a surface under Robolectric and so never
 * calls the renderer. It calls the view's own renderer as that thread would (onSurfaceCreated,
 * onSurfaceChanged at the base size, then onDrawFrame once a frame) with the GL10 stand-in, on the
 * caller's thread (Robolectric's main thread). Before each frame it waits until the game loop has
 * asked for it, then moves Robolectric's clock on by a frame and idles the main looper, so the
 * loop's steps, the lock step, the texture transfers and the UI thread's work run as on a phone,
 * and a run is repeatable.
 */
package com.mivirix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

public final class GLThread {

	private final GLSurfaceView mView;
	private final GLSurfaceView.Renderer mRenderer;
	private final GL10 mGL = StubGL.create();
	private final int mFrameMillis;

	public GLThread(GLSurfaceView view, int frameMillis) {
		mView = view;
		mFrameMillis = frameMillis;
		mRenderer = (GLSurfaceView.Renderer) read(GLSurfaceView.class, view, "mRenderer");
		// Unlike GLSurfaceView's GL thread, this passes a null EGLConfig and always a 320x480
		// size, whatever the view's own.
		mRenderer.onSurfaceCreated(mGL, null);
		mRenderer.onSurfaceChanged(mGL, 320, 480);
	}

	/** One displayed frame. */
	public void frame() {
		synchronized (mView) {
			// The view's monitor is the one the loop notifies when it asks for a frame.
			while (flag("mLoopRunning") && !flag("mFrameRequested")) {
				try {
					mView.wait(1000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mFrameMillis));
		mRenderer.onDrawFrame(mGL);
	}

	public GL10 getGL() {
		return mGL;
	}

	private boolean flag(String name) {
		return (Boolean) read(mView.getClass(), mView, name);
	}

	private static Object read(Class<?> type, Object target, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
