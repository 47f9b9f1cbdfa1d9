/*
 * Runs GLView in a Robolectric activity with the test thread as the GL thread: frames calls the
 * renderer GLView gave GLSurfaceView, while game steps run on the loop thread. Steps, events,
 * transfers and draws all land in mLog, whose order the tests check.
 */
package com.mivirix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mivirix.stubs.StubGL;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** GLView on its own: a recording game in an activity that shows the view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class GLViewTest {

	private final List<String> mLog = new ArrayList<>();
	/**
	 * Volatile because the loop thread writes it and the test thread polls its state.
	 */
	private volatile Thread mLoopThread;
	private volatile boolean mInStep;
	private int mSteps;
	private ActivityController<Activity> mController;
	private GLView mView;
	private GLSurfaceView.Renderer mGLRenderer;
	private final GL10 mGL = StubGL.create();

	private final Window mTop = new Window() {
		@Override
		public void processEvent(Event e) {
			mLog.add("event " + e.type + " " + e.x + "," + e.y);
		}
	};

	/** One game step: takes the events for the top window and, on step 2, queues a transfer. */
	private final Loop.GameIterator mGame = () -> {
		mLoopThread = Thread.currentThread();
		mInStep = true;
		mSteps++;
		WindowStack.ProcessEvents();
		if (mSteps == 2) {
			Core.RequestDeferredTransfer(gl -> mLog.add("transfer at step " + mSteps));
		}
		mInStep = false;
	};

	private final GLView.Renderer mRenderer = new GLView.Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// A draw while the iterator is mid-step would get this suffix; the expected logs never
			// have it.
			mLog.add("draw step " + mSteps + (mInStep ? " during a step" : ""));
		}
	};

	@Before
	public void showView() {
		mController = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = mController.get();
		// Set up before the view exists, since GLView's surface size and touch mapping use
		// Device's conversions.
		Device.Init(activity);
		mView = new GLView(activity, mGame);
		mView.setRenderer(mRenderer);
		activity.setContentView(mView);
		// A plain activity does not pass its lifecycle to the view, so it is resumed here; without
		// mResumed the first frame would not start the loop.
		mView.onResume();
		WindowStack.ShowWindow(mTop);
		// The GL thread's part, played eagerly: it asks to draw as often as it can.
		try {
			// The field holds the wrapper setRenderer passed up, not mRenderer, so frames run
			// through the lock-step code.
			Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
			f.setAccessible(true);
			mGLRenderer = (GLSurfaceView.Renderer) f.get(mView);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		mGLRenderer.onSurfaceCreated(mGL, null);
		mGLRenderer.onSurfaceChanged(mGL, 320, 480);
	}

	@After
	public void closeView() {
		WindowStack.CloseWindow();
		mController.pause().stop().destroy();
	}

	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			mGLRenderer.onDrawFrame(mGL);
		}
	}

	@Test
	public void drawsEachStepOnceWhileTheLoopWaitsAndTransfersFirst() {
		// The first frame only starts the loop, so four frames draw three steps; step 2's transfer
		// is uploaded before its draw, and the queue ends empty.
		frames(4);
		assertEquals(List.of("draw step 1", "transfer at step 2", "draw step 2", "draw step 3"), mLog);
		assertEquals(0, Core.mTransferList.size());
	}

	@Test(timeout = 10000)
	public void pausesAndResumesTheLoopWaitingForItsFrame() {
		frames(3);
		// The loop has asked for its next frame and waits in syncRender.
		while (mLoopThread.getState() != Thread.State.WAITING) {
			Thread.yield();
		}
		// Halts the loop; each later frame only clears and returns, as the loop is not running and
		// the view is not resumed.
		mView.onPause();
		int steps = mSteps;
		List<String> log = new ArrayList<>(mLog);
		frames(3);
		assertEquals(steps, mSteps);
		assertEquals(log, mLog);
		// The first frame after this only resumes the loop, so three frames draw the next two
		// steps.
		mView.onResume();
		frames(3);
		log.add("draw step " + (steps + 1));
		log.add("draw step " + (steps + 2));
		assertEquals(log, mLog);
	}

	@Test
	public void touchReachesTheTopWindowInBaseSpace() {
		// Two frames start the loop and draw step 1, so the loop is stepping when the touch
		// arrives.
		frames(2);
		long now = SystemClock.uptimeMillis();
		// A 480x800 screen shows the 320x480 base scaled by 2/3, bottom-aligned: screen y 80 is base 0.
		mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 440, 0));
		// Traced: x 240 × 2/3 = 160, y (440 − 80) × 2/3 = 240; these frames let the loop run steps
		// whose ProcessEvents hands the queued event to mTop.
		frames(2);
		assertTrue(mLog.toString(), mLog.contains("event 1000 160.0,240.0"));
	}
}
