package com.galtetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.android.FacebookInstance;
import com.galtetia.database.FavouritesDatabase;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.prestashop.database.ShoppingDatabase;
import com.galtetia.security.Encrypter;
import com.galtetia.store.GuideMenuSlider;
import com.galtetia.store.MenuSlider;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.AttractionDetailFragmentActivity;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;
import com.galtetia.views.fragments.listener.ABSSlidingMenuListener;
import com.galtetia.webservices.WSHttp;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.twitter.android.TwitterInstance;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.letitguide.NotificationsCounter;

import guideserver.GuideServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Base of the Robolectric tests. Robolectric keeps static fields across the test classes of one
 * sandbox while each test gets a fresh application and data dir, so before each test the app's
 * static state (singletons, the unread counter, the guide server's address ...) is put back as a
 * fresh start has it (and again after it, for test classes not built on this one).
 * guideServer() serves the guide on a free loopback port for one test. The other helpers open the
 * app's screens as it does and read them and the installed guide database.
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

	/**
	 * Points the installed guide's download urls (Base64 of the sample's http://127.0.0.1:8089/media/...)
	 * at the test's guide server.
	 */
	protected static void mediaFrom(GuideServer server) {
		aGuideDatabase.getInstance(ctx());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(guidePath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String[] col : new String[][] { { "image", "external_url" }, { "panorama", "external_url" }, { "category", "icon_external_url" } }) {
			Cursor c = db.rawQuery("SELECT rowid, " + col[1] + " FROM " + col[0] + " WHERE " + col[1] + " IS NOT NULL", null);
			while (c.moveToNext()) {
				String url = new String(Base64.getDecoder().decode(c.getString(1)), StandardCharsets.UTF_8)
						.replace(":8089/", ":" + server.getPort() + "/");
				db.execSQL("UPDATE " + col[0] + " SET " + col[1] + "=? WHERE rowid=?",
						new Object[] { Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)), c.getLong(0) });
			}
			c.close();
		}
		db.close();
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

	public static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** The guide's id and default language in the preferences as the splash leaves them, offline; returns the language. */
	public static String offlineGuide() {
		aGuideDatabase bd = aGuideDatabase.getInstance(ctx());
		Preferences prefs = Preferences.getInstance(ctx());
		prefs.setIdGuide(bd.getGuideApiID());
		String lang = bd.getDefaultLanguage("en");
		prefs.setDefaultLanguage(lang);
		prefs.setPreferences(Preferences.MODE_OFFLINE);
		return lang;
	}

	/** The sliding menu's item, as ABSSlidingMenuListener switches the main screen to it. */
	public static SlidingMenuFragmentActivity openMenuItem(String item) {
		SlidingMenuFragmentActivity a = Robolectric.setupActivity(SlidingMenuFragmentActivity.class);
		a.switchContent(new ABSSlidingMenuListener(a, a.getDatabase(), a.getPreferences(), null).loadActivity(a, item));
		idle();
		return a;
	}

	/** The fragment in the main screen's content, of the given type. */
	public static <T extends Fragment> T content(SlidingMenuFragmentActivity a, Class<T> type) {
		idle();
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(String.valueOf(f), type.isInstance(f));
		return type.cast(f);
	}

	/** The attraction detail, opened as the lists open it: an Intent with "id" and "titulo". */
	public static ActivityController<AttractionDetailFragmentActivity> openDetail(int id, String titulo) {
		Intent intent = new Intent(ctx(), AttractionDetailFragmentActivity.class).putExtra("id", id).putExtra("titulo", titulo);
		return Robolectric.buildActivity(AttractionDetailFragmentActivity.class, intent).setup();
	}

	/** Taps the row of the detail's options menu whose id is the option's. */
	public static void chooseOption(AttractionDetailFragmentActivity a, int optionId) {
		ListView options = (ListView) a.findViewById(R.id.sliding_list_menu_right);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			View row = options.getAdapter().getView(i, null, options);
			if (row.getId() == optionId) options.performItemClick(row, i, i);
		}
		idle();
	}

	public static void clickRow(ListView lv, int position) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	/** The list's own adapter, under a pull-to-refresh header. */
	public static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The texts the app's row adapter binds in its rows. */
	public static List<String> texts(ListAdapter adapter, ListView parent, int textId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.add(((TextView) adapter.getView(i, null, parent).findViewById(textId)).getText().toString());
		}
		return out;
	}

	public static List<String> sorted(List<String> l) {
		Collections.sort(l);
		return l;
	}

	/** The installed guide database. */
	public static String guidePath() {
		return ctx().getDatabasePath("aguide.mp3").getPath();
	}

	/** The first column of a query on the installed guide database. */
	public static List<String> column(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(guidePath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> out = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		db.close();
		return out;
	}
}
