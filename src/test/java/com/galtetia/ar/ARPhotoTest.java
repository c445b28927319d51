/*
 * Drives the AR list screen and the photo screen under Robolectric. The AR tests give the device a
 * location through the shadow LocationManager and build GalteTiaARActivity. They then recompute
 * the expected rows straight from the installed guide database with Location.distanceBetween and
 * compare them with the list's text1 and text2 rows. The last test checks that PhotoActivity asks
 * for a camera capture and shows the bitmap returned in the result's "data" extra.
 */
package com.galtetia.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetia.TestGuide;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.multimedia.PhotoActivity;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.AttractionDetailFragmentActivity;
import com.libresoft.apps.ARviewer.ARPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The menu's "ar" and "funny_photo" screens. */
@RunWith(RobolectricTestRunner.class)
public class ARPhotoTest extends TestGuide {

	@Test
	public void theARPointsAreListedByDistanceFromTheUserAndATapOpensTheAttraction() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The screen's language is set to the guide's default before the activity is built.
		Preferences.getInstance(ctx).setDefaultLanguage(aGuideDatabase.getInstance(ctx).getDefaultLanguage("en"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(42.8745);
		here.setLongitude(-8.547);
		// The last known GPS fix is in place before the activity is built.
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		GalteTiaARActivity a = Robolectric.setupActivity(GalteTiaARActivity.class);
		ListView list = (ListView) a.findViewById(R.id.list_ar);

		// the guide's attractions of a category, nearest first
		List<String> expected = new ArrayList<String>();
		List<Float> km = new ArrayList<Float>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(guidePath(), null, SQLiteDatabase.OPEN_READONLY);
		// Each attraction is joined to its 'en' name, and a localized category in the same
		// language is required, so attractions without one are not expected.
		Cursor c = db.rawQuery("SELECT la.name, a.latitude, a.longitude FROM attraction a JOIN localized_attraction la "
				+ "ON la.fk_attraction=a._id JOIN language l ON l._id=la.fk_language JOIN localized_category lc "
				+ "ON lc.fk_category=a.fk_category AND lc.fk_language=l._id WHERE l.designator='en'", null);
		float[] d = new float[1];
		while (c.moveToNext()) {
			// distanceBetween writes the distance in metres into d[0].
			Location.distanceBetween(here.getLatitude(), here.getLongitude(), c.getDouble(1), c.getDouble(2), d);
			int i = 0;
			while (i < km.size() && km.get(i) <= d[0]) i++;
			km.add(i, d[0]);
			// The expected text is the name, a space and the distance in km to two decimals with a
			// dot, so 1234 m becomes "1.23 km".
			expected.add(i, c.getString(0) + " " + String.format(Locale.US, "%.2f km", d[0] / 1000));
		}
		c.close();
		db.close();
		// More than two points are needed so that row 1, clicked below, exists.
		assertTrue(expected.size() > 2);

		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			String pos = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
			// Only the part of text2 before its first comma, the distance, is compared.
			shown.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " " + pos.substring(0, pos.indexOf(',')));
		}
		assertEquals(expected, shown);

		// Row 1, the second nearest point, is clicked with a null view.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(AttractionDetailFragmentActivity.class.getName(), open.getComponent().getClassName());
		// The title extra plus the recomputed distance of index 1 must equal the expected row,
		// which shows the tap opened that attraction.
		assertEquals(expected.get(1), open.getStringExtra("titulo") + " " + String.format(Locale.US, "%.2f km", km.get(1) / 1000));
		assertTrue(open.getIntExtra("id", 0) > 0);
	}

	@Test
	public void withoutALocationNoPointIsListed() {
		GalteTiaARActivity a = Robolectric.setupActivity(GalteTiaARActivity.class);
		// Without a location the list may have no adapter at all, and a null adapter counts as
		// zero rows.
		assertEquals(0, ((ListView) a.findViewById(R.id.list_ar)).getAdapter() == null ? 0
				: ((ListView) a.findViewById(R.id.list_ar)).getAdapter().getCount());
		assertEquals(ctx().getString(R.string.loadPlaces), ((TextView) a.findViewById(R.id.empty_ar)).getText().toString());
	}

	@Test
	public void theListFollowsTheUsersFixesAndTheARSettings() {
		Context ctx = RuntimeEnvironment.getApplication();
		Preferences.getInstance(ctx).setDefaultLanguage(aGuideDatabase.getInstance(ctx).getDefaultLanguage("en"));
		org.robolectric.android.controller.ActivityController<GalteTiaARActivity> ar =
				Robolectric.buildActivity(GalteTiaARActivity.class).setup();
		ListView list = (ListView) ar.get().findViewById(R.id.list_ar);
		assertEquals(ctx.getString(R.string.loadPlaces), ((TextView) ar.get().findViewById(R.id.empty_ar)).getText().toString());

		// a fix arrives while the screen is open, then the user moves
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// The fix is delivered while the screen is resumed, so the list fills from it rather than
		// from a last known location.
		shadowOf(lm).simulateLocation(fix(42.8745, -8.547));
		idle();
		int all = list.getAdapter().getCount();
		String before = rowTexts(list).get(0);
		// Two minutes of looper time pass between fixes, and fix() stamps each location with the
		// clock at that moment, so the second fix carries a later time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		shadowOf(lm).simulateLocation(fix(42.8880, -8.5446));
		idle();
		// Moving keeps the same number of points but changes the first row.
		assertEquals(all, list.getAdapter().getCount());
		assertNotEquals(before, rowTexts(list).get(0));

		// the AR settings: 1 km, no distances
		ar.pause();
		ARPreferences settings = Robolectric.setupActivity(ARPreferences.class);
		((ListPreference) settings.findPreference(ARPreferences.KEY_RADIUS)).setValue("1");
		((CheckBoxPreference) settings.findPreference(ARPreferences.KEY_SHOW_DISTANCE)).setChecked(false);
		ar.resume();
		idle();
		List<String> near = new ArrayList<String>();
		float[] d = new float[1];
		// Name, latitude and longitude are joined with '|' in SQL and split back in Java; unlike
		// the first query, this one has no category join.
		for (String row : column("SELECT la.name || '|' || a.latitude || '|' || a.longitude FROM attraction a "
				+ "JOIN localized_attraction la ON la.fk_attraction=a._id JOIN language l ON l._id=la.fk_language "
				+ "WHERE l.designator='en'")) {
			String[] p = row.split("\\|");
			Location.distanceBetween(42.8880, -8.5446, Double.parseDouble(p[1]), Double.parseDouble(p[2]), d);
			// Only points within 1000 m of the second fix make up the names expected under a
			// radius of 1.
			if (d[0] <= 1000) near.add(p[0]);
		}
		List<String> shown = rowTexts(list);
		// The radius has to actually cut the list: at least one point inside, fewer than all.
		assertTrue(near.size() > 0 && near.size() < all);
		assertEquals(near.size(), shown.size());
		for (String row : shown) {
			assertFalse(row, row.contains("km"));
			// The name is the part of the row before " |", the separator rowTexts adds.
			assertTrue(row, near.contains(row.substring(0, row.indexOf(" |"))));
		}
	}

	private static Location fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(SystemClock.elapsedRealtime());
		// Both the time and the elapsed-realtime nanos come from SystemClock, whose value moves
		// with the looper clock in Robolectric.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private static List<String> rowTexts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return out;
	}

	@Test
	public void thePhotoScreenShowsThePictureTheCameraReturns() {
		PhotoActivity a = Robolectric.setupActivity(PhotoActivity.class);
		// Setup already fires the capture request, so it is the next activity started for result.
		ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());

		Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		// The result answers the same intent that was asked for and carries the bitmap in its
		// "data" extra.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		ImageView shown = (ImageView) a.findViewById(R.id.photo_image);
		// assertSame checks that the very bitmap object returned is the one shown.
		assertSame(picture, ((BitmapDrawable) shown.getDrawable()).getBitmap());
	}
}
