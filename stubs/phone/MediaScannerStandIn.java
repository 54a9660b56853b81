/*
 * Scans at once and never calls callback, unlike Android's asynchronous scan.
 */
package phone;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's media scanner service: a Robolectric shadow (listed in
 * robolectric.properties) that hands each scanned file to MediaStoreProvider's scanner for the
 * external volume at once.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes, OnScanCompletedListener callback) {
		for (String path : paths) {
			MediaStoreProvider.current.scan(new File(path), "external");
		}
	}
}
