/*
 * Listens for AdMob ad events and hides the ActionBarSherlock indeterminate progress indicator on
 * each one, after logging the event. stopProgressBar(false) stops the hiding, and after
 * clearAdListener the callbacks only log.
 */
package com.galtetia.ads;

import android.util.Log;

import com.actionbarsherlock.ActionBarSherlock;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

public class ABSAdManagerListener implements AdListener {

	private ActionBarSherlock abs = null;
	/**
	 * Defaults to true, so every callback hides the indicator until it is turned off.
	 */
	private boolean stopProgressBar = true;
	
	public ABSAdManagerListener(ActionBarSherlock abs){
		this.abs = abs;
	}
	
	@Override
	public void onDismissScreen(Ad arg0) {
		Log.d("ABSadListener", "dismiss");
		setProgressBarGone();
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		Log.d("ABSadListener", "failed to receive ad ("+arg1+")");
		setProgressBarGone();
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		Log.d("ABSadListener", "leave app");
		setProgressBarGone();
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		Log.d("ABSadListener", "presentScreen");
		setProgressBarGone();
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		Log.d("ABSadListener", "onReceive");
		setProgressBarGone();
	}
	
	private void setProgressBarGone(){
		if(abs != null && stopProgressBar){
			abs.setProgressBarIndeterminateVisibility(false);
		}
	}

	public void clearAdListener(){
		// Releases the ActionBarSherlock reference; setProgressBarGone then does nothing.
		if(abs != null){
			abs = null;
		}
	}
	
	public void stopProgressBar(boolean stop){
		stopProgressBar = stop;
	}
}
