package cn.quavilix.audio;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class MusicDirListCacheWriter extends Thread {
	private MusicDirList musicDirList;

	MusicDirListCacheWriter(MusicDirList musicDirList) {
		super();
		this.musicDirList = musicDirList;
	}

	@Override
	public final void run() {
		try {
			FileUtils.writeStringToFile(new File(musicDirList.cachedJsonPath), musicDirList.jsonData);
			Log.d("audio", "FileCache——OK,dir_cache_file_name=" + musicDirList.cachedJsonPath);
			Log.d("audio", "FileCache——OK,outJsonData=" + musicDirList.jsonData);
		} catch (IOException exceptione) {
			Log.e("audio", "FileCache——Excepton,dir_cache_file_name=" + musicDirList.cachedJsonPath);
			Log.e("audio", "FileCache——Excepton,outJsonData=" + musicDirList.jsonData);
		}
	}
}
