/*
 * Drives Twitter sign-in and tweet composing in one activity. onResume picks the path. If the
 * shared TwitterInstance is not authorized, it loads the sign-in layout and opens the
 * authorization URL in a WebView. Otherwise it either shows the compose layout or logs out and
 * closes, depending on the onlyAuth extra. The WebViewClient watches each loaded resource for the
 * callback host. Once both OAuth parameters appear, it completes authorization, uploads a profile
 * to the backend and then composes or closes. Back, the back menu item and the post button all
 * record a result message on TwitterInstance before finishing.
 */
package com.galtetia.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookInstance;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.SherelockPreferenceSettings;
import com.galtetia.views.fragments.social.model.ProfileJSON;
import com.galtetia.views.fragments.social.model.ProfileParserJSON;
import com.galtetia.webservices.WSHttp;
import com.twitter.android.TwitterInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

public class TwitterAuthorization extends Activity {

	private WebView webView;
	private TwitterInstance twitterInstance;
	/**
	 * Host compared in onLoadResource; a load on this host is treated as the OAuth redirect and is
	 * never passed to default handling.
	 */
	private static final String ligWeb = "www.callback.example";
	private ProgressDialog progressBar;
	private Intent settings;
	/**
	 * Set from the onlyAuth extra in onCreate. When true, the activity only authorizes, or logs
	 * out if already authorized, and never shows the compose screen.
	 */
	private boolean noPost; 
	private EditText text;
	private Resources res;
	private TextView caracteres;
	/**
	 * Starting value of the remaining-characters counter. ContadorCaracteres shows MAX_CHARS minus
	 * the text length, so 130 typed characters show -10.
	 */
	private static final int MAX_CHARS = 120;
	private ImageButton postTweet;
	private TextView label;
	private ImageView icon;
	/**
	 * Set by createUserProfile before the task is executed, and read by CreateProfileDataTask on
	 * its background thread.
	 */
	private String profileJSON;

	/**
	 * Sends profileJSON with the guide's API id off the UI thread, then applies the response on
	 * the UI thread. If TwitterInstance has a handler, it also schedules its showTime runnable one
	 * second later.
	 */
	private class CreateProfileDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			// Stays null when the request throws, and getProfileDetailResponse then does nothing.
			String resp = null;
			aGuideDatabase bd = aGuideDatabase.getInstance(getApplicationContext());
			try {
				resp = WSHttp.createUserProfile(profileJSON, bd.getGuideApiID());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task applies nothing, so neither the stored ids nor the delayed showTime
			// change.
			if (isCancelled()) {
				return;
			}
			getProfileDetailResponse(result);
			if (twitterInstance.getHandler() != null) {
				twitterInstance.getHandler().postDelayed(twitterInstance.showTime , 1000);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private CreateProfileDataTask loaderProfile;

	/**
	 * Detects the OAuth callback by inspecting every resource URL the page loads. Any exception in
	 * that check closes the activity.
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onLoadResource(WebView view, String url) {
			try {
				Uri uri = Uri.parse(url);
				if (uri.getHost().equals(ligWeb)) {
					String token = uri.getQueryParameter("oauth_token");
					String oauth_verifier = uri.getQueryParameter("oauth_verifier");
					// Both parameters are required. A callback-host load missing either one is
					// ignored and not forwarded to super.
					if ((token != null) && (oauth_verifier != null)) {
						// Hides the callback page before the content view is replaced or the
						// activity finishes.
						webView.setVisibility(View.INVISIBLE);
						twitterInstance.authorized(oauth_verifier);
						// Runs after authorized(oauth_verifier) because createUserProfile reads
						// the OAuth access token from the Twitter object.
						createUserProfile();
						if (!noPost) {
							loadTweetPost();
						}else {
							finish();
						}
					}
				}else {
					super.onLoadResource(view, url);
				}
			}catch(Exception e) {
				finish();
			}
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			// Only reports the error; the activity stays open on the sign-in page.
			Toast.makeText(TwitterAuthorization.this, "ERROR - "+ description, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// StrictMode exists from API 9. Permitting everything on the thread policy keeps network
		// access on the main thread from being rejected.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy =
					new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		twitterInstance = TwitterInstance.getInstance(this);
		settings = new Intent(this, SherelockPreferenceSettings.class);
		// The starting intent must carry extras. getBoolean returns false when onlyAuth itself is
		// absent.
		noPost = getIntent().getExtras().getBoolean("onlyAuth");
		res = getResources();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including after returning from settings, so the chosen layout is
		// rebuilt each time.
		if (!twitterInstance.isAuthorized()) {
			loadTweetAuth();
		}else {
			if (!noPost) {
				loadTweetPost();
			}else {
				// Already authorized in only-authorize mode, so the activity acts as a logout: it
				// refreshes the share button to the new state and closes.
				twitterInstance.twitterLogout();
				twitterInstance.getShareTwitterButton().init(twitterInstance.isAuthorized());
				finish();
			}
		}
	}

	private void setUpViews() {
		webView = (WebView) findViewById(R.id.twitter_web_view);
		webView.setWebViewClient(webViewClient);
		webView.setVisibility(View.VISIBLE);
		// Clears cookies so the sign-in page does not start from an earlier session.
		clearCookies();
	}

	private void setUpViewsTweet() throws IllegalStateException {
		// Every lookup below depends on setContentView(R.layout.twitter_post) having run first, as
		// loadTweetPost does.
		loadBackground();
		text = (EditText) findViewById(R.id.twitter_post_text);
		text.addTextChangedListener(new ContadorCaracteres());
		postTweet = (ImageButton) findViewById(R.id.twitter_post_button);
		postTweet.setBackgroundColor(Color.TRANSPARENT);
		postTweet.setAdjustViewBounds(true);
		caracteres = (TextView) findViewById(R.id.twitter_caracteres);
		caracteres.setText(String.valueOf(MAX_CHARS));

		label = (TextView) findViewById(R.id.twitter_label);
		// Builds the question from the label's current layout text plus the user name, or adds
		// only "?" when the name is null.
		loadUserName(label);

		icon = (ImageView) findViewById(R.id.twitter_user_image);
		loadUserIcon(icon);

		ImageView back = (ImageView) findViewById(R.id.twitter_back);
		// On the 0–255 alpha scale, 96 leaves the tiled background at about 38% opacity.
		back.setAlpha(96);

		postTweet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posts only while authorized and records the matching message. An
				// IllegalStateException from posting logs out and resets the share button. The
				// activity finishes in every case.
				try {
					if (twitterInstance.isAuthorized()) {
						twitterInstance.postSimpleTweet(text.getText().toString());
						twitterInstance.setMessage(res.getString(R.string.post));
					}else {
						twitterInstance.setMessage(res.getString(R.string.noPost));
					}
				}catch(IllegalStateException e) {
					twitterInstance.setMessage(res.getString(R.string.noPost));
					twitterInstance.twitterLogout();
					twitterInstance.getShareTwitterButton().init(twitterInstance.isAuthorized());
				}
				finish();
			}
		});
	}

	private void loadUserName(final TextView text) {
		new Thread(new Runnable() {
			public void run() {
				final String userName = twitterInstance.getUserName();
				text.post(new Runnable() {
					public void run() {
						if (userName != null) {
							text.setText(label.getText()+" "+userName+"?");
						}else {
							text.setText(label.getText()+"?");
						}
					}
				});
			}
		}).start();
	}

	private void loadUserIcon(final ImageView icon) {
		new Thread(new Runnable() {
			public void run() {
				// Fetches on a worker thread and hands the drawable to the UI thread through
				// icon.post. A null URL or a failed download leaves the layout's default image.
				String userIcon = twitterInstance.getUserIcon();
				if (userIcon != null) {					
					final Drawable iconDraw = ImageOperations(userIcon);
					icon.post(new Runnable() {
						public void run() {
							if (iconDraw != null) {								
								icon.setImageDrawable(iconDraw);
								icon.setAdjustViewBounds(true);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Returns null for a malformed URL or a read failure, which loadUserIcon treats as no icon.
	 */
	private Drawable ImageOperations(String url) {
		Drawable d = null;
		try {
			InputStream is = (InputStream) this.fetch(url);
			d = Drawable.createFromStream(is, "src");
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Metodo para obtener el contenido de una url de una imagen de internet
	 */
	private Object fetch(String address) throws MalformedURLException,IOException {
		URL url = new URL(address);
		return url.getContent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void loadTweetPost() {
		setTitle(R.string.postScreen);
		setContentView(R.layout.twitter_post);
		setUpViewsTweet();
	}

	private void loadTweetAuth() {
		setTitle(R.string.loginScreen);
		setContentView(R.layout.twitter_view);
		setUpViews();
		// A null URL leaves the WebView blank on the sign-in layout.
		String authURL = twitterInstance.beginAuthorization();
		if (authURL != null) {
			webView.loadUrl(authURL);
		}
	}

	public void createDialog() {
		progressBar = ProgressDialog.show(this, "",  getResources().getString(R.string.load));
		progressBar.setCancelable(true);
	}

	public void destroyDialog() {
		// Requires createDialog to have run first, because progressBar is null until then.
		if (progressBar.isShowing()) {
			progressBar.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.submenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {

		case R.id.settings_submenu:
			// Lanzar la actividad de poner las preferencias
			startActivity(settings);
			break;

		case R.id.atras_submenu:
			// Retroceder
			twitterInstance.setMessage(res.getString(R.string.noPost));
			finish();
			break;

		default:
			ok = super.onMenuItemSelected(featureId, item);
		}

		return ok;
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok;

		// The back key skips default handling and behaves like the back menu item.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Retroceder
			twitterInstance.setMessage(res.getString(R.string.noPost));
			finish();
			ok = true;
		} else {
			ok = super.onKeyDown(keyCode, event);
		}
		return ok;
	}

	public class ContadorCaracteres implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			caracteres.setText(String.valueOf(MAX_CHARS - s.length()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}				
	}

	public void clearCookies() {
		// createInstance must precede CookieSyncManager.getInstance. All cookies are removed, and
		// sync then flushes the change.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}

	private void loadBackground() {
		ImageView linRoot = (ImageView) findViewById(R.id.twitter_back);
		BitmapDrawable tileMe = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.twitter_bg));

		// Only the X axis repeats; the Y axis keeps the drawable's default tiling.
		tileMe.setTileModeX(Shader.TileMode.REPEAT);

		linRoot.setBackgroundDrawable(tileMe);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public void createUserProfile() {
		// Builds the profile from the access token, the token secret and the share preference. It
		// checks the text by parsing it, then starts the upload task. A JSONException stops before
		// any upload.
		try {
			String formatProfile = null;

			try {
				formatProfile = createJSONProfile(twitterInstance.getTwitter().getOAuthAccessToken().getToken(), 
												  twitterInstance.getTwitter().getOAuthAccessToken().getTokenSecret(), 
												  twitterInstance.getPrefs().getShareTwitterMessage());
			} catch (TwitterException e) {
				e.printStackTrace();
				return;
			}
			
			JSONObject profile = new JSONObject(formatProfile);
			profileJSON = profile.toString();
			loaderProfile = new CreateProfileDataTask();
			loaderProfile.execute();
		}catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Example: token "a", secret "b" and share true give {"twitterOAuthToken":"a",
	 * "twitterOAuthTokenSecret":"b", "twitterShare":true, "udid":…, "device":"android",
	 * "appVersion":…}. If either token or secret is null, only udid, device and appVersion are
	 * included.
	 */
	private String createJSONProfile(String oAuthToken, String oAuthSecret, boolean shareWithTwitter) {
		String formatComment = "{";
		if ((oAuthToken != null) && (oAuthSecret != null)) {
			formatComment += "\"twitterOAuthToken\":\""+oAuthToken+"\", ";
			formatComment += "\"twitterOAuthTokenSecret\":\""+oAuthSecret+"\", ";
			formatComment += "\"twitterShare\":"+shareWithTwitter+", ";
		}
		formatComment += "\"udid\":\"" + Utils.getUniqueCode() + "\", \"device\":\"android\", \"appVersion\":\"" + Utils.getVersionCode(twitterInstance.getActivity()) + "\"}";
		return formatComment;
	}
	
	private void getProfileDetailResponse(String resp) {
		if (resp != null) {
			ProfileParserJSON parser = new ProfileParserJSON(resp);
			parser.parseProfileJSON();
			ProfileJSON aItem = parser.getProfileJSON();
			// A missing profile or an id of 0 counts as failure: the user is logged out, the share
			// button is refreshed and an error toast is shown.
			if ((aItem == null) || (aItem.getUserProfileID() == 0)) {
				twitterInstance.twitterLogout();
				twitterInstance.getShareTwitterButton().init(twitterInstance.isAuthorized());
				Toast.makeText(twitterInstance.getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
			}else {				
				// On success, stores the id as the Twitter user id, signs out of Facebook if an
				// instance exists, and clears the app user id.
				twitterInstance.getPrefs().setAppUserTwitterId(Integer.toString(aItem.getUserProfileID()));
				if (FacebookInstance.getInstance((Activity)twitterInstance.getActivity()) != null) {
					FacebookInstance.getInstance((Activity)twitterInstance.getActivity()).logoutFacebook();
				}
				twitterInstance.getPrefs().setAppUserId(null);
			}
		}
	}
}
