/*
 * Answers a progress poll for one download task with the percent stored in the servlet context
 * under "download_percent_" plus the task id. It answers -1 when nothing matching is stored. Once
 * it reports 100 it removes the entry, so later polls for that task get -1.
 */
package cn.quavilix.audio;

import android.util.Log;

import cn.quavilix.audio.json.IdNameHolder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownLoadProcessServlet extends BaseServlet
{

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.setCharacterEncoding("utf-8");
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();
		String taskid = request.getParameter("taskid");
		IdNameHolder percentholder = (IdNameHolder) this.getServletContext().getAttribute("download_percent_" + taskid);
		// The stored holder must carry the same task id in its name; otherwise it counts as
		// missing.
		if(percentholder!=null&&taskid.equals(percentholder.name)){
			Log.d("download_process", "download music percent="+percentholder.id);
			writer.print(percentholder.id);
			writer.flush();
			writer.close();
		if(percentholder.id==100){
			this.getServletContext().removeAttribute("download_percent_" + taskid);
		}
	}else{
		writer.print("-1");
		Log.d("download_process", "percent is null");
		writer.close();
	}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		doPost(req, resp);
	}
}
