/*
 * Turns a profile list reply of the guide server ({"profiles":[...], "next":n}) into a
 * ProfilesJSON. If the text is not valid JSON or holds no profile list, getProfilesJSON is null.
 */
package com.galtetia.views.fragments.social.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galtetia.api.model.Tags;

public class SearchUserProfileParserJSON {
	private JSONObject root;
	private ProfilesJSON profiles;

	public SearchUserProfileParserJSON(String json) {
		try {
			this.root = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public void parseProfileJSON() {
		try {
			if (this.root != null && !this.root.isNull(Tags.TAG_PROFILES)) {
				JSONArray elements = this.root.getJSONArray(Tags.TAG_PROFILES);
				this.profiles = new ProfilesJSON();
				for (int i = 0; i < elements.length(); i++) {
					ProfileJSON p = ProfileParserJSON.parseProfile(elements.getJSONObject(i));
					if (p != null)
						this.profiles.addProfileItem(p);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ProfilesJSON getProfilesJSON() {
		return this.profiles;
	}
}
