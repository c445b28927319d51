package com.twitter.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The app's Twitter account over twitter4j: sign-in (OAuth), the stored tokens and the tweets.
 * TwitterAuthorization drives the screens. The service is reached at the base URL of the
 * "twitter_base_url" setting (default R.string.twitter_base_url, on this machine).
 */
public class TwitterInstance {

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/** Where the sign-in page sends the browser back; TwitterAuthorization watches this host. */
	private static final String CALLBACK_URL = "http://www.callback.example/";
	/** msg.arg1 of a login result sent to the handler. */
	private static final int LOGIN_OK = 0;

	private static TwitterInstance instance;

	private Activity activity;
	private Preferences prefs;
	private Twitter twitter;
	private RequestToken requestToken;
	private AccessToken accessToken;
	private boolean onlyAuth;
	private ShareOnTwitterButton shareTwitterButton;
	private Handler handler;

	/** Tells the handler that the user has signed in. */
	public Runnable showTime = new Runnable() {
		public void run() {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.arg1 = LOGIN_OK;
				handler.sendMessage(msg);
			}
		}
	};

	private TwitterInstance(Activity activity) {
		this.activity = activity;
		setPrefs(Preferences.getInstance(activity));
	}

	public static TwitterInstance getInstance(Activity activity) {
		if (instance == null)
			instance = new TwitterInstance(activity);
		return instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Context getActivity() {
		return activity;
	}

	/**
	 * A remembered account (tokens stored in the preferences) is signed in again.
	 */
	public void setPrefs(Preferences prefs) {
		this.prefs = prefs;
		if ((accessToken == null) && (prefs != null) && (prefs.getTwitterAuthKey() != null)
				&& (prefs.getTwitterAuthSecretKey() != null)) {
			accessToken = new AccessToken(prefs.getTwitterAuthKey(), prefs.getTwitterAuthSecretKey());
			twitter = null;
		}
	}

	public Preferences getPrefs() {
		return prefs;
	}

	public void setOnlyAuth(boolean onlyAuth) {
		this.onlyAuth = onlyAuth;
	}

	public void setShareOnTwitterButton(ShareOnTwitterButton button) {
		this.shareTwitterButton = button;
		if (button != null)
			button.init(isAuthorized());
	}

	public ShareOnTwitterButton getShareTwitterButton() {
		return shareTwitterButton;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Shows the result of the last Twitter screen (posted or not).
	 */
	public void setMessage(String message) {
		if ((activity != null) && (message != null) && (message.length() > 0))
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	public boolean isAuthorized() {
		return accessToken != null;
	}

	/**
	 * The twitter4j client, signed with the access token once authorized.
	 */
	public Twitter getTwitter() {
		if (twitter == null) {
			String base = baseUrl();
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setUseSSL(false)
				.setOAuthConsumerKey(CONSUMER_KEY)
				.setOAuthConsumerSecret(CONSUMER_SECRET)
				.setOAuthRequestTokenURL(base + "oauth/request_token")
				.setOAuthAuthorizationURL(base + "oauth/authorize")
				.setOAuthAuthenticationURL(base + "oauth/authenticate")
				.setOAuthAccessTokenURL(base + "oauth/access_token")
				.setRestBaseURL(base + "1.1/");
			twitter = new TwitterFactory(cb.build()).getInstance();
			if (accessToken != null)
				twitter.setOAuthAccessToken(accessToken);
		}
		return twitter;
	}

	private String baseUrl() {
		String base = activity.getString(R.string.twitter_base_url);
		base = PreferenceManager.getDefaultSharedPreferences(activity).getString("twitter_base_url", base);
		return base.endsWith("/") ? base : base + "/";
	}

	/**
	 * Gets a request token; returns the sign-in page URL, or null when the service cannot be
	 * reached.
	 */
	public String beginAuthorization() {
		try {
			twitter = null;
			accessToken = null;
			requestToken = getTwitter().getOAuthRequestToken(CALLBACK_URL);
			// RequestToken.getAuthorizationURL would name twitter4j's default host, not this setting
			return baseUrl() + "oauth/authorize?oauth_token=" + requestToken.getToken();
		} catch (TwitterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Exchanges the verifier from the sign-in page for the access token. A remembered account
	 * keeps the tokens in the preferences.
	 */
	public void authorized(String verifier) {
		try {
			accessToken = getTwitter().getOAuthAccessToken(requestToken, verifier);
			requestToken = null;
			if ((prefs != null) && saveAccount()) {
				prefs.setTwitterAuthKey(accessToken.getToken());
				prefs.setTwitterAuthSecretKey(accessToken.getTokenSecret());
			}
		} catch (TwitterException e) {
			e.printStackTrace();
			accessToken = null;
		}
		if (shareTwitterButton != null)
			shareTwitterButton.init(isAuthorized());
	}

	/**
	 * Whether the account is remembered: the settings screen's box as the user left it (the
	 * screen stores it only when it is left), else the stored choice.
	 */
	private boolean saveAccount() {
		if (activity instanceof PreferenceActivity) {
			Preference box = ((PreferenceActivity) activity).findPreference("recordarTwitter");
			if (box instanceof CheckBoxPreference)
				return ((CheckBoxPreference) box).isChecked();
		}
		return prefs.getSaveTwitterAccount();
	}

	public String getUserName() {
		try {
			if (accessToken.getScreenName() != null)
				return accessToken.getScreenName();
			return getTwitter().verifyCredentials().getScreenName();
		} catch (Exception e) {
			return null;
		}
	}

	public String getUserIcon() {
		try {
			return getTwitter().verifyCredentials().getProfileImageURL();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Posts the tweet. Throws IllegalStateException when not signed in or the tweet is refused.
	 */
	public void postSimpleTweet(String text) {
		try {
			getTwitter().updateStatus(text);
		} catch (TwitterException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the Twitter screen: sign-in (or sign-out) when only authorising, otherwise sign-in
	 * and then the tweet.
	 */
	public void startShareTwitter() {
		Intent i = new Intent();
		i.setClassName(activity, "com.galtetia.views.TwitterAuthorization");
		i.putExtra("onlyAuth", onlyAuth);
		activity.startActivity(i);
	}

	public void twitterLogout() {
		accessToken = null;
		requestToken = null;
		twitter = null;
		if (prefs != null) {
			prefs.resetTwitterAuth();
			prefs.setAppUserTwitterId(null);
		}
	}

	public void shutdown() {
		if (twitter != null)
			twitter.shutdown();
		twitter = null;
		accessToken = null;
		requestToken = null;
	}
}
