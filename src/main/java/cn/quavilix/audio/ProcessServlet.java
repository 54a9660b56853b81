/*
 * Answers upload progress polls for a task id kept in servlet-context attributes, and records stop
 * requests. stop=true stores flag 1 under "stop_" plus the task id and replies 1. Once that flag
 * reads 2, the next poll replies 1001 and clears the task's attributes. Otherwise it replies the
 * percent computed from a single stored UploadParam and clears the attributes when the upload is
 * complete.
 */
package cn.quavilix.audio;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.UploadParam;

public class ProcessServlet extends BaseServlet {

	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

                Log.d("ProcessServlet", "----audio-------ProcessServlet.START---------------");

		PrintWriter out = response.getWriter();
		response.setStatus(HttpServletResponse.SC_OK);

		String taskId = request.getParameter("taskid");

		ServletContext context = getServletContext();
		Log.d("ProcessServlet", "task ID == " + taskId);

		if (TextUtils.isEmpty(taskId)) {
			out.print("-1");
			return;
		}

		// Stop
		String stop = request.getParameter("stop");

		if ((null != stop) && stop.equals("true")) {
			context.setAttribute("stop_" + taskId, 1);
			Log.v("ProcessServlet", "Set Attribute stop_" + taskId + ":" + 1);
			out.print(1);
			return;
		}

		Integer stopFlag = (Integer) context.getAttribute("stop_" + taskId);

		if (stopFlag != null) {
			// Flag 1, a stop that was just requested, falls through, and the progress is still
			// reported.
			if (stopFlag == 2) {
				out.print(1001);
				removeTaskAttributes(context, taskId);
				return;
			}
		}

		Long totalSize = new Long(0);
		Long sCompletedSize = new Long(0);

		List sCompletedSizeList = (List) context.getAttribute("sdcardCompletedSize_" + taskId);

		if (sCompletedSizeList != null) {
			Log.d("ProcessServlet", "completedSizeList = " + sCompletedSizeList.size());

			// Only a list with exactly one entry is read. Any other size leaves both values at 0,
			// and the reply is 0.
			if (sCompletedSizeList.size() == 1) {
				UploadParam param = (UploadParam) sCompletedSizeList.get(0);

				sCompletedSize = param.sCompletedSize;
				totalSize = Long.parseLong(param.fileSize);

			}

		}

		// For example, 512 of 2048 bytes gives 25. Integer division truncates, so 2047 of 2048
		// gives 99.
		int percent = (totalSize != 0) ? (int) (sCompletedSize * 100 / totalSize) : 0;
		out.print(percent);

                Log.d("ProcessServlet", "JSON TO STRING = " + percent);

		if ((totalSize != 0) && (totalSize.longValue() == sCompletedSize.longValue())) {
			removeTaskAttributes(context, taskId);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doPost(req, resp);
	}

	/**
	 * Also clears the shared "task_id" key, which is not scoped to this task.
	 */
	private static void removeTaskAttributes(ServletContext context, String taskId) {
		context.removeAttribute("stop_" + taskId);
		context.removeAttribute("totalSize_" + taskId);
		context.removeAttribute("sdcardCompletedSize_" + taskId);
		context.removeAttribute("task_id");
	}
}
