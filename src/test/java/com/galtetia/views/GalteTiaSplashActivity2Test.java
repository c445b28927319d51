/*
 * Starts the app from GalteTiaSplashActivity2 and follows it into SlidingMenuFragmentActivity.
 * runSplash idles the main looper until the splash starts the next activity or shows a dialog, and
 * startApp builds the main screen from that intent. screenOf maps each menu item type to the
 * simple class name it should open. The tests check the first item's screen and the settings
 * entry, then every menu row in turn, then the error dialog shown when the guide file cannot be
 * installed.
 */
package com.galtetia.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.android.internal.view.menu.MenuBuilder;
import com.galtetia.TestGuide;
import com.galtetia.makeapp.R;
import com.galtetia.store.MenuSlider;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.SherelockPreferenceSettings;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the splash installs the guide and opens the sliding-menu shell. */
@RunWith(RobolectricTestRunner.class)
public class GalteTiaSplashActivity2Test extends TestGuide {

	/**
	 * The application context; its main looper is the one the tests idle.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Runs the splash until it opens the next screen, finishes or shows its error dialog. */
	private Intent runSplash(GalteTiaSplashActivity2 splash) throws InterruptedException {
		Intent next = null;
		// At most 120 rounds of half a second of looper time, about a minute. The loop stops as
		// soon as an activity is started or a dialog appears.
		for (int i = 0; i < 120 && next == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			// idleFor moves the looper clock forward, so delayed posts from the splash get to run.
			shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(500));
			next = shadowOf(splash).getNextStartedActivity();
			// A short real sleep gives work on other threads time to post back.
			Thread.sleep(10);
		}
		// null when the splash started nothing, as in the error-dialog test.
		return next;
	}

	private SlidingMenuFragmentActivity startApp() throws InterruptedException {
		Intent next = runSplash(Robolectric.buildActivity(GalteTiaSplashActivity2.class).setup().get());
		assertNotNull("the splash opens the main screen", next);
		// The splash must hand over to the menu shell, not to one of the item screens.
		assertEquals(SlidingMenuFragmentActivity.class.getName(), next.getComponent().getClassName());
		// Built from the splash's intent so any extras it set are seen. The idle then lets the
		// first content fragment be committed.
		SlidingMenuFragmentActivity main = Robolectric.buildActivity(SlidingMenuFragmentActivity.class, next).setup().get();
		shadowOf(context.getMainLooper()).idle();
		return main;
	}

	private Fragment content(SlidingMenuFragmentActivity main) {
		// content_frame holds the screen of the selected menu item.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The screen each menu item type opens: a fragment in the content or an activity. */
	private String screenOf(String type) {
		Map<String, String> screens = new HashMap<String, String>();
		screens.put("attractions", "PullToRefreshCategoryFragment");
		// The info screen depends on getStatus: true gives the pull-to-refresh version.
		screens.put("infos", Preferences.getInstance(context).getStatus() ? "PullToRefreshInfoFragment" : "InfoFragment");
		screens.put("featured", "PullToRefreshFeaturedAttractionsFragment");
		screens.put("near_by", "PullToRefreshNearByFragment");
		screens.put("favourites", "PullToRefreshFavoritesFragment");
		screens.put("cart", "HistoricalCarryFragment");
		screens.put("indoor_maps", "GeneralMapsFragment");
		screens.put("top_comments", "PullToRefreshSwipeCommentsTopFragment");
		screens.put("search_users", "UserSearchFragment");
		// ar, funny_photo and profile map to activity classes; the other types map to fragments.
		screens.put("ar", "GalteTiaARActivity");
		screens.put("funny_photo", "PhotoActivity");
		screens.put("profile", "UserProfileActivity");
		// An unknown type gives null, which fails the comparison in the tests.
		return screens.get(type);
	}

	@Test
	public void splashOpensMainScreenWithFirstMenuItem() throws Exception {
		SlidingMenuFragmentActivity main = startApp();
		// The first menu item comes from MenuSlider for the stored default language.
		String first = MenuSlider.getInstance(context, Preferences.getInstance(context).getDefaultLanguage()).getFirstMenuItem();
		assertEquals(screenOf(first), content(main).getClass().getSimpleName());
		// with the menu open, the action bar's settings item opens the settings screen
		main.getSlidingMenu().showMenu();
		// A bare MenuBuilder is filled and prepared through the panel callbacks, so the settings
		// item exists to be selected.
		Menu bar = new MenuBuilder(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, bar);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, bar);
		// True means the activity handled the item; the settings screen it starts is read next.
		assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bar.findItem(R.id.settings)));
		Intent settings = shadowOf(main).getNextStartedActivity();
		SherelockPreferenceSettings screen = Robolectric.buildActivity(SherelockPreferenceSettings.class, settings).setup().get();
		assertNotNull(screen.findPreference("modosConexion"));
		// the guide offers its media download
		assertNotNull(screen.findPreference("ligDownloaderPreferences"));
	}

	@Test
	public void eachMenuRowOpensItsScreen() throws Exception {
		SlidingMenuFragmentActivity main = startApp();
		ListView list = (ListView) main.findViewById(R.id.sliding_list_menu);
		ListAdapter rows = list.getAdapter();
		assertTrue(rows.getCount() > 0);
		for (int i = 0; i < rows.getCount(); i++) {
			// Reopened before each row, as a user would have to.
			main.getSlidingMenu().showMenu();
			View row = rows.getView(i, null, list);
			// The row's content description carries its item type, used both to pick the expected
			// screen and as the failure message.
			String type = row.getContentDescription().toString();
			list.performItemClick(row, i, i);
			shadowOf(context.getMainLooper()).idle();
			// An item that starts an activity leaves an intent here; otherwise the new fragment is
			// read from content_frame.
			Intent started = shadowOf(main).getNextStartedActivity();
			// A short class name can begin with a dot, and a fragment's name includes its package.
			// Cutting after the last dot leaves the simple class name in both cases.
			String screen = started != null ? started.getComponent().getShortClassName() : content(main).getClass().getName();
			assertEquals(type, screenOf(type), screen.substring(screen.lastIndexOf('.') + 1));
		}
	}

	@Test
	public void brokenGuideDatabaseShowsErrorDialogAndAcceptCloses() throws Exception {
		// A folder where the guide file goes: it can be neither opened nor copied over.
		File dbFile = new File(guidePath());
		// Any earlier guide file is deleted first so mkdirs can create the directory in its place.
		dbFile.delete();
		assertTrue(dbFile.mkdirs());
		GalteTiaSplashActivity2 splash = Robolectric.buildActivity(GalteTiaSplashActivity2.class).setup().get();
		// Returns no intent here, because the loop stops on the dialog.
		runSplash(splash);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(context.getString(R.string.install_error_dialog_text), shadowOf(dialog).getMessage().toString());
		// Pressing the positive button, then idling so its handler runs, must finish the splash.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(context.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		// Removes the empty directory again.
		dbFile.delete();
	}
}
