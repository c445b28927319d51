/*
 * Stores the category list in one GuideCache transaction and, only on success, stamps the guide's
 * category time. write starts from every category id stored for the language, removes each one the
 * answer holds while updating or inserting its row and localized texts, then hides those left
 * over. It also sets the guide's browse-all flag from the answer.
 */
package com.galtetia.cache;

import android.content.ContentValues;
import android.content.Context;

import com.galtetia.api.model.CategoriesJSON;
import com.galtetia.api.model.CategoryJSON;

import java.util.Vector;

/**
 * Stores the categories answer: each category's row (rank, attraction count, icon) and its name
 * and description; categories the answer no longer holds are hidden.
 */
public class CategoryCache extends GuideCache {

	private CategoriesJSON datosCategories;
	private int guideId;
	private long lastUpdated;

	public CategoryCache(Context context, CategoriesJSON datosCategories, int guideId, long lastUpdated) {
		super(context);
		this.datosCategories = datosCategories;
		this.guideId = guideId;
		this.lastUpdated = lastUpdated;
	}

	public boolean uploadCategoryDB() {
		if (datosCategories == null) {
			return true;
		}
		boolean error = upload();
		if (!error) {
			bd.updateLastUpdatedPTRFromTable("guide", "lastUpdatedCategory", lastUpdated);
		}
		return error;
	}

	@Override
	protected void write() {
		// Holds every category id stored for the language; each id found in the answer is removed,
		// so the ones that remain are to be hidden.
		Vector<Integer> stale = bd.getCategoriesID(idioma);
		for (int i = 0; i < datosCategories.getCount(); i++) {
			CategoryJSON cat = datosCategories.getCategoryItem(i);
			// Integer.valueOf makes Vector.remove match by value; a bare int would call
			// remove(int) and delete by index instead.
			stale.remove(Integer.valueOf(cat.getId()));
			ContentValues cv = new ContentValues();
			// The rank is the position in the answer, and visible is set back to 1 for a category
			// that was hidden before.
			cv.put("rank", i);
			cv.put("visible", 1);
			cv.put("att_count", cat.getCountCatAtt());
			// The icon column is written only when a url is given, so a stored icon stays
			// otherwise.
			if (cat.getIconUrl() != null) {
				cv.put("icon_external_url", encode(cat.getIconUrl()));
			}
			save("category", cv, "_id", cat.getId());
			ContentValues loc = new ContentValues();
			loc.put("name", cat.getName());
			loc.put("description", cat.getDescription());
			save("localized_category", loc, "fk_category", cat.getId(), "fk_language", idLanguage);
		}
		for (Integer id : stale) {
			ContentValues hide = new ContentValues();
			hide.put("visible", 0);
			// Stale categories are hidden, not deleted, so their rows and links stay.
			bd.updateValuesFromTable(db, "category", hide, "_id=?", new String[] { String.valueOf(id) });
		}
		ContentValues guide = new ContentValues();
		// Stores 1 when the browse-all count is above zero, otherwise 0.
		guide.put("browse_all_attractions", datosCategories.getBrowseAllAttCount() > 0 ? 1 : 0);
		bd.updateValuesFromTable(db, "guide", guide, "_id=?", new String[] { String.valueOf(guideId) });
	}

	public void cleanCategoryCache() {
		datosCategories = null;
		clean();
	}
}
