package com.galtetia.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.store.Preferences;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;

public class BaseActivity extends SlidingFragmentActivity {
	private Preferences prefs;
	private aGuideDatabase bd;
	private Intent settings;
	private int contador=0;
	private String menuTitle;
	private AdView adView;
	private LinearLayout adContainer;
	private ABSAdManagerListener adListener;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		setTheme(R.style.Theme_Sherlock);
		// Window features have to be requested before super.onCreate and before any content is
		// set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminate(true);
        super.onCreate(savedInstanceState);     
	    // The menu leaves a strip of the content in view; the home icon opens and closes it.
	    getSlidingMenu().setBehindOffsetRes(com.galtetia.makeapp.R.dimen.slidingmenu_offset);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getPreferences();
	    getDatabase();
	    // The getters above fill prefs and bd. Later code such as prepareAds reads prefs directly.
	    menuTitle=getDatabase().getGuideName(getPreferences().getDefaultLanguage());
	    settings = new Intent(this, SherelockPreferenceSettings.class);                
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Clears the first-run flag once the first screen is created. prefs is already set here
	    // because onCreate called getPreferences.
	    if (prefs.isFirstTimeSliding()){
	    	prefs.setFirstTimeSliding(false);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	// Home opens or closes the sliding menu; notifications are consumed with no action.
	    	case android.R.id.home:
	    		toggle();
	    		break;
	    	case com.galtetia.makeapp.R.id.notifications:
				break;
			case com.galtetia.makeapp.R.id.settings:
				startActivity(settings);
				break;
			case com.galtetia.makeapp.R.id.salir:
				finish();
				break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes every item the menu holds each time it is prepared.
		menu.clear();
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanBaseActivity();		
	}
	
	public Preferences getPreferences(){
		if (prefs==null){
			prefs=Preferences.getInstance(this);
		}
		return prefs;
	}
	
	/**
	 * Fetched lazily and cached until onDestroy, which calls cleanAGuideDatabase on it.
	 */
	public aGuideDatabase getDatabase(){
		if (bd==null){
			bd=aGuideDatabase.getInstance(this);
		}		
		return bd;
	}
	
	// Back has to be pressed twice to leave.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		   // The counter only grows on back. Any other key resets it, so the two presses must be
		   // consecutive.
		   if (contador==1){
			   finish();
		   }
		   else{
		   
		   	   contador++;
		   	   Toast.makeText(getApplicationContext(), com.galtetia.makeapp.R.string.salir, Toast.LENGTH_LONG).show();
		   	   return true;
		   }
		 }
		else {
			resetContador();
			return super.onKeyDown(keyCode, event);
		}
	    return true;
	}
	
	public void resetContador(){
		contador=0;
	}
	
	 /**
	  * Replaces whatever idFrame holds, always under the tag "init".
	  */
	 public void switchContent(Fragment fragment, int idFrame) {
	    getSupportFragmentManager()
           .beginTransaction()
           .replace(idFrame, fragment, "init")
           .commit();
	 }
	 
	 public void prepareAds(){
		 boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();		
		 adListener = new ABSAdManagerListener(getSherlock());
		 adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);
		 adView = AdManager.onCreateAd(this, adsEnabled, adContainer, adListener, prefs.getADMOBKey());
	 }
	 
	 /**
	  * Expects prepareAds to have run so adListener is set.
	  */
	 public void loadNewAd(){		 
		 boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
		 adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);		 
		 if (adsEnabled){
			 setProgressBarVisible();
			 adView = AdManager.onResumeAd(this, adsEnabled, adContainer, adView, adListener, ARLocationManager.getInstance(this).getLocation(), prefs.getADMOBKey());
		 }
	 }
	 
	 private void cleanBaseActivity(){
		prefs=null;
		getDatabase().cleanAGuideDatabase();
		bd = null;		
		settings=null;
		menuTitle=null;
		if (adView!=null){
	    	adView.destroy();
	    	adView=null;
	    }
	    if (adListener!=null){
	    	adListener.clearAdListener();
	    	adListener=null;
	    }
	    adContainer=null;
	 }
	 
	private void setProgressBarVisible(){
		setSupportProgressBarIndeterminateVisibility(true);
	}
	 
	private void setProgressBarGone(){
		setSupportProgressBarIndeterminateVisibility(false);
	}
	 
	@Override
	public void onResume(){
		super.onResume();
		// Hides any spinner left visible by an ad request.
		setProgressBarGone();
	}
	
}
