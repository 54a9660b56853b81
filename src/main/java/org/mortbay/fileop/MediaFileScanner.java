/*
 * Hands the path of an existing file to Android's MediaScannerConnection.scanFile, with no MIME
 * type or callback, so the file enters the media store; a missing file is skipped.
 */
package org.mortbay.fileop;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public final class MediaFileScanner {

	/**
	 * Asks the phone's media scanner to add the file to the media store. Returns 1, or 0 when the
	 * file does not exist.
	 */
	public static int sanning(File file, Context context) {
		if (!file.exists()) {
			return 0;
		}
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
		return 1;
	}
}
