/*
 * Exercises the connection-mode setting, Twitter sign-in and posting, and the notification list
 * against two local HTTP servers. One is the guide server started by guideServer, which holds one
 * extra notification; the other is a TwitterService whose port goes into the twitter_base_url
 * preference. Before every test, setUp stores the guide id, enables the connection mode and sets
 * mode 2, and tearDown stops the Twitter service. signIn finishes the OAuth web flow by handing
 * the sign-in page a callback URL that carries a token and a verifier.
 */
package com.galtetia.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galtetia.TestGuide;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.PullToRefreshNotificationDetailSherlock;
import com.galtetia.views.fragments.SherelockPreferenceSettings;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;
import com.twitter.android.TwitterButtonPreference;
import com.twitter.android.TwitterInstance;
import twitterservice.TwitterService;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.letitguide.NotificationsCounter;
import com.urbanairship.push.letitguide.PushReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** Settings, Twitter sign-in and tweets (through a loopback stand-in for Twitter), and the notification list. */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndNotificationsTest extends TestGuide {

	private Application app;
	private Preferences prefs;
	/**
	 * Created again in setUp for each test; it must be stopped in tearDown.
	 */
	private TwitterService twitter;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = Preferences.getInstance(app);
		// The guide server is queried with this id, as getProfileDetailJSON in the sign-in test
		// does.
		prefs.setIdGuide(com.galtetia.database.aGuideDatabase.getInstance(app).getGuideApiID()); // as the splash does
		// the guide server reads its own copy of the guide, which has one notification more
		guideServer("INSERT INTO notification (title, text, time) VALUES "
				+ "('Server news', 'Only on the server', '01/02/2024 10:00:00')");

		// Twitter's OAuth and posting service
		twitter = new TwitterService(0);
		// The port the service reports is written into twitter_base_url so the app's Twitter
		// requests reach it. commit writes it before the screens open.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("twitter_base_url", "http://127.0.0.1:" + twitter.getPort() + "/").commit();
		prefs.setConnexionModeEnable(true);
		// Mode 2 with the connection mode on is the starting state; the settings and notification
		// tests move away from it and back.
		prefs.setPreferences(2);
	}

	@After
	public void tearDown() throws Exception {
		// Runs after each test, failed ones included, since every setUp starts a new service.
		twitter.stop();
	}

	@Test
	public void changingTheConnectionModeIsStoredAndSwitchesPush() {
		// Push starts enabled, so the switch to mode 0 has something to turn off.
		prefs.setC2DMActivated(true);
		PushManager.enablePush();
		SherelockPreferenceSettings settings = Robolectric.setupActivity(SherelockPreferenceSettings.class);
		ListPreference mode = (ListPreference) settings.findPreference("modosConexion");

		// Calls the listener directly, as a user's choice would; true means the change is
		// accepted. Mode 0 must turn push off and set the offline title.
		assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "0"));
		assertEquals(0, prefs.getPreferences());
		assertFalse(PushManager.shared().getPreferences().isPushEnabled());
		assertEquals(settings.getString(R.string.offline_titulo), mode.getTitle());

		// Going back to mode 2 turns push on again.
		mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2");
		assertEquals(2, prefs.getPreferences());
		assertTrue(PushManager.shared().getPreferences().isPushEnabled());
	}

	@Test
	public void signingInWithTwitterStoresTheUserIds() throws Exception {
		// An earlier app user id, which a Twitter sign-in is expected to clear.
		prefs.setAppUserId("3");
		TwitterSettings settings = Robolectric.setupActivity(TwitterSettings.class);
		// "Remember my account" ticked just before signing in, on the same screen
		CheckBoxPreference remember = (CheckBoxPreference) settings.findPreference("recordarTwitter");
		assertFalse(remember.isChecked());
		remember.getOnPreferenceClickListener().onPreferenceClick(remember);
		TwitterInstance.getInstance(settings).twitterLogout();
		((TwitterButtonPreference) settings.findPreference("loginTwitterButton")).getTwitterButton().performClick();
		// The button starts the authorization activity, and signIn opens it from that intent and
		// completes the callback.
		TwitterAuthorization auth = signIn(shadowOf(settings).getNextStartedActivity());

		// The ids are stored asynchronously, so the test polls until the Twitter id appears.
		waitFor(() -> prefs.getAppUserTwitterId() != null);
		assertTrue(auth.isFinishing());
		assertNull(prefs.getAppUserId());
		assertEquals("tok", prefs.getTwitterAuthKey());
		assertEquals("toksecret", prefs.getTwitterAuthSecretKey());
		// the guide server knows the profile the stored id names
		int id = Integer.parseInt(prefs.getAppUserTwitterId());
		// The stored id is looked up on the guide server, whose profile reply must contain it.
		assertTrue(WSHttp.getProfileDetailJSON(id, prefs.getIdGuide()).contains(String.valueOf(id)));
	}

	@Test
	public void aTweetIsComposedAndSentThroughTwitter() throws Exception {
		// as the attraction screen shares it
		TwitterSettings from = Robolectric.setupActivity(TwitterSettings.class);
		TwitterInstance tw = TwitterInstance.getInstance(from);
		tw.twitterLogout();
		tw.setActivity(from);
		// False asks for the post screen after authorization, not authorization alone.
		tw.setOnlyAuth(false);
		tw.startShareTwitter();
		TwitterAuthorization auth = signIn(shadowOf(from).getNextStartedActivity());

		EditText text = (EditText) auth.findViewById(R.id.twitter_post_text);
		text.setText("Visiting the cathedral");
		// The counter shows characters left: the 22 characters typed leave 98.
		assertEquals("98", ((TextView) auth.findViewById(R.id.twitter_caracteres)).getText().toString());
		auth.findViewById(R.id.twitter_post_button).performClick();

		// Exactly one post reaches the service, with the typed text unchanged.
		assertEquals(1, twitter.getTweets().size());
		assertEquals("Visiting the cathedral", twitter.getTweets().get(0));
		assertTrue(auth.isFinishing());
	}

	@Test
	public void theListShowsTheGuideNotificationsAndAPullAddsTheServers() throws Exception {
		// Mode 0 while the push arrives and the list first loads; mode 2 is set again before the
		// pull.
		prefs.setPreferences(0);
		// Reset so the single push below must bring the count to exactly 1.
		NotificationsCounter.resetNotificationsCount();
		int sample = com.galtetia.database.aGuideDatabase.getInstance(app).getDatosNotificationList().getCount();
		app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_RECEIVED)
				.putExtra(PushReceiver.EXTRA_ALERT, "Festival").putExtra(PushReceiver.EXTRA_TEXT, "Tonight"));
		// Runs the main looper so the broadcast reaches its receiver before the count is read.
		idle();
		assertEquals(1, NotificationsCounter.getNotificationsCount());

		ActivityController<PullToRefreshNotificationDetailSherlock> screen =
				Robolectric.buildActivity(PullToRefreshNotificationDetailSherlock.class).setup();
		PullToRefreshNotificationDetailSherlock list = screen.get();
		// The pushed notification is added to the guide's own and sits first, marked as new.
		assertEquals(sample + 1, list.getListAdapter().getCount());
		View first = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("Festival", ((TextView) first.findViewById(R.id.title_notification)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.new_element_notification).getVisibility());
		// Opening the list sets the unread count back to 0.
		assertEquals(0, NotificationsCounter.getNotificationsCount());

		prefs.setPreferences(2);
		((PullToRefreshListView) list.getListView()).getRefreshHeader().performClick();
		// After the pull the count is still sample + 1, but the top row is Server news. The list
		// now holds the server's copy, and the pushed item is no longer in it.
		waitFor(() -> list.getListAdapter().getCount() == sample + 1
				&& "Server news".equals(((TextView) list.getListAdapter().getView(0, null, list.getListView())
						.findViewById(R.id.title_notification)).getText().toString()));
		assertEquals(0, NotificationsCounter.getNotificationsCount());
		// Back leaves the list
		screen.pause().stop().destroy();
	}

	/** Opens the Twitter screen and answers its sign-in page as the service does. */
	private TwitterAuthorization signIn(Intent intent) throws Exception {
		// setup runs the activity through to resumed, so the web view has loaded its first page.
		TwitterAuthorization auth = Robolectric.buildActivity(TwitterAuthorization.class, intent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.twitter_web_view);
		// The first page must be the service's authorize URL for the request token req.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/oauth/authorize?oauth_token=req"));
		// Gives the web view client a load of the callback with token req and verifier ver, which
		// the screen takes as the user's approval.
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://www.callback.example/?oauth_token=req&oauth_verifier=ver");
		return auth;
	}

}
