/*
 * Writes one day's ringtone-list JSON to its cache file on a separate thread, started by
 * RingtonesList only after the response has already been flushed.
 */
package cn.quavilix.audio;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class RingtonesListCacheWriter extends Thread {
	private String cacheFilePath;
	private String jsonData;

	RingtonesListCacheWriter(String cacheFilePath, String jsonData) {
		super();
		this.cacheFilePath = cacheFilePath;
		this.jsonData = jsonData;
	}

	@Override
	public final void run() {
		try {
			// The whole file is replaced, and parent directories are created if missing; failures
			// are only logged, so the next request simply misses the cache.
			FileUtils.writeStringToFile(new File(cacheFilePath), jsonData);
			Log.d("audio", "FileCache——OK,dir_cache_file_name=" + cacheFilePath);
			Log.d("audio", "FileCache——OK,outJsonData=" + jsonData);
		} catch (IOException e) {
			Log.e("audio", "FileCache——Excepton,dir_cache_file_name=" + cacheFilePath);
			Log.e("audio", "FileCache——Excepton,outJsonData=" + jsonData);
		}
	}
}
