/*
 * Runs the whole app headless from a plain main method. main hands this class to JUnit, whose
 * Robolectric runner executes start, and the process exit code reports the outcome. start brings
 * up the local guide and Twitter servers first. It then builds the launcher activity and pumps the
 * main looper until that activity asks for another one. It builds that one, lets it settle, and
 * finally prints its visible texts and writes a PNG of its window.
 */
package com.galtetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;

import guideserver.GuideServer;
import twitterservice.TwitterService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test): starts the guide server stand-in, then runs the app
 * the way its host does. Robolectric starts the manifest's launcher activity, the splash installs
 * the guide and opens the main screen, whose visible texts are printed and whose picture is saved
 * as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		// The property is set only when none was given, so a -D value on the command line wins; it
		// is in place before runClasses starts the run.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(StartApp.class);
		// JUnitCore collects failures instead of printing them, so each stack trace is written to
		// stderr here; the exit status is 0 on success and 1 otherwise.
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Both servers are started before any activity is built, so they are already listening
		// whenever the app calls them.
		GuideServer server = startGuideServer();
		// Twitter's sign-in service stand-in, on the port of the app's twitter_base_url setting
		TwitterService twitter = new TwitterService(new URL(context.getString(com.galtetia.makeapp.R.string.twitter_base_url)).getPort());
		// The entry activity comes from the manifest through the package manager, so the run
		// follows whichever activity the manifest marks as launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("Launcher: " + launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent next = null;
		// Up to 120 rounds, each advancing the main looper 500 ms and sleeping 20 ms of real time
		// so worker threads progress, cap the wait at 60 s of looper time; the loop ends early
		// once the splash starts an activity or finishes.
		for (int i = 0; i < 120 && next == null && !splash.isFinishing(); i++) {
			shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(500));
			next = shadowOf(splash).getNextStartedActivity();
			Thread.sleep(20);
		}
		// A splash that finishes without starting anything also leaves the loop with next still
		// null and ends up here.
		if (next == null) throw new IllegalStateException("the splash did not open the main screen");
		// Robolectric records started intents without launching them, so the main screen is built
		// and set up by hand from the recorded intent.
		Activity main = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Twenty more rounds, 10 s of looper time, let the main screen's background loads post
		// their results before it is read.
		for (int i = 0; i < 20; i++) {
			shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(50);
		}
		View decor = main.getWindow().getDecorView();
		System.out.println("Main screen: " + main.getClass().getName());
		printTexts(decor);
		// The bitmap takes the decor view's laid-out width and height, so the picture matches the
		// window as laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "main-screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
		server.stop();
		twitter.stop();
	}

	/** The guide server stand-in on the loopback port of the sample guide's base-URL setting. */
	private static GuideServer startGuideServer() throws Exception {
		// The build's guide database is read directly over JDBC to learn which port the app
		// expects the guide server on.
		String db = TestGuide.builtGuide().getPath();
		String baseUrl;
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet r = c.createStatement().executeQuery("SELECT base_url_games FROM guide")) {
			// Only the first row's base_url_games value is taken.
			baseUrl = r.getString(1);
		}
		// The server listens on the port parsed from that URL and serves the same database file.
		GuideServer server = new GuideServer(new URL(baseUrl).getPort(), db);
		System.out.println("Guide server on " + baseUrl);
		return server;
	}

	private static void printTexts(View v) {
		// Views that are not shown are skipped together with their whole subtree, so only
		// on-screen text is printed.
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) System.out.println("  " + t);
		}
		// Children are visited in order, giving a depth-first listing of the texts.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
	}
}
