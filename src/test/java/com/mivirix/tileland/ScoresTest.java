/*
 * Tests the high score screens against a local ScoreServer that is started before each test and
 * stopped after it. A won quick game sends a name and time and shows the rank it got. The
 * all-scores table pages through the stored entries, 50 to a page, and offers Retry after a failed
 * load. A reply that arrives after the app is gone must not break anything. The tests run frames
 * until the loading or sending text in the dialog is replaced.
 */
package com.mivirix.tileland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivirix.stubs.ScoreServer;
import com.mivirix.tileland.full.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	private final ScoreServer mServer = new ScoreServer();
	private Host mHost;

	@Before
	public void startServer() throws Exception {
		mServer.start();
	}

	@After
	public void close() {
		if (mHost != null) {
			mHost.close();
		}
		mServer.stop();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static TextView view(int id) {
		return (TextView) Host.dialog().findViewById(id);
	}

	/** Runs frames until the server's reply has replaced the text of the view. */
	private void untilReplaced(java.util.function.Supplier<String> shown, String waiting) {
		mHost.until(() -> {
			// The reply comes from another thread in real time: give it some between frames.
			try {
				// 10 ms of real time per frame lets the network thread run. The 20000 ms limit is
				// 1000 frames, so there are at least 10 s of real time.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return !shown.get().equals(waiting);
		}, 20000);
	}

	private static String page() {
		return shadowOf((WebView) Host.dialog().findViewById(R.id.scoresView)).getLastLoadDataWithBaseURL().data;
	}

	/** Runs frames until the scores page has loaded; returns its names, top to bottom. */
	private List<String> loaded() {
		untilReplaced(ScoresTest::page, text(R.string.str_Loading));
		List<String> names = new ArrayList<>();
		// Names are collected in the order they appear in the page's markup.
		Matcher m = Pattern.compile("Racer\\d+").matcher(page());
		while (m.find()) {
			names.add(m.group());
		}
		return names;
	}

	private static List<String> racers(int from, int to) {
		List<String> names = new ArrayList<>();
		for (int k = from; k < to; k++) {
			names.add("Racer" + k);
		}
		return names;
	}

	@Test
	public void aWonQuickGameSendsItsTimeAndShowsTheRank() {
		// Best at 0 ms and Slow at 600000 ms bracket the game's time, so the game should rank
		// second.
		mServer.put(new ScoreServer.Entry("Best", 0, "E", "N", "1"));
		mServer.put(new ScoreServer.Entry("Slow", 600000, "E", "N", "1"));
		// The test expects the sent udid to be these digits without the leading IMEI letters.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setDeviceId("IMEI12345678901234567890");
		mHost = Host.withFlags("ACHI_QUICK_PLAY_NORMAL");
		mHost.startQuickPlay();
		mHost.clearBoard(56);
		mHost.until(() -> Host.dialog().findViewById(R.id.buttonSend) != null, 10000);
		((EditText) view(R.id.text_name)).setText("Ada Lovelace");
		Host.press(R.id.buttonSend);
		untilReplaced(() -> view(R.id.text_caption).getText().toString(), text(R.string.str_Sending));
		ScoreServer.Entry sent = mServer.entries("N").get(1);
		assertEquals("Ada Lovelace", sent.name);
		int ms = sent.score;
		// For 83456 ms: 83456 / 60000 = 1, 83456 / 1000 % 60 = 23 and 83456 / 10 % 100 = 45, shown
		// as 01:23'45.
		assertEquals(String.format("%02d:%02d'%02d", ms / 60000, ms / 1000 % 60, ms / 10 % 100),
				view(R.id.text_score).getText().toString());
		assertEquals("E", sent.difficulty);
		assertEquals("N", sent.style);
		assertEquals("12345678901234567890", sent.udid);
		// The caption ends with the rank, 2.
		assertEquals(text(R.string.str_Score_successfully_sent) + "2", view(R.id.text_caption).getText().toString());
	}

	@Test
	public void theTablesPageThroughTheScoresAndRetryAfterAnError() throws Exception {
		// Stored out of order; Racer0 has the best time.
		for (int i = 0; i < 60; i++) {
			// 7 and 60 share no factor, so i * 7 % 60 yields each of 0 to 59 once, in the order 0,
			// 7, 14, ..., 56, 3, 10 and so on. Times rise with k.
			int k = i * 7 % 60;
			mServer.put(new ScoreServer.Entry("Racer" + k, 30000 + 100 * k, "E", "N", "1"));
		}
		mHost = new Host();
		mHost.openTitleMenu();
		Host.pick("High scores");
		Host.pick("All scores");
		Host.pick("Normal");
		// The first page holds the 50 best times and the second holds the last 10.
		assertEquals(racers(0, 50), loaded());
		assertFalse(view(R.id.buttonPrevious).isEnabled());
		Host.press(R.id.buttonNext);
		assertEquals(racers(50, 60), loaded());
		assertFalse(view(R.id.buttonNext).isEnabled());
		Host.press(R.id.buttonPrevious);
		assertEquals(racers(0, 50), loaded());

		// With the server stopped, the next page fails and the two buttons become Retry and Close.
		mServer.stop();
		Host.press(R.id.buttonNext);
		loaded();
		assertEquals(text(R.string.str_Error_loading_scores), page());
		assertEquals(text(R.string.str_Retry), view(R.id.buttonPrevious).getText().toString());
		assertEquals(text(R.string.str_Close), view(R.id.buttonNext).getText().toString());
		assertTrue(view(R.id.buttonPrevious).isEnabled() && view(R.id.buttonNext).isEnabled());

		mServer.start();
		Host.press(R.id.buttonPrevious);
		// Retry reloads the page that failed, page two, and Previous gets its label back.
		assertEquals(racers(50, 60), loaded());
		assertEquals(text(R.string.str_Previous), view(R.id.buttonPrevious).getText().toString());
	}

	@Test
	public void leavingWhileTheScoresLoadIsNotUpsetByTheLateReply() throws Exception {
		mServer.stop();
		// A server that takes the request and drops it only once the player has left, so the
		// reply comes late.
		try (ServerSocket slow = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept gives up after 20 s of real time instead of hanging if no request comes.
			slow.setSoTimeout(20000);
			mHost = new Host();
			mHost.openTitleMenu();
			Host.pick("High scores");
			Host.pick("All scores");
			Host.pick("Normal");
			try (Socket request = slow.accept()) {
				// The app is closed while the request is still open; leaving the try block then
				// closes the socket and drops it.
				mHost.close();
				mHost = null;
			}
		}
		mServer.start();
		// Waits up to 20 s for each leftover request thread, so its failure happens before the
		// looper is idled.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("HttpGetThread")) {
				t.join(20000);
			}
		}
		// Runs whatever the late reply posted to the main thread after the activity is gone; the
		// test passes if nothing throws.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
