/*
 * An ordered list of ProfileJSON items, as a user search or the top commenters list gives them.
 */
package com.galtetia.views.fragments.social.model;

import java.util.Vector;

public class ProfilesJSON {

	private Vector<ProfileJSON> profileslist = new Vector<ProfileJSON>();

	public void addProfileItem(ProfileJSON item) {
		this.profileslist.addElement(item);
	}

	public ProfileJSON getProfileItem(int pos) {
		return this.profileslist.elementAt(pos);
	}

	public int getCount() {
		return this.profileslist.size();
	}

	public void cleanList() {
		this.profileslist.removeAllElements();
	}
}
