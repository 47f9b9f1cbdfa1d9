/*
 * Stand-in for the game's score server (http://scores.example/gamedata/tland/), which cannot be had
 * here. It serves the two requests Main sends, keeping the scores in memory:
 * - tland_put_score.php?key=&udid=&name=&score=&difficulty=E|M|H|X&style=N|T stores the entry and
 *   answers its rank, a positive integer;
 * - tland_get_scores.php?style=N|T&lang=&count=&offset=[&udid=] answers an HTML page of that
 *   style's scores, best first, count entries from offset, only the device's own entries when udid
 *   is given, beginning with <!--END--> when no entry follows the page.
 * A request it cannot serve (a parameter missing or invalid) gets <!--ERR-->. A Normal score ("N")
 * is a time in ms, lower is better; a Time attack score ("T") counts tiles, higher is better.
 * A table holds every difficulty of its style (Main asks for a style only), and the rank is the
 * entry's place in its style's table; of equal scores the earlier one comes first. The key and
 * lang are not checked. stubs/hosts, the tests' jdk.net.hosts.file (pom.xml), names scores.example
 * as 127.0.0.1; the tests start the stand-in in-process on port 80, where the URLs say.
 */
package com.mivirix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {

	public static final class Entry {
		public final String name;
		public final int score;
		public final String difficulty;
		public final String style;
		public final String udid;

		public Entry(String name, int score, String difficulty, String style, String udid) {
			this.name = name;
			this.score = score;
			this.difficulty = difficulty;
			this.style = style;
			this.udid = udid;
		}
	}

	private static final String ERR = "<!--ERR-->";

	/** Each style's table, best first. */
	private final Map<String, List<Entry>> mTables = new HashMap<>();
	private HttpServer mServer;

	public ScoreServer() {
		mTables.put("N", new ArrayList<>());
		mTables.put("T", new ArrayList<>());
	}

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mServer.createContext("/gamedata/tland/tland_put_score.php", exchange -> answer(exchange, putScore(query(exchange))));
		mServer.createContext("/gamedata/tland/tland_get_scores.php", exchange -> answer(exchange, getScores(query(exchange))));
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Stores an entry and returns its rank in its style's table. */
	public synchronized int put(Entry entry) {
		List<Entry> table = mTables.get(entry.style);
		int rank = 0;
		while (rank < table.size() && !better(entry, table.get(rank))) {
			rank++;
		}
		table.add(rank, entry);
		return rank + 1;
	}

	/** A style's table, best first. */
	public synchronized List<Entry> entries(String style) {
		return new ArrayList<>(mTables.get(style));
	}

	private static boolean better(Entry a, Entry b) {
		return a.style.equals("N") ? a.score < b.score : a.score > b.score;
	}

	private String putScore(Map<String, String> q) {
		String name = q.get("name");
		String udid = q.get("udid");
		String difficulty = q.get("difficulty");
		String style = q.get("style");
		int score = number(q.get("score"));
		if (name == null || udid == null || udid.isEmpty() || score < 0 || difficulty == null
				|| !difficulty.matches("[EMHX]") || !mTables.containsKey(style)) {
			return ERR;
		}
		return String.valueOf(put(new Entry(name, score, difficulty, style, udid)));
	}

	private synchronized String getScores(Map<String, String> q) {
		String style = q.get("style");
		String udid = q.get("udid");
		int count = number(q.get("count"));
		int offset = number(q.get("offset"));
		if (!mTables.containsKey(style) || count <= 0 || offset < 0) {
			return ERR;
		}
		List<Entry> table = mTables.get(style);
		StringBuilder rows = new StringBuilder();
		int shown = 0;
		int rank = 0;
		boolean more = false;
		for (Entry e : table) {
			rank++;
			if (udid != null && !udid.equals(e.udid)) {
				continue;
			}
			if (shown >= offset + count) {
				more = true;
				break;
			}
			if (shown++ >= offset) {
				rows.append("<tr><td>").append(rank).append("</td><td>").append(escape(e.name))
						.append("</td><td>").append(style.equals("N") ? time(e.score) : String.valueOf(e.score))
						.append("</td><td>").append(e.difficulty).append("</td></tr>\n");
			}
		}
		return (more ? "" : "<!--END-->") + "<html><body><table>\n" + rows + "</table></body></html>";
	}

	/** A time in ms as the game shows it, mm:ss'hh. */
	private static String time(int ms) {
		int hundredths = ms / 10;
		return String.format("%02d:%02d'%02d", hundredths / 6000 % 100, hundredths / 100 % 60, hundredths % 100);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A non-negative integer, or -1 when the text is missing or not one. */
	private static int number(String s) {
		return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					try {
						q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
					} catch (IllegalArgumentException e) {
						return new HashMap<>();
					}
				}
			}
		}
		return q;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
