/*
 * Base activity for user profile screens. onCreate reads from the intent extras the profile id and
 * whether the profile is the user's own, then obtains the preferences and database singletons.
 * Home finishes the screen, and logout closes the social sessions and reopens the user's own
 * profile. Subclasses place fragments with switchContent and load ads with prepareAds and then
 * loadNewAd. onDestroy destroys the ad view and drops every cached reference.
 */
package com.galtetia.views.fragments.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.FacebookInstance;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;
import com.twitter.android.TwitterInstance;

public class ProfileBaseDetailActivity extends SherlockFragmentActivity {
	
	/**
	 * Shared preferences instance
	 */
	protected Preferences prefs;
	
	/**
	 * data base instance
	 */
	private aGuideDatabase bd;
	
	/**
	 * Ads containers
	 */
	private LinearLayout adContainer;
	private ABSAdManagerListener adListener;
	private AdView adView;
	
	/**
	 * Identifer of profile detail
	 */
	protected int idProfile;
	
	/**
	 * Indicates whether it is our profile
	 */
	protected boolean myProfile;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and the progress window feature are set before super.onCreate, because Android
		// only accepts window features before any content is added.
		setTheme(R.style.Theme_Sherlock);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminate(true);

		super.onCreate(savedInstanceState);
		Bundle params = getIntent().getExtras();
		// With no extras, idProfile stays 0 and myProfile stays false.
		if(params != null) {
			idProfile = params.getInt("idProfile");
			myProfile = params.getBoolean("myProfile", false);
		}
		getPreferences();
		getDatabase();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		// The sessions are closed before the restart so that the reopened profile screen finds no
		// stored app or Twitter user id.
		case com.galtetia.makeapp.R.id.logout_profile_option:
			closeSocialNetworks();
			restartActivity();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Cierra todas las sesiones de las redes sociales
	 */
	private void closeSocialNetworks() {
        if(getPreferences() != null) {
        	if(FacebookInstance.getInstance(this) != null)
        		FacebookInstance.getInstance(this).logoutFacebook();
            getPreferences().resetTwitterAuth();
            getPreferences().setAppUserId(null);
            getPreferences().setAppUserTwitterId(null);
            TwitterInstance.getInstance(this).shutdown();
        }
	}
	
	public void restartActivity(){
    	Bundle params = new Bundle();
    	// Id 0 with myProfile true is the same pair the sliding menu's profile entry sends when
    	// neither an app nor a Twitter user id is stored.
    	params.putInt("idProfile", 0);
    	params.putBoolean("myProfile", true);
	    Intent intent = Utils.createIntent(this, UserProfileActivity.class);
	    // CLEAR_TOP removes any activities stacked above an existing UserProfileActivity, so the
	    // back stack does not lead to screens of the logged-out user.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtras(params);
	    startActivity(intent);
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again each time it is prepared, so repeated
		// invalidations never duplicate items.
		menu.clear();
		getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.abs_menu_profile_detail, menu);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Gets Preferences Database
	 * @return Preferences DB
	 */
	public Preferences getPreferences() {
		// Created lazily on first call, so methods that go through this getter work even before
		// onCreate has set the field.
		if (prefs == null) 
			prefs = Preferences.getInstance(this);
		return prefs;
	}

	/**
	 * Gets aGuide DB
	 * @return aGuide DB
	 */
	public aGuideDatabase getDatabase() {
		if (bd == null)
			bd = aGuideDatabase.getInstance(this);
		return bd;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
        // Back always finishes this activity and returns true, so the default back handling is
        // skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
            result = true;
        } else
 			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**
	 * Replace removes any fragment already in the frame. The "detail" tag lets other code find the
	 * current fragment.
	 */
	public void switchContent(final Fragment newContent, int idFrame) {
		getSupportFragmentManager()
		        .beginTransaction()
		        .replace(idFrame, newContent, "detail")
		        .commit();
	}
	
	public void prepareAds() {
		// Ads show only when both the status and the ads-enabled preferences are true. The prefs
		// field is read directly, so this relies on onCreate having loaded it.
		boolean ADSEnabled = prefs.getStatus() && prefs.getADSEnabled();
		
		adListener = new ABSAdManagerListener(getSherlock());
		
		adContainer = AdManager.enableLinearAd(this, ADSEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);
		adView = AdManager.onCreateAd(this, ADSEnabled, adContainer, adListener, prefs.getADMOBKey());
	}

	public void loadNewAd(){
		boolean ADSEnabled = prefs.getStatus() && prefs.getADSEnabled();
		adContainer = AdManager.enableLinearAd(this, ADSEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);
		// The ad is refreshed with the current location and reuses the listener made in
		// prepareAds, so prepareAds must run first.
		if(ADSEnabled){
			setProgressBarVisible();
				adView = AdManager.onResumeAd(this, ADSEnabled, adContainer, adView, adListener, ARLocationManager.getInstance(this).getLocation(), prefs.getADMOBKey());
		}
	}
	
	public int getProfileID() {
		return idProfile;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanBaseActivity();
	}
	
	/**
	 * Runs after super.onDestroy. The ad view is destroyed and the listener cleared so that
	 * neither keeps working after the activity is gone.
	 */
	private void cleanBaseActivity() {
		prefs = null;
		bd = null;
		if(adView != null) {
			adView.destroy();
			adView = null;
		}
		if(adListener != null) {
			adListener.clearAdListener();
			adListener = null;
		}
		adContainer = null;
	}
	
	protected void setProgressBarVisible() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	protected void setProgressBarGone() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();	
	}

}
