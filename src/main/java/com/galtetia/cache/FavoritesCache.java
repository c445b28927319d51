/*
 * Saves each favourite attraction with GuideCache.saveAttraction in one transaction; nothing is
 * linked, removed or timestamped.
 */
package com.galtetia.cache;

import android.content.Context;

import com.galtetia.api.model.AttractionsJSON;

/**
 * Stores the downloaded details of the user's favourite attractions.
 */
public class FavoritesCache extends GuideCache {

	private AttractionsJSON datosAtts;

	public FavoritesCache(Context context, AttractionsJSON datosAtts) {
		super(context);
		this.datosAtts = datosAtts;
	}

	public boolean uploadFavoritesDB() {
		// A null answer returns true, the same value as an error, without touching the database;
		// otherwise this returns upload's result.
		return (datosAtts == null) || upload();
	}

	@Override
	protected void write() {
		for (int i = 0; i < datosAtts.getCount(); i++) {
			saveAttraction(datosAtts.getAttractionItem(i));
		}
	}

	public void cleanFavoritesCache() {
		datosAtts = null;
		clean();
	}
}
