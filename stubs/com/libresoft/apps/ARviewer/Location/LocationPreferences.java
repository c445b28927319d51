// Stand-in for LibreGeoSocial ARviewer's LocationPreferences: a preference screen choosing GPS or
// the network as ARLocationManager's location source.
package com.libresoft.apps.ARviewer.Location;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class LocationPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		CheckBoxPreference gps = new CheckBoxPreference(this);
		gps.setKey(ARLocationManager.KEY_GPS);
		gps.setTitle("GPS");
		gps.setSummaryOn("Location from GPS");
		gps.setSummaryOff("Location from the network");
		gps.setDefaultValue(true);
		gps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object value) {
				ARLocationManager lm = ARLocationManager.getInstance(LocationPreferences.this);
				if (Boolean.TRUE.equals(value)) lm.setGPSEnabled();
				else lm.setNetworkEnabled();
				return true;
			}
		});
		screen.addPreference(gps);
		setPreferenceScreen(screen);
	}
}
