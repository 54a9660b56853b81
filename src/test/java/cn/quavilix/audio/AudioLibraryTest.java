/*
 * Robolectric tests of the /audio library endpoints over the fixture of WebAppTestBase: Sky, Sea
 * and Fire as music, plus Ring, Note and Alarm as system sounds. insertMusic adds rows straight
 * through the content resolver with a backdated date_added, so a test can add tracks of chosen
 * age, album and artist without files. track finds an entry through the search listing. Each test
 * then checks the answers of dirlist, list, fetch, remove and ringset against the store's rows and
 * files.
 */
package cn.quavilix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AudioLibraryTest extends WebAppTestBase {

	/**
	 * The row's _data names no real file, so it shows in listings but has nothing to fetch;
	 * date_added is in seconds, and daysAgo 5 gives now minus 432000.
	 */
	static Uri insertMusic(String title, long daysAgo, long albumId, long artistId) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("album_id", albumId);
		values.put("artist_id", artistId);
		values.put("_size", 1000);
		values.put("mime_type", "audio/mpeg");
		values.put("_data", "/none/" + title + ".mp3");
		values.put("is_music", 1);
		values.put("date_added", System.currentTimeMillis() / 1000 - daysAgo * 86400);
		// The external URI puts the row in the same volume as the scanned music.
		return resolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Returns the first entry of a search for title, or null when none matches; the search matches
	 * substrings, as "k" finding only Sky shows.
	 */
	JSONObject track(String title) throws Exception {
		for (Object o : list("listtype=search&value=" + title)) {
			return (JSONObject) o;
		}
		return null;
	}

	@Test
	public void categoriesCountMusicByAgeAndSoundsByFlag() throws Exception {
		insertMusic("Five", 5, 1, 1);
		insertMusic("Ten", 10, 1, 1);
		String cata = get("/audio/dirlist");
		// The seeded tracks count as added now: three days gives their 3, a week adds Five (5
		// days) for 4, a month and all add Ten (10 days) for 5; the sounds count 3 together, one
		// per flag, none custom.
		String[] expected = { "最近三天\",\"num\":\"3\"", "最近一周\",\"num\":\"4\"", "最近一月\",\"num\":\"5\"", "全部歌曲\",\"num\":\"5\"",
				"手机铃声\",\"num\":\"3\"", "自定义铃声 \",\"num\":\"0\"", "来电铃声\",\"num\":\"1\"", "通知铃声\",\"num\":\"1\"", "闹钟铃声\",\"num\":\"1\"" };
		for (String count : expected) {
			assertTrue(count, cata.contains(count));
		}
	}

	@Test
	public void listsMusicByAgeSoundsByFlagAndSearch() throws Exception {
		insertMusic("Five", 5, 1, 1);
		insertMusic("Ten", 10, 1, 1);
		// 4music leaves out Five at 5 days and 31music keeps Ten at 10; ringsdcard stays empty
		// until ringset flags a row.
		assertEquals("[Fire, Sea, Sky]", titles("listtype=music&value=4music"));
		assertEquals("[Fire, Five, Sea, Sky, Ten]", titles("listtype=music&value=31music"));
		assertEquals("[Fire, Five, Sea, Sky, Ten]", titles("listtype=music&value=allmusic"));
		assertEquals("[Ring]", titles("listtype=ringcall&value=call"));
		assertEquals("[Note]", titles("listtype=ringsms&value=sms"));
		assertEquals("[Alarm]", titles("listtype=ringalarm&value=alarm"));
		assertEquals("[]", titles("listtype=ringsdcard&value=ring"));
		assertEquals("[Sky]", titles("listtype=search&value=k"));
		// Without listtype the answer is an empty mata array, not an error.
		assertEquals("{\"mata\":[]}", get("/audio/list"));
	}

	@Test
	public void listEntriesCarryTheirFieldsAndIcon() throws Exception {
		JSONObject sky = track("Sky");
		assertEquals("Blue", sky.get("ab"));
		assertEquals("Ann", sky.get("at"));
		assertEquals("mpeg", sky.get("mt"));
		// The Blue folder has cover.png, so its entries point ic at the album fetch; Fire's Red
		// folder has no image and gets the generic icon.
		assertEquals("/audio/fetch?albumid=" + sky.get("abid"), sky.get("ic"));
		assertEquals(new File(STORAGE, "music/Blue/Ann - Sky.mp3").getPath(), sky.get("url"));
		assertEquals("/icons/audio.png", track("Fire").get("ic"));
	}

	@Test
	public void listsPageBySixteen() throws Exception {
		for (int i = 0; i < 16; i++) {
			insertMusic("Paged" + i, 0, 1, 1);
		}
		assertEquals(16, list("listtype=music&value=allmusic").size());
		// 16 inserted plus 3 seeded make 19: the first page holds 16 and st=1 the remaining 3, so
		// st counts pages.
		assertEquals(3, list("listtype=music&value=allmusic&st=1").size());
	}

	@Test
	public void listsGiveTheArtistIdAndItFetchesTheArtistsCover() throws Exception {
		// The new rows reuse the scanned albums' ids with artist ids 70 and 80; 70's album Blue
		// has art, so its artist cover equals Blue's, while Red has none and answers empty.
		long blue = Long.parseLong((String) track("Sky").get("abid"));
		long red = Long.parseLong((String) track("Fire").get("abid"));
		insertMusic("Blues", 0, blue, 70);
		insertMusic("Reds", 0, red, 80);
		assertEquals("70", track("Blues").get("atid"));
		assertEquals("80", track("Reds").get("atid"));
		assertArrayEquals(IOUtils.toByteArray(new URL("http://localhost:" + port + "/audio/fetch?albumid=" + blue)),
				IOUtils.toByteArray(new URL("http://localhost:" + port + "/audio/fetch?artistid=70")));
		assertEquals("", get("/audio/fetch?artistid=80"));
	}

	@Test
	public void coverIsTheAlbumArtAsJpegAndEmptyWithoutArt() throws Exception {
		byte[] cover = IOUtils.toByteArray(new URL("http://localhost:" + port + "/audio/fetch?albumid=" + track("Sky").get("abid")));
		// FF D8 starts a JPEG, so the PNG album art comes back converted.
		assertEquals((byte) 0xFF, cover[0]);
		assertEquals((byte) 0xD8, cover[1]);
		assertEquals("", get("/audio/fetch?albumid=" + track("Fire").get("abid")));
		// A non-numeric album id also answers empty rather than failing.
		assertEquals("", get("/audio/fetch?albumid=x"));
	}

	@Test
	public void removeDeletesRowsAndFiles() throws Exception {
		File sky = new File(STORAGE, "music/Blue/Ann - Sky.mp3");
		File sea = new File(STORAGE, "music/Blue/Sea.mp3");
		// Ids go as a comma-wrapped list; file paths as raw URI paths separated by commas.
		String ids = "," + track("Sky").get("id") + "," + track("Sea").get("id") + ",";
		assertEquals("1", get("/audio/remove?value=" + ids + "&filepathnames=" + sky.toURI().getRawPath() + "," + sea.toURI().getRawPath()));
		assertEquals("[Fire]", titles("listtype=music&value=allmusic"));
		// The files may disappear only after the answer, so the test waits up to 5 s (50 × 100 ms)
		// before asserting.
		for (int i = 0; i < 50 && (sky.exists() || sea.exists()); i++) {
			Thread.sleep(100);
		}
		assertFalse(sky.exists() || sea.exists());
	}

	@Test
	public void removeRefusesBadOrUnknownIds() throws Exception {
		// An id list carrying SQL, an unknown id and a missing filepathnames each answer -1, and
		// the last line checks that every row survived.
		assertEquals("-1", get("/audio/remove?value=1)%20or%20(1&filepathnames=x"));
		assertEquals("-1", get("/audio/remove?value=999&filepathnames=x"));
		assertEquals("-1", get("/audio/remove?value=1"));
		assertEquals("[Fire, Sea, Sky]", titles("listtype=music&value=allmusic"));
	}

	@Test
	public void ringsetSetsTheRingtoneAndFlagsTheRow() throws Exception {
		JSONObject sea = track("Sea");
		assertEquals("1", get("/audio/ringset?ringtype=ringtone&ringid=" + sea.get("id") + "&data=" + sea.get("url")));
		// The ringtone setting holds an internal-volume URI with the row's id; the provider
		// resolves ids across volumes, and the flagged row then lists Sea under ringsdcard.
		assertEquals("content://media/internal/audio/media/" + sea.get("id"), Settings.System.getString(resolver(), Settings.System.RINGTONE));
		assertEquals("[Sea]", titles("listtype=ringsdcard&value=ring"));
		// Without ringtype the request is refused with -1.
		assertEquals("-1", get("/audio/ringset?ringid=1&data=x"));
	}
}
