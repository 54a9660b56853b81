/*
 * Writes a JSON string to a cache file on its own thread so the caller does not wait on disk I/O;
 * the outcome is only logged, never reported back.
 */
package cn.quavilix.audio;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class MusicDirListCacheWriter extends Thread {
	private String cachedJsonPath;
	private String jsonData;

	MusicDirListCacheWriter(String cachedJsonPath, String jsonData) {
		super();
		this.cachedJsonPath = cachedJsonPath;
		this.jsonData = jsonData;
	}

	@Override
	public final void run() {
		try {
			// Replaces any existing content and creates missing parent directories, using the
			// platform default charset.
			FileUtils.writeStringToFile(new File(cachedJsonPath), jsonData);
			Log.d("audio", "FileCache——OK,dir_cache_file_name=" + cachedJsonPath);
			Log.d("audio", "FileCache——OK,outJsonData=" + jsonData);
		} catch (IOException e) {
			Log.e("audio", "FileCache——Excepton,dir_cache_file_name=" + cachedJsonPath);
			Log.e("audio", "FileCache——Excepton,outJsonData=" + jsonData);
		}
	}
}
