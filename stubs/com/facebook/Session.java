// Stand-in for the Facebook Android SDK 3.x com.facebook.Session (only what the app calls): the
// active login session, if any. No login is ever pending, so activity results are not consumed.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {

	private static Session activeSession;

	/** Issued when the session is made, standing for the token of a Facebook sign-in. */
	private final String accessToken = java.util.UUID.randomUUID().toString();

	public Session(Context context) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Hands an activity result to a login in progress; false as this stand-in starts none. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
