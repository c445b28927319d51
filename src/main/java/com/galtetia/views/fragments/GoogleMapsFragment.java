/*
 * Shows a Google Maps v2 map in a retained fragment. Everything it shows comes from an arguments
 * Bundle: either one attraction ("singleMode") or parallel arrays of names, categories and
 * coordinates. onCreateView reads that Bundle, or state kept across a configuration change, then
 * positions the camera, draws the markers and sets a click listener that opens a custom dialog
 * with an icon, a street view launcher and a detail button. A background thread polls the static
 * finish flag and, once it is set, messages the Handler, which dismisses the progress dialog. The
 * options menu toggles satellite mode or copies the Bundle into a new OSMFragment that replaces
 * this one in the hosting activity.
 */
package com.galtetia.views.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.handlechanges.GoogleMapsInfo;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.AttractionItem;
import com.galtetia.store.Preferences;

import java.util.Vector;

/**
 * 
 * This fragment shows GoogleMaps and puts attraction on it. It requires a Bundle with all information
 * to show attractions on the map.
 *
 */
public class GoogleMapsFragment extends SherlockFragment implements Runnable {

	/* PRIVATE CONSTANTS OF APPLICATION OVERLAY */
	private static final int INICIO_ZOOM = 17;
	/**
	 * Cap on markers drawn in list mode: drawMarkers cuts the arrays to this length, so with 80
	 * names only the first 50 are placed.
	 */
	private static final int MAX_ITEMOVERLAY_SIZE = 50;

	/* Some final parameter needed for Google Maps V2 */
	private final int ORIENTACION = 0;
	/**
	 * Bearing and tilt of the initial camera and of the marker click listener's camera.
	 */
	private final int ANGULO_CAMARA = 50;

	/* PROGRESS DIALOG */
	private static final int PROGRESS_DIALOG = 0;

	/* Loading thread state */
	private static volatile boolean finish;

	/* Current Base point and center */
	private GeoPoint point, center;
	/**
	 * point and center are only assigned from retained GoogleMapsInfo; pointLL and centerLL drive
	 * the camera target and the "my position" marker.
	 */
	private LatLng pointLL, centerLL;

	/* Current Points with all markers */
	private Vector<MarkerOptions> markers;
	/**
	 * Holds marker titles in the same order as markers, so an index found by title in
	 * showDialogMarker also indexes the "fotos" array.
	 */
	private Vector<String> iconPosition;

	/* Current level of zoom controller */
	private static int zoomValue = INICIO_ZOOM;

	/* Dialogs needed in GoogleMaps */
	private ProgressDialog progressDialog;
	/**
	 * Built once per view creation in initDialogMarker and reused; showDialogMarker looks up its
	 * child views again on every call.
	 */
	private Dialog dialogMarker;

	private TextView attCategoryDialog, attTextDialog;
	private ImageView attIcon;
	/**
	 * Filled by showDialogMarker each time a marker is tapped; the detail button is hidden when
	 * noMoreInfo is true.
	 */
	private ImageButton attButton, attButtonStreetView;

	/* Map reference reference and drawable with iconPosition */
	private static View view;
	private Drawable drawable;
	/**
	 * Resource id used as the icon of every attraction marker; loadDot sets it together with
	 * drawable.
	 */
	private int iconMap;
	/**
	 * Stays null when the map fragment cannot supply a map; onCreateView then skips all drawing.
	 */
	private GoogleMap mapView;

	/* Bundle with all informacion of markers and itemized */
	private Bundle bundle;

	/* Ads admob view */
	private AdView adView;

	/* My personal database reference and non markers variable */
	private Preferences prefs;
	/**
	 * Used by the marker listener to match tapped titles to attraction ids; the listener fetches
	 * it again if it is null.
	 */
	private aGuideDatabase bd;

	/* Map type, mode and street view intent */
	private boolean sateliteMode;
	/**
	 * mode and noMoreInfo both come from "singleMode": mode picks single or list drawing and
	 * bundle keys, noMoreInfo hides the detail button.
	 */
	private boolean mode, noMoreInfo;
	/**
	 * One intent reused for street view; each click replaces its data URI before starting it.
	 */
	private Intent streetViewIntent;
	
	/**
	 * onPrepareOptionsMenu recomputes this from the hosting activity type, so a value passed to
	 * the setter lasts only until the menu is prepared again.
	 */
	private boolean noShowMenu = true;

	/* Runnable thread reference */
	private Thread t;
	/**
	 * Runs on the thread that created the fragment. It gets the empty message sent by stopDialog
	 * after run() stops polling, closes the managed progress dialog and removes any posted
	 * callbacks of this Runnable.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing())
				getSherlockActivity().dismissDialog(PROGRESS_DIALOG);
			if (handler != null)
				handler.removeCallbacks(GoogleMapsFragment.this);
		}
	};

	/**
	 * The Bundle becomes the fragment arguments, which onCreate copies into bundle; every key read
	 * later (singleMode, zoomLevel, coordenadas, usuario and so on) must be present.
	 */
	public static GoogleMapsFragment newInstance(Bundle ibundle) {
		GoogleMapsFragment f = new GoogleMapsFragment();
		f.setArguments(ibundle);
		return f;
	}

	/**
	 * Constructor without parameters. Enables the options menu and retains
	 * the instance
	 */
	public GoogleMapsFragment() {

		/* GoogleMaps state and management bundle */
		setHasOptionsMenu(true);
		// A retained instance keeps its fields (bundle, thread, dialogs) when the activity is
		// recreated; the static view and finish persist across instances as well.
		setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView reads bundle with no null check, so newInstance must always be given a
		// Bundle.
		bundle = getArguments() != null ? getArguments() : null;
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
		// The static view can still be attached to the parent of an earlier creation; detaching it
		// first lets it be returned and added again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		// Inflation can throw when the map fragment id already exists; the exception is swallowed
		// and the previous static view is reused.
		try {
			view = inflater.inflate(R.layout.googlemaps_v2_viewer, container,
					false);
		} catch (InflateException e) {
			/* map is already there, just return view as it is */
		}

		/* Instance preferences and database */
		prefs = Preferences.getInstance(getSherlockActivity());
		bd = aGuideDatabase.getInstance(getSherlockActivity());
		streetViewIntent = new Intent(Intent.ACTION_VIEW);
		noMoreInfo = bundle.getBoolean("singleMode");

		/* Instance an OnRetain if there is a configured change */
		GoogleMapsInfo gmiAux = (GoogleMapsInfo) getSherlockActivity()
				.getLastNonConfigurationInstance();

		/* With this variable we configure the elements that we show */
		mode = bundle.getBoolean("singleMode");

		/* Recovery of state and init the current google maps */
		if (gmiAux != null) {
			// Restoring from GoogleMapsInfo reuses the running loader thread, its handler, the
			// saved zoom and the map type. pointLL and centerLL are not assigned in this branch
			// and keep whatever the fields already hold.
			t = gmiAux.getThread();
			changeState(gmiAux.isChangeState());
			zoomValue = gmiAux.getZoom();
			sateliteMode = gmiAux.isSateliteMode();
			handler = gmiAux.getHandler();
			point = gmiAux.getPoint();
			center = gmiAux.getCenter();
		} else {
			// Fresh start: loading is not finished, the map type is normal and zoom comes from
			// "zoomLevel". Single mode centers on "coordenadas", list mode on "usuario", both
			// [lat, lng] arrays; for example {40.4, -3.7} gives LatLng(40.4, -3.7).
			changeState(false);
			sateliteMode = false;
			zoomValue = bundle.getInt("zoomLevel");
			if (mode)
				pointLL = new LatLng(
						bundle.getDoubleArray("coordenadas")[0],
						bundle.getDoubleArray("coordenadas")[1]);
			else
				pointLL = new LatLng(bundle.getDoubleArray("usuario")[0],
						bundle.getDoubleArray("usuario")[1]);
			centerLL = pointLL;
		}

		// getMap can return null; in that case the whole drawing block is skipped and only the
		// view is returned.
		mapView = ((SupportMapFragment) getFragmentManager()
				.findFragmentById(R.id.google_map)).getMap();

		/* Construct a frame layout for google maps */
		if (mapView != null) {
			if (sateliteMode)
				mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			else
				mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			/* Zoom to start google maps viewer */
			CameraPosition camPos = new CameraPosition.Builder().target(centerLL)
					.zoom(zoomValue).bearing(ORIENTACION)
					.tilt(ANGULO_CAMARA).build();
			// The camera is animated to centerLL with the current zoomValue, fixed bearing and
			// fixed tilt.
			CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
			mapView.animateCamera(camUpd);

			/* Drawing google maps elements */
			loadDot();
			// loadDot has just set iconMap, which drawMarkers needs. initDialog must run before
			// showDialog because onCreateDialog reads progressDialog.
			initDialog();

			/* We start with the thread for elements loading if its needed */
			if (!finish) {
				// The progress dialog is shown only while finish is false; initThread starts the
				// poller only when no thread exists.
				getSherlockActivity().showDialog(PROGRESS_DIALOG);
				initThread();
			}

			drawMarkers();
			listenerMarcadores();

			/* Inits dialogMarker */
			initDialogMarker();
			// Setting finish after drawing lets the polling thread exit on its next 500 ms check
			// and dismiss the progress dialog through the handler.
			changeState(true);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setRetainInstance(true);
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Built without a title bar and cancelable, so back or an outside tap closes it.
	 */
	private void initDialogMarker() {
		// Build Dialog
		dialogMarker = new Dialog(getSherlockActivity());
		dialogMarker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogMarker.setContentView(R.layout.customized_marker_dialog);
		dialogMarker.setCancelable(true);
	}

	private void showDialogMarker(String titulo, String text, Drawable d,
			final LatLng puntoItem, final int idAttraction) {

		/* We instance drawable matrix for attractions */
		attCategoryDialog = (TextView) dialogMarker
				.findViewById(R.id.category_att_marker);
		attTextDialog = (TextView) dialogMarker
				.findViewById(R.id.title_att_marker);
		attIcon = (ImageView) dialogMarker
				.findViewById(R.id.icon_att_marker);
		attButton = (ImageButton) dialogMarker
				.findViewById(R.id.button_att_marker);
		attButtonStreetView = (ImageButton) dialogMarker
				.findViewById(R.id.button_att_street_view);

		// Set Data to dialog component
		attCategoryDialog.setText(text);
		// The title is upper-cased only for display; the raw titulo is still used for the icon
		// lookup.
		attTextDialog.setText(titulo.toUpperCase());

		// We need to load photos from Internet with framework
		if (prefs.getStatus()) {
			if (!mode) {
				// Linear search by title, keeping index 0 when nothing matches and the first hit
				// when titles repeat; with titles [A, B, C] and titulo B it loads foto[1].
				int indexIcon = 0;
				for (int i = 0; i < iconPosition.size(); i++) {
					if (iconPosition.get(i).equals(titulo)) {
						indexIcon = i;
						break;
					}
				}
				String foto[] = bundle.getStringArray("fotos");
				ExternalBitmapWorkerTask.loadIcon(getSherlockActivity(),
						attIcon, foto[indexIcon], MemoryCache.getInstance(
								getSherlockActivity()).getMemoryCache());
			} else {
				// In single mode there is one attraction, so its photo is always foto[0].
				String foto[] = bundle.getStringArray("fotos");
				ExternalBitmapWorkerTask.loadIcon(getSherlockActivity(),
						attIcon, foto[0], MemoryCache.getInstance(
								getSherlockActivity()).getMemoryCache());
			}
		} else {
			attIcon.setImageDrawable(d);
		}

		/* Listener for streetView button resource */
		attButtonStreetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogMarker.dismiss();
				
				// The street view URI uses the tapped marker's coordinates; the cbp suffix is
				// passed through unchanged.
				streetViewIntent.setData(Uri.parse("google.streetview:cbll="
						+ puntoItem.latitude + "," + puntoItem.longitude
						+ "&cbp=1,180,,0,1.0"));

				// startActivity throws when no installed app handles the URI; the error is only
				// logged and the dialog has already been dismissed.
				try {
					getSherlockActivity().startActivity(streetViewIntent);
				} catch (Exception e) {
					Log.e("ERROR MAPS", e.toString());
				}
			}
		});
		
		/* Listener for attraction data button, to show attraction elements */
		if(noMoreInfo)
			attButton.setVisibility(View.GONE);
		else
			attButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					loadAttraction(idAttraction);
				}
			});

		dialogMarker.show();
	}

	/**
	 * Opens AttractionDetailFragmentActivity with the attraction id as its only extra.
	 */
	public void loadAttraction(int idAttraction) {
		// New bundle for intent
		Bundle bundle = new Bundle();
		bundle.putInt("id", idAttraction);

		// Intent to detail Activity
		Intent intent = new Intent(getSherlockActivity()
				.getApplicationContext(),
				AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Init the drawable dot for Google Maps viewer
	 */
	private void loadDot() {
		// The resource is looked up once per instance; cleanGoogleMapsFragment clears drawable, so
		// the next loadDot loads it again.
		if (drawable == null) {
			drawable = getResources().getDrawable(R.drawable.pushpin);
			iconMap = R.drawable.pushpin;
		}
	}

	/**
	 * Returns the ProgressDialog shown while the places are loading
	 */
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS_DIALOG is handled; any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog.setMessage(getResources().getString(
					R.string.loadPlaces));
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Configure progressDialog elements style
	 */
	private void initDialog() {
		if (progressDialog == null) {
			// Not cancelable, so only the handler or onDestroy closes it.
			progressDialog = new ProgressDialog(getSherlockActivity()
					.getApplicationContext());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
	}

	/**
	 * 
	 * Init the thread if it is not start and the activity is destroy
	 */
	private void initThread() {
		// A poller is started when none exists or the previous one has already ended, so one
		// instance runs at most one thread at a time; cleanGoogleMapsFragment nulls it.
		if (t == null || !t.isAlive()) {
			t = new Thread(this);
			t.start();
		}
	}

	/**
	 * Set a new level for the zoom if it is with permit of Google Maps viewer
	 * that it will be checked.
	 * 
	 * @param zoom
	 *            content new zoom level
	 */
	public void setZoom(int zoom) {
		// Accepts levels 1 to 19 and ignores 0, negatives or 20; dispatchKeyEvent changes
		// zoomValue directly and does not use this check.
		if (zoom > 0 && zoom <= 19)
			zoomValue = zoom;
	}

	/**
	 * Capture D-pad up and down keys to zoom the map in and out
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Each up or down press moves the zoom by one level and jumps the camera there without
		// animation. The method returns true for every key code.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			zoomValue++;
			CameraUpdate camUpd1 = CameraUpdateFactory.zoomTo(zoomValue);
			mapView.moveCamera(camUpd1);
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			zoomValue--;
			CameraUpdate camUpd1 = CameraUpdateFactory.zoomTo(zoomValue);
			mapView.moveCamera(camUpd1);
		}
		return true;
	}

	/**
	 * Heart of thread, waits until loading is finished and then stops the
	 * dialog
	 */
	public void run() {
		// Checks the static flag that changeState sets every 500 ms; an interrupt is printed and
		// polling goes on.
		while (finish != true) {
			// do while it is false, perhaps the activity is close
			try {
				Thread.sleep(500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Runs on the polling thread; stopDialog only sends a message, and the handler does the
		// dismissal.
		stopDialog();
	}

	/**
	 * Sets the listener that shows the attraction dialog when a marker is
	 * clicked
	 */
	private void listenerMarcadores() {
		mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				int indexAtt = 0;

				String titulo = marker.getTitle();
				// Markers with no title and the "my position" marker are ignored; returning true
				// still consumes the click.
				if (titulo == null)
					return true;
				
				if (titulo.equals("my position"))
					return true;

				// Loads each id in the default language and compares its title with the tapped
				// one. Items whose id is 0 are skipped, and with no match index 0 is kept.
				// Example: ids [7, 9, 12] with titles [Museum, Park, Bridge]; tapping "Park" gives
				// indexAtt 1 and id 9.
				int[] idAttraction = bundle.getIntArray("idsAttractions");

				if (bd == null)
					bd = aGuideDatabase.getInstance(getSherlockActivity());
				
				for (int i = 0; i < idAttraction.length; i++) {
					AttractionItem aItem = bd
							.getAttractionDataFromNM(idAttraction[i],
									prefs.getDefaultLanguage());
					if (aItem.getId() != 0) {
						if (aItem.getTitulo().equals(titulo)) {
							indexAtt = i;
							break;
						}
					}
				}

				// It prepare the driver with maps elements
				Drawable foto = getSherlockActivity()
						.getResources().getDrawable(R.drawable.iconaguide);

				// Recenters on the tapped marker while keeping the current zoom.
				CameraPosition camPos = new CameraPosition.Builder()
						.target(marker.getPosition())
						.zoom(mapView.getCameraPosition().zoom).bearing(ORIENTACION)
						.tilt(ANGULO_CAMARA).build();
				CameraUpdate camUpd = CameraUpdateFactory
						.newCameraPosition(camPos);

				mapView.animateCamera(camUpd);
				// It show the dialog with the owns information
				showDialogMarker(titulo, marker.getSnippet(), foto,
						marker.getPosition(), idAttraction[indexAtt]);
				return true;
			}
		});
	}

	/**
	 * Build and visualize current markers and elements.
	 */
	private void drawMarkers() {
		if (!mode) {
			markers = new Vector<MarkerOptions>();
			iconPosition = new Vector<String>();
			// The count comes from "nombres" and is capped at MAX_ITEMOVERLAY_SIZE; "latitudes",
			// "longitudes" and "categorias" must be at least as long.
			int totalElements = bundle.getStringArray("nombres").length;
			if (totalElements > MAX_ITEMOVERLAY_SIZE)
				totalElements = MAX_ITEMOVERLAY_SIZE;
			for (int i = 0; i < totalElements; i++) {
				LatLng coord = new LatLng(bundle.getDoubleArray("latitudes")[i],
						bundle.getDoubleArray("longitudes")[i]);
				MarkerOptions marker = new MarkerOptions()
						.position(coord)
						.title(bundle.getStringArray("nombres")[i])
						.snippet(bundle.getStringArray("categorias")[i])
						.icon(BitmapDescriptorFactory.fromResource(iconMap));
				markers.add(marker);
				// Because i always equals the current size, add(i, ...) appends and keeps
				// iconPosition aligned with markers.
				iconPosition.add(i, bundle.getStringArray("nombres")[i]);
			}
			for (int i = 0; i < totalElements; i++)
				mapView.addMarker(markers.get(i));

			// "muneco" adds a user marker at pointLL titled "my position", which the click
			// listener ignores.
			if (bundle.getBoolean("muneco"))
				// Feature that shows other drawble with users position.
				mapView.addMarker(new MarkerOptions()
						.position(pointLL)
						.title("my position")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.manshadow)));

		} else {
			// Single attraction marker from its coordinates
			LatLng coord = new LatLng(bundle.getDoubleArray("coordenadas")[0], bundle.getDoubleArray("coordenadas")[1]);
			// Single mode reads "nombres" and "categorias" as plain strings, not arrays.
			mapView.addMarker(new MarkerOptions()
					.position(coord)
					.title(bundle.getString("nombres"))
					.snippet(bundle.getString("categorias"))
					.icon(BitmapDescriptorFactory.fromResource(iconMap)));

			if (bundle.getBoolean("muneco"))
				mapView.addMarker(new MarkerOptions()
						.position(pointLL)
						.title("my position")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.manshadow)));
		}
	}

	/**
	 * Sends the handler message to destroy dialog elements
	 */
	private synchronized void stopDialog() {
		// Does nothing once cleanGoogleMapsFragment has nulled the handler.
		if (handler != null)
			handler.sendEmptyMessage(0);
	}

	/**
	 * Particular elements to destroy current activity
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				getSherlockActivity().dismissDialog(PROGRESS_DIALOG);
		}

		// findViewById may return null here; unbindDrawables then does nothing.
		unbindDrawables(getSherlockActivity().findViewById(R.layout.googlemaps_v2_viewer));
		cleanGoogleMapsFragment();
	}
	
	@Override
	public void onDestroyView() {
		if (dialogMarker != null && dialogMarker.isShowing())
			dialogMarker.dismiss();
		// Removes the nested SupportMapFragment so a later inflation of the layout does not meet a
		// duplicate map fragment id; any exception is ignored.
		super.onDestroyView();
		 try{
		 SupportMapFragment f = (SupportMapFragment)  
                 getFragmentManager().findFragmentById(R.id.google_map);  
         if (f != null)   
            getFragmentManager().beginTransaction().remove(f).commit();
		 } catch (Exception e) {
			 // Nothing to do
		 }
	}

	/**
	 * To unbind layout resouces, drawables, and removeallviews on ViewGroup if
	 * it is needed
	 * 
	 * @param view
	 */
	private void unbindDrawables(View view) {
		// Depth first: clears background callbacks on every child, then removes the group's
		// children.
		if (view != null) {
			if (view.getBackground() != null)
				view.getBackground().setCallback(null);
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * Handles options menu selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// mode_maps switches between normal and satellite and stores the choice in sateliteMode.
		switch (item.getItemId()) {
		case R.id.mode_maps:
			if (sateliteMode) {
				sateliteMode = false;
				mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else {
				sateliteMode = true;
				mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			return true;
		case R.id.switch_submenu_markers:
			if (bundle != null) {
				Bundle mapsBundle = new Bundle();
				mapsBundle.putIntArray("idsAttractions",
						bundle.getIntArray("idsAttractions"));
				mapsBundle.putStringArray("fotos", bundle.getStringArray("fotos"));
				mapsBundle.putBoolean("singleMode",
						bundle.getBoolean("singleMode"));
				mapsBundle.putBoolean("muneco", bundle.getBoolean("muneco"));
				if (mapView != null) {
					// The float zoom is truncated, so 15.7 is passed on as 15.
					int zoomLevel = (int) mapView.getCameraPosition().zoom;
					mapsBundle.putInt("zoomLevel", zoomLevel);
				} else
					mapsBundle.putInt("zoomLevel", INICIO_ZOOM);
				
				// Single mode copies the scalar keys, while list mode copies the parallel arrays
				// plus "usuario".
				if (bundle.getBoolean("singleMode")) {
					mapsBundle.putString("nombres", bundle.getString("nombres"));
					mapsBundle.putString("categorias",
							bundle.getString("categorias"));
					mapsBundle.putDoubleArray("coordenadas",
							bundle.getDoubleArray("coordenadas"));

				} else {
					mapsBundle.putStringArray("nombres",
							bundle.getStringArray("nombres"));
					mapsBundle.putStringArray("categorias",
							bundle.getStringArray("categorias"));
					mapsBundle.putDoubleArray("latitudes",
							bundle.getDoubleArray("latitudes"));
					mapsBundle.putDoubleArray("longitudes",
							bundle.getDoubleArray("longitudes"));
					mapsBundle.putDoubleArray("usuario", bundle.getDoubleArray("usuario"));
				}

				FragmentActivity fa = getSherlockActivity();
				OSMFragment osmDetail;
				osmDetail = OSMFragment.newInstance(mapsBundle);
				// In a sliding-menu host, a back key press is sent first and the new fragment is
				// added after it. In the detail host, this fragment is cleaned first and the
				// content is switched.
				if (fa instanceof SlidingMenuFragmentActivity) {
					((SlidingMenuFragmentActivity) fa).onKeyDown(KeyEvent.KEYCODE_BACK, null);
					addFragment(osmDetail);
				} else if (fa instanceof AttractionDetailFragmentActivity) {
					cleanGoogleMapsFragment();
					addFragment(osmDetail);
				}
			}
			return true;
		default:
			return false;
		}
	}

	/**
	 * Add optionsMenu to Google Maps screan
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated preparation from stacking duplicate items.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.abs_menu_attraction_googlemap, menu);

		FragmentActivity fa = getSherlockActivity();
		
		if (fa instanceof AttractionDetailFragmentActivity)
			noShowMenu = false;
		else
			noShowMenu = true;

		if (noShowMenu) {
			if (menu.findItem(R.id.slider_options) != null)
				menu.findItem(R.id.slider_options).setVisible(false);

		}
	}

	/**
	 * Host activities of any other type are ignored.
	 */
	private void addFragment(Fragment fragment) {
		FragmentActivity fa = getSherlockActivity();
		if (fa instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) fa;
			fca.addContent(fragment);
		} else if (fa instanceof AttractionDetailFragmentActivity) {
			AttractionDetailFragmentActivity fca = (AttractionDetailFragmentActivity) fa;
			fca.switchContent(fragment);
		}
	}

	/**
	 * Change state of current GoogleMaps fragment, telling if the loading
	 * thread execution is finished or not
	 * 
	 * @param state
	 */
	private synchronized void changeState(boolean state) {
		// finish is static, so the state is shared by every instance and by the polling thread.
		finish = state;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}
	
	/**
	 * Drops all references and destroys the ad view. The handler is nulled, so a later stopDialog
	 * sends nothing; anything built from bundle needs a new instance.
	 */
	public void cleanGoogleMapsFragment() {
		if (mapView != null)
			mapView.clear();
		mapView = null;
		point = null;
		center = null;
		pointLL = null;
		centerLL = null;
		bundle = null;
		drawable = null;
		t = null;
		if (handler != null)
			handler.removeCallbacks(this);
		handler = null;
		if(adView != null)
			adView.destroy();
		adView = null;
		iconPosition = null;
		markers = null;
		prefs= null;
		bd = null;
	}

}
