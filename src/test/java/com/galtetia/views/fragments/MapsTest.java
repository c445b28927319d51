/*
 * Robolectric tests for the app's maps, each checked against the guide database. A category's map
 * opens OSMActivity with one icon overlay per located attraction. Its Google button hands the same
 * markers to GoogleMapsFragmentActivity, and a marker's dialog opens the attraction detail.
 * Another test runs the media download from the settings screens, then polls the OSM tile provider
 * until an archived tile appears. The indoor map tests count pin views in relative_marker, switch
 * maps, survive a restart and a recreation, and send synthetic two-finger touch events to check
 * the zoom.
 */
package com.galtetia.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.MotionEvent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.Preference;
import android.widget.RelativeLayout;

import com.galtetia.TestGuide;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.osmdroid.ExtendedItemizedIconOverlay;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.BundleParams;
import com.galtetia.views.MediaDownloaderSettings;
import com.galtetia.views.OSMActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The maps: a list's map (offline OSM, then Google Maps), the offline tiles and the indoor maps. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest extends TestGuide {

	private Context ctx;
	private Preferences prefs;
	/**
	 * Language designator returned by offlineGuide, bound in the localized queries.
	 */
	private String lang;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		lang = offlineGuide();
		prefs = Preferences.getInstance(ctx);
	}

	@Test
	public void theMapOfACategoryHasAMarkerPerAttractionAndAMarkerOpensIt() throws Exception {
		SlidingMenuFragmentActivity a = openMenuItem("attractions");
		PullToRefreshCategoryFragment cats = content(a, PullToRefreshCategoryFragment.class);
		// First category by rank with more than one attraction, so the map has several markers to
		// count.
		String cat = column("SELECT lc.name FROM category c JOIN localized_category lc ON lc.fk_category=c._id "
				+ "JOIN language l ON l._id=lc.fk_language WHERE c.att_count>1 AND l.designator=? ORDER BY c.rank", lang).get(0);
		clickRow(cats.getListView(), texts(cats.getListAdapter(), cats.getListView(), R.id.text1_category).indexOf(cat) + 1);
		content(a, PullToRefreshCategoryDetailFragment.class);
		// Only attractions with a latitude can become markers, so the expected names leave the
		// others out.
		List<String> names = column("SELECT la.name FROM localized_category lc JOIN category_attraction ca ON ca.fk_category=lc.fk_category "
				+ "JOIN attraction t ON t._id=ca.fk_attraction AND t.latitude IS NOT NULL JOIN localized_attraction la "
				+ "ON la.fk_attraction=t._id AND la.fk_language=lc.fk_language WHERE lc.name=?", cat);
		assertFalse(names.isEmpty());

		// The guide has an offline map, so the list's map is OSMActivity.
		assertTrue(shadowOf(a).clickMenuItem(R.id.maps));
		Intent osm = shadowOf(a).getNextStartedActivity();
		assertEquals(OSMActivity.class.getName(), osm.getComponent().getClassName());
		OSMActivity o = Robolectric.buildActivity(OSMActivity.class, osm).setup().get();
		int markers = 0;
		// Each marker is its own ExtendedItemizedIconOverlay, so counting those overlays counts
		// the markers; other overlay types are skipped.
		for (Overlay ov : ((MapView) o.findViewById(R.id.osm_mapview)).getOverlays())
			if (ov instanceof ExtendedItemizedIconOverlay) markers++;
		assertEquals(names.size(), markers);

		// Online, its Google button opens the same markers on Google Maps.
		prefs.setPreferences(Preferences.MODE_ONLINE);
		o.findViewById(R.id.google_maps_button_osmviewer).performClick();
		Intent google = shadowOf(o).getNextStartedActivity();
		GoogleMapsFragmentActivity g = Robolectric.buildActivity(GoogleMapsFragmentActivity.class, google).setup().get();
		// getMap on the SupportMapFragment from the layout gives the GoogleMap whose markers the
		// activity added.
		GoogleMap map = ((SupportMapFragment) g.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMap();
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers()) titles.add(m.getTitle());
		// Both sides are sorted, so the titles are compared without depending on marker order.
		assertEquals(sorted(names), sorted(titles));

		// The last marker is clicked; its dialog's button should start the detail of that same
		// attraction.
		Marker last = map.getMarkers().get(map.getMarkers().size() - 1);
		map.clickMarker(last);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button_att_marker).performClick();
		Intent detail = shadowOf(g).getNextStartedActivity();
		assertEquals(AttractionDetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
		// The started detail's id is looked up as a name in the test language, and that name must
		// equal the marker's title.
		assertEquals(last.getTitle(), column("SELECT name FROM localized_attraction la JOIN language l ON l._id=la.fk_language "
				+ "WHERE fk_attraction=? AND l.designator=?", String.valueOf(detail.getIntExtra("id", 0)), lang).get(0));
	}

	@Test
	public void afterTheMediaDownloadTheOfflineMapDrawsTilesFromTheGuideArchive() throws Exception {
		// The map archive is checked under the SD maps path below, so external storage is reported
		// as mounted before the download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mediaFrom(guideServer());
		// Settings' "download media" row: the guide's pictures from the server, the offline map from the bundle
		SherelockPreferenceSettings settings = Robolectric.setupActivity(SherelockPreferenceSettings.class);
		Preference row = settings.findPreference("ligDownloaderPreferences");
		assertNotNull(row);
		// Calling the row's click listener, then building the activity from the row's intent,
		// takes the place of a tap.
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		MediaDownloaderSettings download = Robolectric.buildActivity(MediaDownloaderSettings.class, row.getIntent()).setup().get();
		Preference images = download.findPreference("downloadImages");
		// Starts the download, which runs asynchronously and reports completion with a toast.
		images.getOnPreferenceClickListener().onPreferenceClick(images);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx.getString(R.string.media_download_done), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getMediaDownloaded());
		// The local map file must exist at the SD maps path joined with the path the database
		// gives for it.
		assertTrue(new File(AssetsUtils.getSDOSMapsPath(ctx) + aGuideDatabase.getInstance(ctx).getLocalMapPath()).isFile());

		// A single-attraction map: the name, category, id and photo extras each hold one entry,
		// and the coordinates hold one latitude and longitude pair.
		Intent i = new Intent(ctx, OSMActivity.class).putExtra("singleMode", true).putExtra("nombres", "Cathedral")
				.putExtra("categorias", "Monuments").putExtra("coordenadas", new double[] { 42.8806, -8.5446 })
				.putExtra("idsAttractions", new int[] { 1 }).putExtra("fotos", new String[] { null }).putExtra("zoomLevel", 11);
		OSMActivity o = Robolectric.buildActivity(OSMActivity.class, i).setup().get();
		MapTileProviderBase tiles = null;
		for (Overlay ov : ((MapView) o.findViewById(R.id.osm_mapview)).getOverlays()) {
			if (ov instanceof TilesOverlay) {
				// TilesOverlay keeps its provider in a private field, read here by reflection. A
				// renamed field makes getDeclaredField throw NoSuchFieldException, and if no
				// TilesOverlay is found, tiles stays null.
				Field f = TilesOverlay.class.getDeclaredField("mTileProvider");
				f.setAccessible(true);
				tiles = (MapTileProviderBase) f.get(ov);
			}
		}
		MapTile tile = new MapTile(11, 975, 753);
		// Tiles load asynchronously and getMapTile gives null until a tile is ready, so the test
		// polls up to 200 times 25 ms apart (about 5 s), idling the main looper each round.
		for (int n = 0; n < 200 && tiles.getMapTile(tile) == null; n++) {
			Thread.sleep(25);
			idle();
		}
		assertNotNull(tiles.getMapTile(tile));
		// The tile at 0,0 of the same zoom level must not resolve.
		assertNull(tiles.getMapTile(new MapTile(11, 0, 0)));
	}

	@Test
	public void theIndoorMapShowsItsMarkersAndSwitchesToTheNextMap() throws Exception {
		SlidingMenuFragmentActivity a = openMenuItem("indoor_maps");
		GeneralMapsFragment f = content(a, GeneralMapsFragment.class);
		// Maps not tied to an attraction are the general indoor maps; switching needs at least
		// two.
		List<String> maps = column("SELECT _id FROM map WHERE fk_attraction IS NULL OR fk_attraction=0");
		assertTrue(maps.size() > 1);
		// The container holds the map image first, then one view per marker.
		RelativeLayout markers = (RelativeLayout) f.getView().findViewById(R.id.relative_marker);
		// The map image, then one pin per marker.
		assertEquals(column("SELECT COUNT(*) FROM marker WHERE fk_map=?", maps.get(0)).get(0), String.valueOf(markers.getChildCount() - 1));

		// The switch item moves to the next map, whose marker views replace the first map's.
		assertTrue(shadowOf(a).clickMenuItem(R.id.switch_submenu_markers));
		assertEquals(column("SELECT COUNT(*) FROM marker WHERE fk_map=?", maps.get(1)).get(0), String.valueOf(markers.getChildCount() - 1));
		// Child 1 is the first pin; its dialog button should open the attraction of the map's
		// first marker row.
		markers.getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_att_marker).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(column("SELECT fk_attraction FROM marker WHERE fk_map=?", maps.get(1)).get(0),
				String.valueOf(detail.getIntExtra("id", 0)));
	}

	@Test
	public void anAttractionsIndoorMapKeepsItsLevelOnReturnAndFollowsThePinch() throws Exception {
		// getInstance is called first so the app's database is set up at guidePath before the raw
		// connection writes to it.
		aGuideDatabase.getInstance(ctx);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(guidePath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO map VALUES (4, 'maps/floor_2.png', 2, 4)"); // a second floor, without markers
		db.close();
		// The detail of attraction 4 offers its indoor maps option, which starts
		// LocalIndoorMapsSherlockActivity.
		ActivityController<AttractionDetailFragmentActivity> detail = openDetail(4, "Museum of Fine Arts");
		chooseOption(detail.get(), BundleParams.ID_INDOOR_MAPS);
		Intent toMaps = shadowOf(detail.get()).getNextStartedActivity();
		ActivityController<LocalIndoorMapsSherlockActivity> c = Robolectric.buildActivity(LocalIndoorMapsSherlockActivity.class, toMaps).setup();
		RelativeLayout markers = (RelativeLayout) c.get().findViewById(R.id.relative_marker);
		assertEquals(2, markers.getChildCount()); // the map and its marker
		// next moves to the added floor, which has no markers, so only the map view remains.
		c.get().findViewById(R.id.next).performClick();
		assertEquals(1, markers.getChildCount());
		// This lifecycle pass must keep the selected floor rather than going back to the first
		// one.
		c.pause().stop().restart().start().resume(); // back from the settings
		assertEquals(1, markers.getChildCount());
		// The title ends with position and count, here 2 of 2.
		assertTrue(c.get().getTitle().toString().endsWith("(2/2)"));
		c.recreate(); // turned
		// Recreation builds new views, so the container is looked up again.
		markers = (RelativeLayout) c.get().findViewById(R.id.relative_marker);
		assertEquals(1, markers.getChildCount());
		assertTrue(c.get().getTitle().toString().endsWith("(2/2)"));

		View map = markers.getChildAt(0);
		// Width before the pinch; the zoom is expected to scale it.
		int width = map.getLayoutParams().width;
		// The first finger goes down alone, then the second at 100 px, moving to 110 and 120. The
		// spacing grows from 100 to 120, a factor of 1.2, and the width must follow within 2 px.
		pinch(map, MotionEvent.ACTION_DOWN, 0);
		for (float spacing : new float[] { 100, 110, 120 })
			pinch(map, spacing == 100 ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_MOVE, spacing);
		assertEquals(width * 1.2, map.getLayoutParams().width, 2);
	}

	/** A touch event with the first finger at 0,0 and, past ACTION_DOWN, a second one spacing px away. */
	private static void pinch(View v, int action, float spacing) {
		// Only ACTION_DOWN carries one pointer; every later event carries two.
		int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 is at x 0 and finger 1 at x spacing; y stays 0, so spacing is the distance
			// between them.
			coords[i].x = i * spacing;
		}
		// ACTION_POINTER_DOWN carries the index of the finger that went down in its index bits,
		// and shifting 1 into them names finger 1. Other actions are passed unchanged.
		int masked = action == MotionEvent.ACTION_POINTER_DOWN ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
		// Down and event times are 0, meta and button state are 0, precision is 1 on both axes,
		// and device, edge flags, source and flags are 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, masked, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
