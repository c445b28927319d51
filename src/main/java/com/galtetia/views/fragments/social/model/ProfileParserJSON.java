/*
 * Turns the guide server's reply about one profile into a ProfileJSON (parseProfileJSON, then
 * getProfileJSON), or reads the subscribed state out of a subscription reply. If the text is not
 * valid JSON, nothing is parsed: the profile stays null and the subscription state is null.
 */
package com.galtetia.views.fragments.social.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.galtetia.api.model.Tags;

public class ProfileParserJSON {
	private JSONObject root;
	private ProfileJSON profile;

	public ProfileParserJSON(String json) {
		try {
			this.root = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/** Parses the root object as a profile; a reply without an id (an error reply) gives no profile. */
	public void parseProfileJSON() {
		if (this.root != null && !this.root.isNull(Tags.TAG_ID))
			this.profile = parseProfile(this.root);
	}

	/** The subscribed state a subscription reply carries, or null when it holds none. */
	public Boolean parseProfileSubscriptionJSON() {
		try {
			if (this.root != null && !this.root.isNull(Tags.TAG_SUBSCRIBED))
				return this.root.getBoolean(Tags.TAG_SUBSCRIBED);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public ProfileJSON getProfileJSON() {
		return this.profile;
	}

	/** One profile object; null when a value has the wrong type. */
	static ProfileJSON parseProfile(JSONObject o) {
		try {
			ProfileJSON p = new ProfileJSON();
			if (!o.isNull(Tags.TAG_ID))
				p.setUserProfileID(o.getInt(Tags.TAG_ID));
			if (!o.isNull(Tags.TAG_NAME))
				p.setUserProfileName(o.getString(Tags.TAG_NAME));
			else if (!o.isNull(Tags.TAG_FACEBOOK_NAME))
				p.setUserProfileName(o.getString(Tags.TAG_FACEBOOK_NAME));
			else if (!o.isNull(Tags.TAG_TWITTER_NAME))
				p.setUserProfileName(o.getString(Tags.TAG_TWITTER_NAME));
			if (!o.isNull(Tags.TAG_PHOTO_URL))
				p.setUserProfileIconUrl(o.getString(Tags.TAG_PHOTO_URL));
			if (!o.isNull(Tags.TAG_GAME_CENTER_ID))
				p.setUserProfileGameCenter(o.getString(Tags.TAG_GAME_CENTER_ID));
			if (!o.isNull(Tags.TAG_BIRTH_DATE))
				p.setUserProfileAge(o.getString(Tags.TAG_BIRTH_DATE));
			if (!o.isNull(Tags.TAG_GENDER))
				p.setUserProfileGender(o.getString(Tags.TAG_GENDER));
			if (!o.isNull(Tags.TAG_LOCATION))
				p.setUserProfileLocation(o.getString(Tags.TAG_LOCATION));
			if (!o.isNull(Tags.TAG_LATITUDE))
				p.setLatitude(o.getDouble(Tags.TAG_LATITUDE));
			if (!o.isNull(Tags.TAG_LONGITUDE))
				p.setLongitude(o.getDouble(Tags.TAG_LONGITUDE));
			if (!o.isNull(Tags.TAG_LAST_SEEN))
				p.setUserProfileLastSeen(o.getString(Tags.TAG_LAST_SEEN));
			if (!o.isNull(Tags.TAG_MEMBER_FOR))
				p.setUserProfileMemberFor(o.getString(Tags.TAG_MEMBER_FOR));
			if (!o.isNull(Tags.TAG_UNREAD_MENTIONS))
				p.setUserProfileUnreadMentions(o.getInt(Tags.TAG_UNREAD_MENTIONS));
			if (!o.isNull(Tags.TAG_MODERATOR))
				p.setModeratorUser(o.getBoolean(Tags.TAG_MODERATOR));
			if (!o.isNull(Tags.TAG_SUBSCRIBED))
				p.setSubscribedUser(o.getBoolean(Tags.TAG_SUBSCRIBED));
			return p;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
