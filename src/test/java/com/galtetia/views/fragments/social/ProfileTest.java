/*
 * Robolectric tests of user profiles and the user search, run against the local guide server
 * returned by guideServer. setUp stores the guide's API id and language and switches to online
 * mode. Tests register users through WSHttp.createUserProfile and read the server's stored profile
 * back through profileOf to check what a save sent. signIn stores the tokens of the user
 * registered as "me", so it must be given that user's id. Profile fragments load asynchronously,
 * so loaded waits for the name to appear; some tests point the base URL at NOWHERE to make loads
 * or saves fail.
 */
package com.galtetia.views.fragments.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.facebook.Session;
import com.galtetia.TestGuide;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;
import com.galtetia.views.fragments.listener.ABSSlidingMenuListener;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import guideserver.GuideServer;

/** User profiles (UserProfileActivity tabs) and the user search, against the guide server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends TestGuide {

	private Context ctx;
	private Preferences prefs;
	private String guide;
	/**
	 * The server started in setUp; its port rebuilds the working base URL after a failure.
	 */
	private GuideServer server;
	/** A loopback address nothing listens on: every request fails. */
	private static final String NOWHERE = "http://127.0.0.1:1/";

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		aGuideDatabase bd = aGuideDatabase.getInstance(ctx);
		prefs = Preferences.getInstance(ctx);
		// The guide's API id is the guide for every profile created or read.
		guide = bd.getGuideApiID();
		prefs.setIdGuide(guide);
		prefs.setDefaultLanguage(bd.getDefaultLanguage("en"));
		prefs.setPreferences(Preferences.MODE_ONLINE);
		server = guideServer();
	}

	@Test
	public void mySavedDetailsComeBackOnReopening() throws Exception {
		signIn(user("me", "Mariona"));
		// Id 0 with myProfile true opens the signed-in user's own profile.
		UserProfileActivity a = open(0, true);
		ProfileMyDetailsFragment details = loaded(a, ProfileMyDetailsFragment.class, "Mariona");

		// A standalone MenuBuilder lets the test prepare and select the fragment's menu items
		// without an action bar.
		MenuBuilder menu = new MenuBuilder(a);
		details.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.edit_profile_option).isVisible());
		// a birth date picked and then cancelled is not saved later
		details.onOptionsItemSelected(menu.findItem(R.id.edit_profile_option));
		details.getView().findViewById(R.id.age_button).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Cancel must drop the picked date, so the age field is empty again.
		details.onOptionsItemSelected(menu.findItem(R.id.cancel_profile_option));
		assertEquals("", text(details, R.id.age_text));
		details.onOptionsItemSelected(menu.findItem(R.id.edit_profile_option));
		TextView gender = (TextView) details.getView().findViewById(R.id.gender_text);
		TextView location = (TextView) details.getView().findViewById(R.id.location_text);
		// Edit mode enables the fields, and saving disables them again.
		assertTrue(location.isEnabled());
		gender.setText(R.string.gender_female);
		location.setText("Girona");
		details.onOptionsItemSelected(menu.findItem(R.id.save_profile_option));
		assertFalse(location.isEnabled());
		// Saving is asynchronous, so the test polls the server until it holds the new location.
		waitFor(() -> profileOf(prefs.getAppUserTwitterId()).optString("location").equals("Girona"));
		// The cancelled date was not carried into this save.
		assertEquals("", profileOf(prefs.getAppUserTwitterId()).optString("birthDate"));
		a.finish();

		// The reopened profile must show what the server stored.
		ProfileMyDetailsFragment again = loaded(open(0, true), ProfileMyDetailsFragment.class, "Mariona");
		assertEquals("Girona", text(again, R.id.location_text));
		assertEquals(ctx.getString(R.string.gender_female), text(again, R.id.gender_text));
	}

	@Test
	public void anotherUserSeesTheAgeTheOwnerSees() throws Exception {
		int me = user("me", "Mariona");
		signIn(me);
		UserProfileActivity a = open(0, true);
		ProfileMyDetailsFragment details = loaded(a, ProfileMyDetailsFragment.class, "Mariona");
		MenuBuilder menu = new MenuBuilder(a);
		details.onPrepareOptionsMenu(menu);
		details.onOptionsItemSelected(menu.findItem(R.id.edit_profile_option));
		details.getView().findViewById(R.id.age_button).performClick();
		// the birth date the picker opens at
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Age text computed from the picked date, compared later with what another user sees.
		String age = text(details, R.id.age_text);
		details.onOptionsItemSelected(menu.findItem(R.id.save_profile_option));
		waitFor(() -> profileOf(String.valueOf(me)).optString("birthDate").length() > 0);
		// The birth date string as the server stored it.
		String sent = profileOf(String.valueOf(me)).optString("birthDate");
		// a second save in the same screen sends the same birth date
		details.onOptionsItemSelected(menu.findItem(R.id.edit_profile_option));
		((TextView) details.getView().findViewById(R.id.location_text)).setText("Girona");
		details.onOptionsItemSelected(menu.findItem(R.id.save_profile_option));
		waitFor(() -> profileOf(String.valueOf(me)).optString("location").equals("Girona"));
		// The second save must send the same string again.
		assertEquals(sent, profileOf(String.valueOf(me)).optString("birthDate"));
		a.finish();
		assertEquals(age, text(loaded(open(0, true), ProfileMyDetailsFragment.class, "Mariona"), R.id.age_text));

		// Registers Berta and makes her the stored app user id, so Mariona's profile is then
		// opened as someone else's.
		prefs.setAppUserTwitterId(Integer.toString(user("b", "Berta")));
		// Opened by id with myProfile false, the other-user fragment must show the same age.
		assertEquals(age, text(loaded(open(me, false), ProfileUserDetailsFragment.class, "Mariona"), R.id.age_text));
	}

	@Test
	public void aFailedLoadOrSaveLeavesCancelWithTheLoadedProfile() throws Exception {
		signIn(user("me", "Mariona"));
		// The working URL, kept to restore after the first failure.
		String live = "http://127.0.0.1:" + server.getPort() + "/";
		// Every request to NOWHERE fails, so this profile's load fails and shows
		// notification_list_error.
		WSHttp.setBaseUrl(NOWHERE);
		UserProfileActivity a = open(0, true);
		ProfileMyDetailsFragment failed = content(a, ProfileMyDetailsFragment.class);
		waitFor(() -> ctx.getString(R.string.notification_list_error).equals(ShadowToast.getTextOfLatestToast()));
		MenuBuilder menu = new MenuBuilder(a);
		failed.onPrepareOptionsMenu(menu);
		failed.onOptionsItemSelected(menu.findItem(R.id.edit_profile_option));
		failed.onOptionsItemSelected(menu.findItem(R.id.cancel_profile_option));

		WSHttp.setBaseUrl(live);
		ProfileMyDetailsFragment details = loaded(open(0, true), ProfileMyDetailsFragment.class, "Mariona");
		// The location as loaded, which cancel must bring back after the failed save.
		String location = text(details, R.id.location_text);
		// The same MenuBuilder is prepared again for the new fragment.
		details.onPrepareOptionsMenu(menu);
		details.onOptionsItemSelected(menu.findItem(R.id.edit_profile_option));
		((TextView) details.getView().findViewById(R.id.location_text)).setText("Girona");
		// Cleared so the wait below sees only the failed save's toast.
		ShadowToast.reset();
		WSHttp.setBaseUrl(NOWHERE);
		details.onOptionsItemSelected(menu.findItem(R.id.save_profile_option));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		details.onOptionsItemSelected(menu.findItem(R.id.edit_profile_option));
		details.onOptionsItemSelected(menu.findItem(R.id.cancel_profile_option));
		// Cancel after the failed save shows the loaded location, not the unsaved Girona.
		assertEquals(location, text(details, R.id.location_text));
	}

	@Test
	public void aFailedWallRefreshEndsThePull() throws Exception {
		signIn(user("me", "Mariona"));
		Session.setActiveSession(new Session(ctx)); // the wall's reply then goes through the session check
		UserProfileActivity a = open(0, true);
		// Tab 3 is the wall.
		a.getSupportActionBar().getTabAt(3).select();
		ProfileWallFragment wall = content(a, ProfileWallFragment.class);
		// Waits for the first load to end before pulling, so the refresh is not mixed with it.
		waitFor(() -> wall.getView().findViewById(R.id.comments_progress).getVisibility() == View.GONE);
		PullToRefreshListView list = (PullToRefreshListView) wall.getView().findViewById(R.id.like_list);
		WSHttp.setBaseUrl(NOWHERE);
		ShadowToast.reset();
		// Clicking the header starts a refresh, which fails against NOWHERE.
		list.getRefreshHeader().performClick();
		waitFor(() -> ctx.getString(R.string.notification_list_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, ((ViewGroup) list.getRefreshHeader()).getChildAt(0).getVisibility()); // its spinner
	}

	@Test
	public void aSubscriptionToAnotherUserShowsOnTheirProfile() throws Exception {
		signIn(user("me", "Mariona"));
		int berta = user("b", "Berta");
		ProfileUserDetailsFragment details = loaded(open(berta, false), ProfileUserDetailsFragment.class, "Berta");
		final ImageView like = (ImageView) details.getView().findViewById(R.id.profile_like_user);
		assertEquals(View.VISIBLE, like.getVisibility());
		// Before subscribing, the button is built from like_button.
		assertEquals(R.drawable.like_button, shadowOf(like.getDrawable()).getCreatedFromResId());
		like.performClick();
		// Once the subscription is accepted, the drawable becomes rating_good.
		waitFor(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.rating_good);

		// Reopening shows the subscription again, so its state came from the server.
		ProfileUserDetailsFragment again = loaded(open(berta, false), ProfileUserDetailsFragment.class, "Berta");
		ImageView shown = (ImageView) again.getView().findViewById(R.id.profile_like_user);
		assertEquals(R.drawable.rating_good, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theActivityTabListsTheUsersCommentsAndOpensTheirConversation() throws Exception {
		int berta = user("b", "Berta");
		// Lowest visible attraction id, which the comment is attached to.
		int att = Integer.parseInt(column("SELECT MIN(_id) FROM attraction WHERE visible=1").get(0));
		// Posts a comment as Berta, with her tokens, directly through WSHttp.
		WSHttp.sendComments(new JSONObject().put("appUser", tokens("b")).put("attraction", new JSONObject().put("id", att))
				.put("text", "Lovely cloister").toString());
		UserProfileActivity a = open(berta, false);
		loaded(a, ProfileUserDetailsFragment.class, "Berta");
		// Navigation item 1 is the activity tab.
		a.getSupportActionBar().setSelectedNavigationItem(1);
		final ProfileActivityFragment activity = content(a, ProfileActivityFragment.class);
		final ListView list = (ListView) activity.getView().findViewById(R.id.like_list);
		// Polls until exactly one comment row is listed.
		waitFor(() -> list.getAdapter() != null && rows(list) == 1);
		View row = adapter(list).getView(0, null, list);
		assertEquals("Lovely cloister", ((TextView) row.findViewById(R.id.user_text_comment)).getText().toString());
		assertEquals("Berta", ((TextView) row.findViewById(R.id.user_comment)).getText().toString());

		// its conversation; opening the author's profile from there closes this profile too
		list.performItemClick(row, 1, 0);
		Intent toTalk = shadowOf(a).getNextStartedActivityForResult().intent;
		CommentConversationActivity talk = Robolectric.buildActivity(CommentConversationActivity.class, toTalk).setup().get();
		ListView thread = (ListView) talk.findViewById(R.id.like_list);
		waitFor(() -> thread.getAdapter() != null && rows(thread) == 1);
		// The author's profile button in the thread finishes the conversation.
		adapter(thread).getView(0, null, thread).findViewById(R.id.profile_button_user_comment).performClick();
		assertTrue(talk.isFinishing());
		assertEquals(10, shadowOf(talk).getResultCode()); // as finish() hands it on
	}

	@Test
	public void searchingPartOfANameFindsThatUser() throws Exception {
		// Two users, and only one name contains "soler".
		user("b", "Berta Soler");
		user("c", "Carles");
		SlidingMenuFragmentActivity a = Robolectric.setupActivity(SlidingMenuFragmentActivity.class);
		// The listener builds the fragment for the "search_users" key; idling lets the transaction
		// commit before the lookup.
		a.switchContent(new ABSSlidingMenuListener(a, a.getDatabase(), a.getPreferences(), null).loadActivity(a, "search_users"));
		idle();
		final UserSearchFragment search = (UserSearchFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		TextView box = (TextView) search.getView().findViewById(R.id.search_text);
		// Lower-case "soler" against "Berta Soler": the search must ignore case and match part of
		// a name.
		box.setText("soler");
		// The IME done action runs the search.
		box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		waitFor(() -> search.getListAdapter() != null && search.getListAdapter().getCount() == 1);
		View row = search.getListAdapter().getView(0, null, search.getListView());
		TextView name = (TextView) row.findViewById(R.id.profile_user_name);
		assertEquals("Berta Soler", name.getText().toString());
		// readable on the screen's background (WCAG contrast of at least 4.5)
		android.util.TypedValue bg = new android.util.TypedValue();
		// Resolves the theme's background color into bg.data.
		a.getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
		double l1 = luminance(name.getCurrentTextColor()), l2 = luminance(bg.data);
		// WCAG contrast ratio: (lighter + 0.05) / (darker + 0.05). Example: black on white gives
		// 1.05 / 0.05 = 21, well above 4.5.
		assertTrue((Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05) >= 4.5);
		// Here position 0 is the first result.
		search.getListView().performItemClick(row, 0, 0);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
	}

	// ---- helpers ----

	private static double luminance(int color) {
		// Relative-luminance weights for red, green and blue.
		double l = 0, w[] = { 0.2126, 0.7152, 0.0722 };
		for (int i = 0; i < 3; i++) {
			// For i = 0, 1, 2 the shift is 16, 8, 0, taking red, green and blue; alpha is ignored.
			// Each channel is scaled to 0..1.
			double c = ((color >> (16 - 8 * i)) & 0xff) / 255.0;
			// sRGB linearization: values up to 0.03928 are divided by 12.92, larger ones become
			// ((c + 0.055) / 1.055)^2.4. White gives 1 in each channel, so l = 0.2126 + 0.7152 +
			// 0.0722 = 1; black gives 0.
			l += w[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	private static JSONObject tokens(String who) throws Exception {
		// The token pair is built from who, so signIn's "tw-me" and "sec-me" match a user created
		// with user("me", ...).
		return new JSONObject().put("twitterOAuthToken", "tw-" + who).put("twitterOAuthTokenSecret", "sec-" + who);
	}

	/** A Twitter user registered with the server as the accounts screens do; returns its profile id. */
	private int user(String who, String name) throws Exception {
		// The server replies with JSON whose id is the new profile id.
		return new JSONObject(WSHttp.createUserProfile(tokens(who).put("twitterName", name).toString(), guide)).getInt("id");
	}

	/**
	 * Always stores the "me" tokens; only the profile id varies.
	 */
	private void signIn(int id) {
		prefs.setTwitterAuthKey("tw-me");
		prefs.setTwitterAuthSecretKey("sec-me");
		prefs.setAppUserTwitterId(Integer.toString(id));
	}

	private JSONObject profileOf(String id) throws Exception {
		// Reads the server's stored profile directly, bypassing the screens.
		return new JSONObject(WSHttp.getProfileDetailJSON(Integer.parseInt(id), guide));
	}

	private UserProfileActivity open(int idProfile, boolean mine) {
		Intent i = new Intent(ctx, UserProfileActivity.class).putExtra("idProfile", idProfile).putExtra("myProfile", mine);
		return Robolectric.buildActivity(UserProfileActivity.class, i).setup().get();
	}

	/**
	 * Waits until the fragment shows the expected name, meaning the profile load finished.
	 */
	private <T extends Fragment> T loaded(UserProfileActivity a, Class<T> type, final String name) throws Exception {
		final T f = content(a, type);
		waitFor(() -> name.equals(text(f, R.id.profile_user_name)));
		return f;
	}

	/**
	 * Idles so pending fragment transactions commit, then requires the detail frame to hold the
	 * given type; the failure message shows what was there instead.
	 */
	private <T extends Fragment> T content(UserProfileActivity a, Class<T> type) {
		idle();
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.detail_content_frame);
		assertTrue(String.valueOf(f), type.isInstance(f));
		return type.cast(f);
	}

	private static String text(Fragment f, int id) {
		// Returns null before the view exists, so a waiting name.equals(...) gives false instead
		// of throwing.
		return f.getView() == null ? null : ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private static int rows(ListView list) {
		return adapter(list).getCount();
	}
}
