/*
 * Shows a splash image while a background task copies app settings from the database into
 * preferences, then opens the sliding-menu activity. onCreate schedules a runnable that posts a
 * message after splashDelay; the handler keeps re-posting itself every nextDelay ms until
 * LoadDatabase marks isBDReady. Once ready, it either shows the install error dialog or starts the
 * intent prepared by preloadOptions and finishes. finishSplash lets a tap skip the remaining wait
 * once loading is done, and onDestroy detaches drawables and cancels the pending runnable.
 */
package com.galtetia.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.android.FacebookInstance;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.PropertiesItem;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;
import com.galtetia.webservices.WSHttp;
import com.slidingmenu.lib.R;
import com.twitter.android.TwitterInstance;
import com.urbanairship.push.letitguide.NotificationsCounter;

import java.util.Locale;

public class GalteTiaSplashActivity2 extends SherlockActivity {
	
	private ImageView splash;
	private Intent lig;
	private boolean isBDReady;
	private Handler handler;
	private Runnable runnable;
	/**
	 * Minimum time in ms before the first readiness check; nextDelay is the polling interval after
	 * it. Example: if loading ends at 6.5 s, checks run at 5 s, 6 s and 7 s, so navigation happens
	 * at about 7 s.
	 */
	private long splashDelay = 5000;
	private long nextDelay = 1000;
	private ProgressBar pBar;
	private boolean dbError;
	private aGuideDatabase aguidedatabase;
	private Preferences prefs;
	
	boolean broadcastPush = true;
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String SENDER_ID = "YOUR_SENDER_ID";
	@Override
    public void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_Sherlock_NoActionBar);
        super.onCreate(savedInstanceState);        
        setContentView(com.galtetia.makeapp.R.layout.splash2);
        splash = (ImageView)findViewById(com.galtetia.makeapp.R.id.splash_image);
        pBar = (ProgressBar)findViewById(com.galtetia.makeapp.R.id.splash_progress);
        
        FacebookInstance.ENABLE_HASH_KEY = false;
        
        // Created on the UI thread, so handleMessage runs there and may start activities or show
        // the dialog.
        handler = new Handler(){
    		@Override
    		public void handleMessage(Message msg){
    			if(isBDReady){
    				
    				// On error the message is not re-sent, so polling stops and the dialog stays
    				// until the user accepts it.
    				if(dbError){
    					showErrorDialog();
    				}
    				else{
    					// Removes the delayed runnable in case it has not fired yet, so a second
    					// message cannot start the activity twice.
    					this.removeCallbacks(runnable);
    					if(lig != null){
    						startActivity(lig);
    						GalteTiaSplashActivity2.this.finish();
    					}
    				}
    			}
    			else
    				this.sendEmptyMessageDelayed(0, nextDelay);
    		}
    	};
    	
    	runnable = new Runnable(){
			@Override
			public void run(){
				handler.sendEmptyMessage(0);
			}
        };
        
        // The runnable is posted before the task starts, so the first check waits the full splash
        // delay even when loading finishes sooner.
        handler.postDelayed(runnable, splashDelay);
        
        // Both flags are reset before the task starts, so the handler never acts on stale values.
        isBDReady = false;
        dbError = false;
        
        new LoadDatabase().execute(new Void[0]);
	}
	
	/**
	 * Takes a View, so it can serve as a click handler; before loading completes it does nothing.
	 * When dbError is false after loading, preloadOptions has reached initFirstActivity, so lig is
	 * set.
	 */
	public void finishSplash(View v){
		if(isBDReady){
			if(dbError){
				showErrorDialog();
			}
			else{
				if(handler != null)handler.removeCallbacks(runnable);
				startActivity(lig);
				finish();
			}
		}
	}
	
	/**
	 * Swaps the splash image for the new orientation; it is called only when the activity handles
	 * configuration changes itself instead of being recreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	splash.setImageResource(com.galtetia.makeapp.R.drawable.lig_landscape);
	    } else {
	    	splash.setImageResource(com.galtetia.makeapp.R.drawable.lig_portrait);
	    }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		unbindDrawables(this.findViewById(android.R.id.content));
		cleanSplashScreen();
	}
	
	/**
	 * Walks the view tree depth-first, clearing each background's callback so drawables no longer
	 * point back at views, then removes every child from each group.
	 */
	private void unbindDrawables(View view) {
	    if (view != null) {
	    	if(view.getBackground() != null){
		    	view.getBackground().setCallback(null);
		    }
		    if (view instanceof ViewGroup ) {
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		            unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		        ((ViewGroup) view).removeAllViews();
		    }
	    }
    }
	
	/**
	 * Nulling handler makes later calls to finishSplash skip the callback removal.
	 */
	private void cleanSplashScreen(){
		if(handler != null){
			handler.removeCallbacks(runnable);
			handler = null;
		}
		lig = null;
		splash = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean _eventHandled = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
			_eventHandled = true;
		else
			_eventHandled = super.onKeyDown(keyCode, event);
		
		return _eventHandled;
	}
	
	/**
	 * Runs on the AsyncTask worker thread. dbError is set when the database singleton is null or
	 * reports an install error. The property copy runs only while isPropertiesLoaded is false, so
	 * later launches keep the stored values. The base URL, first intent, language, notification
	 * count and social singletons are set on every successful launch.
	 */
	private void preloadOptions() {
		prefs = Preferences.getInstance(GalteTiaSplashActivity2.this);
        aguidedatabase = aGuideDatabase.getInstance(GalteTiaSplashActivity2.this);
        MemoryCache.getInstance(this);
        if(aguidedatabase == null)
        	dbError = true;
        else if(aguidedatabase.isInstallError())dbError = true;
        else{
        	
        	if(!prefs.isPropertiesLoaded()){
	        	PropertiesItem prop = aguidedatabase.getAppProperties();
	        	prefs.setEncriptationEnable(prop.isEncrypt());
	        	prefs.setADSEnabled(prop.isAds());
	        	prefs.setC2DMActivated(prop.isPush());
	        	prefs.setMapsEnable(prop.isMaps());
	        	prefs.setConnexionModeEnable(prop.isConnMode());
	        	prefs.setDefaultConnexionMode(prop.isDefConnMode());
	        	// -1 means the user has no connection preference yet, so it starts from the
	        	// default mode.
	        	if(prefs.getPreferences() == -1)
		        	prefs.setPreferences(prefs.getDefaultConnexionMode());
	        	prefs.setFavouriteEnabled(aguidedatabase.isMenuItemEnabled("favourites"));
	        	prefs.setADMOBKey(prop.getAdmobKey());
	        	prefs.setGoogleMapsKey(prop.getGmapsKey());
	        	prefs.setBundleImagesConfig(prop.getBundleConfig());
	        	prefs.setHideDownloadContent(prop.isHideDownloadContent());
	        	prefs.setAboutUsHtmlUrl(prop.getAboutUsHtmlUrl());
	        	prefs.setPropertiesLoaded(true);
	        	
	        	prefs.setIdGuide(aguidedatabase.getGuideApiID());
        	}
        	
        	WSHttp.setBaseUrl(aguidedatabase.getBaseUrl());
        	initFirstActivity();
        	// The device locale's language code, such as "es", is passed to the database to choose
        	// the default language.
        	Locale l = Locale.getDefault();
            prefs.setDefaultLanguage(aguidedatabase.getDefaultLanguage(l.getLanguage()));

            NotificationsCounter.initNotificationCount();
            
        	//SINGLETON
        	//FACEBOOOK
        	FacebookInstance.getInstance(GalteTiaSplashActivity2.this).setPrefs(prefs);
        	//TWITTER
        	TwitterInstance.getInstance(GalteTiaSplashActivity2.this).setPrefs(prefs);
        }
	}
	
	private void initFirstActivity(){
        // CLEAR_TOP with SINGLE_TOP reuses an existing menu activity instead of stacking a new
        // one; NEW_TASK is added with them.
        lig = Utils.createIntent(this, SlidingMenuFragmentActivity.class);
        lig.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	/**
	 * Shows the progress bar while preloadOptions runs off the UI thread; onPostExecute runs on
	 * the UI thread and sets the flag the polling handler reads.
	 */
	private class LoadDatabase extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute(){
			if (pBar != null)
				pBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onCancelled(){
			
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			preloadOptions();
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			if(! isCancelled()){
				if(pBar != null)
					pBar.setVisibility(View.GONE);
			}
			else
				dbError = true;
			// dbError is final by this point, so the handler sees both flags in a consistent
			// state.
			isBDReady = true;
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so its only exit is the accept button, which closes the
	 * splash activity.
	 */
	private void showErrorDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(GalteTiaSplashActivity2.this);
		builder
				.setMessage(com.galtetia.makeapp.R.string.install_error_dialog_text)
				.setTitle(com.galtetia.makeapp.R.string.install_error_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(com.galtetia.makeapp.R.string.install_error_dialog_accept,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						GalteTiaSplashActivity2.this.finish();
					}
				});
		// Create the AlertDialog
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
}
