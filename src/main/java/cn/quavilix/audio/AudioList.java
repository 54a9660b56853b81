/*
 * Returns one page of audio entries as {"mata":[...]} for the category named by listtype and
 * value, matching the urls AudioDirList hands out. Music categories are filtered by IS_MUSIC and
 * optionally by age in days. Ring categories go to their own base class query helpers, and a
 * search lists titles containing the given text.
 */
package cn.quavilix.audio;

import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class AudioList extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		resp.setCharacterEncoding("utf-8");
		resp.setContentType("application/json;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = resp.getWriter();

		Log.d("audio", "-----AudioList-------");

		String listType = req.getParameter("listtype");
		String value = req.getParameter("value");
		String st = req.getParameter("st");
		if(TextUtils.isEmpty(st)){
			st = "0";
		}
		// st is a page number of 16 rows. st=2 shifts to 32, giving "desc limit 32,16", which is
		// newest-first rows 33 to 48.
		int startIndex = Integer.parseInt(st)<<4 ;
		int units = 16;
		String ORDER_BY = MediaStore.Audio.Media._ID + " desc limit " + startIndex + "," + units;

		Log.d("audio", "listtype=" + listType + ",value=" + value + "ORDER_BY=" + ORDER_BY);

		if (TextUtils.isEmpty(listType)) {
			out.print("{\"mata\":[]}");
			return;
		}

		if ("search".equalsIgnoreCase(listType)) {

			// Search passes no order string, so it is neither paged nor limited. A missing value
			// becomes the text "null" through String.valueOf.
			ArrayList list = new ArrayList();
			// 转义单引号，避免拼入查询条件
			queryMusicList(list, MediaStore.Audio.Media.TITLE + " like '%" + String.valueOf(value).replace("'", "''") + "%'", null);
			String jsonArrayStr = "{\"mata\":" + JSONValue.toJSONString(list) + "}";
			out.print(jsonArrayStr);
			out.flush();
			return;

		}

		ArrayList musicInfos = new ArrayList();

		String selection = "";

		// 判断歌曲类型

		if ("music".equalsIgnoreCase(listType)) {

			selection = MediaStore.Audio.Media.IS_MUSIC + "= 1 ";
			// 最近三，周，月，全部
			if (!"allmusic".equalsIgnoreCase(value)) {

				// The "music" suffix is stripped to leave a day count. "8music" keeps rows added
				// less than 8 days before today, comparing calendar dates in local time.
				selection = selection
						+ ("and (julianday(date('now'))-julianday(datetime(" + MediaStore.Audio.AudioColumns.DATE_ADDED + ",'unixepoch','localtime')))<" + Integer.parseInt(value
								.replace("music", "")));
			}

			Log.d("audio", "selection is=" + selection);

			queryMusicList(musicInfos, selection, ORDER_BY);

		}

		// 来电铃声
		if ("ringcall".equalsIgnoreCase(listType)) {
			queryRingtoneList(musicInfos, ORDER_BY);
		}

		// 通知铃声
		if ("ringsms".equalsIgnoreCase(listType)) {
			queryNotificationList(musicInfos, ORDER_BY);
		}

		// 闹钟铃声
		if ("ringalarm".equalsIgnoreCase(listType)) {
			queryAlarmList(musicInfos, ORDER_BY);
		}

		if ("ringsdcard".equalsIgnoreCase(listType)) {
			querySystemSoundList(musicInfos, ORDER_BY);
		}

		String jsonArrayStr = "{\"mata\":" + JSONValue.toJSONString(musicInfos) + "}";
		out.print(jsonArrayStr);
		out.flush();
	}

}
