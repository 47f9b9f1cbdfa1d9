/*
 * Boots the app and checks its first screens. The splash must appear within 100 ms of game time
 * and give way to the title within 6 s. The title music must then play, and a tap opens the
 * title's five-item menu.
 */
package com.mivirix.tileland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivirix.sound.Sound;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private Host mHost;

	@After
	public void close() {
		mHost.close();
	}

	@Test
	public void splashGivesWayToTheTitleWithItsMusicAndATapOpensTheMenu() {
		mHost = new Host();
		mHost.untilTop(SplashWindow.class, 100);
		mHost.untilTop(TitleWindow.class, 6000);
		mHost.frames(20);
		assertEquals(Sound.MUSIC_TITLE, Host.music());
		mHost.frames(50);
		mHost.tap(160, 300);
		mHost.frames(2);
		assertTrue(Host.dialog().isShowing());
		assertEquals(List.of("Play", "High scores", "Options", "Help", "Credits"), Host.menu());
	}
}
