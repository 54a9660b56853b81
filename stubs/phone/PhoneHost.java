/*
 * Points Robolectric's storage at STORAGE, registers the media provider and scans the seeded
 * folders, starts CatalogServer and Jetty, and returns the bound port; stop shuts both down.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the phone app that embeds Jetty and loads this web app. Under Robolectric it sets
 * the device's storage to the folder of the setting "storage", registers MediaStoreProvider for
 * the authority "media" and scans the storage into the external volume and the folder of the
 * setting "sounds" into the internal one, as a phone does at boot, starts CatalogServer, then
 * deploys src/main/webapp at "/" with the two context attributes that BaseServlet reads.
 * serve() runs it until it is killed: mvn test -Dtest=PhoneHost -Dport=8080
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
	public static final File STORAGE = new File(System.getProperty("storage", "target/phone/storage")).getAbsoluteFile();
	public static final File SOUNDS = new File(System.getProperty("sounds", "target/phone/sounds")).getAbsoluteFile();
	private static Server server;

	/** Starts the web app on port, 0 for a free one, and returns the port. */
	public static int start(int port) throws Exception {
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MediaStoreProvider.current.scanFolder(STORAGE, "external");
		MediaStoreProvider.current.scanFolder(SOUNDS, "internal");
		CatalogServer.start();
		server = new Server(port);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setAttribute("org.mortbay.ijetty.contentResolver", app.getContentResolver());
		webapp.setAttribute("org.mortbay.ijetty.context", app);
		server.setHandler(webapp);
		server.start();
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void stop() throws Exception {
		server.stop();
		CatalogServer.stop();
	}

	@Test
	public void serve() throws Exception {
		System.out.println("serving http://localhost:" + start(Integer.getInteger("port", 8080)) + "/audio/dirlist");
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
