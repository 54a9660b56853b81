package cn.quavilix.audio;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class MusicListCacheWriter extends Thread {
	private MusicList musicList;

	MusicListCacheWriter(MusicList musicList) {
		super();
		this.musicList = musicList;
	}

	@Override
	public final void run() {
		try {
			FileUtils.writeStringToFile(new File(musicList.cachedJsonPath), musicList.jsonData);
			Log.d("audio", "FileCache——OK,dir_cache_file_name=" + musicList.cachedJsonPath);
			Log.d("audio", "FileCache——OK,outJsonData=" + musicList.jsonData);
		} catch (IOException e) {
			Log.e("audio", "FileCache——Excepton,dir_cache_file_name=" + musicList.cachedJsonPath);
			Log.e("audio", "FileCache——Excepton,outJsonData=" + musicList.jsonData);
		}
	}
}
