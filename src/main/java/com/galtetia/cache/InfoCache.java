package com.galtetia.cache;

import android.content.ContentValues;
import android.content.Context;

import com.galtetia.api.model.InfoJSON;
import com.galtetia.api.model.InfosJSON;

import java.util.Vector;

/**
 * Stores the info entries: a link (url) or a text, with its title; entries the answer no longer
 * holds lose their text in the language.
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
			if (info.isExternalUri()) {
				loc.put("url", info.getUri());
			} else {
				loc.putNull("url");
				loc.put("text", info.getUri());
			}
			save("localized_about", loc, "fk_about", info.getId(), "fk_language", idLanguage);
		}
		for (Integer id : stale) {
			bd.deleteValuesFromTable(db, "localized_about", "fk_about=? AND fk_language=?",
					new String[] { String.valueOf(id), String.valueOf(idLanguage) });
		}
	}

	public void cleanInfoCache() {
		datosAbout = null;
		clean();
	}
}
