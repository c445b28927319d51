/*
 * Shows an HTML fragment passed in the launching intent's extras ("titulo" as title, "contenido"
 * as body) in a WebView, wrapped in a page that links a bundled stylesheet, plus an optional
 * banner ad and a settings/back menu. onCreate must run initData first, because loadContent and
 * the ad code read the prefs and bundle it sets. The inner ClientWebView intercepts link taps:
 * app-protocol links open attractions or profiles, store, phone and mail links start other apps,
 * and web links load in place with outURL set, so Back can restore the original content. onDestroy
 * releases the held references.
 */
package com.galtetia.views.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;

public class InfoDetailActivity extends SherlockActivity{
	/*Controls variables*/
	private Preferences prefs; 
	private Bundle bundle;	
	/* Web View Variables*/
	private WebView myWebView;      
    private ProgressDialog progressBar;
    /**
     * Body fragment from "contenido", kept so it can be wrapped and reloaded when Back leaves an
     * external page.
     */
    private String webContent;    
    private ClientWebView clientListener;
    /**
     * Set when a web link was loaded in the view; onKeyDown reads it to reload the original
     * content once history runs out.
     */
    private boolean outURL;
    /*Settings Var*/
    private Intent settings;
    /**
     * Stylesheet in the app's assets, linked from every page built by adaptarColorWebText.
     */
    private static final String CSS_ABOUT_DESC = "file:///android_asset/css/AboutDetailView.css";
    private LinearLayout linRoot;
    /*Ad*/
    private AdView adView;
    private LinearLayout adContainer;
    private ABSAdManagerListener adListener;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {  
    	setTheme(R.style.Theme_Sherlock);
    	// Window features must be requested before content is set, so this precedes super.onCreate
    	// and setContentView; the feature enables the action-bar spinner used by
    	// setProgressBarVisible and setProgressBarGone.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminate(true);		
		super.onCreate(savedInstanceState);
	    setContentView(com.galtetia.makeapp.R.layout.new_webview_detail_activity);
	    initData();
	    loadBackgroundOrientation();
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    loadContent();
	    // Ads need both getStatus, which the link handler treats as network availability, and the
	    // ads preference.
	    boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
	    adListener = new ABSAdManagerListener(getSherlock());
		this.adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);
		adView = AdManager.onCreateAd(this, adsEnabled, adContainer, adListener, this.prefs.getADMOBKey());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    @Override
	public void onResume(){
		super.onResume();
		// Resume WebView
		try {
			// WebView.onResume is looked up at runtime; if it is missing or fails, the exception
			// is swallowed and the view keeps running unchanged.
			Class.forName("android.webkit.WebView")
				.getMethod("onResume", (Class[]) null)
				.invoke(myWebView, (Object[]) null);
		} catch (ClassNotFoundException cnfe) {
		} catch (NoSuchMethodException nsme) {
		} catch (InvocationTargetException ite) {
		} catch (IllegalAccessException iae) {
		}
		// Recomputed on every resume, so a preference changed meanwhile, for example in the
		// settings screen, takes effect.
		boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
		this.adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);		 
		if (adsEnabled){
			setProgressBarVisible();
			adView = AdManager.onResumeAd(this, adsEnabled, adContainer, adView, adListener, ARLocationManager.getInstance(this).getLocation(), prefs.getADMOBKey());
		}
	}
	
	@Override
    public void onDestroy(){    	
    	// References are cleared before super.onDestroy; the root is then found again by id,
    	// because cleanInfoDetail has already nulled linRoot.
    	this.cleanInfoDetail();
    	super.onDestroy();
    	unbindDrawables(findViewById(com.galtetia.makeapp.R.id.info_detail_root));
    }
	
	@Override
	public void onPause(){
		super.onPause();
		// Pause WebView
    	try {
        	Class.forName("android.webkit.WebView")
    			.getMethod("onPause", (Class[]) null)
    			.invoke(myWebView, (Object[]) null);
        } catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException iae) {
        }
	}
	
    /**
     * Walks the tree depth first, detaching each background drawable's callback and then removing
     * the children of every group; a null view does nothing.
     */
    private void unbindDrawables(View view) {
        if (view != null){
	        if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup) {
	            // The child count stays fixed during the loop because children are removed only
	            // after it.
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            ((ViewGroup) view).removeAllViews();
	        }
        }
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	 	    
	    MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(com.galtetia.makeapp.R.menu.submenu, menu);	   
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Both the up button and the back item finish the activity; the settings item starts the
	 * intent built in loadContent, so that intent is null if loadContent has not run.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		break;
			case com.galtetia.makeapp.R.id.settings_submenu:
				startActivity(settings);
				break;
			case com.galtetia.makeapp.R.id.atras_submenu:
				finish();
				break;
			default:
				return super.onMenuItemSelected(featureId, item);
	    }   
	    return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With page history, Back shows the loading dialog and steps back; onPageFinished closes
		// the dialog.
		if (myWebView.canGoBack()==true && keyCode == KeyEvent.KEYCODE_BACK) {
			startDialog();
			myWebView.goBack();
			return true;
		}
		else if (myWebView.canGoBack()==false && outURL==true && keyCode == KeyEvent.KEYCODE_BACK){ //Perdi origen, volver al origen
			outURL=false;
			myWebView.loadDataWithBaseURL("file:///data/data/" + getPackageName(), adaptarColorWebText(webContent), "text/html", "utf-8", "");
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	private void initData(){
		this.prefs = Preferences.getInstance(this);
		// Extras are required: with none, bundle is null and the next line throws
		// NullPointerException.
		bundle = getIntent().getExtras();
	    this.setTitle(bundle.getString("titulo")); //Título del WebView.
	    myWebView = (WebView) findViewById(com.galtetia.makeapp.R.id.webView);
	    // A transparent background lets the layout background chosen by loadBackground show
	    // through the page.
	    myWebView.setBackgroundColor(0);
	    // setLayerType exists only from API 11, hence the version check.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }	     
        clientListener = new ClientWebView();
        myWebView.setWebViewClient(clientListener);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // These two file-URL settings exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        	myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        outURL=false;
	}
	
	private void loadContent(){
		//Load activity's content	    
	    progressBar= ProgressDialog.show(this, "", this.getResources().getString(com.galtetia.makeapp.R.string.load));
	    progressBar.setCancelable(true);
	    webContent = bundle.getString("contenido");
	    myWebView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
	    myWebView.loadDataWithBaseURL("file:///data/data/" + getPackageName(), adaptarColorWebText(webContent), "text/html", "utf-8", "");
	    // Built here and only read when the settings menu item is chosen.
	    settings = new Intent(this, SherelockPreferenceSettings.class);
	    // loadDataWithBaseURL returns without waiting for the page, so the dialog is dismissed at
	    // once; onPageFinished also closes it if it is still showing.
	    progressBar.dismiss();
	}
	
	public String getWebContent(){
		return webContent;
	}
	
	public void setWebContent(String web){
		this.webContent = web;
	}
	
	/**
	 * Both loadDatos variants pass the text unwrapped and with no base URL, so the stylesheet is
	 * not linked; loadDatosWithBaseURL wraps it.
	 */
	public void loadDatos(){
		myWebView.loadData(webContent, "text/html", "utf-8");
	}
	
	public void loadDatos(String datos){
		myWebView.loadData(datos, "text/html", "utf-8");
	}
	
	public void loadDatosWithBaseURL(String datos){
		myWebView.loadDataWithBaseURL("file:///data/data/" + getPackageName(), adaptarColorWebText(datos), "text/html", "utf-8", "");
	}
	
	/**
	 * Inserts the text unchanged into a full document that links CSS_ABOUT_DESC; for example
	 * "<p>Hi</p>" ends up as ...<body><p>Hi</p></body></html>.
	 */
	private String adaptarColorWebText(String text){
		return "<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'><head><link rel='stylesheet' type='text/css' href=" + '\'' + CSS_ABOUT_DESC + '\'' + "></head><body>" + text + "</body></html>";
	}
	
	public void setOutURL(boolean valor){
		this.outURL = valor;
	}
	
	public void startDialog(){				
        // A new dialog is shown only if one already exists and is hidden, so after cleanInfoDetail
        // sets progressBar to null nothing happens.
        if (progressBar!=null && !progressBar.isShowing()){		
        	progressBar = ProgressDialog.show(this, "", this.getResources().getString(com.galtetia.makeapp.R.string.load));
			progressBar.setCancelable(true);
		}
    }
	
	private class ClientWebView extends WebViewClient{
	    	
	    	@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		boolean res=true;    		
	    		if (url==null || prefs==null){
	    			return res;
	    		}
	    		if (prefs.getStatus()){ //Internet Available
	    			// The checks run in this order because each is* method also starts an activity
	    			// when its test matches: store links first, then app-protocol links, then
	    			// phone and mail links, and web links are loaded in place; anything else falls
	    			// to the default handler.
	    			if (!isGooglePlayLink(url)){ //Eliminar información relativa al market.
	    				if (Utils.isLIGProtocolLink(url)){
	    					// -1 means the link names no attraction, so a profile id is tried
	    					// next; if neither is found, nothing opens and the tap is still
	    					// consumed.
	    					int AttID = Utils.getAttractionFromLIGProtocol(url);
	    					if (AttID!=-1){ //is Attraction
	    						loadAttraction(AttID);
	    					}
	    					else{
	    						int proID = Utils.getProfileFromLIGProtocol(url);
	    						if (proID!=-1){ //is Profile
	    							Utils.loadProfile(InfoDetailActivity.this, proID, false);
	    						}
	    					}
	    				}
	    				else if (!isPhoneLink(url) && !isMailLink(url)){
			    			if (isWebLink(url)){
			    				startDialog();
			    				setOutURL(true);
			    				view.loadUrl(url); //Forzamos el load de la página!
			    			}
			    			else{
			    				// The default WebViewClient returns false, so the WebView loads
			    				// these other schemes itself.
			    				res = super.shouldOverrideUrlLoading(view, url);
			    			}
			    		}
	    			}
	    		}
	    		else{ //No internet connection
	    			// Offline, every link is blocked, including tel: and mailto:, and only the
	    			// error message is shown.
	    			prefs.messageError();
	    		}
	    		return res;
	    	}
	    	
	    	public boolean isGooglePlayLink(String url) {
	    		boolean isGoogleLinkGooglePlay = false;
	    		// The link is consumed even when no installed activity can handle it; the intent
	    		// starts only if queryIntentActivities finds a match.
	    		if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id=")) {
	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                PackageManager pm = getPackageManager();
	                List<ResolveInfo> installedAppList =
	                        pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	                if (installedAppList.size() > 0) {
	                	startActivity(intent);
	                }
	    			isGoogleLinkGooglePlay = true;
	    			//Out from our app
	    			setProgressBarGone();
	    		}
	    		return isGoogleLinkGooglePlay;
	    	}
	    	
	    	@Override 
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    }
	    	
		    @Override
		    public void onPageFinished(WebView view, String url) {	      	
		        // After cleanup progressBar is null, so neither the dismiss nor the super call
		        // runs.
		        if (progressBar!=null){
		        	if (progressBar.isShowing()){
		        		progressBar.dismiss();
		        	}
		        	super.onPageFinished(view, url);
		        }
		    }
		     
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {      
		        super.onPageStarted(view, url, favicon);
		    }
		    
		    @Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		        // Any SSL error cancels the load, so the page is not shown.
		        handler.cancel();
		    }
		     
		    @Override
		    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		    }
		    
		    private boolean isPhoneLink(String url) {
		    	boolean isPhoneIntent;
		    	if (url.startsWith("tel:")) {
		    		// Opens the dialer with the number filled in; it does not place the call.
		    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		    		isPhoneIntent=true;
		    		startActivity(intent);
		    	}
		    	else{
		    		isPhoneIntent=false;
		    	}
		    	return isPhoneIntent;
			}
		    
		    private boolean isMailLink(String url) {
		    	boolean isMailIntent;
		    	if (url.startsWith("mailto:")) {
		    		if (prefs.getStatus()){
		    			String email = url.substring(7);
					    Intent emailIntent = new Intent(Intent.ACTION_SEND);
					    String[] recipients = {email};
					    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
					    emailIntent.setType("text/plain");
					    startActivity(Intent.createChooser(emailIntent, "Email"));
		    		}
		    		else{ //No internet connection
		    			prefs.messageError();
		    		}
		    		isMailIntent=true;
		    	}
		    	else{
		    		isMailIntent=false;	
		    	}
		    	return isMailIntent;
			}
		    
		    private boolean isWebLink(String url) {		    	
		    	if (url.toLowerCase(Locale.getDefault()).startsWith("http://") || url.toLowerCase(Locale.getDefault()).startsWith("https://")){
		    		return true;
		    	}
		    	else{
		    		return false;
		    	}
		    }
	    }
	
	//Opens the attraction detail Activity if the attraction exists.
    public void loadAttraction(int idAtt){
    	// The detail screen opens only for an id present in the database, with a null title extra;
    	// otherwise just the action-bar spinner is hidden.
    	if (aGuideDatabase.getInstance(this).existsAttractionID(idAtt)){
	    	Bundle bundle = new Bundle();
	    	bundle.putInt("id", idAtt);
	    	bundle.putString("titulo",null);
	    	Intent intent = new Intent(this, AttractionDetailFragmentActivity.class);
	    	intent.putExtras(bundle);    
	    	startActivity(intent);
    	}
    	else{ //Nothing to show!
    		setProgressBarGone();
    	}
    }
	 
    private void loadBackground(boolean landscape){
    	linRoot = (LinearLayout)findViewById(com.galtetia.makeapp.R.id.info_detail_root);
    	AssetsUtils.loadBackground(landscape, linRoot, this);
    }
    
	/**
	 * Any orientation other than portrait, including undefined, gets the landscape background.
	 */
	private void loadBackgroundOrientation(){
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
        	loadBackground(false);
        } else {
        	loadBackground(true);
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Picks the background again for the new orientation without recreating the WebView
        // content.
        loadBackgroundOrientation();
    }
	 
	@Override
	public void onLowMemory() {		
		super.onLowMemory();
	}
	
	private void cleanInfoDetail(){
		myWebView = null;
	    webContent = null;  
	    // Clearing the extras empties the bundle object before the reference is dropped.
	    bundle.clear();
	    bundle=null;
	    prefs=null;
	    settings=null;
	    if (progressBar!=null){
	    	// A dialog that is still open is cancelled before its reference is dropped.
	    	progressBar.cancel();
	    }
	    progressBar=null;
	    clientListener = null;
	    if (adView!=null){
	    	// The ad view is destroyed before its reference is dropped, and the listener is
	    	// cleared before it is released.
	    	adView.destroy();
	    }
	    adView=null;
	    if (adListener!=null){
	    	adListener.clearAdListener();
	    	adListener=null;
	    }	    
	    adContainer=null;
	    linRoot=null;
	 }
	 
	 /**
	  * Controls the action-bar spinner enabled by the window feature requested in onCreate.
	  */
	 private void setProgressBarVisible(){
			setSupportProgressBarIndeterminateVisibility(true);
		}
		 
	 private void setProgressBarGone(){
			setSupportProgressBarIndeterminateVisibility(false);
	}

}
