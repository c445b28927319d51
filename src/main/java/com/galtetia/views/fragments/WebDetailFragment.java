package com.galtetia.views.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Screen that shows one piece of content: a web page, an HTML fragment wrapped in the app's
 * stylesheet, or a hand-off to another app (YouTube, PDF viewer, Play store). Links tapped inside
 * the page are routed by ClientWebView.
 */
public class WebDetailFragment extends SherlockFragment {

	//CONSTANTS
	private static final String CSS_ABOUT_DESC = "file:///android_asset/css/AboutDetailView.css";
	private static final String YOUTUBE_URL = "vnd.youtube:";
	private static final String PDF_EXTENSION = ".pdf";
	private static final String MAILTO = "mailto:";
	
	//----------------------------------------------------------------------------
	//						PRIVATE FIELDS WebDetailFragment
	//----------------------------------------------------------------------------
	private WebView webView;
	private String webUrl;
	private String title;
	private ClientWebView clientListener;
	private LinearLayout linRoot;
	private boolean isExternalUri = false;
	
	
	//----------------------------------------------------------------------------
	//						CONSTRUCTOR WebDetailFragment
	//----------------------------------------------------------------------------
	/**
	 * The static method to instatiate a WebDetailFragment object with the
	 * url set as an argument. The url is the content for the webview:
	 * 	- http links: this webview opens it in the internal 
	 * 		browser of the app.
	 *  - vnd.youtube:"URL": this webview tries to launch a youtube player
	 *  to view the video specified by the url.
	 *  - tel:"phone number": this intent triggers the phone app to call
	 *  a contact properly identified by the phone number passed as an
	 *  intent.
	 *  - Html-formatted string: the string is loaded as html text in the webview.
	 *  - pdf content: the pdf file is forwarded to avaliable pdf-viewer apps.
	 *  @param title = the title of the screen
	 *  @param url = the content for the webview.
	 *  @return = a WebDetailFragment object ready to be commited in the activity.
	 */
	public static WebDetailFragment newInstance(String title, String url, boolean isExternalUri){
		WebDetailFragment f = new WebDetailFragment();
		Bundle args = new Bundle();
	    args.putString("webUrl", url);
	    args.putString("title", title);
	    args.putBoolean("isExternalUri", isExternalUri);
	    f.setArguments(args);
	    
	    return f;
	    
	}
	
	/**
	 * The static method to instatiate a WebDetailFragment object with the
	 * url set as an argument. The url is the content for the webview:
	 * 	- http links: this webview opens it in the internal 
	 * 		browser of the app.
	 *  - vnd.youtube:"URL": this webview tries to launch a youtube player
	 *  to view the video specified by the url.
	 *  - tel:"phone number": this intent triggers the phone app to call
	 *  a contact properly identified by the phone number passed as an
	 *  intent.
	 *  - Html-formatted string: the string is loaded as html text in the webview.
	 *  - pdf content: the pdf file is forwarded to avaliable pdf-viewer apps.
	 *  @param title = the title of the screen
	 *  @param url = the content for the webview.
	 *  @return = a WebDetailFragment object ready to be commited in the activity.
	 */
	public static WebDetailFragment newInstance(String title, String url){
		WebDetailFragment f = new WebDetailFragment();
		Bundle args = new Bundle();
	    args.putString("webUrl", url);
	    args.putString("title", title);
	    // This overload always treats the url as something to load, never as an HTML body.
	    args.putBoolean("isExternalUri", true);
	    f.setArguments(args);
	    
	    return f;
	    
	}
	
	/**
	 * Default constructor
	 */
	public WebDetailFragment(){
		setHasOptionsMenu(true);
		// A retained instance keeps its fields across configuration changes and onCreate is not
		// called again, but onCreateView and onActivityCreated are, so the view is rebuilt and the
		// content reloaded.
		setRetainInstance(true);
	}
	
	//----------------------------------------------------------------------------
	//							ANDROID LIFECYCLE WebDetailFragment
	//----------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields fall back to empty strings and false, so loadContent
		// renders an empty HTML body rather than failing on null.
		webUrl = getArguments() != null ? getArguments().getString("webUrl"):"";
		title = getArguments() != null ? getArguments().getString("title"):"";
		isExternalUri = getArguments() != null ? getArguments().getBoolean("isExternalUri"):false;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_web_viewer_detail, null);
		return linRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initData(linRoot);
		loadContent();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	

	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado = true;
		switch(item.getItemId()){
        case R.id.menuweb_atras:
        	// A null webView (after cleanWebDetailFragment) returns false so the activity can
        	// handle the item.
        	if (webView != null){
	            if (webView.canGoBack()){
	            	// controlar la finalizacion del show progress
	            	startDialog();
	            	webView.goBack();
	            } else {
	            	finish();
	    		}
        	} else {
        		resultado = false;
        	}
    		break;
        case R.id.reload:
        	// Reload reuses the link router with the current URL, so the same rules apply as for a
        	// tapped link; a null URL does nothing.
        	if (!clientListener.shouldOverrideUrlLoading(webView, webView.getUrl())) {
        		webView.reload();
        	}
        	break;
		default:
			resultado = super.onOptionsItemSelected(item);
        }
		return resultado;
	}
	

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepare calls from adding the menu items twice.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_webdetail, menu);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_drawer);
	}
	
	//----------------------------------------------------------------------------
	//							PRIVATE METHODS WebDetailFragment
	//----------------------------------------------------------------------------
	
	/**
	 * Private method to instantiate the internal fields (Views and objects)
	 * used inside the WebDetailFragment. Takes the view passed as argument
	 * relative to the Fragment views to fill the WebView object.
	 * @param linRoot = the Fragment root layout where the WebView is inflated.
	 */
	private void initData(LinearLayout linRoot){
		getActivity().setTitle(title);
		webView = (WebView) linRoot.findViewById(R.id.webview_screen);
		webView.setBackgroundColor(Color.TRANSPARENT);
		if(Build.VERSION.SDK_INT >= 11){
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		
		//Borramos cookies almacenadas:
		CookieSyncManager.createInstance(getActivity());
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieSyncManager.getInstance().sync();
		
		clientListener = new ClientWebView();
		webView.setWebViewClient(clientListener);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
	}
	
	/**
	 * Private method to resolve the WebDetailFragment content to load in the
	 * WebView view. The method basically forwards the webUrl field to the 
	 * right method to resolve what action to do with the given String URL:
	 * 	- if webUrl starts with the youtube trigger, the corresponding method
	 *  is invoked to set up the proper values to start the video activity.
	 *  - if webUrl is a pdf file, it calls to the openPDF method to forward
	 *  the pdf file to the available pdf viewer activities.
	 *  - if webURL is a google play link forwards to the correspondent app page.
	 *  - else, it loads the URL or html text in the internal webView activity.
	 */
	private void loadContent(){
		// Order matters: YouTube and PDF checks run before the Play check, and anything left over
		// is loaded in the WebView.
		if (webUrl.startsWith(YOUTUBE_URL)) {
			startVideo(getYouTubePath(webUrl));
		} else if (isPDFFile(webUrl)){
			openPDF(webUrl);
		} else if (isGooglePlayLink(webUrl)){
			
		} else {
			// With isExternalUri false, webUrl is not a URL but an HTML body; it is wrapped by
			// adaptarColorWebText and loaded against the app data directory as base URL.
			if(isExternalUri){
				if(webUrl.startsWith("http://") || webUrl.startsWith("https://") || webUrl.startsWith("file:///")){
					webView.loadUrl(webUrl.trim());
				} else {
					webView.loadUrl("http://"+webUrl.trim());
				}
				if(webView != null){
					// Initial scale is a percentage: 50 shows the page at half size.
					webView.setInitialScale(50);
				}
				
			} else {
				webView.loadDataWithBaseURL("file:///data/data/"+getActivity().getPackageName(), adaptarColorWebText(webUrl), "text/html", "utf-8", "");
			}
		}
	}
	
	/**
	 * Method to determine if the url is the google play or market link
	 * @param url
	 * @return
	 */
	public boolean isGooglePlayLink(String url){
		boolean resultado = false;
		// Has a side effect: a matching link is launched right here when some app can handle it,
		// which is why callers leave the matching branch empty. The progress bar is hidden either
		// way.
		if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id=")) {
			Intent i = new Intent(Intent.ACTION_VIEW,
		            Uri.parse(url));
		    List<ResolveInfo> list =
		        getActivity().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		    if (list.size() > 0) {
		        startActivity(i);
		    }
		    setProgressBarGone();
		    resultado = true;
		} 
		return resultado;
	}
	
	/**
	 * Private method to start the video passed as argument using
	 * the internal pre-installed youtube app. Show a message if
	 * the youtube player app not avaliable in the current device. 
	 * @param videoID = the video ID.
	 */
	private void startVideo(String videoID) {
		// Example url: vnd.youtube:jKB_Yka8xxc
		Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse(YOUTUBE_URL + videoID));
		  List<ResolveInfo> list =
		        getActivity().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		    if (list.size() > 0) {
		        startActivity(i);
		    } else {
		    	Toast.makeText(getActivity(), "ERROR - YoutubePlayer", Toast.LENGTH_SHORT).show();
		    	setProgressBarGone();
		    }
	}

	/**
	 * Method to retreive the youtube video id from a desired URL
	 * @param the URL
	 * @return String with the video id
	 */
	private String getYouTubePath(String url){
		// Keeps only the text between the first and second colon, e.g. "vnd.youtube:abc" gives
		// "abc"; a string with no colon throws ArrayIndexOutOfBoundsException.
		String[] s = url.split(":");
		return s[1];
	}

	
	//----------------------------------------------------------------------------
	//							PUBLIC METHODS WebDetailFragment
	//----------------------------------------------------------------------------
	
	/**
	 * Method to start the show progress from the application context activity.
	 * Shows a progress bar if the user clicks in an item
	 */
	public void startDialog(){
		setProgressBarVisible();
	}
	
	/**
	 * Method to send an email with external email application
	 * @param URL with email information
	 */
	public void sendEmail(String url){
		String mail = url.substring(7);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] to = {mail};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		emailIntent.setType("text/plain");
		startActivity(Intent.createChooser(emailIntent, "Email"));
		setProgressBarGone();
	}
	
	
	/**
	 * Method to open the PDF in the differents activities that support 
	 * PDF extension
	 * @param URL url with content
	 */
	public void openPDF(String urlPDF){
		Intent i = new Intent(Intent.ACTION_VIEW,
	            Uri.parse(urlPDF));
	    List<ResolveInfo> list =
	        getActivity().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
	    if (list.size() > 0) {
	        startActivity(i);
	    }
	    setProgressBarGone();
	}
	
	
	/**
	 * Method to know if the resource to open it is PDF extension
	 * @param cadena
	 * @return resultado method: if its true that means the resource is 
	 * PDF extension, else not.
	 */
	public boolean isPDFFile(String cadena){
		boolean resultado = false;
		// Only the text after the last dot counts, and the match is case-sensitive: "guide.pdf" is
		// true, while "guide.pdf?v=2" and "guide.PDF" are false.
		if(cadena.contains(PDF_EXTENSION)){
			int lastPoint = cadena.lastIndexOf(".");
			String extension = cadena.substring(lastPoint);
			if(extension.equals(PDF_EXTENSION)){
				resultado = true;
			}
		}
		return resultado;
	}
	
	
	/**
	 * Method to determine if the text is a tel: link to call a number
	 * or not.
	 * @param texto
	 * @return
	 */
	private boolean isPhoneLink(String url){
		boolean resultado = false;
		// Like isGooglePlayLink, this starts the dialer itself when it returns true.
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			startActivity(intent);
			setProgressBarGone();
			resultado = true;
		}
		
		return resultado;
	}
	
	
	/**
	 * Method to determine if the url is a web link (http or https) or not.
	 * @param url
	 * @return
	 */
	private boolean isWebLink(String url){
		return (url.toLowerCase(Locale.getDefault()).startsWith("http://") || url.toLowerCase(Locale.getDefault()).startsWith("https://")) ;
	}
	
	/**
	 * Method to open the attraction with idAtt in its detail activity
	 * @param idAtt = attraction to load
	 */
	public void loadAttraction(int idAtt){
		if(aGuideDatabase.getInstance(getActivity()).existsAttractionID(idAtt)){
			Bundle bundle = new Bundle();
			bundle.putInt("id", idAtt);
			bundle.putString("titulo", null);
			Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			setProgressBarGone();
		}
	}
	  
	
	//----------------------------------------------------------------------------
	//								CLASE PRIVADA WebDetailFragment
	//----------------------------------------------------------------------------
	/**
	 * ClientWebView
	 *
	 */
	private class ClientWebView extends WebViewClient { 
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
			  	// Every branch below that leaves the page is expected to hide this progress bar
			  	// again, either directly or via onPageFinished.
			  	startDialog();
				if (url.startsWith(YOUTUBE_URL)) {
					startVideo(getYouTubePath(url));
				} else if (url.startsWith(MAILTO)){
					sendEmail(url);
				} else if (isPDFFile(url)){
					openPDF(url);
				} else if (Utils.isLIGProtocolLink(url)) {
					int idAtt = Utils.getAttractionFromLIGProtocol(url);
					if (idAtt != -1) {
						loadAttraction(idAtt);
					} else {
						idAtt = Utils.getProfileFromLIGProtocol(url);
						if (idAtt != -1) {
							Utils.loadProfile(getSherlockActivity(), idAtt, false);
						} else {
							setProgressBarGone();
						}
					}
				} else if (isPhoneLink(url) || isGooglePlayLink(url)){
					
				} else if (isWebLink(url)){
					// Returning true means the WebView does not load by itself, so web links are
					// loaded explicitly here.
					view.loadUrl(url);
				} else {
	                // Any other scheme goes to the default handling, which lets the WebView load
	                // it.
	                return super.shouldOverrideUrlLoading(view, url);
				}
	        }
	        return true;
	    }
		
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
           // The fragment may already be detached when an error arrives.
           if(getActivity()!=null)
           	Toast.makeText(getActivity(), "ERROR - "+description, Toast.LENGTH_LONG).show();
        }

		@Override
		public void onPageFinished(WebView view, String url) {
			setProgressBarGone();
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Pages with invalid certificates are not loaded
			handler.cancel();
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanWebDetailFragment();
	}
	
	/**
	 * Method to clean all Views and objects inside the
	 * WebDetailFragment. It is invoked at the end of the
	 * fragment lifecycle, when the fragment is destroyed.
	 */
	public void cleanWebDetailFragment(){
		webView = null;
		clientListener = null;
		linRoot = null;
		webUrl = null;
		title = null;
	}
	
	private void setProgressBarVisible(){
		if(getSherlockActivity() != null){
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	private void setProgressBarGone(){
		if(getSherlockActivity() != null){
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void finish(){
		// The fields are nulled before the back key is sent, and the activity's onKeyDown must
		// accept a null event.
		cleanWebDetailFragment();
		getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
	
	private String adaptarColorWebText(String textoWeb){
		// textoWeb is inserted as raw HTML between the body tags, not escaped.
		String texto =  "<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'><head><link rel='stylesheet' type='text/css' href='" + CSS_ABOUT_DESC + "'></head><body>"
				 + textoWeb +
				"</body></html>";
		return texto;
	}
}
