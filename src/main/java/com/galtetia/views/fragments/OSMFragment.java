/*
 * Shows one place or a list of places on an osmdroid map, drawing an offline tile archive over the
 * default online tiles, with one marker overlay per place and an optional marker for the user.
 * Everything is driven by the arguments bundle: single mode reads the scalar "nombres",
 * "categorias" and "coordenadas", while list mode reads parallel arrays indexed together with
 * "fotos" and "idsAttractions". onCreateView restores state from the activity's retained OSMInfo
 * or from the bundle, builds the map and markers, and while the static finish flag is false shows
 * a progress dialog watched by a polling thread. That thread runs run() and posts to handler to
 * close the dialog on the UI thread. The menu can replace this fragment with a GoogleMapsFragment
 * carrying the same data, and cleanOSMFragment drops every reference on destroy or before that
 * switch.
 */
package com.galtetia.views.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.handlechanges.OSMInfo;
import com.galtetia.makeapp.R;
import com.galtetia.osmdroid.ExtendedItemizedIconOverlay;
import com.galtetia.osmdroid.MapTileProviderArrayExtended;
import com.galtetia.osmdroid.MyItemGestureListener;
import com.galtetia.osmdroid.MyTileSource;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class OSMFragment extends SherlockFragment implements Runnable {
	/**
	 * Keys written by onSaveInstanceState and read back in onActivityCreated.
	 */
	private static final String BUNDLE_SCROLLX = "scrollx";
	private static final String BUNDLE_SCROLLY = "scrolly";
	private static final String BUNDLE_ZOOM = "zoom";
	private static final int INICIO_ZOOM = 17;
	/**
	 * Dialog id used by showDialog and dismissDialog, and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	
	/**
	 * Static, so it is shared by every instance and by the polling thread; once set true, later
	 * instances in the same process skip the progress dialog.
	 */
	private static volatile boolean finish;
	/**
	 * Also static: the last zoom survives across instances and is the value the DPAD keys step
	 * from.
	 */
	private static int zoomValue = INICIO_ZOOM;

	private RelativeLayout linRoot;
	private MapView mapView;
	private AdView adView;
	private MapController mapController;
	private GeoPoint point;
	private GeoPoint center;
	
	private Bundle bundle;
	private Drawable drawable;
	private Drawable drawableUser;
	private Thread t;	
	private Preferences prefs;
	/**
	 * Built on the thread that creates the fragment, so the message sent by stopDialog from the
	 * polling thread is handled there, where the dialog may be dismissed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing())
				getSherlockActivity().dismissDialog(PROGRESS_DIALOG);

			// Drops any pending posts of this fragment as a Runnable.
			if (handler != null)
				handler.removeCallbacks(OSMFragment.this);

			if(mapView != null) mapView.requestFocus();
		}
	};

	private ProgressDialog progressDialog;
	private aGuideDatabase bd;
	/**
	 * Copy of the "singleMode" argument; true means one place from "coordenadas", false means the
	 * parallel arrays.
	 */
	private boolean mode;
	private boolean sateliteMode;
	private ABSAdManagerListener adListener;
	/**
	 * Recomputed from the host activity in every onPrepareOptionsMenu, so the setter's value only
	 * lasts until the menu is next prepared.
	 */
	private boolean noShowMenu = true;

	public static OSMFragment newInstance(Bundle bundle) {
		OSMFragment f = new OSMFragment();
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Retaining the instance keeps fields across configuration changes, and the options-menu flag
	 * makes onPrepareOptionsMenu and onOptionsItemSelected run.
	 */
	public OSMFragment() {
		super();
		this.setHasOptionsMenu(true);
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView and drawMarkers read this unguarded, so the fragment must be created with
		// arguments, as newInstance does.
		this.bundle = (getArguments() != null) ? getArguments() : null;
	}
	
	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		linRoot = (RelativeLayout) inflater.inflate(R.layout.osmmaps_viewer,null);
		prefs = Preferences.getInstance(getSherlockActivity());
		bd = aGuideDatabase.getInstance(getSherlockActivity());

		// Non-null when the activity kept an OSMInfo across a configuration change; then the
		// thread, handler, zoom and points come from it instead of the bundle.
		OSMInfo gmiAux = (OSMInfo) getSherlockActivity().getLastNonConfigurationInstance();
		mode = bundle.getBoolean("singleMode");

		if (gmiAux != null) {
			this.t = gmiAux.getThread();
			changeState(gmiAux.isChangeState());
			zoomValue = gmiAux.getZoom();
			sateliteMode = gmiAux.isSateliteMode();
			this.handler = gmiAux.getHandler();
			point = gmiAux.getPoint();
			center = gmiAux.getCenter();
		} else {
			changeState(false);
			sateliteMode = false;
			// Bundle.getInt returns 0 when "zoomLevel" is absent.
			zoomValue = bundle.getInt("zoomLevel");

			// Single mode centres on the place itself, list mode on the user's "usuario" position;
			// both arrays hold latitude at index 0 and longitude at 1.
			if (mode) {
				point = new GeoPoint(setCoordE6(bundle.getDoubleArray("coordenadas")[0]),
									 setCoordE6(bundle.getDoubleArray("coordenadas")[1]));
			} else {
				point = new GeoPoint(setCoordE6(bundle.getDoubleArray("usuario")[0]),
									 setCoordE6(bundle.getDoubleArray("usuario")[1]));
			}

			center = point;
		}

		mapView = (MapView) linRoot.findViewById(R.id.osm_mapview);
		if (mapView == null) {
			Log.v("OSM", "mapView = null");
		}
		mapController = mapView.getController();
		mapController.setZoom(zoomValue);
		mapController.setCenter(center);
		
		// Needs mapView already assigned, because the archive provider is wired to the map's
		// tile-request handler.
		initOSMDataTile();
		mapView.setBuiltInZoomControls(true);
		
		ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(getSherlockActivity());
		mScaleBarOverlay.enableScaleBar();
		mapView.getOverlayManager().add(mScaleBarOverlay);
		
		mapView.setMultiTouchControls(true);

		// The same preference also gates the Google Maps switch; when false the map does not
		// download tiles.
		if (prefs.getStatus()) {
			mapView.setUseDataConnection(true);
		} else {
			mapView.setUseDataConnection(false);
		}

		// The drawables must be loaded before drawMarkers, since each marker is given them.
		loadDot();
		loadUser();
		initDialog();

		if (!finish) {
			getSherlockActivity().showDialog(PROGRESS_DIALOG);
			initThread();
		}
		
		drawMarkers();
		changeState(true);
		return linRoot;
	}
	
	/**
	 * Opens the file at the SD maps path plus the database's local map path as a tile archive
	 * served as "map" tiles, zoom 11 to 17, 256 px PNG. If the file is missing, the provider list
	 * stays empty and the tile source stays null, but the overlay is still added.
	 */
	private void initOSMDataTile(){
        final List<String> overlayArchiveResources = new ArrayList<String>(1);
        overlayArchiveResources.add(AssetsUtils.getSDOSMapsPath(getSherlockActivity()) + bd.getLocalMapPath());
       
    	final List<MapTileModuleProviderBase> overlayFileProvider = new ArrayList<MapTileModuleProviderBase>(2);
    	MyTileSource overlayFileTileSource = null;

        {
			final IArchiveFile[] overlayFileArchive = new IArchiveFile[1];
			for (final String resourcePath : overlayArchiveResources) {
				final File overlayFile = new File(resourcePath);
				if ( overlayFile.exists()) {
					overlayFileArchive[0] = ArchiveFileFactory.getArchiveFile(overlayFile);
					overlayFileTileSource = new MyTileSource("map", null, 11, 17, 256,".png");
					overlayFileProvider.add(new MapTileFileArchiveProvider(new SimpleRegisterReceiver(getSherlockActivity().getApplicationContext()),
														overlayFileTileSource,
														overlayFileArchive));
				}
			}
        }

        MapTileModuleProviderBase[] overlayFileProvider2 = new MapTileModuleProviderBase[overlayFileProvider.size()];
		MapTileProviderArray overlayFileProviderArray1 = new MapTileProviderArrayExtended(
				overlayFileTileSource, null, overlayFileProvider.toArray(overlayFileProvider2));
		// Lets the map redraw when tiles from the archive finish loading.
		overlayFileProviderArray1.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
			final TilesOverlay overlayFileOverlay1 = new TilesOverlay(overlayFileProviderArray1,getSherlockActivity().getApplicationContext());
			//need to turn off the loading color rectangle
			overlayFileOverlay1.setLoadingBackgroundColor(Color.TRANSPARENT);
			mapView.getOverlayManager().add(overlayFileOverlay1);     
			 
			// MAPNIK is the base layer drawn beneath the archive overlay.
			mapView.setTileSource(TileSourceFactory.MAPNIK);		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saves scroll offsets and zoom only while a map exists.
		if (mapView != null) {
			outState.putInt(BUNDLE_SCROLLX, mapView.getScrollX());
			outState.putInt(BUNDLE_SCROLLY, mapView.getScrollY());
	        outState.putInt(BUNDLE_ZOOM, mapView.getZoomLevel());
		}
		
		super.onSaveInstanceState(outState);
	}

	public void onActivityCreated(Bundle savedInstanceState){
	   this.setRetainInstance(true);
       // A saved value of 0 counts as absent: zoom 0 is not restored, and a scroll such as (0,
       // 512) is skipped because both offsets must be non-zero.
       if (mapView != null && savedInstanceState != null) {
           if (savedInstanceState.getInt(BUNDLE_ZOOM) != 0) {
               mapView.getController().setZoom(savedInstanceState.getInt(BUNDLE_ZOOM));
           }

           if (savedInstanceState.getInt(BUNDLE_SCROLLX) != 0 && savedInstanceState.getInt(BUNDLE_SCROLLY) != 0) {
               mapView.scrollTo(savedInstanceState.getInt(BUNDLE_SCROLLX), savedInstanceState.getInt(BUNDLE_SCROLLY));
           }
       }
       
       super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Closes the dialog, cancels pending posts of this Runnable, unbinds the view tree's
	 * drawables, then releases all references.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog.isShowing())
			getSherlockActivity().dismissDialog(PROGRESS_DIALOG);

		if (handler != null)
			handler.removeCallbacks(this);

		unbindDrawables(linRoot);
		cleanOSMFragment();
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Polls the static flag every 500 ms; an interrupt is only logged and the loop keeps polling,
	 * so the thread ends only when finish becomes true.
	 */
	public void run() {
		while (!finish) {
			try {
				Thread.sleep(500L);		
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		stopDialog();
	}

	/**
	 * Loads the pushpin once and keeps it while the instance is retained; cleanOSMFragment nulls
	 * it.
	 */
	private void loadDot() {
		if (this.drawable == null) {
			this.drawable = getResources().getDrawable(R.drawable.pushpin_small);
		}
	}
	
	private void loadUser() {
		if(this.drawableUser == null){
			this.drawableUser = getResources().getDrawable(R.drawable.manshadow_small);
		}
	}
	
	/**
	 * Returns the shared progress dialog with the loading text for PROGRESS_DIALOG, and null for
	 * any other id.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			this.progressDialog.setMessage(getResources().getString(R.string.loadPlaces));
			dialog = this.progressDialog;
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}
	
	/**
	 * Created once; it cannot be cancelled by the user, so only handler or onDestroy closes it.
	 */
	private void initDialog(){
		if(this.progressDialog == null){
			this.progressDialog = new ProgressDialog(getSherlockActivity());
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
	}
	
	/**
	 * Starts a thread only if none exists yet, whether created here or restored from OSMInfo.
	 */
	private void initThread(){
		if(this.t == null){
			this.t = new Thread(this);
			this.t.start();
		}
	}

	//Markers
	public void addItem(int pos, String titulo, double lat, double lon, String cat) {
		// Each place gets its own overlay holding one item, so its listener can carry that place's
		// photo and attraction id; pos must be a valid index into "fotos" and "idsAttractions".
		OverlayItem overlayItem;
		overlayItem = new OverlayItem(titulo, cat,
				new GeoPoint(setCoordE6(lat), setCoordE6(lon)));
		overlayItem.setMarker(drawable);

		ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener = new MyItemGestureListener<OverlayItem>(getSherlockActivity(), 
																													bundle.getStringArray("fotos")[pos],
																													bundle.getBoolean("singleMode"),
																													bundle.getIntArray("idsAttractions")[pos],
																													mapController);
		// the overlay
		final List<OverlayItem> pList = new ArrayList<OverlayItem>();
		pList.add(overlayItem); 
		
		// create the overlay with the theme
		ExtendedItemizedIconOverlay<OverlayItem> markerOverlay = new ExtendedItemizedIconOverlay<OverlayItem>(getSherlockActivity().getApplicationContext(), pList, pOnItemGestureListener);

		mapView.getOverlayManager().add(markerOverlay);
	}
	
	/**
	 * Puts the user figure in its own overlay, with no gesture listener passed.
	 */
	public void addUserItem(double lat, double lon){
		OverlayItem overlayItem = new OverlayItem(null, null,
				new GeoPoint(setCoordE6(lat), setCoordE6(lon)));
		overlayItem.setMarker(drawableUser);
		
		final List<OverlayItem> pList = new ArrayList<OverlayItem>();
		pList.add(overlayItem); 
		
		ExtendedItemizedIconOverlay<OverlayItem> markerOverlay = new ExtendedItemizedIconOverlay<OverlayItem>(getSherlockActivity().getApplicationContext(), pList, null);

		mapView.getOverlayManager().add(markerOverlay);
	}
	//end markers
	
	private int setCoordE6(double coord) {
		// Converts degrees to the integer microdegrees GeoPoint takes, truncating toward zero:
		// 40.4168 gives 40416800 and -3.7038 gives -3703800.
		return (int) (coord * 1E6);
	}
	
	/**
	 * Accepts only 1 to 19 and changes just the stored value; the map is not re-zoomed here.
	 */
	public void setZoom(int zoom){
		if(zoom > 0 && zoom <= 19)
			zoomValue  = zoom;
	}
	
	/**
	 * DPAD up and down move the zoom one level from the stored value; every key event is reported
	 * as handled.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			zoomValue ++;
			mapController.setZoom(zoomValue);
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			zoomValue --;
			mapController.setZoom(zoomValue);
		}

		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Google Maps button switches only when prefs.getStatus() is true, otherwise
		// prefs.messageError() runs; the item counts as handled in both cases.
		boolean ret = false;
		
		switch (item.getItemId()) {
			case R.id.google_maps_button_osmviewer:
				if(prefs != null){
					if(prefs.getStatus()){
						loadGoogleMaps();
					}else{
						prefs.messageError();
					}
				}
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}
	
	//Rellena el menu de opciones
		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			// The menu is cleared and re-inflated on each preparation, and slider_options is
			// hidden unless the host is AttractionDetailFragmentActivity.
			menu.clear();
			// Inflate the menu; this adds items to the action bar if it is present.
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_attraction_osm, menu);
			
			FragmentActivity fa = getSherlockActivity();
			
			if(fa instanceof AttractionDetailFragmentActivity){
				noShowMenu = false;
			}else{
				noShowMenu = true;
			}
			
			if(noShowMenu && menu.findItem(R.id.slider_options) != null){
				menu.findItem(R.id.slider_options).setVisible(false);
			}
		}
	
	/**
	 * In list mode, the loop length comes from "nombres", so "latitudes", "longitudes",
	 * "categorias", "fotos" and "idsAttractions" must be at least as long; "muneco" adds the user
	 * marker from "usuario".
	 */
	private void drawMarkers(){
		if (mode) {
			addItem(0, bundle.getString("nombres"), 
						bundle.getDoubleArray("coordenadas")[0],
						bundle.getDoubleArray("coordenadas")[1], 
						bundle.getString("categorias"));
		} else {
			for (int i = 0; i < bundle.getStringArray("nombres").length; i++) {
				addItem(i,
						bundle.getStringArray("nombres")[i], 
						bundle.getDoubleArray("latitudes")[i],
						bundle.getDoubleArray("longitudes")[i], 
						bundle.getStringArray("categorias")[i]);
			}
		}
	
		if(bundle.getBoolean("muneco")){
			addUserItem(bundle.getDoubleArray("usuario")[0], 
					 	bundle.getDoubleArray("usuario")[1]);
		}
	}
	
	/**
	 * Hands dismissal to handler; the polling thread calls this once it leaves its loop.
	 */
	private synchronized void stopDialog(){
		if (handler != null)
			handler.sendEmptyMessage(0);
	}
	
	private synchronized void changeState(boolean state){
		OSMFragment.finish = state;
	}
	
	/**
	 * Walks the view tree depth first, detaching background callbacks, then removing each group's
	 * children after its children are processed.
	 */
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

	/**
	 * Copies the arguments into a new bundle, using the current map zoom or 17 if no map exists;
	 * "usuario" is copied only in list mode.
	 */
	private void loadGoogleMaps() {
		Bundle mapsBundle = new Bundle();

		mapsBundle.putIntArray("idsAttractions", bundle.getIntArray("idsAttractions"));
		mapsBundle.putStringArray("fotos", bundle.getStringArray("fotos"));
		mapsBundle.putBoolean("singleMode", bundle.getBoolean("singleMode"));
		mapsBundle.putBoolean("muneco", bundle.getBoolean("muneco"));
		
		if (mapView != null) {
			mapsBundle.putInt("zoomLevel", mapView.getZoomLevel());
		} else {
			mapsBundle.putInt("zoomLevel", INICIO_ZOOM);
		}

		if (bundle.getBoolean("singleMode")) {
			mapsBundle.putString("nombres", bundle.getString("nombres"));
			mapsBundle.putString("categorias",bundle.getString("categorias"));
			mapsBundle.putDoubleArray("coordenadas", bundle.getDoubleArray("coordenadas"));
		} else {
			mapsBundle.putStringArray("nombres",bundle.getStringArray("nombres"));
			mapsBundle.putStringArray("categorias",bundle.getStringArray("categorias"));
			mapsBundle.putDoubleArray("latitudes",bundle.getDoubleArray("latitudes"));
			mapsBundle.putDoubleArray("longitudes",bundle.getDoubleArray("longitudes"));
			mapsBundle.putDoubleArray("usuario", bundle.getDoubleArray("usuario"));
		}

		FragmentActivity fa = getSherlockActivity();
		GoogleMapsFragment googleMapsDetail = GoogleMapsFragment.newInstance(mapsBundle);
		
		// A sliding-menu host first gets a simulated back key, while an attraction-detail host has
		// this fragment released first; any other host gets no new fragment.
		if(fa instanceof SlidingMenuFragmentActivity){
			((SlidingMenuFragmentActivity)fa).onKeyDown(KeyEvent.KEYCODE_BACK, null);
			addFragment(googleMapsDetail);
		}else if(fa instanceof AttractionDetailFragmentActivity){
			cleanOSMFragment();
			addFragment(googleMapsDetail);
		}
	}
	
	/**
	 * Sliding-menu hosts add the fragment as content, attraction-detail hosts switch to it, and
	 * other hosts are left unchanged.
	 */
	private void addFragment(Fragment fragment){
		FragmentActivity fa = getSherlockActivity();

		if(fa instanceof SlidingMenuFragmentActivity){
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) fa;
			fca.addContent(fragment);
		}else if(fa instanceof AttractionDetailFragmentActivity){
			AttractionDetailFragmentActivity fca = (AttractionDetailFragmentActivity) fa;
			fca.switchContent(fragment);
		}
	}
	
	/**
	 * Releases the map, its overlays, arguments, drawables, ad objects and preferences; the stored
	 * thread is only dereferenced, not stopped, and ends on its own once finish is true.
	 */
	public void cleanOSMFragment(){
		mapController = null;
		point = null;
		center  = null;
		
		if(mapView != null){
			mapView.getOverlayManager().onDetach(mapView);
			mapView.getOverlayManager().clear();
			mapView = null;
		}
		
		bundle = null;
		drawable = null;
		t = null;
		
		if(adView != null) adView.destroy();
		adView = null;
		if(adListener != null) adListener.clearAdListener();
		adListener  = null;
		
		prefs = null;
		bd = null;
		drawable = null;
		drawableUser = null;
	}
}
