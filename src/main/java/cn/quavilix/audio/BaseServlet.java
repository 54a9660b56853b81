/*
 * Shared base for the audio servlets. It reads the device's MediaStore through a ContentResolver
 * and turns the rows into counts or MusicInfo lists. Loading the class creates the music and
 * ringtones folders under external storage. init then takes the resolver and an Android Context
 * from servlet-context attributes. The resolver is static, so every subclass instance uses
 * whichever one the latest init stored, and no query method works before some init has run. The
 * list methods append to the caller's list and return that same list. formatDuration and Formatter
 * turn milliseconds and bytes into display text.
 */
package cn.quavilix.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import cn.quavilix.audio.json.MusicInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class BaseServlet extends HttpServlet {
	private static final long serialVersionUID = 3203085156267153962L;
	/**
	 * Null until init stores it. The static query methods dereference it directly, so calling them
	 * first throws NullPointerException.
	 */
	public static ContentResolver contentResolver = null;
	private static File musicDir = new File(Environment.getExternalStorageDirectory(), "music");
	private static File ringtonesDir = new File(Environment.getExternalStorageDirectory(), "ringtones");
	/**
	 * Set per instance in init. The list builders pass it to Formatter.formatFileSize to get
	 * locale-aware size text.
	 */
	public Context context = null;

	public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String audioDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/audio";

	static {
		// mkdir creates only the last folder level, so these folders appear only when the storage
		// root already exists.
		if (!musicDir.exists()) {
			musicDir.mkdir();
		}

		if (!ringtonesDir.exists()) {
			ringtonesDir.mkdir();
		}

	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The container is expected to have stored these objects under these keys. Any other type
		// stored there makes the cast throw ClassCastException, and init fails.
		contentResolver = (ContentResolver) config.getServletContext().getAttribute("org.mortbay.ijetty.contentResolver"); // NOSONAR
		context = (Context) config.getServletContext().getAttribute("org.mortbay.ijetty.context"); // NOSONAR
		// The returned value is not kept. The call dereferences context, so a missing context
		// attribute makes init fail here with NullPointerException rather than later.
		context.getApplicationInfo();
	}

	/**
	 * Finds one album id for an artist by querying the artist's tracks on external storage.
	 * Returns "-1" when the cursor is null or no track matches, for example an artist id that has
	 * no tracks.
	 */
	public static String getAlbumIdOfArtist(String artistId) {
		String albumId = "-1";

		Uri artistAlbumUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] artistAlbumColumns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID };
		Cursor artistAlbumCursor = contentResolver.query(artistAlbumUri, artistAlbumColumns, MediaStore.Audio.Media.ARTIST_ID + " = ?",
				new String[] { String.valueOf(artistId) }, null);
		if (artistAlbumCursor != null) {
			// Only the first matching row is read. An artist with tracks on several albums yields
			// whichever album the provider lists first.
			if (artistAlbumCursor.moveToNext()) {
				albumId = artistAlbumCursor.getString(1);
			}
			artistAlbumCursor.close();
		}

		return albumId;
	}

	/**
	 * Counts rows on external storage that are flagged as music. A null cursor yields 0.
	 */
	public static int getMusicCount() {
		int count = 0;
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = null;

		String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1 ";
		String sortOrder = null;
		Cursor cursor = contentResolver.query(uri, projection, selection, null, sortOrder);

		try {
			if (null != cursor) {
				count = cursor.getCount();
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Counts music added fewer than offsettime days ago. The SQL subtracts the Julian day of the
	 * added time, converted from Unix seconds, from today's date at midnight, so the age is a
	 * fraction of days. For example, with offsettime "7", a track added about 3.5 days ago gives
	 * 3.5 < 7 and is counted. A non-numeric offsettime casts to 0 in SQLite, so no track with a
	 * positive age matches.
	 */
	public static int getRecentMusicCount(String offsettime) {

		int count = 0;
		String[] projection = null;

		// the offset is bound as an argument and cast so that it compares as a number of days
		String selection = MediaStore.Audio.Media.IS_MUSIC + " = 1 and " + "(julianday(date('now'))-julianday(datetime(date_added,'unixepoch','localtime')))<CAST(? AS REAL)";
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
				new String[] { String.valueOf(offsettime) }, null);

		try {
			if (null != cursor) {
				count = cursor.getCount();
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Sums three separate flag counts, so a sound flagged as both ringtone and alarm is counted
	 * twice. getExternalSystemSoundCount counts such a row once.
	 */
	public final int getSystemSoundCount() {
		int count = 0;
		count += getAlarmCount();
		count += getNotificationCount();
		count += getRingtoneCount();

		return count;
	}

	/**
	 * Adds the alarm-flagged rows from the internal and external volumes. A null cursor adds
	 * nothing, so the result is 0 when both queries return null.
	 */
	public static int getAlarmCount() {
		int count = 0;
		Uri[] alarmUri = { MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };
		String[] projection = null;

		String selection = MediaStore.Audio.Media.IS_ALARM + "=1";
		String sortOrder = null;
		Cursor cursor1 = contentResolver.query(alarmUri[0], projection, selection, null, sortOrder);
		Cursor cursor2 = contentResolver.query(alarmUri[1], projection, selection, null, sortOrder);

		if (null != cursor1) {
			count += cursor1.getCount();
			cursor1.close();
		}

		if (null != cursor2) {
			count += cursor2.getCount();
			cursor2.close();
		}
		return count;
	}

	/**
	 * Same two-volume sum as getAlarmCount, for notification-flagged rows.
	 */
	public static int getNotificationCount() {
		int count = 0;
		Uri[] uri = { MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };
		String[] projection = null;

		String selection = MediaStore.Audio.Media.IS_NOTIFICATION + "=1";
		String sortOrder = null;
		Cursor cursor1 = contentResolver.query(uri[0], projection, selection, null, sortOrder);
		Cursor cursor2 = contentResolver.query(uri[1], projection, selection, null, sortOrder);

		if (null != cursor1) {
			count += cursor1.getCount();
			cursor1.close();
		}

		if (null != cursor2) {
			count += cursor2.getCount();
			cursor2.close();
		}
		return count;
	}

	/**
	 * Same two-volume sum, for ringtone-flagged rows.
	 */
	public static int getRingtoneCount() {
		int count = 0;
		Uri[] uri = { MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };
		String[] projection = null;

		String selection = MediaStore.Audio.Media.IS_RINGTONE + "=1";
		String sortOrder = null;
		Cursor cursor1 = contentResolver.query(uri[0], projection, selection, null, sortOrder);
		Cursor cursor2 = contentResolver.query(uri[1], projection, selection, null, sortOrder);

		if (null != cursor1) {
			count += cursor1.getCount();
			cursor1.close();
		}

		if (null != cursor2) {
			count += cursor2.getCount();
			cursor2.close();
		}
		return count;
	}

	/**
	 * Reads the external volume only. The OR selection returns each row once however many of the
	 * three flags it carries, so the result can be lower than the sum of the three single-flag
	 * counters.
	 */
	public static int getExternalSystemSoundCount() {
		int count = 0;
		Uri[] uri = { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };
		String[] projection = null;

		String selection = MediaStore.Audio.Media.IS_RINGTONE + "=1" + " or " + MediaStore.Audio.Media.IS_NOTIFICATION + "=1" + " or " + MediaStore.Audio.Media.IS_ALARM
				+ "=1";
		String sortOrder = null;
		Cursor cursor1 = contentResolver.query(uri[0], projection, selection, null, sortOrder);

		if (null != cursor1) {
			count += cursor1.getCount();
			cursor1.close();
		}
		return count;
	}

	/**
	 * Looks up the album-art path for a numeric album id, decodes that image and re-encodes it
	 * into an in-memory stream. Returns null for an empty id and for any exception, such as a
	 * non-numeric id or an album with no decodable art file.
	 */
	public final InputStream getAlbumArtStream(String albumid) {

		if (TextUtils.isEmpty(albumid)) {
			return null;
		}
		try {
			InputStream in = null;
			Bitmap bmp = null;
			String albumArt = "-1";
			// A non-numeric id throws NumberFormatException here, which ends in the catch below.
			int albumId = Integer.valueOf(albumid);

			String[] columns = { MediaStore.Audio.Albums.ALBUM_ART };
			Uri artUri = Uri.parse("content://media/external/audio/albums/" + albumId);
			Cursor cur = contentResolver.query(artUri, columns, null, null, null); // NOSONAR

			// Only the first row is used. With no rows, albumArt stays "-1", which decodeFile
			// cannot read; the method then reaches the catch and returns null.
			if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
				cur.moveToNext();
				albumArt = cur.getString(0);
			}
			if (cur != null) {
				cur.close();
			}
			Log.d("audio", "albumArt=" + albumArt);
			bmp = BitmapFactory.decodeFile(albumArt);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Any source format is re-encoded as JPEG at quality 100, and the whole image is
			// buffered in memory before being wrapped as a stream.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			byte[] bmpdata = out.toByteArray();
			in = new ByteArrayInputStream(bmpdata);
			Log.d("audio", "in=" + in);
			return in;
		} catch (Exception e) {
			Log.e("ex", "getIcon error" + e);
			return null;
		}
	}

	/**
	 * Runs the caller's selection and sortOrder against external audio and appends one MusicInfo
	 * per row to musicInfos, then returns that same list. Each row also triggers an album-art
	 * query, so the icon points at art only where the album has some.
	 */
	public final List queryMusicList(List musicInfos, String selection, String sortOrder) {

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = null;

		Cursor cursor = contentResolver.query(uri, projection, selection, null, sortOrder);

		while (cursor.moveToNext()) {
			MusicInfo musicInfo = new MusicInfo();
			// The projection is null, so all columns come back. The OrThrow lookups throw
			// IllegalArgumentException if a column is absent, while getColumnIndex returns -1
			// instead.
			musicInfo.id = String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
			musicInfo.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			musicInfo.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			musicInfo.albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			musicInfo.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			musicInfo.artistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
			// DURATION is in milliseconds. SIZE in bytes is passed so formatDuration can estimate
			// a length when the duration is 0 or -1.
			musicInfo.duration = formatDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
					cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
			musicInfo.size = Formatter.formatFileSize(context, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
			musicInfo.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
			// The DATA column, the file path on the device, becomes the url.
			musicInfo.url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

			String albumid = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			boolean hasart = false;
			String[] columns = { MediaStore.Audio.Albums.ALBUM_ART };
			Uri arturi = Uri.parse("content://media/external/audio/albums/" + albumid);
			Cursor artcur = contentResolver.query(arturi, columns, null, null, null); // NOSONAR
			// hasart becomes true only when the album row exists and its ALBUM_ART path is
			// non-empty.
			if (artcur.getCount() > 0 && artcur.getColumnCount() > 0) {
				artcur.moveToNext();
				if (!TextUtils.isEmpty(artcur.getString(0))) {
					hasart = true;
				}
			}
			if (artcur != null) {
				artcur.close();
			}

			// Albums with art get an icon URL that carries the album id as a query parameter. All
			// other rows share a fixed icon path.
			if (hasart)
				musicInfo.icon = "/audio/fetch?albumid=" + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			else
				musicInfo.icon = "/icons/audio.png";

			musicInfos.add(musicInfo);
		}

		if (cursor != null) {
			cursor.close();
		}

		return musicInfos;
	}

	/**
	 * Lists external sounds flagged as ringtone, notification or alarm, each row once.
	 * ringtoneSortMethod is passed straight through as the SQL sort order.
	 */
	public final List querySystemSoundList(List musicInfos, String ringtoneSortMethod) {
		Uri[] uri = { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };

		String selection = MediaStore.Audio.Media.IS_RINGTONE + "=1" + " or " + MediaStore.Audio.Media.IS_NOTIFICATION + "=1" + " or " + MediaStore.Audio.Media.IS_ALARM
				+ "=1";
		musicInfos = fillMusicList(musicInfos, uri[0], selection, ringtoneSortMethod);

		return musicInfos;
	}

	public final List queryRingtoneList(List musicInfos, String ringtoneSortMethod) {
		Uri[] uri = { MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };

		String selection = MediaStore.Audio.Media.IS_RINGTONE + "=1";

		// Only uri[0], the internal volume, is queried, so the list holds internal ringtones.
		musicInfos = fillMusicList(musicInfos, uri[0], selection, ringtoneSortMethod);

		return musicInfos;
	}

	/**
	 * As in queryRingtoneList, only the internal volume is read.
	 */
	public final List queryNotificationList(List musicInfos, String ringtoneSortMethod) {
		Uri[] uri = { MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };

		String selection = MediaStore.Audio.Media.IS_NOTIFICATION + "=1";
		musicInfos = fillMusicList(musicInfos, uri[0], selection, ringtoneSortMethod);

		return musicInfos;
	}

	public final List queryAlarmList(List musicInfos, String ringtoneSortMethod) {
		Uri[] uri = { MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI };

		String selection = MediaStore.Audio.Media.IS_ALARM + "=1";
		musicInfos = fillMusicList(musicInfos, uri[0], selection, ringtoneSortMethod);

		return musicInfos;
	}

	/**
	 * Row mapper shared by the system-sound lists. It fills the same fields as queryMusicList but
	 * makes no per-row album-art query, and every entry gets the same icon.
	 */
	private List fillMusicList(List musicInfos, Uri uri, String selection, String sortOrder) {
		Cursor cursor = contentResolver.query(uri, null, selection, null, sortOrder);

		while (cursor.moveToNext()) {
			MusicInfo musicInfo = new MusicInfo();
			musicInfo.id = String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
			musicInfo.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
			musicInfo.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			musicInfo.albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
			musicInfo.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			musicInfo.artistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
			musicInfo.duration = formatDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
					cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
			musicInfo.size = Formatter.formatFileSize(context, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
			musicInfo.url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

			musicInfo.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

			musicInfo.icon = "/icons/music.png";

			musicInfos.add(musicInfo);
		}

		if (cursor != null) {
			cursor.close();
		}

		return musicInfos;
	}

	/**
	 * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up. For example, 3725000 gives
	 * h=1, m=2, s=5 and "01:02:05", while 65000 gives "01:05". Hours of 100 or more print all
	 * their digits.
	 */
	private static String formatDuration(long time, long size) {

		String durationTime = "";
		// Both 0 and -1 count as unknown. Example for 6553600 bytes: ×8×1024 = 53687091200, /6400
		// = 8388608, ×1000, then /1024 twice = 8000, then ×1000 = 8000000 ms, shown as "02:13:20".
		// Each integer division truncates, so the order of the steps changes the result.
		if (time == 0 || time == -1) {
			// no duration known: estimate it from the file size
			time = (size * 8 * 1024) / 6400 * 1000 / 1024 / 1024 * 1000;
		}
		int h, m, s;
		h = (int) (time / (3600 * 1000));
		m = (int) ((time - h * 3600 * 1000) / (60 * 1000));
		// Seconds are taken from whole seconds, so any millisecond remainder is dropped; 65999 ms
		// shows as "01:05".
		s = (int) ((time / 1000) - (h * 3600) - (m * 60));
		String sh = "";
		String sm = "";
		String ss = "";
		if (h < 10) {
			sh = "0";
		}
		if (m < 10) {
			sm = "0";
		}
		if (s < 10) {
			ss = "0";
		}
		if (h == 0) {
			durationTime = sm + m + ":" + ss + s;
		} else {
			durationTime = sh + h + ":" + sm + m + ":" + ss + s;
		}
		return durationTime;
	}

}
