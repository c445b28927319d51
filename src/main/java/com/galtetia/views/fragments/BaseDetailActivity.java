package com.galtetia.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.customdialog.AudioPlayerLayout;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;
import com.slidingmenu.lib.SlidingMenu;

/**
 * The Class BaseDetailActivity implements a common behaviour of different classes like
 * Attraction detail and category detail
 *
 * 
 */
public class BaseDetailActivity extends SherlockFragmentActivity {

	/** adview. */
	private AdView adView;

	/** listener for adview. */
	private ABSAdManagerListener adListener;

	/** add container. */
	private LinearLayout adContainer;

	/** The bd. */
	private aGuideDatabase bd;

	/** The preferences. */
	private Preferences prefs;

	/** menu side. */
	private SlidingMenu sm;

	/** The id attraction. */
	protected int idAttraction;

	/** The name attraction. */
	protected String nameAttraction;

	/** The music player layout. */
	protected LinearLayout musicPlayerLayout;

	/** The music player. */
	protected AudioPlayerLayout musicPlayer;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enable progress bar. MUST go before super.onCreate and setContentView
		setTheme(R.style.Theme_Sherlock);
		// Bundle.getInt returns 0 for a missing key, but getExtras returns null when no extras
		// were sent, so the next line then throws. This activity must be started with "id" and
		// "titulo".
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminate(true);
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		idAttraction = extras.getInt("id");
		nameAttraction = extras.getString("titulo");
		getPreferences();
		getDatabase();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The download prompt shows on every detail screen created until media is downloaded or
		// the user chose to hide it.
		if (!prefs.getMediaDownloaded() && !prefs.getHideDownloadContent()) {
			Utils.alertDownloadImages(this, prefs);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean fromOptionsMenu = true;
		switch (item.getItemId()) {
			// Consumed with no action so the superclass never sees it; returns true.
			case com.galtetia.makeapp.R.id.slider_options:
				break;
			case android.R.id.home:
				// return to the activity not to setting
				finish();
				break;
			default:
				fromOptionsMenu = super.onOptionsItemSelected(item);
		}
		return fromOptionsMenu;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// first you remove the current menu's buttons
		menu.clear();
		// Items added in onCreateOptionsMenu are discarded on every prepare; only items added
		// after this clear, such as a fragment's own inflated menu, stay visible.
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// An open sliding menu is closed on stop, so the screen returns showing content.
		if (sm != null && sm.isMenuShowing()) {
			sm.toggle();
		}
	}

	/**
	 * Sets the side menu that Back and onStop close first.
	 */
	protected void setSlidingMenu(SlidingMenu sm) {
		this.sm = sm;
	}

	/**
	 * Gets the preferences.
	 * 
	 * @return the preferences
	 */
	public Preferences getPreferences() {
		// Fetched lazily, so callers get a value before or after onCreate and again after
		// cleanBaseActivity nulls it.
		if (prefs == null) {
			prefs = Preferences.getInstance(BaseDetailActivity.this);
		}
		return prefs;
	}

	/**
	 * Gets the database.
	 * 
	 * @return the database
	 */
	public aGuideDatabase getDatabase() {
		if (bd == null) {
			bd = aGuideDatabase.getInstance(BaseDetailActivity.this);
		}
		return bd;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		// Back is always consumed: an open sliding menu is closed first and only a later press
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (sm != null && sm.isMenuShowing()) {
				sm.toggle();
			} else {
				finish();
			}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Switch content.
	 * 
	 * @param fr
	 *            the fr
	 * @param idFrame
	 *            the id frame
	 */
	public void switchContent(Fragment fr, int idFrame) {
		// Replaces whatever sits in idFrame and is not added to the back stack, so Back does not
		// restore the previous fragment.
		getSupportFragmentManager().beginTransaction().replace(idFrame, fr, "detail").commit();
	}

	/**
	 * Prepares the ads.
	 */
	public void prepareAds() {
		// Reads prefs, so call only after onCreate. Ads run only when both flags are true; with
		// either false, AdManager still receives the container with false.
		boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
		adListener = new ABSAdManagerListener(getSherlock());
		adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);
		adView = AdManager.onCreateAd(BaseDetailActivity.this, adsEnabled, adContainer, adListener, prefs.getADMOBKey());
	}

	/**
	 * Load new ad.
	 */
	public void loadNewAd() {
		boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
		adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);
		// Relies on adListener from prepareAds. The bar shown here is hidden again in onResume.
		if (adsEnabled) {
			setProgressBarVisible();
			adView = AdManager.onResumeAd(this, adsEnabled, adContainer, adView, adListener, ARLocationManager.getInstance(this)
					.getLocation(), prefs.getADMOBKey());
		}
	}

	/**
	 * Gets the attraction ID.
	 * 
	 * @return the int
	 */
	public int getAttractionID() {
		return idAttraction;
	}

	/**
	 * Gets the attraction name.
	 * 
	 * @return the int
	 */
	public int getAttractionName() {
		return idAttraction;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closing the player and destroying the ad view release them; every field is then nulled.
		cleanBaseActivity();
	}

	/**
	 * Clean base activity.
	 */
	private void cleanBaseActivity() {
		prefs = null;
		bd = null;
		sm = null;
		// Clean ads
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (adListener != null) {
			adListener.clearAdListener();
			adListener = null;
		}
		adContainer = null;
		musicPlayerLayout = null;
		if (musicPlayer != null) {
			musicPlayer.closePlayer();
			musicPlayer = null;
		}
	}

	/**
	 * Set visible the ProgressBar.
	 */
	private void setProgressBarVisible() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	/**
	 * Set gone the progressbar.
	 */
	private void setProgressBarGone() {
		setSupportProgressBarIndeterminateVisibility(false);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		setProgressBarGone();
	}
}
