/*
 * Tests the title and in-game menus through Host: the quick play picker with its three combo
 * boxes, the paged Help and Credits dialogs, and the Options toggles, including how they survive a
 * restart. It also covers pausing, resuming and leaving the app from several screens. Helpers read
 * menu items, combo items, ticks and dialog titles from the latest dialog, then pick or press as a
 * user would. Private state such as the chronometer, the sound pool and the effect stream states
 * is read by reflection.
 */
package com.mivirix.tileland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirix.sound.Sound;
import com.mivirix.sound.Vibrator;
import com.mivirix.tileland.full.R;
import com.mivirix.widgets.TextComboBox;

import java.util.ArrayList;
import java.util.List;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	/**
	 * It is set to null after leaveForGood has closed it, so close skips it then.
	 */
	private Host mHost;

	@After
	public void close() {
		if (mHost != null) {
			mHost.close();
		}
	}

	/** Boots and starts a quick Normal game on Garden (Easy) whose machine holds one tile type. */
	private void startQuickGame() {
		// Quick play needs its unlock flag saved before the boot.
		mHost = Host.withFlags("ACHI_QUICK_PLAY_NORMAL");
		mHost.startQuickPlay();
		// 56 zeros give one tile type throughout, so any two taps on the bottom row match.
		mHost.loadMachine(new int[56]);
	}

	private static List<String> items(TextComboBox combo) {
		List<String> items = new ArrayList<>();
		// Group 0 is the combo's only group, and each child is a map whose itemText is the shown
		// label.
		for (int i = 0; i < combo.getExpandableListAdapter().getChildrenCount(0); i++) {
			items.add(String.valueOf(((java.util.Map<?, ?>) combo.getExpandableListAdapter().getChild(0, i)).get("itemText")));
		}
		return items;
	}

	/** Opens the combo (a tap on its header) and picks an item. */
	private static void choose(TextComboBox combo, String item) {
		// Position 0 is the header, which toggles the group. Items start at position 1, hence the
		// added 1.
		combo.performItemClick(null, 0, 0);
		assertTrue(combo.isGroupExpanded(0));
		combo.performItemClick(null, 1 + items(combo).indexOf(item), 0);
		assertFalse(combo.isGroupExpanded(0));
		assertEquals(item, combo.getSelectedItem());
	}

	@Test
	public void quickPlayPickerStartsTheChosenStageStyleAndDifficulty() {
		mHost = Host.withFlags("ACHI_QUICK_PLAY_NORMAL", "ACHI_QUICK_PLAY_TIME_ATTACK",
				"ACHI_DIFFICULTY_MEDIUM", "ACHI_STAGE_1", "ACHI_STAGE_2");
		mHost.openTitleMenu();
		Host.pick("Play");
		assertEquals(List.of("Adventure", "Quick play"), Host.menu());
		Host.pick("Quick play");
		TextComboBox mode = (TextComboBox) Host.dialog().findViewById(R.id.modeList);
		TextComboBox difficulty = (TextComboBox) Host.dialog().findViewById(R.id.difficultyList);
		TextComboBox stage = (TextComboBox) Host.dialog().findViewById(R.id.stageList);
		assertEquals(List.of("Normal", "Time attack"), items(mode));
		assertEquals(List.of("Easy", "Medium"), items(difficulty));
		// The lists match the flags saved above: Medium from ACHI_DIFFICULTY_MEDIUM, and Candy
		// Store and Casino from the two stage flags.
		assertEquals(List.of("Garden", "Candy Store", "Casino"), items(stage));
		// Opening one combo closes the others.
		stage.performItemClick(null, 0, 0);
		mode.performItemClick(null, 0, 0);
		assertFalse(stage.isGroupExpanded(0));
		// Closes the mode combo again, since choose expects a closed header that its first click
		// opens.
		mode.performItemClick(null, 0, 0);
		choose(mode, "Time attack");
		choose(difficulty, "Medium");
		choose(stage, "Casino");
		Host.press(R.id.playButton);
		mHost.untilTop(GameWindow.class, 200);
		TileLand.Action action = mHost.action();
		assertEquals(GameWindow.MODE_QUICK_TIME_ATTACK, action.mode);
		// Casino is third in the stage list, so its stage index is 2.
		assertEquals(2, action.stage);
		assertEquals("M", action.difficultyStr);
		assertEquals(64, action.numTiles);
	}

	private static String title() {
		return ((TextView) Host.dialog().findViewById(R.id.text_title)).getText().toString();
	}

	private static boolean enabled(int id) {
		return Host.dialog().findViewById(id).isEnabled();
	}

	/** Presses Next until it is disabled; returns the pages seen, the first included. */
	private List<String> pageThrough() {
		// The first page's title is kept before any press.
		List<String> titles = new ArrayList<>(List.of(title()));
		while (enabled(R.id.buttonNext)) {
			Host.press(R.id.buttonNext);
			titles.add(title());
		}
		return titles;
	}

	private String string(int id) {
		return mHost.main.getString(id);
	}

	@Test
	public void helpAndCreditsPageThroughAndStartOnPageOneEachTime() {
		mHost = new Host();
		mHost.openTitleMenu();
		Host.pick("Help");
		assertFalse(enabled(R.id.buttonPrevious));
		List<String> help = pageThrough();
		// Help has 11 pages. From the last one, Previous returns to page 10 and Next is enabled
		// again.
		assertEquals(11, help.size());
		assertEquals(string(R.string.str_help_title_04), help.get(4));
		assertEquals(string(R.string.str_help_title_11), help.get(10));
		Host.press(R.id.buttonPrevious);
		assertEquals(string(R.string.str_help_title_10), title());
		assertTrue(enabled(R.id.buttonNext));
		Host.dialog().cancel();
		// MENU opens the title's menu as a tap does.
		mHost.frames(60);
		mHost.key(KeyEvent.KEYCODE_MENU);
		Host.pick("Help");
		// Help reopens on page 1 instead of where it was left.
		assertEquals(string(R.string.str_help_title_01), title());
		assertFalse(enabled(R.id.buttonPrevious));
		Host.dialog().cancel();
		mHost.frames(60);
		mHost.key(KeyEvent.KEYCODE_MENU);
		Host.pick("Credits");
		assertEquals(List.of(string(R.string.str_credits_title_01), string(R.string.str_credits_title_02),
				string(R.string.str_credits_title_02), string(R.string.str_credits_title_04)), pageThrough());
		assertTrue(enabled(R.id.buttonPrevious));
	}

	/** The ticks of the Options menu on screen. */
	private static List<Boolean> ticks() {
		ListView list = ((android.app.AlertDialog) Host.dialog()).getListView();
		List<Boolean> ticks = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ticks.add(((MenuItem) list.getAdapter().getItem(i)).isChecked());
		}
		return ticks;
	}

	private void openOptions() {
		mHost.key(KeyEvent.KEYCODE_BACK);
		Host.pick("Options");
		// BACK during the game opens its menu, and Options lists the three toggles.
		assertEquals(List.of("Music", "Sound FX", "Vibration"), Host.menu());
	}

	@Test
	public void optionsToggleMusicEffectsAndVibrationAndSurviveARestart() {
		startQuickGame();
		// Waits for the game's music, so turning Music off has something to stop.
		mHost.until(() -> Host.music() >= 0, 15000);
		openOptions();
		assertEquals(List.of(true, true, true), ticks());
		Host.pick("Music");
		assertEquals(-1, Host.music());
		openOptions();
		assertEquals(List.of(false, true, true), ticks());
		Host.pick("Sound FX");
		openOptions();
		Host.pick("Vibration");
		// A tap resumes the game; a tile pressed then sounds at no volume.
		mHost.tap(160, 240);
		mHost.frames(2);
		mHost.until(mHost::boardReady, 5000);
		mHost.tapCell(4, 0);
		mHost.frames(2);
		List<org.robolectric.shadows.ShadowSoundPool.Playback> presses = shadowOf(
				(android.media.SoundPool) Host.read(Sound.class, null, "mSoundPool")).getResourcePlaybacks(R.raw.press);
		// Only the latest playback of the press sound is checked. With Sound FX off, its left
		// volume is 0.
		assertEquals(0f, presses.get(presses.size() - 1).leftVolume, 0f);
		mHost.close();
		// A new Host is a fresh boot; the three settings must come back off from the saved
		// preferences.
		mHost = new Host();
		assertFalse(Sound.GetMusicSetting());
		assertFalse(Sound.GetSFXSetting());
		assertFalse(Vibrator.GetVibratorSetting());
		mHost.openTitleMenu();
		Host.pick("Options");
		assertEquals(List.of(false, false, false), ticks());
		Host.pick("Music");
		mHost.frames(2);
		// Turning Music back on at the title starts the title theme within two frames.
		assertEquals(Sound.MUSIC_TITLE, Host.music());
	}

	@Test
	public void backOnTheTitleLeavesTheApp() {
		mHost = new Host();
		mHost.untilTop(TitleWindow.class, 6000);
		mHost.key(KeyEvent.KEYCODE_BACK);
		// BACK on the title finishes the activity.
		assertTrue(mHost.main.isFinishing());
	}

	private int chronoMillis() {
		return ((Chronometer) Host.read(GameWindow.class, mHost.game(), "mChrono")).getTimeMillis();
	}

	/** The pause depth of the gears' looping effect (1 playing, 0 paused). */
	private static int gearsStream() {
		// Index 0 of the stream states is the gears' looping effect.
		return ((int[]) Host.read(Sound.class, null, "mFxStreamState"))[0];
	}

	@Test
	public void leavingTheAppPausesEverythingAndComingBackResumesWithoutTheTimeAway() {
		startQuickGame();
		mHost.until(() -> Host.music() >= 0, 15000);
		mHost.controller.pause();
		// Read once the loop is paused: after a frame its next step may still be running.
		int time = chronoMillis();
		assertEquals(-1, Host.music());
		// While paused, 50 frames (1 s of game time) and a minute of main-looper time pass, and
		// the chronometer must not move.
		mHost.frames(50);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
		assertEquals(time, chronoMillis());
		mHost.controller.resume();
		assertTrue(Host.music() >= 0);
		mHost.frames(50);
		// After resuming, 50 frames are 1000 ms, so the gap stays under 2000 ms only if the paused
		// minute was not counted.
		assertTrue(chronoMillis() - time < 2000);
		// Gears turn and the phone vibrates while the board refills.
		mHost.tapCell(4, 0);
		mHost.tapCell(4, 1);
		mHost.until(Host::vibrating, 3000);
		assertEquals(1, gearsStream());
		// Pausing must stop both the vibration and the gears' stream, and resuming must restart
		// both.
		mHost.controller.pause();
		assertFalse(Host.vibrating());
		assertEquals(0, gearsStream());
		mHost.controller.resume();
		assertTrue(Host.vibrating());
		assertEquals(1, gearsStream());
	}

	/** Leaves the app for good and checks it let go of its windows, sounds and loop. */
	private void leaveForGood() {
		// The loop thread is read before close so it can still be checked afterwards.
		Thread loop = (Thread) Host.read(com.mivirix.core.GLView.class, mHost.view, "mLoop");
		mHost.close();
		mHost = null;
		assertEquals(null, Host.top());
		assertEquals(null, Host.read(Sound.class, null, "mSoundPool"));
		assertFalse(loop.isAlive());
	}

	@Test
	public void leavingTheAppForGoodFromAnyScreenReleasesEverything() {
		mHost = new Host();
		mHost.frames(10);
		// Leaves from the first screens, after only 10 frames.
		leaveForGood();
		mHost = new Host();
		mHost.openTitleMenu();
		Host.pick("Play");
		Host.pick("Adventure");
		Host.pick("New game");
		mHost.untilTop(SlideshowWindow.class, 200);
		leaveForGood();
		// With stage 0 saved, the Adventure menu offers Continue, which leads to the map.
		Host.prefs().edit().putInt("stage_0", 1).commit();
		mHost = new Host();
		mHost.openTitleMenu();
		Host.pick("Play");
		Host.pick("Adventure");
		Host.pick("Continue");
		mHost.untilTop(WorldMapWindow.class, 200);
		leaveForGood();
		startQuickGame();
		mHost.frames(20);
		leaveForGood();
	}
}
