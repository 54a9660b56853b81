/*
 * Answers proxied GETs from FOLDER by request host and path; a missing file gives 404 with no
 * body.
 */
package phone;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the online catalog servers that MusicDirList, MusicList, RingtonesDirList and
 * RingtonesList fetch from. It serves, on this machine, http://<host>/<path> as the file
 * <folder>/<host>/<path> (404 when there is none), the folder being the setting "catalog". The
 * code reaches it unchanged as the JVM's HTTP proxy (http.proxyHost and http.proxyPort), which
 * requests to localhost and 127.* skip.
 */
public final class CatalogServer {
	public static final File FOLDER = new File(System.getProperty("catalog", "target/phone/catalog")).getAbsoluteFile();
	private static HttpServer server;

	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(FOLDER, exchange.getRequestURI().getHost() + exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	static void stop() {
		server.stop(0);
	}
}
