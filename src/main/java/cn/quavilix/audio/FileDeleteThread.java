/*
 * Deletes a comma-separated list of files on a background thread, logging each result and moving
 * on to the next entry when one deletion fails.
 */
package cn.quavilix.audio;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class FileDeleteThread extends Thread {
	private String paths = "";// path1,path2,...

	public FileDeleteThread(String paths) {
		super();
		this.paths = paths;
	}

	@Override
	public final void run() {
		String[] arrPath = paths.split(",");
		for (String audio : arrPath) {
			try {
				// forceDelete also removes directories recursively and throws for a path that does
				// not exist, so missing entries are logged as errors.
				FileUtils.forceDelete(new File(audio));
				Log.d("audio", "-------------forceDeleteOneFile audio= " + audio);
			} catch (IOException e) {
				Log.e("audio", "EX-------------forceDeleteOneFile audio= " + audio + ",e=" + e);
			}
		}
	}
}
