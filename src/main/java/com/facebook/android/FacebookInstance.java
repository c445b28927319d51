/*
 * Keeps one shared Facebook account object for the app. Screens get it with getInstance and then
 * give it the current activity, preferences, login button, result handler and post through the
 * setters, which later calls read. Signing in sets a new active Session, relabels the button and
 * starts CreateProfileTask. That task sends the token with device data to the guide server off the
 * main thread. On its result it either stores the app user id and reports LOGIN_OK to the handler,
 * or signs out, shows an error toast and reports LOGIN_ERROR. Signing out clears the session and
 * the stored user id.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.social.model.ProfileJSON;
import com.galtetia.views.fragments.social.model.ProfileParserJSON;
import com.galtetia.webservices.WSHttp;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's Facebook account over the Facebook Session: sign-in (which registers the user with
 * the guide server and stores the app user id), sign-out and sharing a post.
 */
public class FacebookInstance {

	/** Logs the app's key hash (needed to set up the Facebook app) when the instance is made. */
	public static boolean ENABLE_HASH_KEY = true;

	/** msg.arg1 of a login result sent to the handler. */
	private static final int LOGIN_OK = 0;
	private static final int LOGIN_ERROR = 1;

	/**
	 * The single instance. The activity passed to getInstance is kept only on the first call;
	 * later callers replace it through setActivity.
	 */
	private static FacebookInstance instance;

	private Activity activity;
	private Preferences prefs;
	private LoginButton loginButton;
	private Handler handler;
	private FacebookInfoPost infoPost;

	private FacebookInstance(Activity activity) {
		this.activity = activity;
		if (ENABLE_HASH_KEY)
			logHashKey();
	}

	public static FacebookInstance getInstance(Activity activity) {
		if (instance == null)
			instance = new FacebookInstance(activity);
		return instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setPrefs(Preferences prefs) {
		this.prefs = prefs;
	}

	public void setLoginButton(LoginButton loginButton) {
		this.loginButton = loginButton;
		// Labels the new button at once from the current session, so a button handed over while
		// signed in already reads as sign-out.
		refreshButton();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setInfoPost(FacebookInfoPost infoPost) {
		this.infoPost = infoPost;
	}

	/** The token of the open session, null when signed out. */
	public String getAccessToken() {
		Session session = Session.getActiveSession();
		return (session != null) ? session.getAccessToken() : null;
	}

	/**
	 * Opens a session and registers its user with the guide server.
	 */
	public void loginFacebook() {
		Session session = new Session(activity);
		Session.setActiveSession(session);
		refreshButton();
		// The token is read right after the session is set and passed as the task's only
		// parameter, which doInBackground reads as token[0].
		new CreateProfileTask().execute(session.getAccessToken());
	}

	public void logoutFacebook() {
		// With no active session getAccessToken returns null, so refreshButton below labels the
		// button for sign-in and the next click signs in again.
		Session.setActiveSession(null);
		if (prefs != null)
			prefs.setAppUserId(null);
		refreshButton();
	}

	/**
	 * Shares the info post through the apps on the device that take text.
	 */
	public void startShareFacebook() {
		if (infoPost == null)
			return;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, infoPost.toText());
		activity.startActivity(Intent.createChooser(share, activity.getString(R.string.facebook_preferences_title)));
	}

	private void refreshButton() {
		// The button shows sign-out exactly when the active session has a token.
		if (loginButton != null)
			loginButton.init(getAccessToken() != null);
	}

	private void sendResult(int result) {
		// With no handler set the result is dropped; on a failure the toast in onPostExecute is
		// then the only sign of it.
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.arg1 = result;
			handler.sendMessage(msg);
		}
	}

	private class CreateProfileTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... token) {
			try {
				JSONObject profile = new JSONObject();
				profile.put("facebookAccessToken", token[0]);
				// prefs has to be set before signing in: it is read here on the background thread
				// and again in onPostExecute.
				profile.put("facebookShare", prefs.getShareFacebookMessage());
				profile.put("udid", Utils.getUniqueCode());
				profile.put("device", "android");
				profile.put("appVersion", String.valueOf(Utils.getVersionCode(activity)));
				// Any exception while building the profile or making the request ends in a null
				// result, which onPostExecute treats as a failed sign-in.
				return WSHttp.createUserProfile(profile.toString(), prefs.getIdGuide());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String resp) {
			ProfileJSON item = null;
			if (resp != null) {
				ProfileParserJSON parser = new ProfileParserJSON(resp);
				parser.parseProfileJSON();
				item = parser.getProfileJSON();
			}
			// A missing response and a profile id of 0 are handled the same way. The session is
			// closed so the button shows sign-in again, and the handler gets LOGIN_ERROR in
			// msg.arg1.
			if ((item == null) || (item.getUserProfileID() == 0)) {
				logoutFacebook();
				Toast.makeText(activity, R.string.comment_error, Toast.LENGTH_LONG).show();
				sendResult(LOGIN_ERROR);
			} else {
				// The server's profile id is stored as text, so 42 is stored as "42";
				// logoutFacebook clears it by storing null.
				prefs.setAppUserId(Integer.toString(item.getUserProfileID()));
				sendResult(LOGIN_OK);
			}
		}
	}

	private void logHashKey() {
		try {
			Signature[] signatures = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			// Each signing certificate gives one SHA-1 digest ("SHA" names SHA-1 in standard
			// Java), logged as Base64 without line breaks.
			for (Signature signature : signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			// Any failure here is only logged, so creating the instance does not fail because of
			// the hash.
			Log.e("KeyHash", "No key hash", e);
		}
	}
}
