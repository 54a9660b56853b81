package cn.quavilix.audio;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class RingtonesList extends BaseServlet {
	private static final long serialVersionUID = 1L;

	public RingtonesList() {
		super();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// GET is routed to POST so both verbs behave the same.
		this.doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The encoding must be set before getWriter is called, or the writer ignores it.
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		Log.d("audio", "-------RingtonesList----------");

		String mm = request.getParameter("mm");
		String url = request.getRequestURL().toString();
		File ringDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/mediaapp/resourcering");
		String localFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/mediaapp/resourcering/adm_ring_" + mm + ".json";
		// Example: mm "/../../x" builds ".../resourcering/adm_ring_/../../x.json", which resolves
		// to mediaapp/x.json, outside ringDir, so the request gets 400.
		if (!isInsideDir(ringDir, new File(localFilePath))) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// A substring test on the request URL, which excludes the query string; if the local file
		// is absent, readFileToString throws IOException out of doPost.
		if (url.contains("127.0.0.1")) {
			Log.d("audio", "from pc -- 127.0.0.1 ");
			String jsonlocaldata = FileUtils.readFileToString(new File(localFilePath));
			Log.d("audio", "jsonlocaldata=" + jsonlocaldata);
			out.print(jsonlocaldata);
			out.flush();
			return;
		} else {
			// Example: mm "pop" yields adm_ring_<yyyy_MM_dd>-pop.json, so each day starts with a
			// cache miss.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd");
			long today = System.currentTimeMillis();// 系统时间
			String date = simpleDateFormat.format(new Date(today));
			// the cache file is named per day, so it is refreshed once a day
			String cacheFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/mediaapp/resourcering/adm_ring_" + date + "-" + mm + ".json";
			// Checked again because mm is also embedded in this name.
			if (!isInsideDir(ringDir, new File(cacheFilePath))) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			try {
				String jsoncachedata = FileUtils.readFileToString(new File(cacheFilePath));
				// Content of five characters or fewer counts as a miss, so a cached "[]" is
				// fetched again.
				if (!TextUtils.isEmpty(jsoncachedata) && jsoncachedata.length() > 5) {
					Log.d("audio", "jsoncachedata=" + jsoncachedata);
					out.print(jsoncachedata);
					out.flush();
					return;
				}

			} catch (IOException e) {
				// A missing cache file lands here, and execution falls through to the remote
				// fetch.
				Log.e("audio", "jsoncachedata(" + cacheFilePath + ") is null,pls go on to visit the web_out_api");
			}

			// mm is inserted into the remote URL without encoding.
			String outValue = "http://www.ringtones.example/ring/" + mm + ".txt";
			Log.d("audio", "outValue=" + outValue);
			String jsonData = NetWorker.fetchContent(outValue);
			Log.d("audio", "outJsonData=" + jsonData);
			// On fetch failure a fixed placeholder is sent and nothing is cached, so the next
			// request tries the network again.
			if ("-1".equalsIgnoreCase(jsonData)) {
				Log.e("audio", "outJsonData=" + jsonData);
				jsonData = "[默认的分类json]";
				Log.d("audio", "outJsonData=" + jsonData);
				out.print(jsonData);
				out.flush();
			} else {
				Log.d("audio", "outJsonData=" + jsonData);
				out.print(jsonData);
				out.flush();
				// The client is answered before the cache write starts; concurrent misses may each
				// fetch and write the same file.
				new RingtonesListCacheWriter(cacheFilePath, jsonData).start();
			}
		}

	}

	/**
	 * Canonical paths resolve ".." and symlinks, and the trailing separator stops a sibling such
	 * as "resourcering2" from matching; an IOException from canonicalization propagates to the
	 * caller.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
