/*
 * Shows a single page passed in the launching intent in a WebView, or hands it off to an outside
 * app when the address is a video, PDF, store, mail, phone or in-app link. initData reads the
 * intent extras and configures the WebView, loadContent decides where the starting address goes,
 * and the inner client applies the same routing to every link tapped later. An indeterminate
 * progress spinner in the action bar is turned on when a load or handoff starts and off when it
 * finishes or fails. Ads are created on start and refreshed on resume, and everything held is
 * released on destroy.
 */
package com.galtetia.views.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;

import java.util.List;
import java.util.Locale;

public class WebDetailActivity extends SherlockActivity {
	private ClientWebView clientListener;

	private WebView webView;
	/**
	 * Prefix marking a video link; the text after the first colon is taken as the video id.
	 */
	private static final String YOUTUBE_URL = "vnd.youtube:";

	private static final String MAILTO = "mailto:";

	private static final String PDF_EXTENSION = ".pdf";

	private Bundle bundle;

	/** The preferences. */
	private Preferences prefs;

	/** The ad view. */
	private AdView adView;

	/** The ad listener. */
	private ABSAdManagerListener adListener;

	/**
	 * Default initial scale, kept when the intent extra is missing or zero.
	 */
	private int initialScale = 50;

	/** The ad container. */
	private LinearLayout adContainer;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme and window feature are requested before super.onCreate and setContentView,
		// since window features cannot be requested once content is set.
		setTheme(R.style.Theme_Sherlock);
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminate(true);

		super.onCreate(savedInstanceState);
		this.setContentView(com.galtetia.makeapp.R.layout.new_web_viewer_detail_activity);

		// Must run before the title line below, because it fills bundle from the intent.
		initData();
		setTitle(bundle.getString("titulo"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		loadContent();

		// Ads show only when both preference flags are on; the same test is repeated on resume so
		// a change takes effect without recreating the activity.
		boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
		adListener = new ABSAdManagerListener(getSherlock());
		adListener.stopProgressBar(false);
		adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);
		adView = AdManager.onCreateAd(this, adsEnabled, adContainer, adListener, prefs.getADMOBKey());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
		adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, com.galtetia.makeapp.R.id.adView_linear);

		if (adsEnabled) {
			setProgressBarVisible();
			adView = AdManager.onResumeAd(this, adsEnabled, adContainer, adView,
					adListener, 
					ARLocationManager.getInstance(this).getLocation(),prefs.getADMOBKey());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// With page history the back key steps back inside the WebView and shows the spinner;
		// without history it closes the activity.
		if ((this.webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			startDialog();
			this.webView.goBack();

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.menuweb, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId,
			MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case com.galtetia.makeapp.R.id.menuweb_atras:
			finish();
			break;
		case com.galtetia.makeapp.R.id.reload:
			// Reload first runs the current address through the link router; only when no handler
			// claims it, which is the base client's default, does the WebView reload.
			if (!clientListener.shouldOverrideUrlLoading(webView, webView.getUrl())) {
				webView.reload();
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;

	}

	private void initData() {
		bundle = this.getIntent().getExtras();

		// getInt returns 0 for a missing key, so zero is treated as not set.
		int initScaleParam = bundle.getInt("initialScale");
		if (initScaleParam != 0) {
			initialScale = initScaleParam;
		}

		boolean noZoom = bundle.getBoolean("noZoom");

		prefs = Preferences.getInstance(this);
		setTitle(bundle.getString("titulo"));
		webView = (WebView) findViewById(com.galtetia.makeapp.R.id.webview_screen);
		// Color 0 is fully transparent, letting the activity background show behind the page.
		webView.setBackgroundColor(0);
		// Software layering is available only from API 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// All cookies are cleared each time a page is opened, so no login survives between visits.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieSyncManager.getInstance().sync();

		clientListener = new ClientWebView();
		webView.setWebViewClient(clientListener);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Zoom controls are added unless the intent asks for none.
		if (!noZoom) {
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
		}

	}

	private void loadContent() {
		// A video link starts the external player and leaves this activity open; a PDF link is
		// handed off and the activity closes at once.
		if (bundle.getString("webPage").startsWith(YOUTUBE_URL)) {
			this.startVideo(getYouTubePath(bundle.getString("webPage")));
		} else if (isPDFFile(bundle.getString("webPage"))) {
			openPDF(bundle.getString("webPage"));
			finish();
		} else if ((isGooglePlayLink(bundle.getString("webPage")))) {
			// already opened in the market app
		} else {
			if (bundle.getString("webPage").startsWith("http://")
					|| bundle.getString("webPage").startsWith("https://")
					|| bundle.getString("webPage").startsWith("file:///")) {
				this.webView.loadUrl(bundle.getString("webPage").trim());
			} else {
				this.webView.loadUrl("http://"
						+ bundle.getString("webPage").trim());
			}
		}
		
		// The initial scale is set after loadUrl in every branch, including the handoff branches
		// where nothing loads.
		if(webView != null){
			webView.setInitialScale(initialScale);
			
		}
	}

	/**
	 * Not a pure test: when the address is a store link it launches the store app as a side effect
	 * and returns true.
	 */
	public boolean isGooglePlayLink(String url) {
		boolean handled = false;
		if (url.startsWith("https://play.google.com/store/apps/details?id=")
				|| url.startsWith("market://details?id=")) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			List<ResolveInfo> list = getPackageManager()
					.queryIntentActivities(
							marketIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
			// If no app can open the link nothing is launched, yet the method still reports it as
			// handled.
			if (list.size() > 0) {
				startActivity(marketIntent);
			}
			setProgressBarGone();
			handled = true;
		} 
		return handled;
	}


	private void startVideo(String videoID) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_URL
				+ videoID));
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(i,
				PackageManager.MATCH_DEFAULT_ONLY);
		// Without an app for the video scheme an error toast is shown and the spinner stopped.
		if (list.size() > 0)
			startActivity(i);
		else {
			Toast.makeText(this, "ERROR - YoutubePlayer", Toast.LENGTH_SHORT)
					.show();
			setProgressBarGone();
		}

	}

	private String getYouTubePath(String url) {
		// Takes the text between the first and second colon: "vnd.youtube:abc" gives "abc".
		return url.split(":")[1];
	}

	public void startDialog() {
		setProgressBarVisible();
	}

	public void sendEmail(String url) {
		// Drops the seven characters of "mailto:", so "mailto:a@b" becomes the recipient "a@b".
		String email = url.substring(7);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] to = {email};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		emailIntent.setType("text/plain");
		startActivity(Intent.createChooser(emailIntent, "Email"));
		setProgressBarGone();

	}

	public void openPDF(String urlPDF) {
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(urlPDF));

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(i,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0)
			startActivity(i);
		setProgressBarGone();
	}

	public boolean isPDFFile(String url) {
		boolean isPdf = false;
		// Only the text from the last dot is compared: "doc.pdf" matches, while "doc.pdf?x=1"
		// yields ".pdf?x=1" and does not.
		if (url.contains(PDF_EXTENSION)) {
			int lastDot = url.lastIndexOf(".");
			if (url.substring(lastDot).equals(PDF_EXTENSION))
				isPdf = true;
		}

		return isPdf;
	}

	/**
	 * Opens the dialer with the number filled in but not called, then reports the link as handled.
	 */
	private boolean isPhoneLink(String url) {
		boolean handled = false;
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(url));
			startActivity(intent);
			setProgressBarGone();
			handled = true;
		}
		return handled;
	}

	private boolean isWebLink(String url) {
		boolean handled = false;

		if (url.toLowerCase(Locale.getDefault()).startsWith("http://")
				|| url.toLowerCase(Locale.getDefault()).startsWith("https://")) {
			handled = true;
		}
		return handled;
	}

	/**
	 * Routes every link the page tries to open: outside apps for media, mail, phone and store
	 * links, an in-app screen for the app's own protocol, and this WebView for plain web
	 * addresses.
	 */
	private class ClientWebView extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null address does nothing and still returns true, so the WebView never loads it.
			if (url != null) {

				startDialog();
				if (url.startsWith(YOUTUBE_URL)) {
					startVideo(getYouTubePath(url));
				} else if (url.startsWith(MAILTO)) {
					sendEmail(url);
				} else if (isPDFFile(url)) {
					openPDF(url);
				} else if (Utils.isLIGProtocolLink(url)) {
					// The helpers return -1 when no id is found, so an attraction id is tried
					// first, then a profile id, and the spinner is stopped when neither exists.
					int id = Utils.getAttractionFromLIGProtocol(url);
					if (id != -1) {
						loadAttraction(id);
					} else {
						id = Utils.getProfileFromLIGProtocol(url);
						if (id != -1) {
							Utils.loadProfile(WebDetailActivity.this, id, false);
						} else {
							setProgressBarGone();
						}
					}
				} else if (isPhoneLink(url) || isGooglePlayLink(url)) {
					// already handled by an external app
				} else if (isWebLink(url)) {
					// Plain web links load in this same view instead of an outside browser.
					view.loadUrl(url);
				} else {
					// Any other scheme gets the base client's answer, which lets the WebView try
					// to load it itself.
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// The failure description is shown in a long toast; the page itself is left as the
			// WebView rendered it.
			Toast.makeText(WebDetailActivity.this, "ERROR - "+ description, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Every finished page load stops the spinner started by startDialog.
			setProgressBarGone();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
        public void onUnhandledKeyEvent(WebView v, KeyEvent e) {

        }

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load, so such pages are never shown.
			handler.cancel();

		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Drops references and destroys the ad view; after this call the fields are null, so no other
	 * method may run.
	 */
	private void cleanWebDetail() {

		webView = null;
		bundle.clear();
		bundle = null;
		clientListener = null;

		prefs = null;

		if (adView != null) {
			adView.destroy();
		}
		adView = null;

		if (adListener != null) {
			adListener.clearAdListener();
			adListener = null;
		}

		adContainer = null;

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cleanup runs before super.onDestroy here, and the view tree is unbound afterwards.
		cleanWebDetail();
		super.onDestroy();
		unbindDrawables(findViewById(android.R.id.content));
	}

	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	public void loadAttraction(int idAtt) {
		// The detail screen opens only for an id present in the local database; otherwise just the
		// spinner is stopped.
		if (aGuideDatabase.getInstance(this).existsAttractionID(idAtt)) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", idAtt);
			bundle.putString("titulo", null);

			Intent intent = new Intent(WebDetailActivity.this,
					AttractionDetailFragmentActivity.class);

			intent.putExtras(bundle);

			startActivity(intent);
		} else {
			setProgressBarGone();
		}
	}

	private void setProgressBarVisible() {
		// startDialog and every handoff path share these two helpers to switch the action bar
		// spinner.
		setSupportProgressBarIndeterminateVisibility(true);
	}

	private void setProgressBarGone() {
		setSupportProgressBarIndeterminateVisibility(false);
	}

}
