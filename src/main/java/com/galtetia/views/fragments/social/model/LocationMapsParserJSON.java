/*
 * Reads the address out of a reverse geocoding reply in the Google geocoder's form
 * ({"status":"OK","results":[{"formatted_address":"..."}]}): the first result's address, or null.
 */
package com.galtetia.views.fragments.social.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galtetia.api.model.Tags;

public class LocationMapsParserJSON {
	private JSONObject root;

	public LocationMapsParserJSON(String json) {
		try {
			this.root = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public String parseJSONLocationMaps() {
		try {
			if (this.root != null && !this.root.isNull(Tags.TAG_RESULTS)) {
				JSONArray results = this.root.getJSONArray(Tags.TAG_RESULTS);
				if (results.length() > 0 && !results.getJSONObject(0).isNull(Tags.TAG_FORMATTED_ADDRESS))
					return results.getJSONObject(0).getString(Tags.TAG_FORMATTED_ADDRESS);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
