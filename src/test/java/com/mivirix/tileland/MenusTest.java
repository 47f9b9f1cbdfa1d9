package com.mivirix.tileland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

	private Host mHost;

	@After
	public void close() {
		mHost.close();
	}

	private static List<String> items(TextComboBox combo) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < combo.getExpandableListAdapter().getChildrenCount(0); i++) {
			items.add(String.valueOf(((java.util.Map<?, ?>) combo.getExpandableListAdapter().getChild(0, i)).get("itemText")));
		}
		return items;
	}

	/** Opens the combo (a tap on its header) and picks an item. */
	private static void choose(TextComboBox combo, String item) {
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
		assertEquals(List.of("Garden", "Candy Store", "Casino"), items(stage));
		// Opening one combo closes the others.
		stage.performItemClick(null, 0, 0);
		mode.performItemClick(null, 0, 0);
		assertFalse(stage.isGroupExpanded(0));
		mode.performItemClick(null, 0, 0);
		choose(mode, "Time attack");
		choose(difficulty, "Medium");
		choose(stage, "Casino");
		Host.press(R.id.playButton);
		mHost.untilTop(GameWindow.class, 200);
		TileLand.Action action = mHost.action();
		assertEquals(GameWindow.MODE_QUICK_TIME_ATTACK, action.mode);
		assertEquals(2, action.stage);
		assertEquals("M", action.difficultyStr);
		assertEquals(64, action.numTiles);
	}
}
