/*
 * Makes a media store audio item the default ringtone, notification sound or alarm, chosen by
 * ringtype, and flags the item's row to match. The item is addressed by its file path in data and
 * its row id in ringid. setRingtone writes "1" or "-1" for the settings write, and an unrecognised
 * type writes "-1" instead.
 */
package cn.quavilix.audio;

import android.content.ContentUris;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AudioRingSet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		resp.setCharacterEncoding("utf-8");
		resp.setContentType("application/json;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = resp.getWriter();

		String filepath = req.getParameter("data");
		String ringtype = req.getParameter("ringtype");
		String ringid = req.getParameter("ringid");

		Log.d("audio", "ringset filepath=" + filepath + ",ringtype=" + ringtype + ",铃声ID=" + ringid);

		if (TextUtils.isEmpty(filepath) || TextUtils.isEmpty(ringid) || TextUtils.isEmpty(ringtype)) {
			Log.d("audio", "arguments is null!");
			out.print("-1");
			return;
		}

		if (!TextUtils.isEmpty(filepath) && !TextUtils.isEmpty(ringid) && !TextUtils.isEmpty(ringtype)) {

			// 铃声的四大类型：
			// RingtoneManager.TYPE_ALARM 闹钟声音 RingtoneManager.TYPE_NOTIFICATION
			// 通知声音RingtoneManager.TYPE_RINGTONE 电话铃声 RingtoneManager.TYPE_ALL
			// 所有声音

			ContentValues values = new ContentValues();

			// The content URI is picked for the file's location and the id is appended, so id 42
			// yields that collection's URI ending in /42.
			Uri ringuri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(filepath), Long.parseLong(ringid));

			if ("ringtone".equalsIgnoreCase(ringtype)) {

				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

				setRingtone(ringuri, RingtoneManager.TYPE_RINGTONE, Settings.System.RINGTONE, out);
			}

			if ("notification".equalsIgnoreCase(ringtype)) {

				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

				setRingtone(ringuri, RingtoneManager.TYPE_NOTIFICATION, Settings.System.NOTIFICATION_SOUND, out);

			}

			if ("alarm".equalsIgnoreCase(ringtype)) {
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				setRingtone(ringuri, RingtoneManager.TYPE_ALARM, Settings.System.ALARM_ALERT, out);
			}

			// values stays empty only when ringtype matched none of the three names, in which case
			// nothing has been written to the response yet.
			if (values.size() == 0) {
				out.print("-1");
				return;
			}

			// The row is flagged as a ringtone, notification or alarm only after the system
			// default has been set.
			contentResolver.update(ringuri, values, null, null);

		}

	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	/**
	 * Sets the default for type through RingtoneManager, then stores the same URI under the
	 * Settings.System key. Only the second call's result decides whether "1" or "-1" is printed.
	 */
	private void setRingtone(Uri ringuri, int type, String key, PrintWriter out) {

		RingtoneManager.setActualDefaultRingtoneUri(context, type, ringuri);

		boolean result = Settings.System.putString(contentResolver, key, ringuri.toString());

		if (result) {

			Log.d("audio", "设置铃声成功！");
			out.print("1");

		} else {

			Log.d("audio", "设置铃声失败！");
			out.print("-1");

		}

	}

}
