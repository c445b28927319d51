/*
 * Robolectric tests of the attraction detail screen, opened through openDetail with an attraction
 * id and a title. The @Before method starts the guide server and writes the guide id, language,
 * media-downloaded and favourites flags into the Preferences singleton. Each test then sets online
 * or offline mode through online before it opens the detail. Because the screen fills its views
 * after the activity starts, each test waits with waitFor for the views it checks. The helpers
 * moreInfo and picture turn the rates-and-schedules list into text and decide whether a gallery
 * page holds a real loaded bitmap.
 */
package com.galtetia.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.blundell.tut.LoaderImageView;
import com.galtetia.TestGuide;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.BundleParams;
import com.galtetia.views.PanoramaActivity;
import com.markupartist.android.widget.PullToRefreshListView;

import guideserver.GuideServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The attraction detail opened as the lists open it: an Intent with "id" and "titulo". */
@RunWith(RobolectricTestRunner.class)
public class AttractionDetailTest extends TestGuide {

	/**
	 * Attraction ids of the sample guide. The tests below assert that the cathedral's detail
	 * carries rates, schedules and pictures, and they use the museum for favourites and panoramas.
	 */
	private static final int CATHEDRAL = 1, MUSEUM = 4;

	/**
	 * Kept so that the pictures test can hand it to mediaFrom.
	 */
	private GuideServer server;

	@Before
	public void guide() throws Exception {
		server = guideServer();
		// Preferences is one shared instance, so these settings are in place for every activity
		// the test builds afterwards.
		Preferences prefs = Preferences.getInstance(ctx());
		prefs.setIdGuide("old-town");
		prefs.setDefaultLanguage("en");
		prefs.setMediaDownloaded(true);
		prefs.setFavouriteEnabled(true);
	}

	@Test
	public void theDetailShowsNameDescriptionRatesAndSchedules() throws Exception {
		// Mode 0: the detail is opened offline.
		online(false);
		final AttractionDetailFragmentActivity a = openDetail(CATHEDRAL, "Cathedral").get();
		// The more-info list is built after the activity starts. The test waits until the list
		// exists and its rows hold the rate text before it reads anything.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.attraction_detail_masinfo_list) != null && moreInfo(a).contains("Adults");
			}
		});
		assertEquals("Cathedral", ((TextView) a.findViewById(R.id.text2_attractions_view)).getText().toString());
		WebView description = (WebView) a.findViewById(R.id.webview_attractions);
		// The description reaches the WebView as HTML data, so the check reads the payload of the
		// shadow's last loadDataWithBaseURL call, not any view text.
		assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Romanesque cathedral, finished in 1211."));
		String info = moreInfo(a);
		assertTrue(info, info.contains("Students and seniors"));
		assertTrue(info, info.contains("10:00 / 19:00"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics, so that long rows wrap
	public void theMoreInfoListIsTallEnoughForItsWrappedRows() throws Exception {
		online(false);
		final AttractionDetailFragmentActivity a = openDetail(CATHEDRAL, "Cathedral").get();
		// Waits until the schedule rows, found by their day abbreviation, have been built.
		waitFor(() -> a.findViewById(R.id.attraction_detail_masinfo_list) != null && moreInfo(a).contains("SUN"));
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.attraction_detail_masinfo_list);
		// Expanding group 0 adds its child rows to the list. idle() runs before the laid-out
		// children are counted.
		list.expandGroup(0);
		idle();
		// One header row plus the children. A group with 4 children must lay out 5 row views, so
		// every row is on screen at once.
		int rows = 1 + list.getExpandableListAdapter().getChildrenCount(0);
		assertEquals(rows, list.getChildCount());
		TextView schedule = null;
		// Looks among the laid-out rows for the one whose text holds the day abbreviation.
		for (int i = 0; i < rows; i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.more_info_text);
			if (t.getText().toString().contains("SUN")) schedule = t;
		}
		// Native graphics give real text widths, so the schedule text must wrap onto more than one
		// line. If no row held the day text, schedule is still null and this line throws a
		// NullPointerException.
		assertTrue(schedule.getLineCount() > 1);
		View last = list.getChildAt(rows - 1);
		// The last row's bottom must lie within the list's own height. That proves the list was
		// measured tall enough for its wrapped rows. The failure message shows both numbers.
		assertTrue(last.getBottom() + " > " + list.getHeight(), last.getBottom() <= list.getHeight());
	}

	@Test
	public void addingAFavouriteStoresItAndSaysSo() throws Exception {
		online(false);
		final AttractionDetailFragmentActivity a = openDetail(MUSEUM, "Museum of Fine Arts").get();
		// Waits until the activity title is the museum's name before it uses the options menu.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Museum of Fine Arts".equals(String.valueOf(a.getTitle()));
			}
		});
		// Two passes over the same menu item. The first confirmation must toast add_favourite_ok
		// and the second add_favourite_exist, because the favourite is already stored by then.
		for (int add : new int[] { R.string.add_favourite_ok, R.string.add_favourite_exist }) {
			assertTrue(shadowOf(a).clickMenuItem(R.id.favorites));
			// The favourites menu item opens a confirmation dialog, and its positive button
			// confirms the add.
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(ctx().getString(add), ShadowToast.getTextOfLatestToast());
		}
		// After both passes the museum is stored as a favourite in the guide database.
		assertTrue(aGuideDatabase.getInstance(ctx()).existsFavourite(MUSEUM));
	}

	@Test
	public void theGalleryReturnsThePickedImage() throws Exception {
		// Online mode (2) for this test.
		online(true);
		final AttractionDetailFragmentActivity a = openDetail(CATHEDRAL, "Cathedral").get();
		// Waits until the picture strip has its first page.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) a.findViewById(R.id.swipe_attraction_detail);
				return pager != null && pager.getChildCount() > 0;
			}
		});
		ViewPager pager = (ViewPager) a.findViewById(R.id.swipe_attraction_detail);
		((LoaderImageView) pager.getChildAt(0)).getImageView().performClick();
		// Tapping the first picture starts the gallery for a result with request code 1. The
		// gallery is then built from that same intent.
		ShadowActivity.IntentForResult toGallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, toGallery.requestCode);

		SherlockSwipeGallery gallery = Robolectric.buildActivity(SherlockSwipeGallery.class, toGallery.intent).setup().get();
		ViewPager swipe = (ViewPager) gallery.findViewById(R.id.swipe_viewer_detail);
		// Moves the gallery to page 1 without animation. Pressing Back then finishes the gallery
		// with its result.
		swipe.setCurrentItem(1, false);
		gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Hands the gallery's result code and intent back to the detail, which must then show page
		// 1 in its own strip.
		shadowOf(a).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void thePicturesOfTheDetailAndOfItsGalleriesLoadFromTheirDownloadUrls() throws Exception {
		// The pictures are loaded from the download urls served by this server.
		mediaFrom(server);
		online(false);
		final AttractionDetailFragmentActivity a = openDetail(CATHEDRAL, "Cathedral").get();
		// A one-slot array lets the lambda store the pager it finds, because a lambda can only
		// capture effectively final locals.
		final ViewPager[] strip = new ViewPager[1];
		// The first page must show a loaded bitmap, not the placeholder.
		waitFor(() -> (strip[0] = (ViewPager) a.findViewById(R.id.swipe_attraction_detail)) != null
				&& strip[0].getChildCount() > 0 && picture(strip[0].getChildAt(0)));
		// the strip's picture opens the gallery at it, with the detail's (Base64) download urls
		((LoaderImageView) strip[0].getChildAt(0)).getImageView().performClick();
		// The gallery is built from the intent of the tap and must show a picture on its first
		// page.
		galleryShowsAPicture(shadowOf(a).getNextStartedActivityForResult().intent);
		// the options menu's gallery, with the pictures' local names (not on the device: downloaded, online)
		online(true);
		// The options-menu gallery is started with startActivity, not for a result, so its intent
		// is read with getNextStartedActivity.
		chooseOption(a, BundleParams.ID_GALLERY);
		galleryShowsAPicture(shadowOf(a).getNextStartedActivity());
	}

	private static void galleryShowsAPicture(Intent open) throws Exception {
		// Builds the gallery from the given intent and waits until its first page passes the
		// picture check.
		SherlockSwipeGallery gallery = Robolectric.buildActivity(SherlockSwipeGallery.class, open).setup().get();
		final ViewPager pages = (ViewPager) gallery.findViewById(R.id.swipe_viewer_detail);
		waitFor(() -> pages.getChildCount() > 0 && picture(pages.getChildAt(0)));
	}

	/** A page showing a loaded picture, not the placeholder of a failed load. */
	private static boolean picture(View page) {
		android.graphics.drawable.Drawable d = ((LoaderImageView) page).getImageView().getDrawable();
		// The drawable must be exactly a BitmapDrawable with a bitmap, and must not come from the
		// nofoto resource. A subclass, a null bitmap or the placeholder all count as no picture.
		return d != null && d.getClass() == BitmapDrawable.class && ((BitmapDrawable) d).getBitmap() != null
				&& shadowOf(d).getCreatedFromResId() != R.drawable.nofoto;
	}

	@Test
	public void anAttractionWithoutPicturesOrSchedulesShowsNeitherOnlineAsOffline() throws Exception {
		// Gets the database instance before column queries the guide tables.
		aGuideDatabase.getInstance(ctx());
		// Picks the highest-id attraction that has an address but no image rows and no schedule
		// rows.
		final int museum = Integer.parseInt(column("SELECT a._id FROM attraction a WHERE NOT EXISTS (SELECT 1 FROM image i "
				+ "WHERE i.fk_attraction=a._id) AND NOT EXISTS (SELECT 1 FROM schedule s WHERE s.fk_attraction=a._id) "
				+ "AND a.address IS NOT NULL ORDER BY a._id DESC LIMIT 1").get(0));
		// shown[0] records what the offline detail shows and shown[1] what the online one shows.
		String[] shown = new String[2];
		for (int on = 0; on < 2; on++) {
			online(on == 1);
			final AttractionDetailFragmentActivity a = openDetail(museum, null).get();
			// When getStatus() is true, the wait also covers the attraction's last-update stamp,
			// which must be above 0. When getStatus() is false, that part is skipped. Either way
			// the more-info rows must be built.
			waitFor(() -> (!Preferences.getInstance(ctx()).getStatus() || aGuideDatabase.getInstance(ctx()).getLastUpdatedAttDet(museum) > 0)
					&& a.findViewById(R.id.attraction_detail_masinfo_list) != null && moreInfo(a).length() > 0);
			View pictures = a.findViewById(R.id.swipe_attraction_detail);
			// Appends a marker when the picture strip is visible. One string comparison then
			// covers both the rows and the pictures.
			shown[on] = moreInfo(a) + (pictures != null && pictures.isShown() ? "and pictures" : "");
		}
		// Online and offline must show the same rows.
		assertEquals(shown[0], shown[1]);
		// Neither mode shows a visible picture strip.
		assertFalse(shown[0], shown[0].contains("pictures"));
	}

	@Test
	public void thePanoramaGetsTheAttractionsSixFaces() throws Exception {
		online(false);
		// The six faces in a fixed order.
		String[] faces = { "pano_front.jpg", "pano_back.jpg", "pano_left.jpg", "pano_right.jpg", "pano_top.jpg", "pano_bottom.jpg" };
		for (int i = 0; i < faces.length; i++) {
			// Each face gets a distinct width, from 10 pixels for the front up to 15 for the
			// bottom, so the order of the textures can be checked by width.
			ImageIO.write(new BufferedImage(10 + i, 10, BufferedImage.TYPE_INT_RGB), "png", new File(AssetsUtils.getSDPath(ctx()) + faces[i]));
		}
		AttractionDetailFragmentActivity a = openDetail(MUSEUM, "Museum of Fine Arts").get();
		chooseOption(a, BundleParams.ID_PANORAMAS);
		ShadowActivity.IntentForResult toPanorama = shadowOf(a).getNextStartedActivityForResult();
		// The panorama is started for a result with request code 2.
		assertEquals(2, toPanorama.requestCode);
		PanoramaActivity view = Robolectric.buildActivity(PanoramaActivity.class, toPanorama.intent).setup().get();
		// The panorama activity holds one texture per face.
		assertEquals(6, view.getTextures().size());
		for (int i = 0; i < faces.length; i++) {
			// Texture i must be face i. For example, pano_left.jpg at index 2 is 12 pixels wide.
			assertEquals(10 + i, view.getTextures().get(i).getBitmap().getWidth());
		}
	}

	@Test
	public void aPullRefreshesFromTheServerAndCaches() throws Exception {
		online(true);
		aGuideDatabase bd = aGuideDatabase.getInstance(ctx());
		// A stamp one second in the past; the pull must store a later one.
		final long cached = System.currentTimeMillis() - 1000;
		bd.updateLastUpdatedPTRFromTable("attraction", "lastUpdatedAttDet", cached, CATHEDRAL);
		// Renames the cathedral's localized row for language id 1 directly in the cache.
		bd.getWritableDatabase().execSQL("UPDATE localized_attraction SET name='Old name' WHERE fk_attraction=1 AND fk_language=1");
		final AttractionDetailFragmentActivity a = openDetail(CATHEDRAL, null).get();
		// Checked right after the activity is set up, with no wait, so the screen first shows the
		// cached name.
		assertEquals("Old name", ((TextView) a.findViewById(R.id.text2_attractions_view)).getText().toString());

		((PullToRefreshListView) a.findViewById(android.R.id.list)).onRefresh();
		// The pull is complete once the stored stamp moves past cached.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return aGuideDatabase.getInstance(ctx()).getLastUpdatedAttDet(CATHEDRAL) > cached;
			}
		});
		// Both the screen and the stored localized data carry the server's name again.
		assertEquals("Cathedral", ((TextView) a.findViewById(R.id.text2_attractions_view)).getText().toString());
		assertEquals("Cathedral", aGuideDatabase.getInstance(ctx()).getAttractionJSONDataMacroFromNM(CATHEDRAL, "en").getName());
	}

	/** Mode 2 is online, 0 offline; the detail shows the pull-to-refresh content only online. */
	private static void online(boolean on) {
		Preferences.getInstance(ctx()).setPreferences(on ? 2 : 0);
	}

	/**
	 * Reads each child of group 0 through the adapter's getChildView, with no convertView, and
	 * joins their texts with one line each.
	 */
	private static String moreInfo(AttractionDetailFragmentActivity a) {
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.attraction_detail_masinfo_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder all = new StringBuilder();
		// The adapter check in the loop condition makes a list without an adapter give an empty
		// string.
		for (int i = 0; adapter != null && i < adapter.getChildrenCount(0); i++) {
			View row = adapter.getChildView(0, i, false, null, list);
			all.append(((TextView) row.findViewById(R.id.more_info_text)).getText()).append('\n');
		}
		return all.toString();
	}
}
