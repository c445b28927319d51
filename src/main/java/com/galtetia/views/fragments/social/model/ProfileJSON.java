/*
 * One user profile of the guide server: id, shown name, avatar URL, game center id, birth date
 * ("MM/dd/yyyy HH:mm:ss"), gender, location with its position, last seen and member since
 * (UTC timestamps), unread mentions, and whether the user is a moderator or is followed by the
 * asking user.
 */
package com.galtetia.views.fragments.social.model;

public class ProfileJSON {

	/**
	 * Stays 0 when the reply has no id, since parseProfile only sets fields whose tag is present
	 * and not null; parseProfileJSON builds no profile at all without one.
	 */
	private int userProfileID;
	/**
	 * userProfileName is filled from the plain name, else the Facebook name, else the Twitter
	 * name. userProfileAge holds the birth date text as sent, not a number of years.
	 */
	private String userProfileName, userProfileIconUrl, userProfileGameCenter, userProfileAge, userProfileGender;
	private String userProfileLocation, userProfileLastSeen, userProfileMemberFor;
	/**
	 * Reads 0 both when the reply says 0 and when it omits the count.
	 */
	private int userProfileUnreadMentions;
	/**
	 * Both default to 0.0 when the reply has no position, so such a profile reads as latitude 0,
	 * longitude 0.
	 */
	private double latitude, longitude;
	/**
	 * Both are false unless the reply carries the flag as true; parseProfile reads them with
	 * getBoolean.
	 */
	private boolean moderatorUser, subscribedUser;

	public int getUserProfileID() { return userProfileID; }
	public void setUserProfileID(int userProfileID) { this.userProfileID = userProfileID; }
	public String getUserProfileName() { return userProfileName; }
	public void setUserProfileName(String userProfileName) { this.userProfileName = userProfileName; }
	public String getUserProfileIconUrl() { return userProfileIconUrl; }
	public void setUserProfileIconUrl(String userProfileIconUrl) { this.userProfileIconUrl = userProfileIconUrl; }
	public String getUserProfileGameCenter() { return userProfileGameCenter; }
	public void setUserProfileGameCenter(String userProfileGameCenter) { this.userProfileGameCenter = userProfileGameCenter; }
	public String getUserProfileAge() { return userProfileAge; }
	public void setUserProfileAge(String userProfileAge) { this.userProfileAge = userProfileAge; }
	public String getUserProfileGender() { return userProfileGender; }
	public void setUserProfileGender(String userProfileGender) { this.userProfileGender = userProfileGender; }
	public String getUserProfileLocation() { return userProfileLocation; }
	public void setUserProfileLocation(String userProfileLocation) { this.userProfileLocation = userProfileLocation; }
	public String getUserProfileLastSeen() { return userProfileLastSeen; }
	public void setUserProfileLastSeen(String userProfileLastSeen) { this.userProfileLastSeen = userProfileLastSeen; }
	public String getUserProfileMemberFor() { return userProfileMemberFor; }
	public void setUserProfileMemberFor(String userProfileMemberFor) { this.userProfileMemberFor = userProfileMemberFor; }
	public int getUserProfileUnreadMentions() { return userProfileUnreadMentions; }
	public void setUserProfileUnreadMentions(int userProfileUnreadMentions) { this.userProfileUnreadMentions = userProfileUnreadMentions; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public boolean isModeratorUser() { return moderatorUser; }
	public void setModeratorUser(boolean moderatorUser) { this.moderatorUser = moderatorUser; }
	public boolean isSubscribedUser() { return subscribedUser; }
	public void setSubscribedUser(boolean subscribedUser) { this.subscribedUser = subscribedUser; }

	/** Drops the texts the profile holds. */
	public void cleanJSON() {
		// The chained assignment sets all five texts to null in one statement. The id, the mention
		// count, the position and both flags keep their values, so getUserProfileID still answers
		// after cleaning.
		userProfileName = userProfileIconUrl = userProfileGameCenter = userProfileAge = userProfileGender = null;
		// Afterwards the getters return null for these three as well, so code that reads a cleaned
		// profile must expect null text.
		userProfileLocation = userProfileLastSeen = userProfileMemberFor = null;
	}
}
