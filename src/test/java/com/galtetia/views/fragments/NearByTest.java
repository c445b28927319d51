/*
 * Robolectric tests for the near-by search. Categories and a radius are picked, a simulated GPS
 * location puts the user at LAT/LON, and the results are compared with a list the test computes
 * from the guide database. within1km builds that list with Location.distanceBetween, nearest
 * first. located wraps each wait so the location is reported again on every poll. The online tests
 * use the pull-to-refresh fragments; another test drives the plain NearByFragment pair, and the
 * rest cover a search with no category and an offline search.
 */
package com.galtetia.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtetia.TestGuide;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The menu's "near_by": categories and a radius picked, then the attractions around the user. */
@RunWith(RobolectricTestRunner.class)
public class NearByTest extends TestGuide {

	// the user stands at the sample guide's cathedral
	private static final double LAT = 42.8806, LON = -8.5446;

	private Context ctx;
	private Preferences prefs;
	private String lang;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		lang = offlineGuide();
		prefs = Preferences.getInstance(ctx);
		// With the GPS provider enabled, the search does not open the GPS-off dialog; the
		// no-category test turns it off again.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void twoCategoriesGiveTheirAttractionsWithinTheRadiusNearestFirstAndARowOpensItsDetail() throws Exception {
		guideServer();
		prefs.setPreferences(Preferences.MODE_ONLINE);
		SlidingMenuFragmentActivity a = openMenuItem("near_by");
		PullToRefreshNearByFragment pick = content(a, PullToRefreshNearByFragment.class);
		// Visible categories in the order the picker lists them; the assertion needs more than two
		// so the first and last rows are separate picks.
		List<String> cats = column("SELECT lc.fk_category FROM localized_category lc JOIN category c ON c._id=lc.fk_category "
				+ "JOIN language l ON l._id=lc.fk_language WHERE c.visible=1 AND l.designator=? ORDER BY c.rank, lc.name", lang);
		assertTrue(cats.size() > 2);
		// the first and the last category, with a radius of 1 km
		clickRow(pick.getListView(), 0);
		clickRow(pick.getListView(), cats.size() - 1);
		((SeekBar) pick.getView().findViewById(R.id.seek_nearby)).setProgress(181);
		assertEquals("1", ((TextView) pick.getView().findViewById(R.id.nearby_distance_value)).getText().toString());

		PullToRefreshNearByDetailFragment results = search(a, pick);
		final ListView list = results.getListView();
		// Results arrive after the location lookup and the server request, so the test polls.
		waitFor(located(() -> adapter(list) != null && adapter(list).getCount() > 0));

		List<Float> km = new ArrayList<Float>();
		// km is filled in step with the names, as distances in metres.
		List<String> expected = within1km(cats.get(0), cats.get(cats.size() - 1), km);
		assertTrue(expected.size() > 1);

		ListAdapter rows = adapter(list);
		assertEquals(expected.size(), rows.getCount());
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			assertEquals(expected.get(i), ((TextView) row.findViewById(R.id.text1_nearbyresult)).getText().toString());
			String shown = ((TextView) row.findViewById(R.id.km_nearbyresult)).getText().toString();
			// shown with one decimal
			assertEquals(km.get(i) / 1000, Double.parseDouble(shown.replace("km", "")), 0.06);
		}
		// the results offer to be seen on a map
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Position 1 holds the first result, so it must open expected.get(0), which arrives as the
		// titulo extra.
		clickRow(list, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(AttractionDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(expected.get(0), detail.getStringExtra("titulo"));
	}

	@Test
	public void theDatabasePairMeasuresTheSameAttractionsFromTheGuide() throws Exception {
		// The activity is built directly and NearByFragment is swapped in, so the plain pair runs
		// without a server.
		SlidingMenuFragmentActivity a = Robolectric.setupActivity(SlidingMenuFragmentActivity.class);
		a.switchContent(NearByFragment.newInstance(a));
		NearByFragment pick = content(a, NearByFragment.class);
		ListView cats = (ListView) pick.getView().findViewById(R.id.list_near_by_activity);
		// Unlike the online test, this query has no visible filter, so the first and last rows
		// come from all categories.
		List<String> ids = column("SELECT lc.fk_category FROM localized_category lc JOIN category c ON c._id=lc.fk_category "
				+ "JOIN language l ON l._id=lc.fk_language WHERE l.designator=? ORDER BY c.rank, lc.name", lang);
		clickRow(cats, 0);
		clickRow(cats, ids.size() - 1);
		((SeekBar) pick.getView().findViewById(R.id.seek_nearby)).setProgress(181);
		// Calling initSearch directly runs the search without the menu item.
		pick.initSearch();
		NearByDetailFragment results = content(a, NearByDetailFragment.class);
		final ListView list = (ListView) results.getView().findViewById(R.id.listview_near_by_detail);
		waitFor(located(() -> list.getAdapter() != null));

		List<String> expected = within1km(ids.get(0), ids.get(ids.size() - 1), new ArrayList<Float>());
		// The same expected names, in the same order, as the online search.
		assertEquals(expected, texts(list.getAdapter(), list, R.id.text1_nearbyresult));
	}

	@Test
	public void withNoCategoryPickedTheSearchAsksForOneAndStays() throws Exception {
		SlidingMenuFragmentActivity a = openMenuItem("near_by");
		PullToRefreshNearByFragment pick = content(a, PullToRefreshNearByFragment.class);
		// with the system's GPS off a dialog offers the location settings or a search anyway
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		pick.initSearch();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(gps.isShowing());
		// The negative button searches anyway, and the search then finds no category selected.
		gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets queued main-thread work run before the toast is read.
		idle();
		assertEquals(ctx.getString(R.string.noCategorySel), ShadowToast.getTextOfLatestToast());
		// assertSame requires the picker instance itself to stay the content, not just a fragment
		// of the same class.
		assertSame(pick, content(a, PullToRefreshNearByFragment.class));
	}

	@Test
	public void offlineTheSearchShowsNoResults() throws Exception {
		SlidingMenuFragmentActivity a = openMenuItem("near_by");
		PullToRefreshNearByFragment pick = content(a, PullToRefreshNearByFragment.class);
		// One category is picked so the search runs; offline it must end with no results.
		clickRow(pick.getListView(), 0);
		PullToRefreshNearByDetailFragment results = search(a, pick);
		final TextView empty = (TextView) results.getView().findViewById(android.R.id.empty);
		waitFor(located(() -> ctx.getString(R.string.no_results).equals(empty.getText().toString())));
		// No adapter is set when nothing is found.
		assertNull(adapter(results.getListView()));
	}

	/** The attractions of two categories within 1 km of the user, nearest first, with their distances in km. */
	private List<String> within1km(String cat1, String cat2, List<Float> km) {
		List<String> expected = new ArrayList<String>();
		// Opens its own read-only connection and closes it before returning.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(guidePath(), null, SQLiteDatabase.OPEN_READONLY);
		// DISTINCT on name and coordinates keeps an attraction that is in both categories from
		// counting twice; rows are limited to the test language.
		Cursor c = db.rawQuery("SELECT DISTINCT la.name, a.latitude, a.longitude FROM attraction a JOIN category_attraction ca "
				+ "ON ca.fk_attraction=a._id JOIN localized_attraction la ON la.fk_attraction=a._id JOIN language l "
				+ "ON l._id=la.fk_language WHERE ca.fk_category IN (?, ?) AND l.designator=?",
				new String[] { cat1, cat2, lang });
		float[] d = new float[1];
		while (c.moveToNext()) {
			// distanceBetween writes the distance in metres into d[0].
			Location.distanceBetween(LAT, LON, c.getDouble(1), c.getDouble(2), d);
			// More than 1000 m is outside the radius; exactly 1000 m is kept.
			if (d[0] > 1000) continue;
			int i = 0;
			while (i < km.size() && km.get(i) <= d[0]) i++;
			km.add(i, d[0]);
			expected.add(i, c.getString(0));
		}
		c.close();
		db.close();
		return expected;
	}

	/** The picker's search item. */
	private PullToRefreshNearByDetailFragment search(SlidingMenuFragmentActivity a, PullToRefreshNearByFragment pick)
			throws Exception {
		pick.initSearch();
		return content(a, PullToRefreshNearByDetailFragment.class);
	}

	/**
	 * The device reports the user's place while the location lookup and the server request run on worker
	 * threads; their results come back through the main looper.
	 */
	private Callable<Boolean> located(Callable<Boolean> done) {
		// The location is built once and reused by every poll.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		return () -> {
			// The location is reported again on every call, so a location request started between
			// polls still receives it.
			shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			return done.call();
		};
	}
}
