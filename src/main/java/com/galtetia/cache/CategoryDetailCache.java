/*
 * Stores a category's attraction list in one GuideCache transaction and, only on success, stamps a
 * time: the guide's for -1, otherwise the category's. For a real category, write saves and links
 * each attraction, unlinks the ones the category no longer lists and updates its count. For -1 it
 * only saves the attractions.
 */
package com.galtetia.cache;

import android.content.ContentValues;
import android.content.Context;

import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.AttractionsJSON;

import java.util.Vector;

/**
 * Stores the attractions of one category (idCat -1: of all categories) and links them to the
 * category in the answer's order; attractions the category no longer holds are unlinked.
 */
public class CategoryDetailCache extends GuideCache {

	private AttractionsJSON datosAttsCats;
	private int idCat;
	private long timeStamp;

	public CategoryDetailCache(Context context, AttractionsJSON datosAttsCats, int idCat, long timeStamp) {
		super(context);
		this.datosAttsCats = datosAttsCats;
		this.idCat = idCat;
		this.timeStamp = timeStamp;
	}

	public boolean uploadCategoryDetailDB() {
		if (datosAttsCats == null) {
			return true;
		}
		boolean error = upload();
		if (!error) {
			if (idCat == -1) {
				bd.updateLastUpdatedPTRFromTable("guide", "lastUpdatedCatDetAll", timeStamp);
			} else {
				bd.updateLastUpdatedPTRFromTable("category", "lastUpdatedCatDet", timeStamp, idCat);
			}
		}
		return error;
	}

	@Override
	protected void write() {
		// For -1, stale starts empty, so nothing is unlinked.
		Vector<Integer> stale = (idCat != -1) ? bd.getIDAttractionsByCategory(idCat, idioma) : new Vector<Integer>();
		for (int i = 0; i < datosAttsCats.getCount(); i++) {
			AttractionJSON att = datosAttsCats.getAttractionItem(i);
			// Removes by value, leaving only the attractions the answer no longer lists.
			stale.remove(Integer.valueOf(att.getId()));
			saveAttraction(att);
			if (idCat != -1) {
				// The link's rank is the attraction's position in the answer.
				link(idCat, att.getId(), i);
			}
		}
		for (Integer id : stale) {
			// Only the link row is deleted; the attraction's own row stays.
			bd.deleteValuesFromTable(db, "category_attraction", "fk_category=? AND fk_attraction=?",
					new String[] { String.valueOf(idCat), String.valueOf(id) });
		}
		if (idCat != -1) {
			ContentValues cv = new ContentValues();
			// The count is the answer's length, e.g. 7 attractions give att_count 7.
			cv.put("att_count", datosAttsCats.getCount());
			bd.updateValuesFromTable(db, "category", cv, "_id=?", new String[] { String.valueOf(idCat) });
		}
	}

	public void cleanCategoryDetailCache() {
		datosAttsCats = null;
		clean();
	}
}
