/*
 * Robolectric tests of the category screens inside SlidingMenuFragmentActivity and of the
 * related-services screen. Each test opens a screen and reads the texts of its rows through the
 * adapter. It compares them with the same rows queried straight from the guide database with
 * column, in the language offlineGuide returns. Taps go through clickRow. The tests then check
 * either the fragment that replaced the main content or the intent of the detail activity that was
 * started, whose "id" and "titulo" extras must match the database. The pull and search tests start
 * the guide server and switch Preferences to MODE_ONLINE.
 */
package com.galtetia.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.ListFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.galtetia.TestGuide;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.markupartist.android.widget.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/** Categories and their attraction lists, in the main screen (SlidingMenuFragmentActivity) as the app hosts them. */
@RunWith(RobolectricTestRunner.class)
public class CategoryListsTest extends TestGuide {

	private Context ctx;
	private Preferences prefs;
	/**
	 * The language designator that the expected-row queries filter on, set from offlineGuide.
	 */
	private String lang;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		lang = offlineGuide();
		prefs = Preferences.getInstance(ctx);
	}

	@Test
	public void offlineTheDatabaseListsTheCategoriesAndATapListsTheAttractionsOfOne() throws Exception {
		SlidingMenuFragmentActivity a = openMenuItem("attractions");
		final ListFragment cats = content(a, PullToRefreshCategoryFragment.class);
		// Visible categories with at least one attraction, ordered by rank and then by name, the
		// order the list must show.
		List<String> names = column("SELECT lc.name FROM category c JOIN localized_category lc ON lc.fk_category=c._id "
				+ "JOIN language l ON l._id=lc.fk_language WHERE c.visible=1 AND c.att_count>0 AND l.designator=? "
				+ "ORDER BY c.rank, lc.name", lang);
		// An empty guide would make the comparison below pass trivially.
		assertFalse(names.isEmpty());
		assertEquals(names, texts(cats.getListAdapter(), cats.getListView(), R.id.text1_category));

		// Picks a listed category with more than one attraction, so the tap opens its attraction
		// list and not a single detail.
		int pos = firstRowWith(names, "SELECT lc.name FROM category c JOIN localized_category lc ON lc.fk_category=c._id "
				+ "WHERE c.att_count>1");
		String cat = names.get(pos);
		// pos + 1, because row 0 of the pull-to-refresh list is its refresh header.
		clickRow(cats.getListView(), pos + 1);
		final ListFragment atts = content(a, PullToRefreshCategoryDetailFragment.class);
		// The attraction list fills after the fragment is shown, so the test waits for a non-empty
		// adapter.
		waitFor(new Callable<Boolean>() { public Boolean call() { return atts.getListAdapter() != null && atts.getListAdapter().getCount() > 0; } });
		// Both sides are compared in name order: the query sorts by name, and the screen's texts
		// are sorted before the comparison.
		assertEquals(column("SELECT la.name FROM localized_category lc JOIN category_attraction ca ON ca.fk_category=lc.fk_category "
				+ "JOIN localized_attraction la ON la.fk_attraction=ca.fk_attraction AND la.fk_language=lc.fk_language "
				+ "JOIN language l ON l._id=lc.fk_language WHERE lc.name=? AND l.designator=? ORDER BY la.name", cat, lang),
				sorted(texts(atts.getListAdapter(), atts.getListView(), R.id.text1_features)));
	}

	@Test
	public void aPullAsksTheServerAndItsAnswerIsStoredAndShown() throws Exception {
		// The server starts with the first visible category renamed.
		guideServer("UPDATE localized_category SET name='Renamed on the server' WHERE fk_category=(SELECT MIN(_id) FROM category WHERE visible=1 AND att_count>0)");
		prefs.setPreferences(Preferences.MODE_ONLINE);
		SlidingMenuFragmentActivity a = openMenuItem("attractions");
		final ListFragment cats = content(a, PullToRefreshCategoryFragment.class);
		// Before any pull, the local list must not show the new name.
		assertFalse(texts(cats.getListAdapter(), cats.getListView(), R.id.text1_category).contains("Renamed on the server"));

		((PullToRefreshListView) cats.getListView()).getRefreshHeader().performClick();
		waitFor(new Callable<Boolean>() { public Boolean call() {
			return texts(cats.getListAdapter(), cats.getListView(), R.id.text1_category).contains("Renamed on the server"); } });
		// Exactly one localized row now holds the new name, so the answer was stored as well as
		// shown.
		assertEquals(1, column("SELECT name FROM localized_category WHERE name='Renamed on the server'").size());
	}

	@Test
	public void aCategoryWithOneAttractionOpensItsDetail() throws Exception {
		SlidingMenuFragmentActivity a = openMenuItem("attractions");
		ListFragment cats = content(a, PullToRefreshCategoryFragment.class);
		List<String> names = texts(cats.getListAdapter(), cats.getListView(), R.id.text1_category);
		// A category with exactly one attraction. Tapping it starts that attraction's detail
		// directly.
		int pos = firstRowWith(names, "SELECT lc.name FROM category c JOIN localized_category lc ON lc.fk_category=c._id WHERE c.att_count=1");
		clickRow(cats.getListView(), pos + 1);

		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(AttractionDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
		// The "titulo" extra must be that attraction's name in the guide language, looked up by
		// the "id" extra.
		assertEquals(column("SELECT la.name FROM localized_attraction la JOIN language l ON l._id=la.fk_language "
				+ "WHERE la.fk_attraction=? AND l.designator=?", String.valueOf(detail.getIntExtra("id", 0)), lang).get(0),
				detail.getStringExtra("titulo"));
	}

	@Test
	public void aGuideWithoutMenuItemsOpensTheDatabaseCategoryScreens() throws Exception {
		// Empties menu_item in the guide file before the activity is built.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(guidePath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DELETE FROM menu_item");
		db.close();
		SlidingMenuFragmentActivity a = Robolectric.setupActivity(SlidingMenuFragmentActivity.class);
		idle();
		// Without menu items, the content is the plain CategoryFragment, not the pull-to-refresh
		// one.
		CategoryFragment cats = content(a, CategoryFragment.class);
		ListView lv = (ListView) cats.getView().findViewById(R.id.listview_category);
		List<String> names = texts(lv.getAdapter(), lv, R.id.text1_category);
		int pos = firstRowWith(names, "SELECT lc.name FROM category c JOIN localized_category lc ON lc.fk_category=c._id WHERE c.att_count>1");
		// A plain ListView has no refresh header, so pos is used as is.
		clickRow(lv, pos);

		CategoryDetailFragment atts = content(a, CategoryDetailFragment.class);
		ListView list = (ListView) atts.getView().findViewById(R.id.listview_category_detail);
		// The detail list has as many rows as the tapped category has attractions. Both counts are
		// compared as strings, because column returns text.
		assertEquals(column("SELECT COUNT(*) FROM category_attraction ca JOIN localized_category lc ON lc.fk_category=ca.fk_category "
				+ "WHERE lc.name=?", names.get(pos)).get(0), String.valueOf(list.getAdapter().getCount()));
	}

	@Test
	public void relatedServicesListTheSubAttractionsOfAnAttractionAndARowOpensItsDetail() throws Exception {
		// The first attraction that has a parent, read as "parent,category" in one text column and
		// split back into the two ids.
		String[] parentAndCat = column("SELECT fk_attraction || ',' || fk_category FROM attraction WHERE fk_attraction IS NOT NULL "
				+ "LIMIT 1").get(0).split(",");
		// The extras carry the category, the parent attraction and the action bar title.
		Intent open = new Intent(ctx, com.galtetia.views.CategoryRelatedAttractionsDetail.class)
				.putExtra("IDCat", Integer.parseInt(parentAndCat[1])).putExtra("id", Integer.parseInt(parentAndCat[0]))
				.putExtra("title_actionbar", "Services");
		com.galtetia.views.CategoryRelatedAttractionsDetail a =
				Robolectric.buildActivity(com.galtetia.views.CategoryRelatedAttractionsDetail.class, open).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.listview_category_detail);
		// Sub-attractions of that parent in that category, ordered by name.
		List<String> subs = column("SELECT la.name FROM attraction a JOIN localized_attraction la ON la.fk_attraction=a._id "
				+ "JOIN language l ON l._id=la.fk_language WHERE a.fk_attraction=? AND a.fk_category=? AND l.designator=? ORDER BY la.name",
				parentAndCat[0], parentAndCat[1], lang);
		assertEquals(subs, texts(lv.getAdapter(), lv, R.id.text1_features));

		// Row 0 is the first sub-attraction; this list has no header.
		clickRow(lv, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(AttractionDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(subs.get(0), detail.getStringExtra("titulo"));
	}

	@Test
	public void theMenuSearchOpensTheAttractionPickedAmongTheFilteredResults() throws Exception {
		guideServer();
		prefs.setPreferences(Preferences.MODE_ONLINE);
		SlidingMenuFragmentActivity a = openMenuItem("attractions");
		final AutoCompleteTextView box = (AutoCompleteTextView) a.findViewById(R.id.search_bar_menu);
		// A broad first search that must return more than two suggestions.
		box.setText("museum");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> box.getAdapter() != null && box.getAdapter().getCount() > 2);
		// Narrowing the text filters the suggestions down to a single entry.
		box.setText("hist");
		waitFor(() -> box.getAdapter().getCount() == 1);
		String picked = box.getAdapter().getItem(0).toString();
		assertTrue(picked, picked.startsWith("Hist"));

		// Shows the drop-down, selects its only row and completes it, as a user's pick would. The
		// detail is started with that name and its id.
		box.showDropDown();
		box.setListSelection(0);
		box.performCompletion();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(picked, detail.getStringExtra("titulo"));
		// The "id" extra must be the attraction whose localized name is the picked one.
		assertEquals(column("SELECT fk_attraction FROM localized_attraction WHERE name=?", picked).get(0),
				String.valueOf(detail.getIntExtra("id", 0)));

		// a search with no results leaves no stale names to pick
		box.setText("nowhere");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The test waits for the adapter to be removed altogether.
		waitFor(() -> box.getAdapter() == null);
	}

	/**
	 * Returns the index in rows of the first name returned by sql that is also in rows. If none is
	 * listed, the test fails. The return after fail only satisfies the compiler, because fail
	 * throws.
	 */
	private int firstRowWith(List<String> rows, String sql) throws Exception {
		for (String name : column(sql)) {
			if (rows.contains(name)) return rows.indexOf(name);
		}
		fail("the sample guide has no listed category for: " + sql);
		return -1;
	}
}
