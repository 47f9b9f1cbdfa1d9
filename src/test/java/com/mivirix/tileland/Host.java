package com.mivirix.tileland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivirix.core.GLView;
import com.mivirix.core.Window;
import com.mivirix.stubs.GLThread;
import com.mivirix.stubs.PhoneMedia;
import com.mivirix.tileland.full.R;
import com.mivirix.util.DoubleLinkedList;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Boots Main on Robolectric as the phone does and drives it frame by frame. */
final class Host {

	/**
	 * Each frame is 20 ms of game time, 50 frames a second.
	 */
	static final int FRAME_MILLIS = 20;

	final ActivityController<Main> controller;
	final Main main;
	final GLView view;
	final GLThread glThread;

	/** The game's saved state (Main's preferences), to preset before a boot or read after. */
	static android.content.SharedPreferences prefs() {
		// Preferences file named after Main; mode 0 is private to the app.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Main.class.getName(), 0);
	}

	/** Boots with these saved flags set (ACHI_* unlocks). */
	static Host withFlags(String... flags) {
		for (String flag : flags) {
			prefs().edit().putBoolean(flag, true).commit();
		}
		return new Host();
	}

	/** The shared action Main hands to TileLand (mode, stage and difficulty of the game to play). */
	TileLand.Action action() {
		return (TileLand.Action) read(Main.class, main, "mAction");
	}

	Host() {
		// The four music tracks are registered before the activity boots.
		PhoneMedia.register(RuntimeEnvironment.getApplication(),
				R.raw.theme_title, R.raw.theme_a, R.raw.theme_b, R.raw.theme_c);
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		view = (GLView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		glThread = new GLThread(view, FRAME_MILLIS);
	}

	private int mFrames;

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			glThread.frame();
			mFrames++;
		}
	}

	/** Game time since the boot. */
	int elapsedMillis() {
		return mFrames * FRAME_MILLIS;
	}

	/** Runs frames until the condition holds; fails after maxMillis of game time. */
	void until(BooleanSupplier condition, int maxMillis) {
		// t is game time. Already true means no frame runs. Otherwise at most maxMillis / 20 + 1
		// frames run, e.g. 11 for 200 ms.
		for (int t = 0; !condition.getAsBoolean(); t += FRAME_MILLIS) {
			if (t > maxMillis) {
				throw new AssertionError("condition not met after " + maxMillis + " ms; top window " + top());
			}
			frames(1);
		}
	}

	void untilTop(Class<? extends Window> type, int maxMillis) {
		until(() -> type.isInstance(top()), maxMillis);
	}

	/** The window on top of the stack, as the loop sees it. */
	@SuppressWarnings("unchecked")
	static Window top() {
		// WindowStack is static; back() is null when the stack is empty, as after close.
		return ((DoubleLinkedList<Window>) read(com.mivirix.core.WindowStack.class, null, "mStack")).back();
	}

	GameWindow game() {
		return (GameWindow) top();
	}

	/** The state of the game on top (GameWindow.STATE_*: 0 playing, 1 win, 2 loose, 5 end, 6 paused). */
	int gameState() {
		return (Integer) read(GameWindow.class, game(), "mState");
	}

	Object board() {
		return read(GameWindow.class, game(), "mBoard");
	}

	/** Whether the board takes taps (its READY state). */
	boolean boardReady() {
		Object board = board();
		// Board state 1 is READY.
		return (Integer) read(board.getClass(), board, "mState") == 1;
	}

	/**
	 * Loads the machine of a game just shown, before it starts (MachineModeA), with these tiles, the
	 * last one ejected first: a test may fix the tile order to make a result certain.
	 */
	void loadMachine(int... tiles) {
		Object machine = read(GameWindow.class, game(), "mMachine");
		write(machine, "mTiles", tiles);
		// The count is written after the tiles and must equal the array length.
		write(machine, "mNumTiles", tiles.length);
	}

	/** A tap on the tile at a row (0..4, top first) and column (0..3) of the board. */
	void tapCell(int row, int col) {
		// Cells are 80 px apart, so row 4, column 0 is tapped at (38, 439).
		tap(38 + 80 * col, 119 + 80 * row);
	}

	/**
	 * Plays the game on top to its end with a machine of one tile type (numTiles of them for a
	 * Normal game's machine, endless for Time attack's): each time the board is ready, takes the
	 * pair at the end of the path.
	 */
	void clearBoard(int numTiles) {
		Object machine = read(GameWindow.class, game(), "mMachine");
		if (machine instanceof MachineModeA) {
			// A fresh array is all zeros: one tile type, so any pair matches.
			loadMachine(new int[numTiles]);
		} else {
			// Keeps the Time attack machine's length but with one tile type. Integer.MAX_VALUE
			// tiles per pow-up means no pow-up ever comes.
			write(machine, "mTiles", new int[((int[]) read(MachineModeB.class, machine, "mTiles")).length]);
			write(machine, "mNumDifferentTiles", 1);
			write(machine, "mTilesPerPowUp", Integer.MAX_VALUE);
		}
		until(() -> {
			if (boardReady()) {
				// The bottom-left pair, row 4, columns 0 and 1.
				tapCell(4, 0);
				tapCell(4, 1);
			}
			// Any state but 0 (playing) ends the game. 300000 ms is 15000 frames.
			return gameState() != 0;
		}, 300000);
	}

	/** Whether the world map on top takes input (its IDLE state), after its fades and walks. */
	static boolean mapIdle() {
		return top() instanceof WorldMapWindow && (Integer) read(WorldMapWindow.class, top(), "mState") == 0;
	}

	/** Opens the title's menu as a tap on the title does. */
	void openTitleMenu() {
		untilTop(TitleWindow.class, 6000);
		// The menu tap comes 60 frames after the title is on top.
		frames(60);
		tap(160, 300);
		frames(2);
	}

	/** Title ▸ Play ▸ Quick play ▸ Play: a quick Normal game on Garden, Easy (needs its unlock). */
	void startQuickPlay() {
		openTitleMenu();
		pick("Play");
		pick("Quick play");
		press(R.id.playButton);
		untilTop(GameWindow.class, 200);
	}

	/** The music track playing (Sound.MUSIC_*), or -1. */
	static int music() {
		int index = (Integer) read(com.mivirix.sound.Sound.class, null, "mMusicIndex");
		android.media.MediaPlayer[] players = (android.media.MediaPlayer[]) read(com.mivirix.sound.Sound.class, null, "mMediaPlayer");
		// A paused or stopped player reads as -1 even while an index is set.
		return (index >= 0 && players[index].isPlaying()) ? index : -1;
	}

	/** Whether the phone vibrates. */
	static boolean vibrating() {
		return shadowOf((android.os.Vibrator) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/** A tap at a point of the 320x480 screen. */
	void tap(float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same time and point make one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A key pressed and released on the phone (BACK, MENU, the D-pad). */
	void key(int keyCode) {
		// The phone hands keys to the window's root view, which offers them to the activity first.
		View root = main.getWindow().getDecorView();
		root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
		root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
		// Runs the work the key posted to the main thread.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog, as the user does. */
	static void press(int buttonId) {
		View button = dialog().findViewById(buttonId);
		// performClick does not check the enabled state, so this keeps presses to what a user
		// could do.
		if (!button.isEnabled()) {
			throw new AssertionError("button is disabled");
		}
		button.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The items of the menu on screen (the latest dialog's list). */
	static java.util.List<String> menu() {
		java.util.List<String> titles = new java.util.ArrayList<>();
		android.widget.ListView list = ((android.app.AlertDialog) dialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()));
		}
		return titles;
	}

	/** Picks an item of the menu on screen, as the user does. */
	static void pick(String title) {
		android.widget.ListView list = ((android.app.AlertDialog) dialog()).getListView();
		int i = menu().indexOf(title);
		if (i < 0) {
			throw new AssertionError(title + " not in " + menu());
		}
		// The item's position also serves as its id.
		list.performItemClick(list.getChildAt(i), i, i);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static Object read(Class<?> type, Object target, String name) {
		try {
			// getDeclaredField finds only fields declared on that exact class, not inherited ones,
			// so callers name the declaring type.
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void write(Object target, String name, Object value) {
		try {
			// Uses the runtime class, so the field must be declared on the object's own class.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Leaves the app for good, as the phone does. */
	void close() {
		// Pause, stop and destroy, in the phone's order.
		controller.pause().stop().destroy();
	}
}
