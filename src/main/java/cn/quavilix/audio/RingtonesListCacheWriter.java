package cn.quavilix.audio;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class RingtonesListCacheWriter extends Thread {
	private RingtonesList ringtonesList;

	RingtonesListCacheWriter(RingtonesList ringtonesList) {
		super();
		this.ringtonesList = ringtonesList;
	}

	@Override
	public final void run() {
		try {
			FileUtils.writeStringToFile(new File(ringtonesList.cacheFilePath), ringtonesList.jsonData);
			Log.d("audio", "FileCache——OK,dir_cache_file_name=" + ringtonesList.cacheFilePath);
			Log.d("audio", "FileCache——OK,outJsonData=" + ringtonesList.jsonData);
		} catch (IOException e) {
			Log.e("audio", "FileCache——Excepton,dir_cache_file_name=" + ringtonesList.cacheFilePath);
			Log.e("audio", "FileCache——Excepton,outJsonData=" + ringtonesList.jsonData);
		}
	}
}
