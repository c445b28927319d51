/*
 * Static helpers that place an AdMob banner in a LinearLayout. enableLinearAd finds the container
 * and shows or hides it. onCreateAd builds the AdView when ads are enabled, and onResumeAd creates
 * it if it is still missing and then sends a request, with a location if one is given. The caller
 * keeps the returned container and AdView and passes them back in later calls.
 */
package com.galtetia.ads;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.ActionBarSherlock;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.slidingmenu.lib.R;

public class AdManager {

	public AdManager() {
		
	}

	public static ABSAdManagerListener createAdListener(ActionBarSherlock abs) {
		return new ABSAdManagerListener(abs);
	}

	/**
	 * Creates a AdView given a Activity embedded in a Layout
	 */
	public static com.google.ads.AdView onCreateAd(Activity act, boolean loadAd, LinearLayout idLinear, ABSAdManagerListener adListener, String adsID) {
		AdView anuncio = null;
		
		if (loadAd) {
			anuncio = loadAdView(act, idLinear, adListener, adsID);
		}
		
		return anuncio;
	}

	/**
	 * Load a Ad, can use a specific location to request
	 */
	public static AdView onResumeAd(Activity act, boolean loadAd, LinearLayout idLinear, AdView anuncio, AdListener adListener, Location loc,
			String adsID) {
		if (loadAd) {
			// Lazy creation lets onResumeAd work even when onCreateAd returned null.
			if (anuncio == null) {
				anuncio = loadAdView(act, idLinear, adListener, adsID);
			}

			AdRequest adRequest = new AdRequest();
			if (loc != null) {
				adRequest.setLocation(loc);
			}
			
			// Only this method requests an ad; onCreateAd just builds and attaches the view.
			anuncio.loadAd(adRequest);
		}

		return anuncio;
	}

	/**
	 * Enable a Linear Layout Ad
	 */
	public static LinearLayout enableLinearAd(Activity act, boolean loadAd, LinearLayout linAdView, int idContainer) {
		// The lookup runs only when no container was passed; keeping the returned layout avoids
		// repeating it.
		if (linAdView == null) {
			linAdView = (LinearLayout) act.findViewById(idContainer);
	    }
		
		if (linAdView != null) {

			if (loadAd) {
				linAdView.setVisibility(View.VISIBLE);
				// The visible container gets a dark background colour from a resource.
				linAdView.setBackgroundColor(act.getResources().getColor(R.color.abs__background_holo_dark));
			} else {
				linAdView.setVisibility(View.GONE);
			}
		}
		
		return linAdView;
	}

	/**
	 * Creates a AdView and returns the reference
	 */
	private static AdView loadAdView(Activity act, LinearLayout linAdView, AdListener adListener, String adsID) {
		AdView anuncio = new AdView(act, AdSize.BANNER, adsID);
		anuncio.setAdListener(adListener);

		// With no container the AdView is still created and returned, but it is not attached to
		// any layout.
		if (linAdView != null) {
			linAdView.addView(anuncio);
		}
		
		return anuncio;
	}

}
