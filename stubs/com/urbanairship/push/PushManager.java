// Stand-in for Urban Airship's (lib 1.x/2.x) com.urbanairship.push.PushManager: push on/off kept as
// state (there is no push service). Its preferences type is the nested PushPreferences.
package com.urbanairship.push;

public class PushManager {

	private static final PushManager shared = new PushManager();

	private final PushPreferences preferences = new PushPreferences();

	public static PushManager shared() {
		return shared;
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	public static void enablePush() {
		shared.preferences.pushEnabled = true;
	}

	public static void disablePush() {
		shared.preferences.pushEnabled = false;
	}

	public static class PushPreferences {
		private boolean pushEnabled;

		public boolean isPushEnabled() {
			return pushEnabled;
		}
	}
}
