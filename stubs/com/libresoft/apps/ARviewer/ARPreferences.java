// Stand-in for LibreGeoSocial ARviewer's ARPreferences: the augmented-reality viewer's settings
// screen (search radius and distance display, kept in the shared preferences).
package com.libresoft.apps.ARviewer;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class ARPreferences extends PreferenceActivity {

	public static final String KEY_RADIUS = "ar_radius_km";
	public static final String KEY_SHOW_DISTANCE = "ar_show_distance";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		ListPreference radius = new ListPreference(this);
		radius.setKey(KEY_RADIUS);
		radius.setTitle("Radius (km)");
		radius.setEntries(new CharSequence[] { "1", "5", "10", "50" });
		radius.setEntryValues(new CharSequence[] { "1", "5", "10", "50" });
		radius.setDefaultValue("5");
		screen.addPreference(radius);
		CheckBoxPreference distance = new CheckBoxPreference(this);
		distance.setKey(KEY_SHOW_DISTANCE);
		distance.setTitle("Show distances");
		distance.setDefaultValue(true);
		screen.addPreference(distance);
		setPreferenceScreen(screen);
	}
}
