package com.galtetia.database;

import android.content.Context;

import com.galtetia.api.model.AttractionsJSON;
import com.galtetia.api.model.FeaturedAttractionsParserJSON;
import com.galtetia.cache.FeaturedAttractionCache;

/**
 * Applies the games server's featured feed to the guide database. Runs off the UI thread.
 */
public class UpdateDatabase {

	private Context context;
	private boolean updateLastUpdated;

	/**
	 * @param updateLastUpdated whether the featured list's refresh time is recorded too
	 */
	public UpdateDatabase(Context context, boolean updateLastUpdated) {
		this.context = context;
		this.updateLastUpdated = updateLastUpdated;
	}

	/**
	 * @return true on error (no readable feed, or the database write failed)
	 */
	public boolean parseJSON(String json) {
		if (json == null || context == null) {
			return true;
		}
		FeaturedAttractionsParserJSON parser = new FeaturedAttractionsParserJSON(json);
		parser.parseFeaturedAttractionsJSON();
		AttractionsJSON atts = parser.getAttractionsJSON();
		if (atts == null) {
			return true;
		}
		FeaturedAttractionCache cache = new FeaturedAttractionCache(context, atts,
				updateLastUpdated ? System.currentTimeMillis() : -1L);
		boolean error = cache.uploadFeaturedAttractionsDB();
		cache.cleanFeaturedAttractionCache();
		return error;
	}
}
