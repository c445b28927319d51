package com.galtetia.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galtetia.api.model.InfoJSON;
import com.galtetia.api.model.InfosJSON;

import java.util.Vector;

/**
 * Stores the info entries: a link (url) or a text, with its title; an entry the guide holds as a
 * text keeps it. Entries the answer no longer holds lose their text in the language.
 */
public class InfoCache extends GuideCache {

	private InfosJSON datosAbout;
	private long lastUpdated;

	public InfoCache(Context context, InfosJSON datosAbout, long lastUpdated) {
		super(context);
		this.datosAbout = datosAbout;
		this.lastUpdated = lastUpdated;
	}

	public boolean uploadInfoDB() {
		if (datosAbout == null) {
			return true;
		}
		boolean error = upload();
		if (!error) {
			bd.updateLastUpdatedPTRFromTable("guide", "lastUpdatedAbout", lastUpdated);
		}
		return error;
	}

	@Override
	protected void write() {
		Vector<Integer> stale = bd.getInfosID(idioma);
		for (int i = 0; i < datosAbout.getCount(); i++) {
			InfoJSON info = datosAbout.getAboutItem(i);
			stale.remove(Integer.valueOf(info.getId()));
			ContentValues cv = new ContentValues();
			cv.put("rank", i);
			save("about", cv, "_id", info.getId());
			ContentValues loc = new ContentValues();
			loc.put("title", info.getTitle());
			if (!info.isExternalUri()) {
				loc.putNull("url");
				loc.put("text", info.getUri());
			} else if (!isLocalText(info.getId())) {
				loc.put("url", info.getUri());
			}
			save("localized_about", loc, "fk_about", info.getId(), "fk_language", idLanguage);
		}
		for (Integer id : stale) {
			bd.deleteValuesFromTable(db, "localized_about", "fk_about=? AND fk_language=?",
					new String[] { String.valueOf(id), String.valueOf(idLanguage) });
		}
	}

	/**
	 * Whether the guide holds the entry as a text without a link: the text stays, so that it opens
	 * offline (the server's link is its page online).
	 */
	private boolean isLocalText(int id) {
		Cursor c = db.rawQuery("SELECT 1 FROM localized_about WHERE fk_about=? AND fk_language=? AND url IS NULL "
				+ "AND text IS NOT NULL", new String[] { String.valueOf(id), String.valueOf(idLanguage) });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public void cleanInfoCache() {
		datosAbout = null;
		clean();
	}
}
