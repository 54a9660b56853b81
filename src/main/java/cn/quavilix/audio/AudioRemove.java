/*
 * Deletes audio entries from the media store by id, then removes their files in the background. It
 * answers "1" when at least one row was deleted and "-1" otherwise. Both the id list in value and
 * filepathnames are required.
 */
package cn.quavilix.audio;

import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AudioRemove extends BaseServlet {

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

		String deletetype = req.getParameter("deletetype");
		String deleteid = req.getParameter("value");
		String filespathnames = req.getParameter("filepathnames");

		Log.d("audio", "deletetype=" + deletetype + ",id=" + deleteid + ",filepathnames=" + filespathnames);

		if (TextUtils.isEmpty(filespathnames) || TextUtils.isEmpty(deleteid)) {
			Log.d("audio", "filepathnames is null or deleteid is null" + deleteid + "----name=" + filespathnames);
			out.print("-1");
			return;
		}

		// One leading and one trailing comma are trimmed, so ",12,15," becomes "12,15" for the in
		// clause.
		if (deleteid.startsWith(",")) {
			deleteid = deleteid.substring(1);
		}
		if (deleteid.endsWith(",")) {
			deleteid = deleteid.substring(0, deleteid.length() - 1);
		}

		// 只接受数字和逗号组成的ID列表
		if (!deleteid.matches("[0-9,\\s]*")) {
			out.print("-1");
			out.flush();
			return;
		}

		// 先从数据库删除

		int result = contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id in (" + deleteid + ")", null);

		if (result == 0) {
			out.print("-1");
			out.flush();
			return;
		}

		out.print("1");

		out.flush();

		// 再从SDcard里面删除对应的文件
		new FileDeleteThread(filespathnames).start();

	}

}
