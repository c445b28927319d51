package com.galtetia.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.galtetia.TestGuide;
import com.galtetia.model.MenuList;
import com.galtetia.model.PropertiesItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide database as the splash installs it and as the screens read it (src/main/sql/aguide.sql). */
@RunWith(RobolectricTestRunner.class)
public class GuideDatabaseTest extends TestGuide {

	private final Application app = RuntimeEnvironment.getApplication();
	private aGuideDatabase db;

	private aGuideDatabase db() {
		return db = aGuideDatabase.getInstance(app);
	}

	@Test
	public void firstStartInstallsTheGuideAndReadsItsProperties() {
		assertFalse(app.getDatabasePath("aguide.mp3").exists());
		assertFalse(db().isInstallError());
		assertTrue(app.getDatabasePath("aguide.mp3").exists());

		PropertiesItem p = db.getAppProperties();
		assertTrue(p.isPush());
		assertFalse(p.isAds());
		assertTrue(p.isMaps());
		assertFalse(p.isEncrypt());
		assertTrue(p.isConnMode());
		assertEquals(2, p.isDefConnMode());
		assertEquals("old-town", db.getGuideApiID());
		assertEquals("http://127.0.0.1:8089/", db.getBaseUrl());

		MenuList menu = db.getCustomizedMenuFromGuide("es");
		assertEquals(12, menu.getCount());
		assertEquals("attractions", menu.getMenuItem(0).getType());
		assertEquals("Lugares", menu.getMenuItem(0).getTitulo());
		assertEquals("search_users", menu.getMenuItem(11).getType());
		assertEquals("Buscar usuarios", menu.getMenuItem(11).getTitulo());
	}

	@Test
	public void categoriesAndTheirAttractionsComeInTheUsersLanguage() {
		assertArrayEquals(new String[] {"Monumentos", "Museos", "Parques"},
				db().getDatosCategoryAttractionList("es").getCategoryItemTitulos());
		assertArrayEquals(new String[] {"Catedral", "Puente Viejo"},
				db.getDatosAttractionByCategoryAttractionList(1, "es").getAttractionItemTitulos());
		// a category with a single attraction opens it directly
		assertEquals("Parque del Río", db.onlyOneCategoryDetailItem(3, "es").getTitulo());
		assertNull(db.onlyOneCategoryDetailItem(1, "es"));
	}

	@Test
	public void aMissingTranslationIsLeftOut() {
		// City Walls has no Spanish text: listed in English only, and counted only there
		assertArrayEquals(new String[] {"Cathedral", "Old Bridge", "City Walls"},
				db().getDatosAttractionByCategoryAttractionList(1, "en").getAttractionItemTitulos());
		assertEquals(3, db.getDatosCategoryAttractionList("en").getCategoryItemCounts()[0]);
		assertEquals(2, db.getDatosCategoryAttractionList("es").getCategoryItemCounts()[0]);
		// a device language the guide lacks falls back to the guide's default
		assertEquals("en", db.getDefaultLanguage("fr"));
		assertEquals("es", db.getDefaultLanguage("es"));
		// a menu item without its label keeps the next items' labels in place
		SQLiteDatabase guide = SQLiteDatabase.openDatabase(guidePath(), null, SQLiteDatabase.OPEN_READWRITE);
		guide.execSQL("DELETE FROM localized_menu_item WHERE label='Destacados'");
		guide.close();
		assertEquals("Cerca de mí", db.getCustomizedMenuFromGuide("es").getMenuItem(2).getTitulo());
	}

	@Test
	public void favouritesAreAddedFoundAndDeleted() {
		// the detail screens read true as "already a favourite"
		assertFalse(db().addFavouriteItem(4));
		assertTrue(db.addFavouriteItem(4));
		assertTrue(db.existsFavourite(4));
		assertFalse(db.existsFavourite(5));
		// a favourite whose attraction is gone is dropped when the list is read
		db.addFavouriteItem(99);
		assertArrayEquals(new String[] {"Museum of Fine Arts"},
				db.getDatosCategoryAttractionByFavouriteList("en").getAttractionItemTitulos());
		assertFalse(db.existsFavourite(99));
		db.deleteFavouriteItem(4);
		assertFalse(db.existsFavourite(4));
		assertNull(db.selectAllFavourites());
	}

	@Test
	public void lastUpdatedStampsAreWrittenAndReadBack() {
		long t = 1700000000000L;
		db().updateLastUpdatedPTRFromTable("guide", "lastUpdatedCategory", t);
		assertEquals(t, db.getLastUpdatedCategory());
		db.updateLastUpdatedPTRFromTable("category", "lastUpdatedCatDet", t, 2);
		assertEquals(t, db.getLastUpdatedCatDet(2));
		assertEquals(0, db.getLastUpdatedCatDet(1));
	}
}
