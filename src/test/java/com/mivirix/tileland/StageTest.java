/*
 * Plays the app end to end under Robolectric through Host. Each test reaches a game from the title
 * menu, by quick play or the adventure map. It loads the machine with a known tile sequence so the
 * board is predictable, then taps cells, presses keys or moves the trackball while stepping the
 * loop frame by frame. The game's private state (board tiles, counter, chronometer, boss and
 * gears, game-over overlay, Main's dialogs) is read by field name. Waits use until or untilTop for
 * a state to appear within a bound. Sound checks call clearPlayed first so only later plays count,
 * and close() shuts the Host after each test.
 */
package com.mivirix.tileland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mivirix.graphics.Scene;
import com.mivirix.graphics.Text;
import com.mivirix.math.RefSystem2D;
import com.mivirix.tileland.full.R;
import com.mivirix.widgets.TextComboBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageTest {

	/** The cells in the order the tiles fill them: the k-th tile ejected ends in cell k. */
	private static final int[][] PATH = {
		{4, 0}, {4, 1}, {4, 2}, {4, 3}, {3, 3}, {3, 2}, {3, 1}, {3, 0}, {2, 0}, {2, 1},
		{2, 2}, {2, 3}, {1, 3}, {1, 2}, {1, 1}, {1, 0}, {0, 0}, {0, 1}, {0, 2}, {0, 3}};
	private static final int STAR = Tile.TYPE_STAR, BOMB = Tile.TYPE_BOMB;
	// Machine.BOSS_STATE_*
	private static final int BOSS_IDLE = 0, BOSS_INTRO = 2, BOSS_ANGRY = 3, BOSS_DAMAGE = 4,
			BOSS_DEFEAT = 5, BOSS_VICTORY = 6;
	// GameWindow.STATE_*
	private static final int PLAYING = 0, WIN = 1, LOOSE = 2, PAUSED = 6;

	/**
	 * Made by openTitleMenu, and close() calls into it after each test, so every test starts
	 * through openTitleMenu, quickPlay or adventure.
	 */
	private Host mHost;

	@After
	public void close() {
		mHost.close();
	}

	// ---- reaching a game -------------------------------------------------------------------

	private void openTitleMenu(String... flags) {
		// A new Host for each game reached; the flags go to Host.withFlags unchanged.
		mHost = Host.withFlags(flags);
		mHost.openTitleMenu();
		Host.pick("Play");
	}

	/** Title ▸ Play ▸ Quick play ▸ Play: Garden, Easy, in the given style. */
	private void quickPlay(String style, String... flags) {
		openTitleMenu(flags);
		Host.pick("Quick play");
		TextComboBox mode = (TextComboBox) Host.dialog().findViewById(R.id.modeList);
		// The first click, on position 0, comes before the choice. With the list open the items
		// start at position 1 (TextComboBoxTest counts one row more than items), so Normal is 1
		// and any other style 2.
		mode.performItemClick(null, 0, 0);
		mode.performItemClick(null, style.equals("Normal") ? 1 : 2, 0);
		Host.press(R.id.playButton);
		mHost.untilTop(GameWindow.class, 200);
	}

	/** A quick Normal game whose board has one pair, in the first two cells of the path. */
	private void quickNormalWithAPairAtTheEnd() {
		quickPlay("Normal", "ACHI_QUICK_PLAY_NORMAL");
		// The two 0s ejected first land in PATH[0] and PATH[1], cells (4,0) and (4,1), side by
		// side; 22 tiles fill the 20 cells and two stay in the machine for the refill after a
		// match.
		eject(0, 0, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2);
	}

	/** Title ▸ Play ▸ Adventure ▸ Continue, then the map's star enters the current stage (1). */
	private void adventure(String style, String... flags) {
		// Committed before the app starts so Continue finds stage 1 as the current stage.
		Host.prefs().edit().putInt("stage_0", 1).commit();
		openTitleMenu(flags);
		Host.pick("Adventure");
		Host.pick("Continue");
		mHost.untilTop(WorldMapWindow.class, 200);
		// The map gets 250 frames before the tap at (160, 440) in the 320x480 base size, where the
		// star is.
		mHost.frames(250);
		mHost.tap(160, 440);
		mHost.frames(2);
		// A null style skips the pick and goes straight to waiting for the intro.
		if (style != null) {
			Host.pick(style);
		}
		mHost.untilTop(MiniIntroWindow.class, 2000);
		mHost.frames(60);
		mHost.tap(160, 240);
		mHost.untilTop(GameWindow.class, 3000);
	}

	/** Loads the machine with tiles given in the order they are ejected. */
	private void eject(int... types) {
		// loadMachine takes the tiles last-ejected first, so the array is reversed: eject(0, 1, 2)
		// loads {2, 1, 0}.
		int[] tiles = new int[types.length];
		for (int i = 0; i < types.length; i++) {
			tiles[types.length - 1 - i] = types[i];
		}
		mHost.loadMachine(tiles);
	}

	// ---- reading the game ------------------------------------------------------------------

	private Object part(String name) {
		return Host.read(GameWindow.class, mHost.game(), name);
	}

	private Tile tile(int row, int col) {
		// Rows 0 to 4 and columns 0 to 3, as PATH uses them; an empty cell is null.
		return ((Tile[][]) Host.read(Board.class, mHost.board(), "mBoard"))[row][col];
	}

	/** The tile types along the path, -1 for an empty cell. */
	private List<Integer> pathTypes() {
		List<Integer> types = new ArrayList<>();
		for (int[] cell : PATH) {
			Tile t = tile(cell[0], cell[1]);
			types.add(t == null ? -1 : t.getType());
		}
		return types;
	}

	/** The cells holding tiles of a type. */
	private List<int[]> find(int type) {
		List<int[]> cells = new ArrayList<>();
		// Scans in PATH order, so the first cell found is the earliest on the path.
		for (int[] cell : PATH) {
			Tile t = tile(cell[0], cell[1]);
			if (t != null && t.getType() == type) {
				cells.add(cell);
			}
		}
		return cells;
	}

	private void tap(int[] cell) {
		mHost.tapCell(cell[0], cell[1]);
	}

	private int count() {
		return ((TileCounter) part("mCounter")).getCount();
	}

	private int clock() {
		return ((Chronometer) part("mChrono")).getTimeMillis();
	}

	private Scene.Node node(Class<?> type, Object owner, String name) {
		return (Scene.Node) Host.read(type, owner, name);
	}

	private int boss() {
		// Compared with the BOSS_* constants above.
		return (Integer) Host.read(Machine.class, part("mMachine"), "mBossState");
	}

	private boolean bossShows(String name) {
		return node(Machine.class, part("mMachine"), name).isVisible();
	}

	private boolean gearsTurn() {
		// A gears state of 1 is taken as turning, any other value as still.
		return (Integer) Host.read(Machine.class, part("mMachine"), "mGearsState") == 1;
	}

	private Scene.Node overlay(String name) {
		return node(GameOver.class, part("mGameOver"), name);
	}

	private String overlayText() {
		return ((Text) overlay("mGameOverText").getDrawable()).getText().toString().trim();
	}

	/** The result slides in with the children of that result and the star; the boss and a sound. */
	private void assertGameOver(String words, String children, int bossState, int sound) {
		assertEquals(words, overlayText());
		// children is "Win" or "Loose", completing field names such as mBoyWin or mGirlLoose.
		assertTrue(overlay("mBoy" + children).isVisible() && overlay("mGirl" + children).isVisible()
				&& overlay("mStar").isVisible());
		assertEquals(bossState, boss());
		assertTrue(played(sound));
	}

	private static boolean played(int rawId) {
		// The pool is a static field, so null is passed as the owner; Robolectric's shadow records
		// each resource played until clearPlayed empties the record.
		android.media.SoundPool pool = (android.media.SoundPool) Host.read(
				com.mivirix.sound.Sound.class, null, "mSoundPool");
		return shadowOf(pool).wasResourcePlayed(rawId);
	}

	private static void clearPlayed() {
		shadowOf((android.media.SoundPool) Host.read(com.mivirix.sound.Sound.class, null, "mSoundPool"))
				.clearPlayed();
	}

	private Dialog dialog(String field) {
		// Null when Main has not created that dialog, as after a quick Normal loss.
		return (Dialog) Host.read(Main.class, mHost.main, field);
	}

	private static void press(Dialog dialog, int buttonId) {
		// The click must reach a showing dialog; idling the main looper then runs the work the
		// click posts.
		assertTrue(dialog.isShowing());
		dialog.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString().trim();
	}

	// ---- input -----------------------------------------------------------------------------

	/** A key pressed and released on the phone; the loop takes it in the next frames. */
	private void key(int keyCode) {
		mHost.key(keyCode);
		mHost.frames(2);
	}

	private void trackball(int action, float x, float y) {
		// Down and event time are both now; x and y are the trackball's movement, and two frames
		// let the loop take the event.
		long now = SystemClock.uptimeMillis();
		mHost.main.dispatchTrackballEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		mHost.frames(2);
	}

	private int boardState() {
		// Looked up on the board's own runtime class, not on Board.class.
		return (Integer) Host.read(mHost.board().getClass(), mHost.board(), "mState");
	}

	private void ready() {
		mHost.until(mHost::boardReady, 20000);
	}

	/** Taps two or three cells, then waits until the board has settled again. */
	private void play(int[]... cells) {
		for (int[] cell : cells) {
			tap(cell);
		}
		// Two frames let the loop take the taps before the wait, so ready() does not see the board
		// as settled from before them.
		mHost.frames(2);
		ready();
	}

	// ---- the rules -------------------------------------------------------------------------

	@Test
	public void tilesSlideAlongThePathUntilTheBoardIsFullATouchingPairGoesAndAMismatchIsReleased() {
		quickPlay("Normal", "ACHI_QUICK_PLAY_NORMAL");
		// The two 0s go to PATH[0] (4,0) and PATH[6] (3,1), diagonal neighbours; the last two of
		// the 22 wait in the machine.
		eject(0, 1, 2, 3, 4, 5, 0, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 2, 3);
		mHost.until(() -> tile(4, 0) != null, 3000);
		assertTrue("the first tile slides in", (Boolean) Host.read(Tile.class, tile(4, 0), "mMoving"));
		ready();
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 0, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6), pathTypes());
		for (int[] cell : PATH) {
			RefSystem2D at = (RefSystem2D) Host.read(Tile.class, tile(cell[0], cell[1]), "mRefSysBase");
			// Each tile rests at (5 + 80·col, 86 + 80·row): cell (4,0) at (5, 406), cell (0,3) at
			// (245, 86).
			assertEquals(5 + 80 * cell[1], at.x, 0f);
			assertEquals(86 + 80 * cell[0], at.y, 0f);
		}

		// Different tiles are released, and so are equal ones that do not touch.
		for (int[] other : new int[][] {PATH[0], PATH[8]}) {
			tap(PATH[1]);
			tap(other);
			mHost.frames(2);
			assertTrue(tile(4, 1).isPressed() && tile(other[0], other[1]).isPressed());
			ready();
			assertFalse(tile(4, 1).isPressed() || tile(other[0], other[1]).isPressed());
		}
		assertEquals(0, count());

		// Equal tiles touching diagonally go and are counted; the rest slide on and two new come.
		clearPlayed();
		play(PATH[0], PATH[6]);
		assertTrue(played(R.raw.match_normal));
		assertEquals(2, count());
		assertEquals("002/56", ((Text) Host.read(TileCounter.class, part("mCounter"), "mCounterText"))
				.getText().toString().trim());
		// The 0s at path places 0 and 6 drop out, the other eighteen close up in order and the
		// machine's 2 and 3 fill the end.
		assertEquals(List.of(1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 2, 3), pathTypes());
	}

	@Test
	public void aBombTakesEveryTileOfItsTypeAndAStarTakesTwoEqualTilesAnywhere() {
		quickPlay("Normal", "ACHI_QUICK_PLAY_NORMAL");
		// Bomb at PATH[0], 1s at path places 1, 8 and 14, star at 18, 2s at 2 and 19; 0, 3, 1, 4,
		// 6 stay in the machine.
		eject(BOMB, 1, 2, 3, 4, 5, 6, 0, 1, 3, 4, 5, 6, 0, 1, 3, 4, 5, STAR, 2,
				0, 3, 1, 4, 6);
		ready();
		int machineTiles = (Integer) Host.read(MachineModeA.class, part("mMachine"), "mNumTiles");

		// Three 1s go with the bomb; the machine throws away a 1 to make the count even, and
		// ejects four to fill the board again.
		clearPlayed();
		// PATH[14] is the 1 at (1,1), far from the bomb at (4,0).
		play(PATH[0], PATH[14]);
		assertTrue(played(R.raw.match_bomb));
		assertEquals(4, count());
		assertTrue(find(1).isEmpty());
		// Four ejected plus the thrown-away 1 make five fewer tiles in the machine.
		assertEquals(machineTiles - 5,
				(int) (Integer) Host.read(MachineModeA.class, part("mMachine"), "mNumTiles"));

		// A star with two 2s far apart.
		List<int[]> twos = find(2);
		assertEquals(2, twos.size());
		clearPlayed();
		play(find(STAR).get(0), twos.get(0), twos.get(1));
		assertTrue(played(R.raw.match_star));
		// The count goes from 4 to 6 with the two 2s.
		assertEquals(6, count());
		assertTrue(find(2).isEmpty() && find(STAR).isEmpty());
	}

	@Test
	public void thePhoneVibratesWhileTheGearsTurnOnlyWithVibrationOn() {
		quickNormalWithAPairAtTheEnd();
		// The vibration is checked one frame after the gears start, and both have stopped once the
		// board settles.
		mHost.until(this::gearsTurn, 3000);
		mHost.frames(1);
		assertTrue(Host.vibrating());
		assertTrue(played(R.raw.gears));
		ready();
		assertFalse(gearsTurn() || Host.vibrating());

		// Options ▸ Vibration turns it off; a tap resumes the game.
		key(KeyEvent.KEYCODE_BACK);
		Host.pick("Options");
		Host.pick("Vibration");
		mHost.tap(0, 0);
		mHost.frames(2);
		// The same pair at (4,0) and (4,1) now matches, with the gears turning and no vibration.
		tap(PATH[0]);
		tap(PATH[1]);
		mHost.until(this::gearsTurn, 3000);
		mHost.frames(1);
		assertFalse(Host.vibrating());
		ready();
		assertEquals(2, count());
	}

	@Test
	public void theBossLaughsAtTheStartIsAngryWhileEjectingAndIsDamagedByAMatch() {
		quickNormalWithAPairAtTheEnd();
		// Laughing right after the start, angry while the tiles are ejected, idle once the board
		// settles.
		mHost.until(() -> boss() == BOSS_INTRO, 200);
		assertTrue(played(R.raw.flowers_laught) && bossShows("mBossLaught"));
		mHost.until(() -> boss() == BOSS_ANGRY, 3000);
		assertTrue(bossShows("mBossAngry") && !bossShows("mBossLaught"));
		ready();
		mHost.until(() -> boss() == BOSS_IDLE, 400);
		tap(PATH[0]);
		tap(PATH[1]);
		// The match of the 0s at (4,0) and (4,1) damages the boss, and the damage state ends
		// again.
		mHost.until(() -> boss() == BOSS_DAMAGE, 3000);
		assertTrue(bossShows("mBossDamage") && !bossShows("mBossLaught"));
		mHost.until(() -> boss() != BOSS_DAMAGE, 400);
	}

	// ---- the four modes --------------------------------------------------------------------

	@Test
	public void quickNormalCountsTimeUpAndIsWonByClearingTheTilesThenPlayAgainStartsAfresh() {
		quickPlay("Normal", "ACHI_QUICK_PLAY_NORMAL");
		GameWindow first = mHost.game();
		// Clears the 56 tiles the counter asks for, the mObjetive checked after the restart.
		mHost.clearBoard(56);
		assertEquals(WIN, mHost.gameState());
		int time = clock();
		assertTrue(time > 0);
		assertGameOver("YOU WIN", "Win", BOSS_DEFEAT, R.raw.win);
		mHost.frames(310);
		// After 310 frames the overlay and the defeated boss have reached their resting places.
		assertEquals(350f, overlay("mBoyWin").getRefSystem().y, 0f);
		assertEquals(160f, overlay("mStar").getRefSystem().x, 0f);
		assertEquals(160f, overlay("mGameOverText").getRefSystem().x, 0f);
		assertEquals(200f, node(Machine.class, part("mMachine"), "mBossDefeat").getRefSystem().y, 1f);

		// The score is the time, mm:ss'hh; the answer is left to "Don't send".
		Dialog send = dialog("mSendScoreDlg");
		// E.g. 83456 ms gives 01:23'45: 83456/60000 = 1, 83456/1000 % 60 = 23, 83456/10 % 100 =
		// 45.
		assertEquals(String.format("%02d:%02d'%02d", time / 60000, time / 1000 % 60, time / 10 % 100),
				text(send, R.id.text_score));
		press(send, R.id.buttonDontSend);
		Dialog again = dialog("mPlayAgaintDlg");
		assertEquals("Play again?", text(again, R.id.text_content));
		press(again, R.id.buttonYes);
		// Play again builds a new GameWindow, distinct from the first, in quick Normal mode at
		// stage 0 with 56 to clear and counter and clock at zero.
		mHost.until(() -> Host.top() instanceof GameWindow && Host.top() != first, 200);
		assertEquals(PLAYING, mHost.gameState());
		assertEquals(GameWindow.MODE_QUICK_NORMAL, part("mGameMode"));
		assertEquals(0, part("mStage"));
		assertEquals(56, Host.read(TileCounter.class, part("mCounter"), "mObjetive"));
		assertEquals(0, count());
		assertEquals(0, clock());
	}

	@Test
	public void quickTimeAttackCountsDownAddsTimePerTileAndEndsWithTheTileCount() {
		quickPlay("Time attack", "ACHI_QUICK_PLAY_NORMAL", "ACHI_QUICK_PLAY_TIME_ATTACK");
		// One kind of tile and mTilesPerPowUp at Integer.MAX_VALUE, with twenty type-0 tiles
		// loaded, make PATH[0] and PATH[1] a pair of equal tiles.
		Host.write(part("mMachine"), "mNumDifferentTiles", 1);
		Host.write(part("mMachine"), "mTilesPerPowUp", Integer.MAX_VALUE);
		mHost.loadMachine(new int[20]);
		ready();
		// The clock starts at no more than 25000 ms and counts down.
		assertTrue(clock() <= 25000);
		mHost.frames(10);
		assertTrue(clock() < 25000);
		// The clock stops while the pair goes, then gains 350 ms a tile.
		tap(PATH[0]);
		tap(PATH[1]);
		mHost.frames(2);
		int stopped = clock();
		mHost.frames(10);
		assertEquals(stopped, clock());
		mHost.until(() -> boardState() == 3, 2000);
		// Two tiles at 350 ms each: stopped + 700.
		assertEquals(stopped + 700, clock());
		assertEquals(2, count());
		// With no more taps the clock runs out and the game is lost at 0 ms; the score shown is
		// the tile count, 2.
		mHost.until(() -> mHost.gameState() == LOOSE, 30000);
		assertEquals(0, clock());
		assertEquals("YOU LOSE", overlayText());
		mHost.frames(310);
		assertEquals("2", text(dialog("mSendScoreDlg"), R.id.text_score));
		press(dialog("mSendScoreDlg"), R.id.buttonDontSend);
		// No returns to the title instead of starting again.
		press(dialog("mPlayAgaintDlg"), R.id.buttonNo);
		mHost.untilTop(TitleWindow.class, 200);
		mHost.frames(2);
	}

	@Test
	public void adventureTimeAttackIsWonByClearingTheTilesBeforeTimeRunsOut() {
		adventure("Time attack", "ACHI_ADVENTURE_TIME_ATTACK");
		assertEquals(GameWindow.MODE_HISTORY_TIME_ATTACK, mHost.action().mode);
		mHost.clearBoard(56);
		assertEquals(WIN, mHost.gameState());
		assertEquals(56, count());
		// The bound is the 25000 ms start plus 56 tiles at 350 ms: 44600 ms.
		assertTrue(clock() > 0 && clock() < 25000 + 56 * 350);
		mHost.frames(310);
		// Winning stage 1 stores 2 under stage_1.
		assertEquals(2, Host.prefs().getInt("stage_1", 0));
	}

	@Test
	public void aBoardWithNoMoveLeftLoses() {
		quickPlay("Normal", "ACHI_QUICK_PLAY_NORMAL");
		int[] types = new int[20];
		for (int k = 0; k < 20; k++) {
			// Type (2·row + col) % 7: touching cells differ by 1 to 3 in 2·row + col, never by a
			// multiple of 7, so no two touching tiles are equal; e.g. (4,0) gets 1 and (3,1) gets
			// 0.
			types[k] = (2 * PATH[k][0] + PATH[k][1]) % 7;
		}
		eject(types);
		// The 20 tiles fill the board and leave the machine empty.
		mHost.until(() -> mHost.gameState() != PLAYING, 20000);
		assertEquals(LOOSE, mHost.gameState());
		assertGameOver("YOU LOSE", "Loose", BOSS_VICTORY, R.raw.loose);
		// A quick Normal loss offers to play again, with no score to send.
		mHost.frames(310);
		assertTrue(dialog("mPlayAgaintDlg").isShowing());
		assertEquals(null, dialog("mSendScoreDlg"));
	}

	@Test
	public void theDpadAndTrackballMoveASelectorAndPressTiles() {
		quickNormalWithAPairAtTheEnd();
		ready();
		// The selector stays hidden until a key moves it.
		Scene.Node selector = node(Board.class, mHost.board(), "mSelector");
		assertFalse(selector.isVisible());
		// Four downs end on (4,0), the first cell of the path, which the centre key presses.
		for (int i = 0; i < 4; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		assertTrue(selector.isVisible());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(tile(4, 0).isPressed());
		trackball(MotionEvent.ACTION_MOVE, 1f, 0f);
		// One cell right puts the selector at (81, 402), 4 px left of and above the (4,1) tile's
		// base at (85, 406).
		assertEquals(81f, selector.getRefSystem().x, 0f);
		assertEquals(402f, selector.getRefSystem().y, 0f);
		// Down and up press (4,1), matching the pressed 0 at (4,0), so the count becomes 2.
		trackball(MotionEvent.ACTION_DOWN, 0f, 0f);
		trackball(MotionEvent.ACTION_UP, 0f, 0f);
		ready();
		assertEquals(2, count());
	}

	// ---- the in-game menu ------------------------------------------------------------------

	@Test
	public void backOrMenuPausesTheGameAndATapResumesIt() {
		quickNormalWithAPairAtTheEnd();
		ready();
		mHost.frames(5);
		// Both keys must give the same pause, so the checks repeat for each.
		for (int keyCode : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU}) {
			key(keyCode);
			assertTrue(Host.dialog().isShowing());
			assertEquals(List.of("Restart", "Options", "Help", "Main menu"), Host.menu());
			assertEquals(PAUSED, mHost.gameState());
			int time = clock();
			Scene.Node paused = (Scene.Node) part("mResumeText");
			boolean blinked = false;
			// The resume text blinks, so it need only be visible in one of 30 frames.
			for (int i = 0; i < 30; i++) {
				mHost.frames(1);
				blinked |= paused.isVisible();
			}
			assertTrue(blinked);
			assertEquals(time, clock());
			// While paused each tile shows mDecalHidden instead of mDecal.
			assertFalse(node(Tile.class, tile(4, 0), "mDecal").isVisible());
			assertTrue(node(Tile.class, tile(4, 0), "mDecalHidden").isVisible());
			Host.dialog().cancel();
			// The tap at (4,0) only resumes; the tile is not pressed.
			tap(PATH[0]);
			mHost.frames(2);
			assertEquals(PLAYING, mHost.gameState());
			assertFalse(paused.isVisible());
			assertTrue(node(Tile.class, tile(4, 0), "mDecal").isVisible());
			assertFalse(tile(4, 0).isPressed());
			mHost.frames(5);
			assertTrue(clock() > time);
		}
	}

	/** Picks an item of the in-game menu, which asks before the game is lost. */
	private void askFromMenu(String item) {
		// Back opens the in-game menu, and each item checked here gets the same warning.
		key(KeyEvent.KEYCODE_BACK);
		Host.pick(item);
		assertEquals("The progress of the current game will be lost. Are you sure?",
				text(Host.dialog(), R.id.text_content));
	}

	@Test
	public void restartAndMainMenuAskFirst() {
		quickNormalWithAPairAtTheEnd();
		GameWindow first = mHost.game();
		ready();
		play(PATH[0], PATH[1]);
		assertEquals(2, count());

		askFromMenu("Restart");
		// No leaves the same game, still paused.
		Host.press(R.id.buttonNo);
		mHost.frames(5);
		assertEquals(first, mHost.game());
		assertEquals(PAUSED, mHost.gameState());

		askFromMenu("Restart");
		// Yes replaces the game with a fresh one, count and clock at zero.
		Host.press(R.id.buttonYes);
		mHost.until(() -> Host.top() instanceof GameWindow && Host.top() != first, 200);
		assertEquals(0, count());
		assertEquals(0, clock());

		askFromMenu("Main menu");
		Host.press(R.id.buttonYes);
		mHost.untilTop(TitleWindow.class, 200);
		mHost.frames(2);
	}
}
