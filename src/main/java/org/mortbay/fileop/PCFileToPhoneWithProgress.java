/*
 * Streams the file parts of a multipart request into one folder and publishes progress as
 * ServletContext attributes keyed by the request's taskid. checkParameter must run first: it
 * validates the request, fills param.fileSize and stores the folder in the static target_save_dir,
 * one field shared by every caller, which upload then reads. upload registers param under
 * "sdcardCompletedSize_<taskid>" and "totalSize_<taskid>". Its progress listener keeps
 * param.sCompletedSize current as body bytes are parsed, and "stop_<taskid>" is checked after
 * every buffer it writes.
 */
package org.mortbay.fileop;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/**
 * Saves the files of a multipart upload from the PC, keeping the progress where ProcessServlet
 * reads it and stopping when ProcessServlet sets "stop_<taskid>" to 1.
 */
public final class PCFileToPhoneWithProgress {
	public static final int SUCCESS = 0;
	public static String target_save_dir = "";

	/**
	 * SUCCESS for a multipart request with a taskid and a content length; it then sets the size
	 * in param and the folder the files go to. -1 otherwise.
	 */
	public static int checkParameter(HttpServletRequest req, UploadParam param, String dir) {
		long length = req.getContentLengthLong();
		// The length covers the whole body, boundaries and form fields included, so fileSize
		// exceeds the sum of the saved files.
		if (!ServletFileUpload.isMultipartContent(req) || TextUtils.isEmpty(req.getParameter("taskid")) || length <= 0) {
			return -1;
		}
		param.fileSize = String.valueOf(length);
		target_save_dir = dir;
		return SUCCESS;
	}

	/**
	 * Returns the absolute paths of the saved files, or null when the upload failed or was
	 * stopped. A stopped upload deletes the file it was writing and sets "stop_<taskid>" to 2.
	 */
	public static List<String> upload(HttpServletRequest req, final UploadParam param, ServletContext ctx) {
		String taskId = req.getParameter("taskid");
		List<UploadParam> params = new ArrayList<UploadParam>();
		params.add(param);
		ctx.setAttribute("sdcardCompletedSize_" + taskId, params);
		ctx.setAttribute("totalSize_" + taskId, param.fileSize);
		ctx.setAttribute("task_id", taskId);

		ServletFileUpload upload = new ServletFileUpload();
		// bytesRead counts body bytes consumed by the parser, so it moves toward fileSize and not
		// toward any one file's size.
		upload.setProgressListener((bytesRead, contentLength, item) -> param.sCompletedSize = bytesRead);
		File dir = new File(target_save_dir);
		dir.mkdirs();
		List<String> saved = new ArrayList<String>();
		try {
			FileItemIterator items = upload.getItemIterator(req);
			while (items.hasNext()) {
				FileItemStream item = items.next();
				if (item.isFormField()) {
					continue;
				}
				// getName drops any client folder, so C:\x\a.mp3 or ../a.mp3 both become a.mp3 in
				// dir; an existing file of that name is truncated and overwritten.
				File file = new File(dir, FilenameUtils.getName(item.getName()));
				try (InputStream in = item.openStream(); OutputStream os = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						os.write(buffer, 0, n);
						if (Integer.valueOf(1).equals(ctx.getAttribute("stop_" + taskId))) {
							// The stream is closed before the delete so no open handle remains;
							// the later close by try-with-resources adds nothing.
							os.close();
							file.delete();
							ctx.setAttribute("stop_" + taskId, 2);
							Log.d("upload", "stopped, deleted " + file);
							return null;
						}
					}
				}
				saved.add(file.getAbsolutePath());
			}
		} catch (IOException | FileUploadException e) {
			Log.e("upload", "upload error " + e);
			return null;
		}
		return saved;
	}
}
