/*
 * Fetches a URL's body as one string and uses "-1" as an in-band error marker that callers such as
 * RingtonesList compare against. Any failure, whether a bad URL, a failed connection or a failed
 * read, maps to that marker.
 */
package cn.quavilix.audio;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class NetWorker {
	// returns the page content with empty lines dropped, or "-1" on any error
	public static String fetchContent(String pageUrl) {

		if (TextUtils.isEmpty(pageUrl)) {
			return "-1";
		}

		URL url = null;
		try {
			url = new URL(pageUrl);
		} catch (MalformedURLException e1) {
			Log.e("NetWorker", "MalformedURLException=" + e1);
			return "-1";

		}

		Log.d("NetWorker", "url=" + url);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			Log.e("NetWorker", "IOException=" + e1);
			return "-1";
		}

		// Lines are joined with no separator, so a body "a\n\nb" comes back as "ab".
		StringBuffer sb = new StringBuffer();
		try {
			// For an HTTP error status HttpURLConnection throws IOException here, so such
			// responses also turn into "-1".
			InputStream is = conn.getInputStream();
			InputStreamReader sReader = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(sReader);
			String data = null;
			while ((data = br.readLine()) != null) {
				if (!(data.length() == 0)) {
					sb.append(data);
				}

			}
			return sb.toString();
		} catch (IOException e) {
			Log.e("NetWorker", "conn.IOException=" + e);
			return "-1";
		} finally {
			// Runs on both the success and the failure path, after the return value has been
			// computed.
			conn.disconnect();
		}
	}

}
