package com.mivirix.tileland;

import com.mivirix.sound.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: boots Main on its host as a phone does, plays the splash to the title, opens the
 * title's menu as a tap on the title does, and prints what the user sees at each step.
 * Run with README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		Host host = new Host();
		host.frames(2);
		System.out.println("Screen: " + screen());
		host.untilTop(TitleWindow.class, 6000);
		System.out.println("Screen: " + screen() + " (after " + host.elapsedMillis() + " ms)");
		host.frames(60);
		System.out.println("Music: " + (Host.music() == Sound.MUSIC_TITLE ? "title theme playing" : "none"));
		// (160, 300) is a point on the title, where a tap opens its menu.
		host.tap(160, 300);
		host.frames(2);
		System.out.println("Tap on the title opens the menu: " + Host.menu());
		// No @After runs in this class, so the host is closed here, before the last line prints.
		host.close();
		System.out.println("App closed");
	}

	private static String screen() {
		return Host.top().getClass().getSimpleName();
	}
}
