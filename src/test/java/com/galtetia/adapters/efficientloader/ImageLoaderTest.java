/*
 * Exercises the app's image loader tasks against a small HTTP server on a random loopback port
 * that answers every path with the bundled attractions menu PNG. Each test starts a load and then
 * lets waitFor pump the main looper until either the target ImageView holds a plain BitmapDrawable
 * or a progress bar is hidden. The checks then look at the drawable and at the memory cache the
 * load used. The gate tests switch the preference mode between offline and online around the same
 * loads.
 */
package com.galtetia.adapters.efficientloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.blundell.tut.SimpleLoaderImageView;
import com.galtetia.TestGuide;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.store.Preferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

/** The image loader tasks: a bundled image, a downloaded one (loopback) and the online status gate. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest extends TestGuide {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	@Before
	public void serveImage() throws Exception {
		// The bytes are read once from the app's assets before the server starts, so every request
		// gets the same image whatever URL it names.
		final byte[] png = asset("menu/attractions.png");
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void bundledAndDownloadedImagesReachTheirViews() throws Exception {
		ImageView row = new ImageView(app);
		LocalAssetsBitmapWorkerTask2.loadIcon(app, "menu/attractions.png", row, "bm90LXVzZWQ=", true);
		assertNotNull(waitForBitmap(row));

		MemoryLruCache memCache = MemoryCache.getInstance(app).getMemoryCache();
		// The server ignores the path, but the full URL still serves as the cache key checked
		// below.
		String url = base + "gallery/1.png";
		SimpleLoaderImageView page = new SimpleLoaderImageView(app, url, 100, 100, memCache);
		page.setImageDrawable(url);
		Bitmap shown = waitForBitmap(page.getImageView());
		// assertSame proves the view shows the very bitmap instance the loader stored under the
		// URL in the shared cache.
		assertSame(shown, memCache.getBitmapFromCache(url));
		// A hidden progress bar shows the page's load reached its end state.
		assertEquals(View.GONE, page.getProgressBar().getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does
	public void aRowsIconIsDecodedFromTheAssets() throws Exception {
		ImageView icon = new ImageView(app);
		LocalAssetsBitmapWorkerTask.loadIcon(app, "cat_parks.png", icon);
		assertNotNull(waitForBitmap(icon));
	}

	@Test
	public void anEncryptedGuideKeepsADownloadedPictureForOffline() throws Exception {
		// External storage is reported as mounted so a loader that keeps pictures there can write
		// them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// guideServer serves the built guide and mediaFrom rewrites the installed guide's media
		// URLs to its port, so the picture is fetched from this test's server.
		mediaFrom(guideServer());
		Preferences prefs = Preferences.getInstance(app);
		prefs.setEncriptationEnable(true);
		// The same picture is asked for online first, then offline; the offline pass can only show
		// it if the online pass kept a copy.
		for (int mode : new int[] { Preferences.MODE_ONLINE, Preferences.MODE_OFFLINE }) {
			prefs.setPreferences(mode);
			// Each pass gets a new empty cache of 1 << 20, that is 1048576, so the offline pass
			// cannot be served from memory.
			SimpleLoaderImageView page = new SimpleLoaderImageView(app, "cathedral_1.jpg", 100, 100, new MemoryLruCache(1 << 20));
			page.setImageDrawable("cathedral_1.jpg");
			waitFor(() -> page.getProgressBar().getVisibility() == View.GONE);
			// The resource id the drawable was created from is compared, so the check fails only
			// if the nofoto drawable is shown.
			assertNotEquals(R.drawable.nofoto, shadowOf(page.getImageView().getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void userIconsAreOnlyFetchedOnline() throws Exception {
		Preferences prefs = Preferences.getInstance(app);
		MemoryLruCache memCache = MemoryCache.getInstance(app).getMemoryCache();
		String url = base + "avatar.png";

		// In offline mode the load must end with the spinner hidden and nothing cached under the
		// URL.
		prefs.setPreferences(Preferences.MODE_OFFLINE);
		ProgressBar spinner = new ProgressBar(app);
		UserIconCommentBitmapWorkerTask.loadIcon(app, new ImageView(app), spinner, url, true, memCache);
		waitFor(() -> spinner.getVisibility() == View.GONE);
		assertNull(memCache.getBitmapFromCache(url));

		prefs.setPreferences(Preferences.MODE_ONLINE);
		ImageView icon = new ImageView(app);
		// In online mode, with no spinner (null) and the other flag false, the icon is fetched and
		// the shown bitmap is the one cached.
		UserIconCommentBitmapWorkerTask.loadIcon(app, icon, null, url, false, memCache);
		assertSame(waitForBitmap(icon), memCache.getBitmapFromCache(url));
	}

	private Bitmap waitForBitmap(ImageView view) throws Exception {
		waitFor(() -> {
			Drawable d = view.getDrawable();
			// The exact class check lets only a plain BitmapDrawable, not a subclass of it, end
			// the wait.
			return d instanceof BitmapDrawable && d.getClass() == BitmapDrawable.class;
		});
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, and the loop stops on any count that is not
			// positive.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}
}
