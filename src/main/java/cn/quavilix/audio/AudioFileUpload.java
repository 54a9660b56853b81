/*
 * Puts audio files onto the device in one of two ways and answers "1" on success or "-1" on
 * failure. When musicUrl and isring are present, it downloads that URL into the music or ringtones
 * folder. It publishes percent progress in a servlet context attribute keyed by taskid, then has
 * MediaFileScanner index the file. Otherwise the request is treated as a PC upload:
 * PCFileToPhoneWithProgress checks it against audioDirPath and saves the files, and each saved
 * path is scanned. A cancel stored in shared preferences under taskid makes the download discard
 * its file.
 */
package cn.quavilix.audio;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.quavilix.audio.json.IdNameHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.MediaFileScanner;
import org.mortbay.fileop.PCFileToPhoneWithProgress;
import org.mortbay.fileop.UploadParam;

public class AudioFileUpload extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("utf-8");
		resp.setContentType("text/html;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = resp.getWriter();

		String musicUrl = req.getParameter("musicUrl");
		String isring = req.getParameter("isring");
		final String taskid = req.getParameter("taskid");
		final String stop = req.getParameter("stop");

		Log.d("audio", "-----AudioFileUpload-----musicUrl--" + musicUrl + "--isring=" + isring + "-----taskid=" + taskid + "---stop=" + stop);

		if (!TextUtils.isEmpty(musicUrl) && !TextUtils.isEmpty(isring)) {

			// 表示手机上的存储路径
			String storePath = Environment.getExternalStorageDirectory().getAbsolutePath();

			// isring 0 selects the music folder and 1 selects the ringtones folder.
			switch (Integer.parseInt(isring)) {
				case 0:
					storePath = storePath + "/music/";
					break;
				case 1:
					storePath = storePath + "/ringtones/";
					break;

			}

			// 表示文件名称
			int index = musicUrl.lastIndexOf('/');
			// The name is the text after the last slash. For ".../songs/b c.mp3" that is "b
			// c.mp3", which is also the local file name.
			String filepathname = musicUrl.substring(index + 1, musicUrl.length());
			final IdNameHolder idNameHolder = new IdNameHolder();
			idNameHolder.id = 0;
			idNameHolder.name = taskid;
			// The holder is registered before the transfer starts, so a progress poll by taskid
			// finds it at 0. Its id field is reused as the percentage.
			getServletContext().setAttribute("download_percent_" + idNameHolder.name, idNameHolder);
			URL url;
			InputStream istr;
			long length;
			String encodedName;
			try {
				// 对文件名进行URL 编码
				encodedName = URLEncoder.encode(filepathname, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("ex", "encode exception .ex = " + e);
				out.print("-1");
				return;
			}

			// musicpath +'/'+ filepathname 组成http地址 ，先从http获得inputStream；
			url = new URL(musicUrl.substring(0, musicUrl.lastIndexOf('/') + 1) + encodedName.replace("+", "%20"));
			HttpURLConnection uc = (HttpURLConnection) url.openConnection();
			uc.setConnectTimeout(10000);
			istr = uc.getInputStream();
			length = uc.getContentLength();
			// getContentLength returns -1 when no length is sent. That case is rejected here
			// because the percentage below divides by length.
			if (length <= 0) {
				throw new RuntimeException("无法获知文件大小 ");
			}

			if (istr == null) {
				throw new RuntimeException("stream is null");
			}

			// 然后，用对应的路径inputStream,文件流写入sdcard.接着更新数据库，更新路径

			File storeDir = new File(storePath);
			if (!storeDir.exists()) {
				storeDir.mkdirs();
			}

			File file = new File(storePath + filepathname);

			try (OutputStream os = new FileOutputStream(file); istr) {
				int bytesRead = 0;
				byte[] buffer = new byte[8192];

				long current = 0;
				while ((bytesRead = istr.read(buffer, 0, 8192)) != -1) {
					os.write(buffer, 0, bytesRead);
					current += bytesRead;
					// The long count is multiplied before dividing, which keeps precision and
					// cannot overflow int: 4096 of 8192 bytes gives 409600 / 8192 = 50.
					idNameHolder.id = (int) (current * 100 / length);
					// stop was read once from the request. When it is "true", the loop ends after
					// the first chunk, reports 100 and deletes the partial file.
					if ("true".equalsIgnoreCase(stop)) {
						idNameHolder.id = 100;
						os.close();
						out.print("-1");
						file.delete();
						return;
					}

				}
				os.flush();
				os.close();
				istr.close();
				out.print("1");
			} catch (IOException e) {
				Log.e("ex", "inputstreamtofile .ex = " + e);
				out.print("-1");
				// 删除文件
				file.delete();
				return;
			}

			SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference defaults to "1", so only an explicit "USER_CANCELED" stored under
			// this taskid discards the finished file.
			String iscancel = spf.getString(taskid, "1");

			Log.d("audio", "music taskid== " + taskid + "-----iscancel==" + iscancel);

			if ("USER_CANCELED".equalsIgnoreCase(iscancel)) {

				out.print("-1");
				out.flush();
				out.close();
				// 删除文件
				file.delete();

				return;
			}

			// 最后更新数据库
			int result = MediaFileScanner.sanning(file, context);
			if (result == 1) {
				Log.d("audio", "Re-run-media-scanner, File is [" + file.getName() + "]");
			}

			return;

		}

		UploadParam uploadParam = new UploadParam();

		int status = PCFileToPhoneWithProgress.checkParameter(req, uploadParam, audioDirPath);

		if (status != PCFileToPhoneWithProgress.SUCCESS) {
			out.print(-1);
			out.close();
			return;
		}

		List<String> fileNames = PCFileToPhoneWithProgress.upload(req, uploadParam, getServletContext());

		if (fileNames != null) {

			Log.d("audio", "file save ok ");
			Log.d("audio", "filePathDir=" + PCFileToPhoneWithProgress.target_save_dir);
			Log.d("audio", "fileNames=" + fileNames);

			for (String filename : fileNames) {

				// Paths reported under /sdcard/ are rebased onto externalStoragePath before
				// scanning. For example, "/sdcard/music/a.mp3" with "/storage/emulated/0" gives
				// "/storage/emulated/0/music/a.mp3".
				if (filename.startsWith("/sdcard/") && externalStoragePath != "/sdcard") {
					filename = filename.replace("/sdcard", "");
					filename = externalStoragePath + filename;
				}

				File file = new File(filename);

				int result = MediaFileScanner.sanning(file, context);
				if (result == 1) {
					Log.d("audio", "Re-run-media-scanner, File is [" + file.getName() + "]");
				}

			}

			out.print("1");
			out.flush();

		} else {

			out.print("-1");
			out.flush();

		}

	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.doPost(req, resp);
	}

}
