package com.galtetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.Session;
import com.facebook.android.FacebookInstance;
import com.galtetia.database.FavouritesDatabase;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.memory.MemoryCache;
import com.galtetia.prestashop.database.ShoppingDatabase;
import com.galtetia.security.Encrypter;
import com.galtetia.store.GuideMenuSlider;
import com.galtetia.store.MenuSlider;
import com.galtetia.store.Preferences;
import com.galtetia.webservices.WSHttp;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.twitter.android.TwitterInstance;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.letitguide.NotificationsCounter;

import guideserver.GuideServer;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Base of the Robolectric tests. Robolectric keeps static fields across the test classes of one
 * sandbox while each test gets a fresh application and data dir, so before each test the app's
 * static state (singletons, the unread counter, the guide server's address ...) is put back as a
 * fresh start has it (and again after it, for test classes not built on this one).
 * guideServer() serves the guide on a free loopback port for one test.
 */
public abstract class TestGuide {

	private GuideServer server;

	@Before
	public void freshStart() throws Exception {
		for (Class<?> c : new Class<?>[] { aGuideDatabase.class, Preferences.class, MenuSlider.class, GuideMenuSlider.class,
				FavouritesDatabase.class, ShoppingDatabase.class, Encrypter.class, MemoryCache.class, TwitterInstance.class,
				FacebookInstance.class, ARLocationManager.class })
			set(c, "instance", null);
		set(aGuideDatabase.class, "sqliteDb", null);
		set(aGuideDatabase.class, "installError", false);
		set(NotificationsCounter.class, "notificationsCount", -1);
		Session.setActiveSession(null);
		PushManager.disablePush();
		WSHttp.setBaseUrl(null);
	}

	@After
	public void stopGuideServer() throws Exception {
		if (server != null) server.stop();
		freshStart();
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The guide database the build makes (the asset the app installs). */
	public static File builtGuide() throws Exception {
		Properties config = new Properties();
		try (InputStream in = TestGuide.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
			config.load(in);
		}
		return new File(config.getProperty("android_merged_assets"), "aguide.mp3");
	}

	/**
	 * Starts the guide server stand-in on a free loopback port and points WSHttp at it, until the
	 * test ends. It serves the built guide, or a copy of it changed by the given SQL.
	 */
	protected GuideServer guideServer(String... sql) throws Exception {
		File db = builtGuide();
		if (sql.length > 0) {
			File copy = File.createTempFile("served", ".db");
			copy.deleteOnExit();
			Files.copy(db.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + copy)) {
				for (String s : sql) c.createStatement().executeUpdate(s);
			}
			db = copy;
		}
		server = new GuideServer(0, db.getPath());
		WSHttp.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
		return server;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Work runs on worker threads (AsyncTasks, the server); its results come back through the main looper. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.call());
	}
}
