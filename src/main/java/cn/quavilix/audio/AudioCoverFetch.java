/*
 * Streams an album's cover image back as a file download, for GET and POST alike. The album id
 * comes from the request or, when it is empty and an artist id is given, from getAlbumIdOfArtist.
 * getAlbumArtStream then supplies the bytes, which are copied unchanged to the response.
 */
package cn.quavilix.audio;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AudioCoverFetch extends BaseServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		resp.setCharacterEncoding("utf-8");
		resp.setContentType("application/OCTET-STREAM;charset=utf-8");
		resp.setStatus(HttpServletResponse.SC_OK);

		Log.d("audio", "-------AudioCoverFetch--------");

		String albumid = req.getParameter("albumid");
		String artistid = req.getParameter("artistid");

		Log.d("audio", "albumid=" + albumid + ",artistid=" + artistid);

		// The artist lookup runs only when albumid is empty, so an explicit album id always wins.
		if (TextUtils.isEmpty(albumid) && !TextUtils.isEmpty(artistid)) {
			albumid = getAlbumIdOfArtist(artistid);
		}

		InputStream istr = getAlbumArtStream(albumid);
		// Status 200 and the headers are already set at this point, so a missing cover still
		// answers 200, with an empty body.
		if (istr != null) {
			resp.addHeader("Content-Disposition", "attachment;filename=\"" + albumid + ".png\"");
			ServletOutputStream ostr = resp.getOutputStream();
			int n;
			byte[] b = new byte[1024];
			while ((n = istr.read(b)) != -1) {
				ostr.write(b, 0, n);
				ostr.flush();
			}
			istr.close();
			ostr.close();
		} else {
			Log.e("audio", "exption " + ",e" + " , cover must is exists!~");
		}

	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

}
