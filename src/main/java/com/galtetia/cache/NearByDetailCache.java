/*
 * Saves the attraction inside each nearby search result with saveAttraction in one GuideCache
 * transaction; nothing is timestamped or removed.
 */
package com.galtetia.cache;

import android.content.Context;

import com.galtetia.api.model.NearByAttractionsJSON;

/**
 * Stores the attractions of a nearby search.
 */
public class NearByDetailCache extends GuideCache {

	private NearByAttractionsJSON nbAttsJSON;

	public NearByDetailCache(Context context, NearByAttractionsJSON nbAttsJSON) {
		super(context);
		this.nbAttsJSON = nbAttsJSON;
	}

	public boolean uploadNearByDetailDB() {
		// A null answer returns true, the same value as an error; otherwise this returns upload's
		// result.
		return (nbAttsJSON == null) || upload();
	}

	@Override
	protected void write() {
		for (int i = 0; i < nbAttsJSON.getCount(); i++) {
			// Only the wrapped attraction is stored; the result's other data is not written.
			saveAttraction(nbAttsJSON.getNearByAttractionItem(i).getAttJSON());
		}
	}

	public void cleanNearByDetailCache() {
		nbAttsJSON = null;
		clean();
	}
}
