package cn.quavilix.audio;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class RingtonesDirListCacheWriter extends Thread {
	private RingtonesDirList ringtonesDirList;

	RingtonesDirListCacheWriter(RingtonesDirList ringtonesDirList) {
		super();
		this.ringtonesDirList = ringtonesDirList;
	}

	@Override
	public final void run() {
		try {
			FileUtils.writeStringToFile(new File(ringtonesDirList.cachedJsonPath), ringtonesDirList.jsonData);
			Log.d("audio", "FileCache——OK,dir_cache_file_name=" + ringtonesDirList.cachedJsonPath);
			Log.d("audio", "FileCache——OK,outJsonData=" + ringtonesDirList.jsonData);
		} catch (IOException e) {
			Log.e("audio", "FileCache——Excepton,dir_cache_file_name=" + ringtonesDirList.cachedJsonPath);
			Log.e("audio", "FileCache——Excepton,outJsonData=" + ringtonesDirList.jsonData);
		}
	}
}
