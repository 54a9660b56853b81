/*
 * Tests PC uploads through /audio/upload with /audio/process progress, and URL downloads through
 * the same path with /audio/downloadprocess progress, checking saved files, library listings and
 * progress answers. upload writes the multipart body by hand so file names and contents are exact.
 * AUDIO is the folder uploads land in.
 */
package cn.quavilix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class TransferTest extends WebAppTestBase {
	static final File AUDIO = new File(STORAGE, "quavilix/audio");

	/** Posts the files, name and content in turn, as a browser's multipart form. */
	String upload(String path, String... files) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < files.length; i += 2) {
			// files alternates names at even and contents at odd indexes, so its length must be
			// even; each part is named f<i> and sends its text as audio/mpeg.
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"f" + i + "\"; filename=\"" + files[i]
					+ "\"\r\nContent-Type: audio/mpeg\r\n\r\n" + files[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = conn.getOutputStream()) {
			body.writeTo(out);
		}
		// Refusals must come with a status below 400, since getInputStream throws for 400 and
		// above.
		return IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
	}

	@Test
	public void uploadSavesAndListsTheFiles() throws Exception {
		assertEquals("1", upload("/audio/upload?taskid=T", "Cy - Up.mp3", "up", "down.mp3", "down"));
		assertEquals("down", IOUtils.toString(new File(AUDIO, "down.mp3").toURI(), StandardCharsets.UTF_8));
		// The scan takes Up from the "Cy - Up" file name and lists both uploads as music.
		assertEquals("[Fire, Sea, Sky, Up, down]", titles("listtype=music&value=allmusic"));
		// A finished task answers 100 once; the next query answers 0.
		assertEquals("100", get("/audio/process?taskid=T"));
		assertEquals("0", get("/audio/process?taskid=T"));
	}

	@Test
	public void uploadWithoutTaskIsRefused() throws Exception {
		assertEquals("-1", upload("/audio/upload", "up.mp3", "up"));
		assertFalse(AUDIO.exists());
		assertEquals("-1", get("/audio/process"));
	}

	@Test
	public void stoppedUploadLeavesNoFile() throws Exception {
		// stop=true raises the task's stop flag before the upload starts, so the upload stops
		// after its first write and deletes up.mp3; process then answers 1001 once, then 0.
		assertEquals("1", get("/audio/process?taskid=U&stop=true"));
		assertEquals("-1", upload("/audio/upload?taskid=U", "up.mp3", "up"));
		assertFalse(new File(AUDIO, "up.mp3").exists());
		assertEquals("1001", get("/audio/process?taskid=U"));
		assertEquals("0", get("/audio/process?taskid=U"));
	}

	@Test
	public void downloadSavesMusicOrRingtoneAndReportsProgress() throws Exception {
		write(new File(CATALOG, "www.media-catalog.example/songs/Di - Down load.mp3"), "download");
		String url = "http://www.media-catalog.example/songs/Di%20-%20Down%20load.mp3";
		// A download with stop=true is refused with -1 and saves nothing.
		assertEquals("-1", get("/audio/upload?isring=0&taskid=S&stop=true&musicUrl=" + url));
		assertFalse(new File(STORAGE, "music/Di - Down load.mp3").exists());
		assertEquals("1", get("/audio/upload?isring=0&taskid=D&musicUrl=" + url));
		assertTrue(new File(STORAGE, "music/Di - Down load.mp3").exists());
		assertEquals("[Down load, Fire, Sea, Sky]", titles("listtype=music&value=allmusic"));
		// downloadprocess answers 100 once for a finished task, then -1, as for a task never
		// started.
		assertEquals("100", get("/audio/downloadprocess?taskid=D"));
		assertEquals("-1", get("/audio/downloadprocess?taskid=D"));
		assertEquals("-1", get("/audio/downloadprocess?taskid=X"));
		// isring=1 saves the same URL as a ringtone, so its row appears under ringsdcard.
		assertEquals("1", get("/audio/upload?isring=1&taskid=E&musicUrl=" + url));
		assertEquals("[Down load]", titles("listtype=ringsdcard&value=ring"));
	}
}
