/*
 * Answers with a fixed catalogue of audio categories as JSON of the form {"cata":[...]}. Each
 * RingtoneInfo gets a sequential id, a title, a count from the base class count helpers, and a url
 * holding the listtype and value query that AudioList accepts for that category. Nothing is read
 * from the request, so GET and POST return the same list.
 */
package cn.quavilix.audio;

import android.util.Log;

import cn.quavilix.audio.json.RingtoneInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class AudioDirList extends BaseServlet {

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

		Log.d("audio", "-----AudioDirList-------");

		List<RingtoneInfo> dirs = new ArrayList<RingtoneInfo>();
		// index is incremented before every later entry, so ids run from 0 to 8 in the order the
		// entries are added.
		int index = 0;
		RingtoneInfo r0 = new RingtoneInfo();
		r0.id = index + "";
		r0.title = "手机歌曲";
		r0.num = "";
		// This entry has no count and carries "-#-#-" in place of a query, as does the ringtone
		// header entry further down.
		r0.url = "-#-#-";
		r0.sdPt = "";
		dirs.add(r0);

		index++;
		RingtoneInfo r1 = new RingtoneInfo();
		r1.id = index + "";
		r1.title = "最近三天";
		// The count argument matches the number in the url value. "4" pairs with "4music", which
		// AudioList turns into a limit of under 4 days since the date added.
		r1.num = getRecentMusicCount("4") + "";
		r1.url = "listtype=music&value=4music";
		r1.sdPt = externalStoragePath + "/music";
		dirs.add(r1);

		index++;
		RingtoneInfo r2 = new RingtoneInfo();
		r2.id = index + "";
		r2.title = "最近一周";
		r2.num = getRecentMusicCount("8") + "";
		r2.url = "listtype=music&value=8music";
		r2.sdPt = externalStoragePath + "/music";
		dirs.add(r2);

		index++;
		RingtoneInfo r3 = new RingtoneInfo();
		r3.id = index + "";
		r3.title = "最近一月";
		r3.num = getRecentMusicCount("31") + "";
		r3.url = "listtype=music&value=31music";
		r3.sdPt = externalStoragePath + "/music";
		dirs.add(r3);

		index++;
		RingtoneInfo rx = new RingtoneInfo();
		rx.id = index + "";
		rx.title = "全部歌曲";
		rx.num = getMusicCount() + "";
		rx.url = "listtype=music&value=allmusic";
		rx.sdPt = externalStoragePath + "/music";
		dirs.add(rx);

		index++;
		RingtoneInfo r4 = new RingtoneInfo();
		r4.id = index + "";
		r4.title = "手机铃声";
		r4.num = getSystemSoundCount() + "";
		// The ringtone entries from here on leave sdPt unset, unlike the music entries, which
		// point at the music folder under externalStoragePath.
		r4.url = "-#-#-";
		dirs.add(r4);

		index++;
		RingtoneInfo r5 = new RingtoneInfo();
		r5.id = index + "";
		r5.title = "自定义铃声 ";
		r5.num = getExternalSystemSoundCount() + "";
		r5.url = "listtype=ringsdcard&value=ring";
		dirs.add(r5);

		index++;
		RingtoneInfo r6 = new RingtoneInfo();
		r6.id = index + "";
		r6.title = "来电铃声";
		r6.num = getRingtoneCount() + "";
		r6.url = "listtype=ringcall&value=call";
		dirs.add(r6);

		index++;
		RingtoneInfo r7 = new RingtoneInfo();
		r7.id = index + "";
		r7.title = "通知铃声";
		r7.num = getNotificationCount() + "";
		r7.url = "listtype=ringsms&value=sms";
		dirs.add(r7);

		index++;
		RingtoneInfo r8 = new RingtoneInfo();
		r8.id = index + "";
		r8.title = "闹钟铃声";
		r8.num = getAlarmCount() + "";
		r8.url = "listtype=ringalarm&value=alarm";
		dirs.add(r8);

		String jsonArrayStr = "{\"cata\":" + JSONValue.toJSONString(dirs) + "}";
		out.print(jsonArrayStr);
		out.flush();

	}

}
