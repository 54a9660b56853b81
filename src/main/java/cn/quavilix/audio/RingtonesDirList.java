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

public class RingtonesDirList extends BaseServlet {

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();

		Log.d("audio", "-------RingtonesDirList----------");
		String url = request.getRequestURL().toString();
		String jsonlocalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourcering/adm_ring.json";
		// requests from the PC side are answered from the local json file
		if (url.contains("127.0.0.1")) {
			Log.d("audio", "from pc -- 127.0.0.1 ");
			// There is no fallback here: a missing local file throws IOException to the container.
			String jsonlocaldata = FileUtils.readFileToString(new File(jsonlocalPath));
			Log.d("audio", "jsonlocaldata=" + jsonlocaldata);
			writer.print(jsonlocaldata);
			writer.flush();
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		// The cache file is named per calendar day, so a new day misses the cache and triggers one
		// refetch.
		String cachedJsonPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourcering/adm_ring_" + date + ".json";
		try {
			String result = FileUtils.readFileToString(new File(cachedJsonPath));
			// Five characters or fewer counts as empty and leads to the fetch.
			if (!TextUtils.isEmpty(result) && result.length() > 5) {
				Log.d("audio", "jsoncachedata=" + result);
				writer.print(result);
				writer.flush();
				return;
			}
		} catch (IOException e) {
			Log.e("audio", "jsoncachedata(" + cachedJsonPath + ") is null,pls go on to visit the web_out_api");
		}

		String outValue = "http://www.media-catalog.example/ring/" + "dir2" + ".txt";
		Log.d("audio", "outValue=" + outValue);

		// A reply of exactly "-1" is taken as a failed fetch.
		String jsonData = NetWorker.fetchContent(outValue);
		Log.d("audio", "outJsonData=" + jsonData);

		if ("-1".equalsIgnoreCase(jsonData)) { // fetching failed: answer with the default category json
			Log.e("audio", "outJsonData=" + jsonData);
			jsonData = "[默认的分类json]";
			Log.d("audio", "outJsonData=" + jsonData);
			writer.print(jsonData);
			writer.flush();
			return;
		} else { // outjson 读取成功
			Log.d("audio", "outJsonData=" + jsonData);
			writer.print(jsonData);
			writer.flush();
			// Started after flushing, so the client does not wait. A request that arrives before
			// the file is written fetches again.
			new RingtonesDirListCacheWriter(cachedJsonPath, jsonData).start();
		}

	}

}
