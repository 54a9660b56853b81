/*
 * Shared fixture for the audio tests: before each test it wipes and reseeds storage, system sounds
 * and the catalog folder, then starts the host, whose scan builds the media store from those
 * files; after each test it stops the host. The helpers send GETs to the bound port and decode
 * /audio/list answers.
 */
package cn.quavilix.audio;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.CatalogServer;
import phone.PhoneHost;

/**
 * Starts the web app on the host stand-in for each test, with storage holding music/Blue (two
 * tracks and a cover), music/Red (one track, no cover) and a ringtone, a notification and an
 * alarm among the system sounds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebAppTestBase {
	static final File STORAGE = PhoneHost.STORAGE;
	static final File CATALOG = CatalogServer.FOLDER;
	int port;

	@Before
	public void startHost() throws Exception {
		// Deleting first keeps files from an earlier test, such as uploads, out of this test's
		// scan.
		for (File dir : new File[] { STORAGE, PhoneHost.SOUNDS, CATALOG }) {
			FileUtils.deleteDirectory(dir);
		}
		write(new File(STORAGE, "music/Blue/Ann - Sky.mp3"), "sky");
		write(new File(STORAGE, "music/Blue/Sea.mp3"), "sea");
		// The copied PNG is the only image, so Blue gets album art and Red gets none.
		FileUtils.copyFile(new File("src/main/webapp/icons/music.png"), new File(STORAGE, "music/Blue/cover.png"));
		write(new File(STORAGE, "music/Red/Bob - Fire.mp3"), "fire");
		write(new File(PhoneHost.SOUNDS, "ringtones/Ring.ogg"), "ring");
		write(new File(PhoneHost.SOUNDS, "notifications/Note.ogg"), "note");
		write(new File(PhoneHost.SOUNDS, "alarms/Alarm.ogg"), "alarm");
		// Port 0 asks for a free port; start returns the bound one for the URL helpers.
		port = PhoneHost.start(0);
	}

	@After
	public void stopHost() throws Exception {
		PhoneHost.stop();
	}

	static void write(File file, String text) throws IOException {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	String get(String path) throws IOException {
		return get("localhost", path);
	}

	String get(String host, String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + port + path).openConnection();
		// Error answers are read from the error stream, so a 4xx or 5xx body comes back as text
		// instead of throwing.
		return IOUtils.toString(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream(), StandardCharsets.UTF_8);
	}

	/** The "mata" array of an /audio/list answer. */
	JSONArray list(String query) throws IOException {
		return (JSONArray) ((JSONObject) JSONValue.parse(get("/audio/list?" + query))).get("mata");
	}

	/** The sorted "tt" of the entries of an /audio/list answer. */
	String titles(String query) throws IOException {
		// A TreeSet sorts the titles and merges duplicates, so comparisons such as [Fire, Sea,
		// Sky] don't depend on listing order.
		Set<Object> titles = new TreeSet<Object>();
		for (Object o : list(query)) {
			titles.add(((JSONObject) o).get("tt"));
		}
		return titles.toString();
	}
}
