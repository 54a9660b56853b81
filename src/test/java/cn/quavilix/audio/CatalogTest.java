package cn.quavilix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class CatalogTest extends WebAppTestBase {
	static final String DAY = new SimpleDateFormat("yyyy_MM_dd").format(new Date());

	/**
	 * Checks a catalog page: through 127.0.0.1 the local file, through localhost the catalog's
	 * text, then the day's cache once the catalog file is gone, and the default without either.
	 */
	void checkCatalogPage(String path, String local, String catalog, String cache, String otherPath) throws Exception {
		write(new File(STORAGE, local), "[local page]");
		// The blank lines and line breaks of the catalog text are dropped in the answer, giving
		// [catalogpage].
		write(new File(CATALOG, catalog), "[catalog\n\npage]");
		assertEquals("[local page]", get("127.0.0.1", path));
		assertEquals("[catalogpage]", get(path));
		// The cache may be written after the answer, so the catalog file is deleted only once the
		// cache has content; the next answer can then come only from that cache.
		waitFor(new File(STORAGE, cache));
		new File(CATALOG, catalog).delete();
		assertEquals("[catalogpage]", get(path));
		// A page with neither catalog file nor cache gets the fixed default text.
		assertEquals("[默认的分类json]", get(otherPath));
	}

	static void waitFor(File file) throws InterruptedException {
		// Waits up to 5 s for the file to have content; a missing file has length 0, and no
		// failure is raised here so the following assertion reports it.
		for (int i = 0; i < 50 && file.length() == 0; i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Asks for the categories a and b at once through a catalog that holds a's answer until b's
	 * is cached, then checks that each day's cache holds its own category's text.
	 */
	void checkConcurrentCategories(String path, String cache) throws Exception {
		// The proxy port is saved and restored in finally, because every HTTP request in the JVM
		// reads this property.
		String catalogPort = System.getProperty("http.proxyPort");
		ExecutorService requests = Executors.newFixedThreadPool(2);
		try (ServerSocket catalog = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("http.proxyPort", String.valueOf(catalog.getLocalPort()));
			Future<String> a = requests.submit(() -> get(path + "a"));
			// Accepting a's connection before submitting b makes the first socket a's; a then
			// waits unanswered while b is served and cached, so the fetches overlap and each must
			// still write its own category's file.
			Socket fetchA = catalog.accept();
			Future<String> b = requests.submit(() -> get(path + "b"));
			answer(catalog.accept(), "[b]");
			assertEquals("[b]", b.get());
			waitFor(new File(STORAGE, cache + "b.json"));
			answer(fetchA, "[a]");
			assertEquals("[a]", a.get());
			waitFor(new File(STORAGE, cache + "a.json"));
		} finally {
			System.setProperty("http.proxyPort", catalogPort);
			requests.shutdown();
		}
		for (String mm : new String[] { "a", "b" }) {
			assertEquals("[" + mm + "]", FileUtils.readFileToString(new File(STORAGE, cache + mm + ".json"), StandardCharsets.UTF_8));
		}
	}

	static void answer(Socket fetch, String text) throws Exception {
		try (Socket socket = fetch) {
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			while (!request.readLine().isEmpty()) {
				// the request's head is read before the answer
			}
			// Content-Length uses text.length(), which equals the byte count only for ASCII text
			// such as [a].
			socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + text.length() + "\r\nConnection: close\r\n\r\n" + text)
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void musicCategories() throws Exception {
		checkCatalogPage("/audio/musicdir", "quavilix/resourcemusic/adm_music.json", "www.media-catalog.example/music/dir2.txt",
				"quavilix/resourcemusic/adm_music_" + DAY + ".json", "/audio/ringdir");
	}

	@Test
	public void musicList() throws Exception {
		checkCatalogPage("/audio/musiclist?mm=pop", "quavilix/resourcemusic/adm_music_pop.json", "www.media-catalog.example/music/pop.txt",
				"quavilix/resourcemusic/adm_music_" + DAY + "-pop.json", "/audio/musiclist?mm=rock");
		assertTrue(get("127.0.0.1", "/audio/musiclist?mm=../../../pop").contains("FileNotFoundException"));
		checkConcurrentCategories("/audio/musiclist?mm=", "quavilix/resourcemusic/adm_music_" + DAY + "-");
	}

	@Test
	public void ringtoneCategories() throws Exception {
		checkCatalogPage("/audio/ringdir", "quavilix/resourcering/adm_ring.json", "www.media-catalog.example/ring/dir2.txt",
				"quavilix/resourcering/adm_ring_" + DAY + ".json", "/audio/musicdir");
	}

	@Test
	public void ringtoneList() throws Exception {
		// Ring lists use another catalog host and a mediaapp folder for their local file and
		// cache.
		checkCatalogPage("/audio/ringlist?mm=old", "mediaapp/resourcering/adm_ring_old.json", "www.ringtones.example/ring/old.txt",
				"mediaapp/resourcering/adm_ring_" + DAY + "-old.json", "/audio/ringlist?mm=new");
		URL outside = new URL("http://localhost:" + port + "/audio/ringlist?mm=../../../old");
		// Through localhost the same climb answers 400.
		assertEquals(400, ((HttpURLConnection) outside.openConnection()).getResponseCode());
		checkConcurrentCategories("/audio/ringlist?mm=", "mediaapp/resourcering/adm_ring_" + DAY + "-");
	}
}
