package com.galtetia.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetia.TestGuide;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.listener.ABSSlidingMenuListener;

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

/** The menu's "featured" and "favourites" jobs in SlidingMenuFragmentActivity, offline. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedFavouritesTest extends TestGuide {

	private Context ctx;
	private String lang;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		aGuideDatabase bd = aGuideDatabase.getInstance(ctx);
		Preferences prefs = Preferences.getInstance(ctx);
		prefs.setIdGuide(bd.getGuideApiID());
		lang = bd.getDefaultLanguage("en");
		prefs.setDefaultLanguage(lang);
		prefs.setMediaDownloaded(true);
		prefs.setFavouriteEnabled(true);
		prefs.setPreferences(Preferences.MODE_OFFLINE);
	}

	@Test
	public void theFeaturedListShowsTheGuidesFeaturedAttractionsInTheirRankAndARowOpensItsDetail() {
		PullToRefreshFeaturedAttractionsFragment featured = open("featured", PullToRefreshFeaturedAttractionsFragment.class);
		List<String> ranked = column("SELECT la.name FROM attraction a JOIN localized_attraction la ON la.fk_attraction=a._id "
				+ "JOIN language l ON l._id=la.fk_language WHERE a.featured=1 AND a.visible=1 AND l.designator=? "
				+ "ORDER BY a.rank_featured", lang);
		assertTrue(ranked.size() > 1);
		assertEquals(ranked, names(featured.getListAdapter(), featured.getListView(), R.id.text1_attractions));

		featured.getListView().performItemClick(null, 2, 0); // row 0 is the refresh header
		Intent detail = shadowOf(featured.getActivity()).getNextStartedActivity();
		assertEquals(AttractionDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(ranked.get(1), detail.getStringExtra("titulo"));
	}

	@Test
	public void aFavouriteAddedInTheDetailIsListedAndItsDeleteButtonRemovesIt() throws Exception {
		String name = column("SELECT name FROM localized_attraction la JOIN language l ON l._id=la.fk_language "
				+ "WHERE la.fk_attraction=4 AND l.designator=?", lang).get(0);
		Intent intent = new Intent(ctx, AttractionDetailFragmentActivity.class).putExtra("id", 4).putExtra("titulo", name);
		final AttractionDetailFragmentActivity detail = Robolectric.buildActivity(AttractionDetailFragmentActivity.class, intent).setup().get();
		final String title = name;
		waitFor(new Callable<Boolean>() { public Boolean call() { return title.equals(String.valueOf(detail.getTitle())); } });
		assertTrue(shadowOf(detail).clickMenuItem(R.id.favorites));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		PullToRefreshFavoritesFragment favs = open("favourites", PullToRefreshFavoritesFragment.class);
		ListView list = favs.getListView();
		List<String> listed = names(favs.getListAdapter(), list, R.id.text1_favourites);
		assertEquals(1, listed.size());
		assertEquals(name, listed.get(0));

		favs.getListAdapter().getView(0, null, list).findViewById(R.id.delete_favourites_item).performClick();
		idle();
		assertFalse(aGuideDatabase.getInstance(ctx).existsFavourite(4));
		assertTrue(names(favs.getListAdapter(), list, R.id.text1_favourites).isEmpty());
	}

	@Test
	public void anEmptyFavouritesListShowsHowToAddOne() {
		PullToRefreshFavoritesFragment favs = open("favourites", PullToRefreshFavoritesFragment.class);
		assertEquals(0, favs.getListAdapter().getCount());
		aGuideDatabase bd = aGuideDatabase.getInstance(ctx);
		String hint = ctx.getString(R.string.empty_list_favourite_dialog_title,
				bd.getTitleFromMenuItem("favourites", lang), bd.getTitleFromMenuItem("attractions", lang));
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		TextView empty = (TextView) favs.getView().findViewById(android.R.id.empty);
		assertEquals(ctx.getString(R.string.no_results), empty.getText().toString());
	}

	/** The sliding menu's item, as ABSSlidingMenuListener switches to it. */
	private <T extends Fragment> T open(String item, Class<T> type) {
		SlidingMenuFragmentActivity a = Robolectric.setupActivity(SlidingMenuFragmentActivity.class);
		a.switchContent(new ABSSlidingMenuListener(a, a.getDatabase(), a.getPreferences(), null).loadActivity(a, item));
		idle();
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(String.valueOf(f), type.isInstance(f));
		return type.cast(f);
	}

	private static List<String> names(ListAdapter adapter, ListView parent, int textId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.add(((TextView) adapter.getView(i, null, parent).findViewById(textId)).getText().toString());
		}
		return out;
	}

	private List<String> column(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("aguide.mp3").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		List<String> out = new ArrayList<String>();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		db.close();
		return out;
	}
}
