/*
 * Robolectric tests of the featured and favourites screens opened from the main menu. setUp
 * prepares the guide offline and enables media and favourites in Preferences. The expected rows
 * come from the guide database through column and are compared with the rows the fragments'
 * adapters build. One test starts the guide server and pulls the featured list online.
 */
package com.galtetia.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetia.TestGuide;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/** The menu's "featured" and "favourites" jobs in SlidingMenuFragmentActivity, offline, and a featured pull. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedFavouritesTest extends TestGuide {

	private Context ctx;
	/**
	 * The guide's language designator, set from offlineGuide.
	 */
	private String lang;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		lang = offlineGuide();
		Preferences prefs = Preferences.getInstance(ctx);
		prefs.setMediaDownloaded(true);
		prefs.setFavouriteEnabled(true);
	}

	@Test
	public void theFeaturedListShowsTheGuidesFeaturedAttractionsInTheirRankAndARowOpensItsDetail() {
		PullToRefreshFeaturedAttractionsFragment featured = content(openMenuItem("featured"), PullToRefreshFeaturedAttractionsFragment.class);
		// Visible featured attractions in the guide language, ordered by rank_featured.
		List<String> ranked = column("SELECT la.name FROM attraction a JOIN localized_attraction la ON la.fk_attraction=a._id "
				+ "JOIN language l ON l._id=la.fk_language WHERE a.featured=1 AND a.visible=1 AND l.designator=? "
				+ "ORDER BY a.rank_featured", lang);
		// More than one is needed, so that the row tapped below is not the first one.
		assertTrue(ranked.size() > 1);
		assertEquals(ranked, texts(featured.getListAdapter(), featured.getListView(), R.id.text1_attractions));

		featured.getListView().performItemClick(null, 2, 0); // row 0 is the refresh header
		Intent detail = shadowOf(featured.getActivity()).getNextStartedActivity();
		assertEquals(AttractionDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
		// List position 2 is the second attraction, so the title must be ranked.get(1).
		assertEquals(ranked.get(1), detail.getStringExtra("titulo"));
	}

	@Test
	public void aPullStoresTheServersFeaturedOrderAndLeavesTheCategoriesOrder() throws Exception {
		guideServer("UPDATE attraction SET featured=1, rank_featured=0 WHERE _id=3"); // City Walls, last of Monuments
		Preferences.getInstance(ctx).setPreferences(Preferences.MODE_ONLINE);
		// The attraction order of category 1, read before and after the pull; the pull must leave
		// it unchanged.
		String monuments = "SELECT fk_attraction FROM category_attraction WHERE fk_category=1 ORDER BY attraction_rank";
		List<String> before = column(monuments);
		PullToRefreshFeaturedAttractionsFragment featured = content(openMenuItem("featured"), PullToRefreshFeaturedAttractionsFragment.class);
		((com.markupartist.android.widget.PullToRefreshListView) featured.getListView()).onRefresh();
		// With rank_featured 0 on the server, City Walls must come first once the pull is shown.
		waitFor(() -> "City Walls".equals(texts(featured.getListAdapter(), featured.getListView(), R.id.text1_attractions).get(0)));
		assertEquals(before, column(monuments));
	}

	@Test
	public void aFavouriteAddedInTheDetailIsListedAndItsDeleteButtonRemovesIt() throws Exception {
		// Attraction 4's name in the guide language, used as the detail's title and as the
		// expected favourite.
		String name = column("SELECT name FROM localized_attraction la JOIN language l ON l._id=la.fk_language "
				+ "WHERE la.fk_attraction=4 AND l.designator=?", lang).get(0);
		final AttractionDetailFragmentActivity detail = openDetail(4, name).get();
		final String title = name;
		// Waits until the activity title is that name before it uses the options menu.
		waitFor(new Callable<Boolean>() { public Boolean call() { return title.equals(String.valueOf(detail.getTitle())); } });
		// Adds the favourite through the detail's menu item and the positive button of its
		// confirmation dialog.
		assertTrue(shadowOf(detail).clickMenuItem(R.id.favorites));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		PullToRefreshFavoritesFragment favs = content(openMenuItem("favourites"), PullToRefreshFavoritesFragment.class);
		ListView list = favs.getListView();
		List<String> listed = texts(favs.getListAdapter(), list, R.id.text1_favourites);
		// The only favourite listed is the one just added.
		assertEquals(1, listed.size());
		assertEquals(name, listed.get(0));

		// The delete button of the only row must remove the favourite from both the database and
		// the list.
		favs.getListAdapter().getView(0, null, list).findViewById(R.id.delete_favourites_item).performClick();
		idle();
		assertFalse(aGuideDatabase.getInstance(ctx).existsFavourite(4));
		assertTrue(texts(favs.getListAdapter(), list, R.id.text1_favourites).isEmpty());
	}

	@Test
	public void anEmptyFavouritesListShowsHowToAddOne() {
		PullToRefreshFavoritesFragment favs = content(openMenuItem("favourites"), PullToRefreshFavoritesFragment.class);
		// With no favourites stored, the list starts empty.
		assertEquals(0, favs.getListAdapter().getCount());
		aGuideDatabase bd = aGuideDatabase.getInstance(ctx);
		// The toast names the favourites and attractions menu titles in the guide language,
		// telling where to add one.
		String hint = ctx.getString(R.string.empty_list_favourite_dialog_title,
				bd.getTitleFromMenuItem("favourites", lang), bd.getTitleFromMenuItem("attractions", lang));
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		// The list's empty view shows no_results.
		TextView empty = (TextView) favs.getView().findViewById(android.R.id.empty);
		assertEquals(ctx.getString(R.string.no_results), empty.getText().toString());
	}
}
