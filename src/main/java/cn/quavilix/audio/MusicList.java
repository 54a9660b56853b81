package cn.quavilix.audio;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class MusicList extends BaseServlet {

	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();

		Log.d("audio", "-------MusicList----------");

		// mm goes unchanged into the file names and the remote file name. A missing parameter
		// becomes the text "null".
		String mm = request.getParameter("mm");
		String url = request.getRequestURL().toString();
		File resourceDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourcemusic");
		String jsonlocalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourcemusic/adm_music_" + mm + ".json";
		// requests from the PC side are answered from the local json file
		if (url.contains("127.0.0.1")) {
			Log.d("audio", "from pc -- 127.0.0.1 ");
			File localFile = new File(jsonlocalPath);
			// For example, mm "/../../x" makes .../resourcemusic/adm_music_/../../x.json, which
			// resolves to .../quavilix/x.json and is rejected.
			if (!isInsideDir(resourceDir, localFile)) {
				throw new FileNotFoundException(jsonlocalPath);
			}
			String jsonlocaldata = FileUtils.readFileToString(localFile);
			Log.d("audio", "jsonlocaldata=" + jsonlocaldata);
			writer.print(jsonlocaldata);
			writer.flush();
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String cachedJsonPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quavilix/resourcemusic/adm_music_" + date + "-" + mm + ".json";
		if (!isInsideDir(resourceDir, new File(cachedJsonPath))) {
			throw new FileNotFoundException(cachedJsonPath);
		}
		try {
			String result = FileUtils.readFileToString(new File(cachedJsonPath));
			// Five characters or fewer is treated as no cache, and the remote fetch follows.
			if (!TextUtils.isEmpty(result) && result.length() > 5) {
				Log.d("audio", "jsoncachedata=" + result);
				writer.print(result);
				writer.flush();
				return;
			}
		} catch (IOException e) {
			Log.e("audio", "jsoncachedata(" + cachedJsonPath + ") is null,pls go on to visit the web_out_api");
		}
		String outValue = "http://www.media-catalog.example/music/" + mm + ".txt";
		Log.d("audio", "outValue=" + outValue);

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
			// Writes the dated, per-category cache only after the reply has been flushed.
			new MusicListCacheWriter(cachedJsonPath, jsonData).start();
		}
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The appended
	 * separator stops a sibling such as resourcemusic2 from passing the prefix test, and the
	 * folder itself does not count as inside.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

}
