package cn.quavilix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CatalogTest extends WebAppTestBase {
	static final String DAY = new SimpleDateFormat("yyyy_MM_dd").format(new Date());

	/**
	 * Checks a catalog page: through 127.0.0.1 the local file, through localhost the catalog's
	 * text, then the day's cache once the catalog file is gone, and the default without either.
	 */
	void checkCatalogPage(String path, String local, String catalog, String cache, String otherPath) throws Exception {
		write(new File(STORAGE, local), "[local page]");
		write(new File(CATALOG, catalog), "[catalog\n\npage]");
		assertEquals("[local page]", get("127.0.0.1", path));
		assertEquals("[catalogpage]", get(path));
		File cached = new File(STORAGE, cache);
		for (int i = 0; i < 50 && !cached.exists(); i++) {
			Thread.sleep(100);
		}
		new File(CATALOG, catalog).delete();
		assertEquals("[catalogpage]", get(path));
		assertEquals("[默认的分类json]", get(otherPath));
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
	}

	@Test
	public void ringtoneCategories() throws Exception {
		checkCatalogPage("/audio/ringdir", "quavilix/resourcering/adm_ring.json", "www.media-catalog.example/ring/dir2.txt",
				"quavilix/resourcering/adm_ring_" + DAY + ".json", "/audio/musicdir");
	}

	@Test
	public void ringtoneList() throws Exception {
		checkCatalogPage("/audio/ringlist?mm=old", "mediaapp/resourcering/adm_ring_old.json", "www.ringtones.example/ring/old.txt",
				"mediaapp/resourcering/adm_ring_" + DAY + "-old.json", "/audio/ringlist?mm=new");
		URL outside = new URL("http://localhost:" + port + "/audio/ringlist?mm=../../../old");
		assertEquals(400, ((HttpURLConnection) outside.openConnection()).getResponseCode());
	}
}
