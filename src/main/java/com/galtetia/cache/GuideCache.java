package com.galtetia.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galtetia.api.model.AttractionJSON;
import com.galtetia.base64Encoder.Base64Coder;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;

/**
 * Writes a server answer into the guide database, in the user's language, so that the screens
 * that read only the database show it. All of an answer is written in one transaction, or none
 * of it.
 */
abstract class GuideCache {

	protected Context context;
	protected aGuideDatabase bd;
	protected SQLiteDatabase db;
	protected String idioma;
	protected int idLanguage;

	GuideCache(Context context) {
		this.context = context;
		this.bd = aGuideDatabase.getInstance(context);
		this.idioma = Preferences.getInstance(context).getDefaultLanguage();
	}

	/** Writes the answer's rows; runs inside the transaction. */
	protected abstract void write();

	/**
	 * @return true on error (database not available, unknown language, a failed write)
	 */
	protected boolean upload() {
		if (bd == null || !bd.loadWritableDatabase()) {
			return true;
		}
		db = bd.getDatabase();
		db.beginTransaction();
		try {
			idLanguage = bd.getLanguageIDFromDesginator(db, idioma);
			if (idLanguage == 0) {
				return true;
			}
			write();
			db.setTransactionSuccessful();
			return false;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return true;
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/** Updates the row with the key, or inserts it (cv then holds the key too). */
	protected void save(String table, ContentValues cv, String key, int id) {
		cv.put(key, id);
		if (bd.isUpdateSentence(db, table, key, id)) {
			bd.updateValuesFromTable(db, table, cv, key + "=?", new String[] { String.valueOf(id) });
		} else if (bd.insertData(db, table, cv) == -1) {
			throw new IllegalStateException("insert into " + table + " failed");
		}
	}

	/** The same for a row with a two-part key. */
	protected void save(String table, ContentValues cv, String key1, int id1, String key2, int id2) {
		cv.put(key1, id1);
		cv.put(key2, id2);
		if (bd.isUpdateSentence(db, table, key1, id1, key2, id2)) {
			bd.updateValuesFromTable(db, table, cv, key1 + "=? AND " + key2 + "=?",
					new String[] { String.valueOf(id1), String.valueOf(id2) });
		} else if (bd.insertData(db, table, cv) == -1) {
			throw new IllegalStateException("insert into " + table + " failed");
		}
	}

	/**
	 * An attraction as an answer gives it: its row (position, contact data), its name and
 * description in the language and its icon.
	 * Only the values the answer holds are written, so a detail already stored is kept.
	 */
	protected void saveAttraction(AttractionJSON att) {
		ContentValues cv = new ContentValues();
		cv.put("latitude", att.getLatitude());
		cv.put("longitude", att.getLongitude());
		putIfSet(cv, "address", att.getAddress());
		putIfSet(cv, "mail", att.getEmail());
		putIfSet(cv, "phone", att.getPhone());
		putIfSet(cv, "url", att.getUrl());
		putIfSet(cv, "video_url", att.getVideoUrl());
		if (!bd.isUpdateSentence(db, "attraction", "_id", att.getId())) {
			cv.put("visible", 1);
		}
		save("attraction", cv, "_id", att.getId());
		if (att.getName() != null) {
			ContentValues loc = new ContentValues();
			loc.put("name", att.getName());
			if (att.getDescription() != null) {
				loc.put("description", att.getDescription());
			}
			save("localized_attraction", loc, "fk_attraction", att.getId(), "fk_language", idLanguage);
		}
		if (att.getIconUrl() != null) {
			ContentValues icon = new ContentValues();
			icon.put("external_url", encode(att.getIconUrl()));
			icon.put("url", "att" + att.getId() + "." + extension(att.getIconUrl()));
			save("image", icon, "fk_attraction", att.getId(), "is_icon", 1);
		}
	}

	private static void putIfSet(ContentValues cv, String column, String value) {
		if (value != null) {
			cv.put(column, value);
		}
	}

	/** Links an attraction to a category once. */
	protected void link(int idCategory, int idAttraction, int rank) {
		ContentValues cv = new ContentValues();
		cv.put("attraction_rank", rank);
		save("category_attraction", cv, "fk_category", idCategory, "fk_attraction", idAttraction);
	}

	/** Download urls are kept Base64-encoded in the image and panorama tables. */
	protected static String encode(String url) {
		return new String(new Base64Coder().encode(url.getBytes()));
	}

	protected static String extension(String url) {
		String ext = Utils.getExtension(url);
		return (ext.length() > 0) ? ext : "jpg";
	}

	protected void clean() {
		context = null;
		bd = null;
		db = null;
		idioma = null;
	}
}
