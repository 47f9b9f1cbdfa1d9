/*
 * Drives the Adventure path from start to finish through Host. Saved stage values go into the
 * preferences before a boot, the title menus are walked by picking items by name, and the world
 * map, mini intro and game windows are then stepped frame by frame. The helpers chain together:
 * continueWith boots onto an idle map, tapMap and enterStage move the children and enter a stage,
 * and acceptUnlocks answers the dialogs after a win. Each test then checks which windows it
 * reached and the stage values and ACHI_ flags left in the preferences.
 */
package com.mivirix.tileland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.mivirix.graphics.TextParagraph;
import com.mivirix.graphics.Scene;
import com.mivirix.sound.Sound;
import com.mivirix.tileland.full.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdventureTest {

	/**
	 * Every test here assigns it, either directly or through continueWith, before close runs.
	 */
	private Host mHost;

	@After
	public void close() {
		mHost.close();
	}

	/** Boots with these stages saved as cleared and takes Title ▸ Play ▸ Adventure ▸ Continue. */
	private void continueWith(int... cleared) {
		// The preferences are written before Host is built because the boot reads the saved
		// stages; in these tests a value of 1 is what the map treats as cleared.
		for (int stage : cleared) {
			Host.prefs().edit().putInt("stage_" + stage, 1).commit();
		}
		mHost = new Host();
		mHost.openTitleMenu();
		Host.pick("Play");
		Host.pick("Adventure");
		Host.pick("Continue");
		// Continue leaves the map fading or walking, and currentStage and taps are only meaningful
		// once mapIdle holds.
		mHost.until(Host::mapIdle, 8000);
	}

	private int currentStage() {
		// The cast holds only while the world map is on top.
		return ((WorldMapWindow) Host.top()).getCurrentStage();
	}

	/** Taps a point of the map and waits until the children stand still. */
	private void tapMap(float x, float y) {
		mHost.tap(x, y);
		// Two frames let the tap start a walk before mapIdle is tested.
		mHost.frames(2);
		mHost.until(Host::mapIdle, 10000);
	}

	/** Enters the map's current stage with the star and skips the mini intro once it shows. */
	private void enterStage() {
		// These tests tap the star at (160, 440). The 60 frames are 1.2 s of game time at Host's
		// 20 ms a frame, passed before the tap that skips the intro.
		mHost.tap(160, 440);
		mHost.untilTop(MiniIntroWindow.class, 2000);
		mHost.frames(60);
		mHost.tap(160, 240);
		mHost.untilTop(GameWindow.class, 2000);
	}

	/** Answers the unlock dialogs that follow a win, returning their texts. */
	private List<String> acceptUnlocks() {
		List<String> texts = new java.util.ArrayList<>();
		// This waits for either a first dialog or the game window leaving, so a win with no
		// unlocks returns an empty list.
		mHost.until(() -> !(Host.top() instanceof GameWindow) || (Host.dialog() != null && Host.dialog().isShowing()), 10000);
		// Each pass answers a showing dialog, then runs one frame so the next can appear. The loop
		// ends only when the game window is no longer on top.
		while (Host.top() instanceof GameWindow) {
			if (Host.dialog() != null && Host.dialog().isShowing()) {
				texts.add(((TextView) Host.dialog().findViewById(R.id.text_content)).getText().toString());
				Host.press(R.id.buttonOk);
			}
			mHost.frames(1);
		}
		return texts;
	}

	private static int saved(int stage) {
		return Host.prefs().getInt("stage_" + stage, 0);
	}

	@Test
	public void newGameAsksBeforeLosingProgressAndContinueGoesToTheMap() {
		// Stages 0 and 3 are cleared but stage 1 is not, so Continue opens on stage 1, and stage
		// 3's value shows whether New game wipes it.
		continueWith(0, 3);
		assertEquals(1, currentStage());
		// BACK on the map opens its in-game menu.
		mHost.key(KeyEvent.KEYCODE_BACK);
		assertEquals(List.of("Options", "Help", "Main menu"), Host.menu());
		Host.pick("Main menu");
		mHost.openTitleMenu();
		Host.pick("Play");
		Host.pick("Adventure");
		assertEquals(List.of("New game", "Continue"), Host.menu());
		Host.pick("New game");
		assertEquals(mHost.main.getString(R.string.str_progress_lost),
				((TextView) Host.dialog().findViewById(R.id.text_content)).getText().toString());
		// Declining keeps the save: the title comes back and stage 3 still reads 1.
		Host.press(R.id.buttonNo);
		mHost.frames(10);
		assertTrue(Host.top() instanceof TitleWindow);
		assertEquals(1, saved(3));
		mHost.openTitleMenu();
		Host.pick("Play");
		Host.pick("Adventure");
		Host.pick("New game");
		// Accepting resets both saved stages to 0 and starts the intro slideshow.
		Host.press(R.id.buttonYes);
		mHost.untilTop(SlideshowWindow.class, 200);
		assertEquals(0, saved(0));
		assertEquals(0, saved(3));
	}

	@Test
	public void introShowsItsSlidesForTheirTimeAndATapMovesOnToTheNext() {
		mHost = new Host();
		mHost.openTitleMenu();
		Host.pick("Play");
		Host.pick("Adventure");
		// With no stage saved, only New game is offered.
		assertEquals(List.of("New game"), Host.menu());
		Host.pick("New game");
		mHost.untilTop(SlideshowWindow.class, 200);
		SlideshowWindow intro = (SlideshowWindow) Host.top();
		mHost.frames(60);
		mHost.tap(160, 240);
		// The tap must move the slideshow from slide 0 to slide 1 within 1200 ms of game time.
		mHost.until(() -> (Integer) Host.read(SlideshowWindow.class, intro, "mCurrent") == 1, 1200);
		int start = mHost.elapsedMillis();
		mHost.untilTop(WorldMapWindow.class, 20000);
		// Counted from slide 1, the remaining slides must hold the screen for over 17000 ms, which
		// is more than 850 frames.
		assertTrue(mHost.elapsedMillis() - start > 17000);
		mHost.until(Host::mapIdle, 8000);
		assertEquals(0, currentStage());
	}

	@Test
	public void worldMapOpensOnTheFirstStageNotClearedAndTheChildrenWalkWhereAllowed() {
		continueWith(0, 1);
		// Stage 2 is the first stage not cleared, so the map opens there.
		assertEquals(2, currentStage());
		tapMap(40, 440);
		assertEquals(1, currentStage());
		tapMap(104, 245);
		assertEquals(0, currentStage());
		tapMap(234, 240);
		assertEquals(1, currentStage());
		tapMap(280, 440);
		assertEquals(2, currentStage());
		// Stage 3 lies beyond stage 2, which is not cleared.
		tapMap(248, 264);
		assertEquals(2, currentStage());
		// Entering writes stage 2 and the Normal adventure mode into Main's shared action before
		// the mini intro opens.
		mHost.tap(160, 440);
		mHost.untilTop(MiniIntroWindow.class, 2000);
		assertEquals(2, mHost.action().stage);
		assertEquals(GameWindow.MODE_HISTORY_NORMAL, mHost.action().mode);
	}

	@Test
	public void enteringAStageAsksForTheStyleOnceTimeAttackIsUnlocked() {
		// The flag is set before continueWith boots, so the unlock is in place from the start.
		Host.prefs().edit().putBoolean("ACHI_ADVENTURE_TIME_ATTACK", true).commit();
		continueWith(0);
		mHost.tap(160, 440);
		mHost.frames(2);
		// With the unlock in place, a tap on the star offers the style as a menu instead of
		// entering at once.
		assertEquals(List.of("Normal", "Time attack"), Host.menu());
		Host.pick("Time attack");
		mHost.untilTop(MiniIntroWindow.class, 2000);
		assertEquals(GameWindow.MODE_HISTORY_TIME_ATTACK, mHost.action().mode);
		// With only stage 0 saved, the map opened on stage 1.
		assertEquals(1, mHost.action().stage);
	}

	@Test
	public void miniIntroBossSpeaksThenATapStartsTheStage() {
		continueWith(0);
		mHost.tap(160, 440);
		mHost.untilTop(MiniIntroWindow.class, 2000);
		// The boss and its two text nodes are private and are read by reflection.
		Object boss = Host.read(MiniIntroWindow.class, Host.top(), "mBoss");
		Scene.Node top = (Scene.Node) Host.read(boss.getClass(), boss, "mTextTop");
		Scene.Node bottom = (Scene.Node) Host.read(boss.getClass(), boss, "mTextBottom");
		mHost.until(top::isVisible, 6000);
		assertTrue(bottom.isVisible());
		assertEquals(mHost.main.getString(R.string.str_boss_02_speech_01), ((TextParagraph) top.getDrawable()).getText());
		assertEquals(mHost.main.getString(R.string.str_boss_02_speech_02), ((TextParagraph) bottom.getDrawable()).getText());
		mHost.tap(160, 240);
		mHost.untilTop(GameWindow.class, 200);
		// Stage 1 plays on the candies tileset at Easy, and its music must start within 15 s.
		assertEquals("candies", Host.read(Tile.class, null, "msTileset"));
		assertEquals("E", mHost.action().difficultyStr);
		mHost.until(() -> Host.music() == Sound.MUSIC_C, 15000);
	}

	@Test
	public void aWinMarksTheStageAndUnlocksWithOneDialogEach() {
		// Stage 2 was cleared in Time attack; the map opens on stage 3.
		Host.prefs().edit().putInt("stage_2", 2).commit();
		continueWith(0, 1);
		tapMap(76, 246);
		assertEquals(2, currentStage());
		enterStage();
		// 64 tiles of one type, so every pair taken from the bottom row matches until the board
		// empties.
		mHost.clearBoard(64);
		// Adventure Normal counts time up and is won by clearing the tiles.
		assertEquals(1, mHost.gameState());
		assertTrue(((Chronometer) Host.read(GameWindow.class, mHost.game(), "mChrono")).getTimeMillis() > 0);
		assertEquals(List.of("You have unlocked the Medium difficulty!", "You have unlocked the Casino stage!"),
				acceptUnlocks());
		mHost.until(Host::mapIdle, 8000);
		// The test expects the stored value to go from 2 to 3 after a Normal win on a stage
		// cleared in Time attack.
		assertEquals(3, saved(2));
		assertTrue(Host.prefs().getBoolean("ACHI_DIFFICULTY_MEDIUM", false));
		assertTrue(Host.prefs().getBoolean("ACHI_STAGE_2", false));
		assertEquals(3, currentStage());
	}

	@Test
	public void aLossGoesBackToTheMapWithNothingMarked() {
		continueWith(0);
		enterStage();
		// Twenty tiles with no equal neighbours: the full board has no move.
		int[] path = { 40, 41, 42, 43, 33, 32, 31, 30, 20, 21, 22, 23, 13, 12, 11, 10, 0, 1, 2, 3 };
		int[] tiles = new int[20];
		for (int k = 0; k < 20; k++) {
			// path[k] is row * 10 + col, snaking up from the bottom row, and each cell gets (2 *
			// row + col) % 7. Side neighbours differ by 1 and vertical neighbours by 2 (mod 7), so
			// no two match. For example, path[0] = 40 gives (8 + 0) % 7 = 1. Writing to 19 - k
			// reverses the order because the machine ejects its last tile first.
			tiles[19 - k] = (2 * (path[k] / 10) + path[k] % 10) % 7;
		}
		mHost.loadMachine(tiles);
		// State 2 is the loss. The map must then return within 15 s, with stage 1 neither saved
		// nor unlocked.
		mHost.until(() -> mHost.gameState() == 2, 30000);
		mHost.until(Host::mapIdle, 15000);
		assertEquals(0, saved(1));
		assertFalse(Host.prefs().getBoolean("ACHI_STAGE_1", false));
		assertEquals(1, currentStage());
	}

	@Test
	public void winningTheLastStagePlaysTheEndingThenTheTitle() {
		continueWith(0, 1, 2, 3, 4, 5, 6, 7, 8);
		// Stages 0 to 8 are saved, so the last stage, 9, is the first not cleared.
		assertEquals(9, currentStage());
		enterStage();
		mHost.clearBoard(90);
		// The last win is followed by two unlock dialogs.
		assertEquals(2, acceptUnlocks().size());
		// The game window closes before the ending opens, so the top may be empty for a moment.
		mHost.untilTop(SlideshowWindow.class, 2000);
		mHost.untilTop(TitleWindow.class, 26000);
		assertEquals(1, saved(9));
	}
}
