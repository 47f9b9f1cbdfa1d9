/*
 * Checks that a TextComboBox opened with expand() takes in items added or cleared while open: its
 * count is one row more than its items, and clicking position n selects the n-th item.
 */
package com.mivirix.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextComboBoxTest {

	@Test
	public void showsItemsChangedWhileItIsOpen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextComboBox combo = new TextComboBox(activity);
		activity.setContentView(combo);
		combo.addItem("Garden");
		combo.expand();
		// Items added while the list is open, as the stage picker does when it is shown again.
		combo.addItem("Casino");
		// Two items and the extra row give 3; position 2 is the second item, Casino.
		assertEquals(3, combo.getCount());
		combo.performItemClick(null, 2, 0);
		assertEquals("Casino", combo.getSelectedItem());
		combo.expand();
		combo.clearItems();
		combo.addItem("Rainbow");
		assertEquals(2, combo.getCount());
		combo.performItemClick(null, 1, 0);
		assertEquals("Rainbow", combo.getSelectedItem());
	}
}
