/*
 * Keeps audio, album and artist rows in an in-memory SQLite database built in onCreate, and
 * publishes itself in current for the scanner shadow and PhoneHost. Row URIs select by _id, volume
 * URIs by volume, with the caller's selection added. scan derives title, artist, album and art
 * from the file's path and folder.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Stand-in for the phone's media provider (authority "media") and its media scanner. One SQLite
 * table holds the audio of both volumes under one id space: content://media/{internal,external}/
 * audio/media lists a volume, .../media/<id> and .../audio/albums/<id> reach one row whatever the
 * volume. Selections and sort orders pass to SQLite as given.
 */
public class MediaStoreProvider extends ContentProvider {
	static MediaStoreProvider current;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table audio (_id integer primary key autoincrement, volume text, title text, album text, album_id integer,"
				+ " artist text, artist_id integer, duration integer default 0, _size integer, mime_type text, _data text,"
				+ " is_music integer default 0, is_ringtone integer default 0, is_notification integer default 0,"
				+ " is_alarm integer default 0, date_added integer)");
		db.execSQL("create table albums (_id integer primary key autoincrement, album text unique, album_art text)");
		db.execSQL("create table artists (_id integer primary key autoincrement, artist text unique)");
		current = this;
		return true;
	}

	private static String table(Uri uri) {
		return "albums".equals(uri.getPathSegments().get(2)) ? "albums" : "audio";
	}

	// a row URI selects its _id, a volume URI its volume; the caller's selection is added in brackets
	private static String where(Uri uri, String selection) {
		String where = uri.getPathSegments().size() > 3 ? "_id = ?" : "volume = ?";
		return selection == null || selection.isEmpty() ? where : where + " and (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		String first = segments.size() > 3 ? segments.get(3) : segments.get(0);
		String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
		args[0] = first;
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("volume", uri.getPathSegments().get(0));
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike Android's media provider, which returns MIME types for
		// its URIs.
		return null;
	}

	/** Adds the audio files under folder, at any depth, to the volume. */
	public void scanFolder(File folder, String volume) {
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				scanFolder(files[i], volume);
			} else {
				scan(files[i], volume);
			}
		}
	}

	/**
	 * Adds an audio file as a phone's scanner does: "Artist - Title" names give the artist, the
	 * folder gives the album, its first image the album art, and its name the flags.
	 */
	public void scan(File file, String volume) {
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		if (mimeType == null || !mimeType.startsWith("audio/")) {
			return;
		}
		File folder = file.getParentFile();
		String art = null;
		for (File f : folder.listFiles()) {
			String type = URLConnection.guessContentTypeFromName(f.getName());
			if (art == null && type != null && type.startsWith("image/")) {
				art = f.getAbsolutePath();
			}
		}
		String[] names = FilenameUtils.getBaseName(file.getName()).split(" - ", 2);
		String artist = names.length > 1 ? names[0] : "<unknown>";
		String flag;
		switch (folder.getName()) {
			case "ringtones":
				flag = "is_ringtone";
				break;
			case "notifications":
				flag = "is_notification";
				break;
			case "alarms":
				flag = "is_alarm";
				break;
			default:
				flag = "is_music";
		}
		ContentValues values = new ContentValues();
		values.put("title", names[names.length - 1]);
		values.put("artist", artist);
		db.execSQL("insert or ignore into artists (artist) values (?)", new Object[] { artist });
		values.put("artist_id", DatabaseUtils.longForQuery(db, "select _id from artists where artist = ?", new String[] { artist }));
		values.put("album", folder.getName());
		db.execSQL("insert or ignore into albums (album, album_art) values (?, ?)", new Object[] { folder.getName(), art });
		values.put("album_id", DatabaseUtils.longForQuery(db, "select _id from albums where album = ?", new String[] { folder.getName() }));
		values.put("mime_type", mimeType);
		values.put("_size", file.length());
		values.put("_data", file.getAbsolutePath());
		values.put(flag, 1);
		values.put("date_added", System.currentTimeMillis() / 1000);
		insert(Uri.parse("content://media/" + volume + "/audio/media"), values);
	}
}
