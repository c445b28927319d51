package com.galtetia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The user's favourite attractions, kept in the favourite table of the installed guide database
 * (aguide.mp3). Each call opens its own connection and closes it before returning.
 */
public class FavouritesDatabase {

	private static final String DATABASE_NAME = "aguide.mp3";
	private static final String FAVOURITE_TABLE_NAME = "favourite";
	private static final String FAVOURITE_FK_ATTRACTION = "fk_attraction";

	private static FavouritesDatabase instance;
	private Context context;

	private FavouritesDatabase(Context context) {
		this.context = context.getApplicationContext();
	}

	public static final synchronized FavouritesDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new FavouritesDatabase(context);
		}
		return instance;
	}

	private SQLiteDatabase open() {
		return SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * @return true when the attraction already was a favourite (nothing added), false when it was added,
	 * as the detail screens read it
	 */
	public synchronized boolean addFavouriteItem(int id) {
		SQLiteDatabase db = open();
		try {
			ContentValues cv = new ContentValues();
			cv.put(FAVOURITE_FK_ATTRACTION, id);
			return db.insertWithOnConflict(FAVOURITE_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1;
		} finally {
			db.close();
		}
	}

	public synchronized void deleteFavouriteItem(int id) {
		SQLiteDatabase db = open();
		try {
			db.delete(FAVOURITE_TABLE_NAME, FAVOURITE_FK_ATTRACTION + "=?", new String[] { String.valueOf(id) });
		} finally {
			db.close();
		}
	}

	public synchronized boolean existsFavourite(int id) {
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT 1 FROM favourite WHERE fk_attraction=?", new String[] { String.valueOf(id) });
			boolean exists = c.getCount() > 0;
			c.close();
			return exists;
		} finally {
			db.close();
		}
	}

	/**
	 * @return the favourite attraction ids in the order they were added, or null when there are none
	 */
	public synchronized int[] selectAllFavourites() {
		SQLiteDatabase db = open();
		try {
			Cursor c = db.rawQuery("SELECT fk_attraction FROM favourite ORDER BY rowid", null);
			int[] ids = null;
			if (c.getCount() > 0) {
				ids = new int[c.getCount()];
				for (int i = 0; c.moveToNext(); i++) {
					ids[i] = c.getInt(0);
				}
			}
			c.close();
			return ids;
		} finally {
			db.close();
		}
	}

	public void cleanFavouritesDatabase() {
		instance = null;
		context = null;
	}
}
