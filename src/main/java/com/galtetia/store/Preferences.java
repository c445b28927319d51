/*
 * Singleton wrapper over one private SharedPreferences file: each getter reads a key with a fixed
 * default, and each setter writes it through its own commit, so every setter call is a separate
 * synchronous write. Values outlive the process and are shared by every caller of getInstance.
 * getStatus combines the stored connection mode with the live network state to decide whether an
 * online feature may run, and messageError tells the user why it can't. The key strings name
 * stored data, so renaming one makes earlier values unreadable.
 */
package com.galtetia.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.galtetia.makeapp.R;

/**
 * Settings of the app kept in a SharedPreferences file: the connection mode, the guide properties
 * copied from the guide database by the splash, and the social accounts.
 */
public class Preferences {

	/** Connection modes (index of R.array.values) */
	public static final int MODE_OFFLINE = 0;
	public static final int MODE_WIFI = 1;
	public static final int MODE_ONLINE = 2;

	private static final String PREFS_NAME = "guide_preferences";

	private static Preferences instance;
	private Context context;
	private SharedPreferences sp;

	private Preferences(Context context) {
		// Only the application context is kept, so the static instance holds no Activity.
		this.context = context.getApplicationContext();
		sp = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static final synchronized Preferences getInstance(Context context) {
		// A null context before the first creation returns null; once created, the context
		// argument is ignored.
		if (instance == null && context != null) {
			instance = new Preferences(context);
		}
		return instance;
	}

	private void putBoolean(String key, boolean value) {
		// commit writes to disk before returning; each helper starts its own editor.
		sp.edit().putBoolean(key, value).commit();
	}

	private void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	private void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	// Connection mode

	public int getPreferences() {
		// -1 means no mode was ever stored; it matches none of the three mode constants.
		return sp.getInt("connexion_mode", -1);
	}

	public void setPreferences(int mode) {
		putInt("connexion_mode", mode);
	}

	/**
	 * Whether an online service may run now: never in offline mode, only on a connected Wi-Fi in
	 * Wi-Fi mode, on any connection in online mode.
	 */
	public boolean getStatus() {
		int mode = getPreferences();
		// Offline mode and the unset value -1 both end here without looking at the network.
		if (mode != MODE_WIFI && mode != MODE_ONLINE) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as no connection.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		// In Wi-Fi mode a mobile data connection gives false; in online mode any connected network
		// gives true.
		return mode == MODE_ONLINE || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Tells the user that the online service cannot run: offline mode or no connection.
	 */
	public void messageError() {
		// Only mode 0 gives the offline text; Wi-Fi mode without Wi-Fi, online mode without a
		// network and the unset mode -1 all show the no-connection text.
		int msg = (getPreferences() == MODE_OFFLINE) ? R.string.offline_desc : R.string.no_connection;
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public int getDefaultConnexionMode() {
		// Defaults to 0, which is MODE_OFFLINE, when never set.
		return sp.getInt("default_connexion_mode", 0);
	}

	public void setDefaultConnexionMode(int mode) {
		putInt("default_connexion_mode", mode);
	}

	public boolean getConnexionModeEnable() {
		return sp.getBoolean("connexion_mode_enable", false);
	}

	public void setConnexionModeEnable(boolean enable) {
		putBoolean("connexion_mode_enable", enable);
	}

	// Guide properties

	public boolean isPropertiesLoaded() {
		// False until the properties have been stored once, so a fresh install reads as not
		// loaded.
		return sp.getBoolean("properties_loaded", false);
	}

	public void setPropertiesLoaded(boolean loaded) {
		putBoolean("properties_loaded", loaded);
	}

	public boolean isEncriptationEnabled() {
		return sp.getBoolean("encryption", false);
	}

	public void setEncriptationEnable(boolean enable) {
		putBoolean("encryption", enable);
	}

	public boolean getADSEnabled() {
		return sp.getBoolean("ads_enabled", false);
	}

	public void setADSEnabled(boolean enable) {
		putBoolean("ads_enabled", enable);
	}

	public String getADMOBKey() {
		// String settings default to null, so callers must handle a missing value.
		return sp.getString("admob_key", null);
	}

	public void setADMOBKey(String key) {
		putString("admob_key", key);
	}

	public boolean getC2DMActivated() {
		return sp.getBoolean("push_enabled", false);
	}

	public void setC2DMActivated(boolean enable) {
		putBoolean("push_enabled", enable);
	}

	public boolean getMapsEnable() {
		return sp.getBoolean("maps_enabled", false);
	}

	public void setMapsEnable(boolean enable) {
		putBoolean("maps_enabled", enable);
	}

	public boolean getFauvoriteEnabled() {
		return sp.getBoolean("favourite_enabled", false);
	}

	public void setFavouriteEnabled(boolean enable) {
		putBoolean("favourite_enabled", enable);
	}

	public String getGoogleMapsKey() {
		return sp.getString("google_maps_key", null);
	}

	public void setGoogleMapsKey(String key) {
		putString("google_maps_key", key);
	}

	public int getBundleImagesConfig() {
		return sp.getInt("bundle_images", 0);
	}

	public void setBundleImagesConfig(int config) {
		putInt("bundle_images", config);
	}

	public boolean getHideDownloadContent() {
		return sp.getBoolean("hide_download_content", false);
	}

	public void setHideDownloadContent(boolean hide) {
		putBoolean("hide_download_content", hide);
	}

	public String getAboutUsHtmlUrl() {
		return sp.getString("about_us_html_url", null);
	}

	public void setAboutUsHtmlUrl(String url) {
		putString("about_us_html_url", url);
	}

	public String getIdGuide() {
		return sp.getString("id_guide", null);
	}

	public void setIdGuide(String id) {
		putString("id_guide", id);
	}

	public String getDefaultLanguage() {
		return sp.getString("default_language", null);
	}

	public void setDefaultLanguage(String lang) {
		putString("default_language", lang);
	}

	public boolean isFirstTimeSliding() {
		// Unlike the other flags this one defaults to true, so a fresh install counts as the first
		// time.
		return sp.getBoolean("first_time_sliding", true);
	}

	public void setFirstTimeSliding(boolean first) {
		putBoolean("first_time_sliding", first);
	}

	public boolean getMediaDownloaded() {
		return sp.getBoolean("media_downloaded", false);
	}

	public void setMediaDownloaded(boolean downloaded) {
		putBoolean("media_downloaded", downloaded);
	}

	public void enableWhatsNews(boolean enable) {
		putBoolean("whats_news", enable);
	}

	// Social accounts

	public String getAppUserId() {
		return sp.getString("app_user_id", null);
	}

	public void setAppUserId(String id) {
		putString("app_user_id", id);
	}

	public String getAppUserTwitterId() {
		return sp.getString("app_user_twitter_id", null);
	}

	public void setAppUserTwitterId(String id) {
		putString("app_user_twitter_id", id);
	}

	public String getTwitterAuthKey() {
		return sp.getString("twitter_auth_key", null);
	}

	public void setTwitterAuthKey(String key) {
		putString("twitter_auth_key", key);
	}

	public String getTwitterAuthSecretKey() {
		return sp.getString("twitter_auth_secret_key", null);
	}

	public void setTwitterAuthSecretKey(String key) {
		putString("twitter_auth_secret_key", key);
	}

	public void resetTwitterAuth() {
		// Removes both Twitter keys in one commit, so the pair is never left half removed and both
		// getters return null afterwards.
		sp.edit().remove("twitter_auth_key").remove("twitter_auth_secret_key").commit();
	}

	public boolean getShareFacebookMessage() {
		return sp.getBoolean("share_facebook_message", false);
	}

	public void setShareFacebookMessage(boolean share) {
		putBoolean("share_facebook_message", share);
	}

	public boolean getShareTwitterMessage() {
		return sp.getBoolean("share_twitter_message", false);
	}

	public void setShareTwitterMessage(boolean share) {
		putBoolean("share_twitter_message", share);
	}

	public boolean getSaveFacebookAccount() {
		return sp.getBoolean("save_facebook_account", false);
	}

	public void setSaveFacebookAccount(boolean save) {
		putBoolean("save_facebook_account", save);
	}

	public boolean getSaveTwitterAccount() {
		return sp.getBoolean("save_twitter_account", false);
	}

	public void setSaveTwitterAccount(boolean save) {
		putBoolean("save_twitter_account", save);
	}

	public String getSaveFacebookLink() {
		return sp.getString("save_facebook_link", null);
	}

	public String getSaveFacebookIcon() {
		return sp.getString("save_facebook_icon", null);
	}
}
