/*
 * Builds the global settings screen from an XML preference resource and adjusts each entry when it
 * is created. Entries for features the database reports as disabled are removed, and the others
 * get an intent to their own settings activity. The selected connection mode lives in `modo`;
 * `save()` writes it to `Preferences` and turns the push service on or off to match. Saving
 * happens when the mode list changes, on the back key, and on the back, home and save menu items.
 * The init calls in `onCreate` depend on each other's fields, so their order matters.
 */
package com.galtetia.views.fragments;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.parser.FilteredMediaList;
import com.galtetia.parser.FilteredMediaParser;
import com.galtetia.store.Preferences;
import com.galtetia.views.FacebookSettings;
import com.galtetia.views.MediaDownloaderSettings;
import com.galtetia.views.NotificationSettings;
import com.galtetia.views.TwitterSettings;
import com.libresoft.apps.ARviewer.ARPreferences;
import com.libresoft.apps.ARviewer.Location.LocationPreferences;
import com.slidingmenu.lib.R;
import com.urbanairship.push.PushManager;

/**
 * The global settings activity
 */
public class SherelockPreferenceSettings extends SherlockPreferenceActivity {

	private Preferences prefs;
	private Resources res;
	private Intent webViewer;
	private Bundle bundle;
	/**
	 * Connection-mode list; assigned by initModoConexion and then reused by loadConfigInfo to
	 * retitle it.
	 */
	private ListPreference lp;
	/**
	 * Selected connection mode as an int (0, 1 or 2 in loadConfigInfo); save() and
	 * refreshPushService read it.
	 */
	private int modo;
	private aGuideDatabase bd;

	@Override
	public void onCreate(Bundle icicle) {
		// The theme must be set before super.onCreate so that it applies to the inflated views.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(icicle);
		addPreferencesFromResource(com.galtetia.makeapp.R.layout.preferences_settings);
		this.setTitle(com.galtetia.makeapp.R.string.preferencias);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// webViewer and bundle are filled later by initAboutUsConfig.
		bundle = new Bundle();
		webViewer = new Intent(this, WebDetailActivity.class);
		res = getResources();
		prefs = Preferences.getInstance(this);
		bd = aGuideDatabase.getInstance(this);
		// initModoConexion must run before uploadConfig, because loadConfigInfo dereferences lp,
		// which is assigned only there.
		initModoConexion();
		uploadConfig();
		initInAppConfig();
		initInternetConfig();
		initLocationConfig();
		initNotificationsConfig();
		initFacebookConfig();
		initTwitterConfig();
		initLiGDownloader();
		initARConfig();
		initAboutUsConfig();
	}

	/**
	 * Loads the stored connection mode and shows its information
	 */
	private void uploadConfig() {
		modo = Integer.valueOf(prefs.getPreferences());
		loadConfigInfo(modo);
	}

	/**
	 * Changes the preferences for the app
	 */
	private void initModoConexion() {
		lp = (ListPreference) findPreference("modosConexion");
		// When mode switching is disabled, the list shrinks to the single default mode, so that
		// index must be valid in both the options and values arrays; with default mode 1 the
		// entries become {options[1]}, the values {values[1]}, and setValueIndex(0) selects it.
		if (!prefs.getConnexionModeEnable()) {
			String[] options = getResources().getStringArray(com.galtetia.makeapp.R.array.options);
			CharSequence[] opt = { options[prefs.getDefaultConnexionMode()] };
			lp.setEntries(opt);
			options = getResources().getStringArray(com.galtetia.makeapp.R.array.values);
			CharSequence[] opt1 = { options[prefs.getDefaultConnexionMode()] };
			lp.setEntryValues(opt1);
			lp.setDefaultValue(opt1);
			lp.setValueIndex(0);
		} else {
			// The full list is kept, and the stored mode is used directly as an index, so the
			// values array order must match the mode numbers.
			String[] options = getResources().getStringArray(com.galtetia.makeapp.R.array.values);
			CharSequence[] opt = { options[prefs.getPreferences()] };
			lp.setDefaultValue(opt);
			lp.setValueIndex(prefs.getPreferences());
		}

		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// newValue is the selected entry value string; it is parsed as an int, so a
				// non-numeric value would throw NumberFormatException. Returning true lets the
				// list store the new value.
				modo = Integer.valueOf((String) newValue);
				loadConfigInfo(modo);
				save();
				return true;
			}
		});

	}

	/**
	 * Load the connection information to mark the actual selected value
	 * 
	 * @param val
	 */
	private void loadConfigInfo(int val) {

		// Any value outside 0–2 leaves the title, summary and icon unchanged.
		switch (val) {
		
		case 0:
			lp.setSummary(com.galtetia.makeapp.R.string.offline_desc);
			lp.setTitle(com.galtetia.makeapp.R.string.offline_titulo);
			lp.setDialogIcon(com.galtetia.makeapp.R.drawable.ic_tab_locked);
			break;
			
		case 1:
			lp.setSummary(com.galtetia.makeapp.R.string.wifi_desc);
			lp.setTitle(com.galtetia.makeapp.R.string.wifi_titulo);
			lp.setDialogIcon(com.galtetia.makeapp.R.drawable.ic_tab_wifi);
			break;
			
		case 2:
			lp.setSummary(com.galtetia.makeapp.R.string.online_desc);
			lp.setTitle(com.galtetia.makeapp.R.string.online_titulo);
			lp.setDialogIcon(com.galtetia.makeapp.R.drawable.ic_tab_unlock);
			break;
			
		default:
			break;
			
		}
	}

	/**
	 * Removes the in application settings
	 */
	private void initInAppConfig() {
		PreferenceScreen pscr = (PreferenceScreen) findPreference("in_app");
		PreferenceCategory prefCat = (PreferenceCategory)this.findPreference("modePreferences");
		// The in-app entry is always removed from its category.
		prefCat.removePreference(pscr);
	}

	/**
	 * Initializes the android internet settings
	 */
	private void initInternetConfig() {
		PreferenceScreen pscr = (PreferenceScreen) findPreference("internetPreferences");
		Intent callWirelessSettingIntent = new Intent(
				android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		pscr.setIntent(callWirelessSettingIntent);
	}

	/**
	 * Initializes the location settings (Checks if the application has the
	 * nearby feature to offer)
	 */
	private void initLocationConfig() {
		PreferenceScreen pscr = (PreferenceScreen) findPreference("locationIntent");

		// The location entry is kept only when the "near_by" menu item is enabled.
		if (bd.isMenuItemEnabled("near_by")) {
			Intent i1 = new Intent(this, LocationPreferences.class);
			pscr.setIntent(i1);
		} else {
			PreferenceCategory prefCat = (PreferenceCategory) this
					.findPreference("globalPreferences");
			prefCat.removePreference(pscr);
		}
	}

	/**
	 * Checks if the application have notification offers and otherwise removes
	 * it from the configurations
	 */
	private void initNotificationsConfig() {
		PreferenceScreen pscr = (PreferenceScreen) findPreference("notificationPreferences");

		// The notifications entry is kept only when the database reports push as enabled.
		if (bd.isPushEnabled()) {
			Intent callNotificationsSettingsIntent = new Intent(this,
					NotificationSettings.class);
			pscr.setIntent(callNotificationsSettingsIntent);
		} else {
			PreferenceCategory prefCat = (PreferenceCategory) this
					.findPreference("globalPreferences");
			prefCat.removePreference(pscr);
		}
	}

	/**
	 * Sets the Facebook utilities settings
	 */
	private void initFacebookConfig() {
		PreferenceScreen pscr = (PreferenceScreen) findPreference("facebookPreferences");
		Intent callFacebookSettingsIntent = new Intent(this,
				FacebookSettings.class);
		pscr.setIntent(callFacebookSettingsIntent);
	}

	/**
	 * Sets the Twitter utilities settings
	 */
	private void initTwitterConfig() {
		PreferenceScreen pscr = (PreferenceScreen) findPreference("twitterPreferences");
		Intent callTwitterSettingsIntent = new Intent(this,
				TwitterSettings.class);
		pscr.setIntent(callTwitterSettingsIntent);
	}

	/**
	 * Checks if the GalteTia Downloader has any media to download and
	 * otherwise removes it from the configurations
	 */
	private void initLiGDownloader() {
		final PreferenceScreen pscr = (PreferenceScreen) findPreference("ligDownloaderPreferences");
		FilteredMediaParser mediaParser = new FilteredMediaParser(this);
		FilteredMediaList mediaList = mediaParser.parserSimpleMediaXML();
		// The downloader entry stays only when the media XML parsed, hiding is off, and at least
		// one of images, audios or maps has something to download; in every other case it is
		// removed.
		if ((mediaList != null) && !prefs.getHideDownloadContent()) {

			if (!mediaList.isImagesToDownload()
					&& !mediaList.isAudiosToDownload()
					&& !mediaList.isMapsToDownload()) {
				PreferenceCategory prefCat = (PreferenceCategory) this
						.findPreference("globalPreferences");
				prefCat.removePreference(pscr);
			} else {
				// The intent is set at click time, and returning false lets the preference
				// continue its default click handling, which starts that intent.
				pscr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					public boolean onPreferenceClick(Preference preference) {
						Intent callMediaDownloaderSettingsIntent = new Intent(SherelockPreferenceSettings.this,
								MediaDownloaderSettings.class);
						pscr.setIntent(callMediaDownloaderSettingsIntent);
						return false;
					}
				});
			}
		} else {
			PreferenceCategory prefCat = (PreferenceCategory) this
					.findPreference("globalPreferences");
			prefCat.removePreference(pscr);
		}

		// Only the three flags were needed, so the parsed lists are emptied once the entry has
		// been decided.
		if (mediaList != null) {
			mediaList.clearAudiosList();
			mediaList.clearImagesList();
			mediaList.clearMapsList();
		}
	}

	/**
	 * Initializes the Augmented Reality settings if the AR menu item is enabled
	 */
	private void initARConfig() {
		PreferenceScreen pscr = (PreferenceScreen) findPreference("ligARPreferences");

		if (bd.isMenuItemEnabled("ar")) {
			Intent callFacebookSettingsIntent = new Intent(this,
					ARPreferences.class);
			pscr.setIntent(callFacebookSettingsIntent);
		} else {
			PreferenceCategory prefCat = (PreferenceCategory) this
					.findPreference("globalPreferences");
			prefCat.removePreference(pscr);
		}
	}

	/**
	 * Sets the title and the web page of the about us settings
	 */
	private void initAboutUsConfig() {
		PreferenceScreen pscr = (PreferenceScreen) findPreference("aboutUsInfo");

		String appName = null;
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo appInfo = pm.getPackageInfo(getPackageName(), 0).applicationInfo;
			appName = appInfo.loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// If the package label lookup failed, the app_name string resource is used as the name
		// instead.
		if (appName == null) {
			appName = this.getResources().getString(com.galtetia.makeapp.R.string.app_name);
		}

		// settings_lig is a format string that receives the app name.
		String appTitle = String.format(
				this.getResources().getString(com.galtetia.makeapp.R.string.settings_lig), appName);
		pscr.setTitle(appTitle);

		// The reused bundle is cleared so the viewer intent carries only the page and title set
		// below.
		bundle.clear();

		// If status is true, the about page comes from the stored remote URL; otherwise the
		// bundled asset page is shown.
		if ((prefs != null) && prefs.getStatus()) {
			bundle.putString("webPage", prefs.getAboutUsHtmlUrl());
		} else {
			bundle.putString("webPage", "file:///android_asset/web/iphone.html");
		}

		bundle.putString("titulo", appTitle);
		webViewer.putExtras(bundle);
		pscr.setIntent(webViewer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.menupreferences2, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case com.galtetia.makeapp.R.id.atras_menupref2:
		// The back item and the home button both save, confirm with a toast and close the screen.
		case android.R.id.home:
			save();
			Toast.makeText(SherelockPreferenceSettings.this,
					res.getString(com.galtetia.makeapp.R.string.cambiosGuardados),
					Toast.LENGTH_SHORT).show();
			finish();
			break;
		case com.galtetia.makeapp.R.id.save_menupref2:
			save();
			break;
		default:
			// Unhandled items fall through to the superclass, which decides the return value.
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	/**
	 * Save preferences information
	 */
	private void save() {
		prefs.setPreferences(modo);
		refreshPushService();
	}

	/**
	 * Set the push service status
	 */
	private void refreshPushService() {

		// Push is managed only when the database reports it as enabled. Mode 0 turns push off if
		// it is on. Any other mode turns it on only when C2DM is activated and push is currently
		// off; for example, modo 2 with C2DM on and push off calls enablePush.
		if (bd.isPushEnabled()) {

			if ((modo == 0)
					&& PushManager.shared().getPreferences().isPushEnabled()) {
				PushManager.disablePush();
			}

			if ((modo != 0)
					&& prefs.getC2DMActivated()
					&& !PushManager.shared().getPreferences().isPushEnabled()) {
				PushManager.enablePush();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true after finishing consumes the back key, so the default back handling does
		// not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			save();
			Toast.makeText(this, res.getString(com.galtetia.makeapp.R.string.cambiosGuardados),
					Toast.LENGTH_SHORT).show();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Removes all the unnecessary variables
	 */
	private void cleanPreferenceSettings() {
		// After this runs, save() would fail on the nulled prefs, which is why onDestroy calls it
		// only at teardown.
		prefs = null;
		res = null;
		webViewer = null;
		bundle.clear();
		bundle = null;
		lp = null;
		bd = null;
		
	}

	@Override
	public void onDestroy() {
		cleanPreferenceSettings();
		super.onDestroy();
		unbindDrawables(findViewById(android.R.id.content));
	}

	/**
	 * Method that unbinds all the drawables of the view and its children to free the resources
	 * @param view
	 */
	private void unbindDrawables(View view) {
		
		// Recursively detaches each background drawable's callback, then empties view groups.
		// AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
		if ((view != null)) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				if (!(view instanceof AdapterView))
					((ViewGroup) view).removeAllViews();
			}
		}
	}
}
