/*
 * Checks that CategoryCache, built from a categories answer, the guide's id and a timestamp,
 * writes that answer into the guide database through uploadCategoryDB and then cleanCategoryCache.
 * It also checks that the database's category readers return the new data afterwards. The first
 * test uploads for the default language and reads titles, counts and the stored stamp back. The
 * second sets a language code the guide has no texts for, and expects uploadCategoryDB to report
 * an error and leave the earlier rows alone.
 */
package com.galtetia.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galtetia.TestGuide;
import com.galtetia.api.model.CategoriesJSON;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.store.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A categories answer written into the guide database, as the offline screens then read it. */
@RunWith(RobolectricTestRunner.class)
public class CategoryCacheTest extends TestGuide {

	private final Application app = RuntimeEnvironment.getApplication();
	private aGuideDatabase bd;

	@Before
	public void install() {
		// Each test reads the database before building a cache, because getGuideID on it supplies
		// the cache's guide id.
		bd = aGuideDatabase.getInstance(app);
	}

	private CategoriesJSON answer() {
		CategoriesJSON cats = new CategoriesJSON();
		// The two items carry ids 2 and 1. The first test expects the English list to read Art
		// museums then Monuments after the upload.
		cats.addCategoryItem(2, "Art museums", "Paintings", "http://127.0.0.1/museums.png", "u", 2, "u", true);
		cats.addCategoryItem(1, "Monuments", "Churches", "http://127.0.0.1/monuments.png", "u", 3, "u", true);
		return cats;
	}

	@Test
	public void theAnswerIsWhatTheCategoryScreensReadOffline() {
		Preferences.getInstance(app).setDefaultLanguage("en");
		CategoryCache cache = new CategoryCache(app, answer(), bd.getGuideID(), 1234L);
		// A false return means the upload went through; the second test gets true for an unknown
		// language.
		assertFalse(cache.uploadCategoryDB());
		// Runs after the upload and before any read. The assertions below expect the category
		// missing from the answer to be gone from the English list.
		cache.cleanCategoryCache();

		// New order and name; Parks, no longer in the answer, is hidden.
		assertArrayEquals(new String[] { "Art museums", "Monuments" },
				bd.getDatosCategoryAttractionList("en").getCategoryItemTitulos());
		// Two rows, one for each category in the answer.
		assertEquals(2, bd.getDatosCategoriesJSON("en").getCount());
		// 1234L is the stamp given to the constructor, stored as the guide's last category update.
		assertEquals(1234L, bd.getLastUpdatedCategory());
		// Other languages keep their texts.
		assertEquals("Museos", bd.getDatosCategoryAttractionList("es").getCategoryItemTitulos()[0]);
	}

	@Test
	public void anUnknownLanguageIsAnErrorAndWritesNothing() {
		// xx is a code the guide has no texts for.
		Preferences.getInstance(app).setDefaultLanguage("xx");
		CategoryCache cache = new CategoryCache(app, answer(), bd.getGuideID(), 1234L);
		assertTrue(cache.uploadCategoryDB());
		// Three English categories are still listed, the count before this upload, so the failed
		// upload changed no rows.
		assertEquals(3, bd.getDatosCategoryAttractionList("en").getCount());
	}
}
