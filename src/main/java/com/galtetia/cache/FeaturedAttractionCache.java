package com.galtetia.cache;

import android.content.ContentValues;
import android.content.Context;

import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.AttractionsJSON;

import java.util.Vector;

/**
 * Stores the featured attractions in the answer's order, linked to their categories;
 * attractions no longer featured lose the mark.
 */
public class FeaturedAttractionCache extends GuideCache {

	private AttractionsJSON datosAtts;
	private long lastUpdated;

	/**
	 * @param lastUpdated the time of the download, or -1 to leave the featured time as it is
	 */
	public FeaturedAttractionCache(Context context, AttractionsJSON datosAtts, long lastUpdated) {
		super(context);
		this.datosAtts = datosAtts;
		this.lastUpdated = lastUpdated;
	}

	public boolean uploadFeaturedAttractionsDB() {
		if (datosAtts == null) {
			return true;
		}
		boolean error = upload();
		if (!error && lastUpdated != -1L) {
			bd.updateLastUpdatedPTRFromTable("guide", "lastUpdatedFeatured", lastUpdated);
		}
		return error;
	}

	@Override
	protected void write() {
		Vector<Integer> stale = bd.getIDAttractionsFeatured(idioma);
		for (int i = 0; i < datosAtts.getCount(); i++) {
			AttractionJSON att = datosAtts.getAttractionItem(i);
			stale.remove(Integer.valueOf(att.getId()));
			saveAttraction(att);
			ContentValues cv = new ContentValues();
			cv.put("featured", 1);
			cv.put("rank_featured", i);
			bd.updateValuesFromTable(db, "attraction", cv, "_id=?", new String[] { String.valueOf(att.getId()) });
			String[] categories = att.getCategoriesId();
			for (int c = 0; categories != null && c < categories.length; c++) {
				int idCategory = Integer.parseInt(categories[c].trim());
				// A link the category's own list stored keeps that list's rank.
				if (bd.isUpdateSentence(db, "category", "_id", idCategory)
						&& !bd.isUpdateSentence(db, "category_attraction", "fk_category", idCategory, "fk_attraction", att.getId())) {
					link(idCategory, att.getId(), i);
				}
			}
		}
		for (Integer id : stale) {
			ContentValues cv = new ContentValues();
			cv.put("featured", 0);
			bd.updateValuesFromTable(db, "attraction", cv, "_id=?", new String[] { String.valueOf(id) });
		}
	}

	public void cleanFeaturedAttractionCache() {
		datosAtts = null;
		clean();
	}
}
