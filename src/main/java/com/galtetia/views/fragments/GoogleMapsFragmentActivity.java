/*
 * Shows a Google Maps v2 map centred on one attraction or on the user's position, draws attraction
 * markers from parallel arrays in the launching intent's extras, and opens a detail dialog when a
 * marker is tapped. onCreate restores saved state or reads the extras, aims the camera, then runs
 * loadDot, initDialog, initThread, drawMarkers, listenerMarcadores and initDialogMarker in that
 * order. loadDot must come first because marker icons use iconMap. Marker taps are handled on the
 * main thread after onCreate returns, so the marker dialog already exists when the click listener
 * runs. A background thread polls the static finish flag every 500 ms; once changeState(true) sets
 * it, the thread sends a handler message that dismisses the loading dialog. The menu toggles
 * satellite mode or hands the same extras to OSMActivity, and onDestroy releases the map, ads and
 * references through cleanGoogleMapsFragment.
 */
package com.galtetia.views.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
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
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.handlechanges.GoogleMapsInfo;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.AttractionItem;
import com.galtetia.store.Preferences;
import com.galtetia.views.OSMActivity;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;

import java.util.Vector;

public class GoogleMapsFragmentActivity extends SherlockFragmentActivity implements Runnable {

	private static final int INICIO_ZOOM = 17;
	/**
	 * Static, so the zoom level is shared by every instance and survives this activity being
	 * recreated; onCreate overwrites it from saved state or from the "zoomLevel" extra.
	 */
	private static int zoomValue = INICIO_ZOOM;
	/**
	 * Static loading flag written only through changeState and polled by run(); false means
	 * markers are still being placed, true ends the polling thread.
	 */
	private static volatile boolean finish;
	private Drawable drawable;
	private int iconMap;
	private Preferences prefs;
	private boolean mode;
	private Bundle bundle;
	private boolean sateliteMode;
	private GeoPoint point;
	private GeoPoint center;
	private LatLng pointLL;
	private LatLng centerLL;
	private Thread t;
	private Context mContext;
	private boolean noShowMenu;
	private GoogleMap mapView;

	/* Referencias de Interfaz */
	private aGuideDatabase bd;
	/**
	 * Bearing 0 keeps the camera facing north; ANGULO_CAMARA is the tilt passed to every
	 * CameraPosition this class builds.
	 */
	private final int ORIENTACION = 0;
	private final int ANGULO_CAMARA = 50;

	private ProgressDialog progressDialog;

	/* Dialogo del Marcador */
	private Dialog dialogMarker;
	private TextView attTextDialog;
	private TextView attCategoryDialog;
	private ImageView attIcon;
	private ImageButton attButton;
	private ImageButton attButtonStreetView;
	private boolean noMoreInfo;
	private Intent streetViewIntent;

	/* Constantes */
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Upper bound on markers drawn in multi-marker mode; with 80 names in the extras, only the
	 * first 50 are placed.
	 */
	private static final int MAX_ITEMOVERLAY_SIZE = 50;

	/* Referencias a los Marcadores de los Muestros */
	private Vector<MarkerOptions> markers;
	/**
	 * Holds marker titles at the same index as the "fotos" array, so showDialogMarker can map a
	 * tapped title back to its photo.
	 */
	private Vector<String> iconPosition;

	/* Handler-Thread para el Dialog de Carga */
	private Handler handler = new Handler() {

		// Runs on the main thread when stopDialog posts PROGRESS_DIALOG from the polling thread,
		// because the dialog may only be dismissed from the UI thread.
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing())
				dismissDialog(PROGRESS_DIALOG);
			if (handler != null)
				handler.removeCallbacks(GoogleMapsFragmentActivity.this);
		}
	};
	private ABSAdManagerListener adListener;
	private AdView adView;
	private LinearLayout adContainer;

	private static View view;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = getIntent().getExtras();

		setContentView(R.layout.googlemaps_v2_viewer_activity);

		prefs = Preferences.getInstance(this);
		bd = aGuideDatabase.getInstance(this);
		mContext = this;
		streetViewIntent = new Intent(Intent.ACTION_VIEW);
		// noMoreInfo and mode both come from "singleMode"; noMoreInfo hides the info button in the
		// marker dialog, and mode picks which extras keys describe the markers.
		this.noMoreInfo = bundle.getBoolean("singleMode");

		// A GoogleMapsInfo is present only when the activity is recreated; it carries the loading
		// flag, zoom and map type across the restart.
		GoogleMapsInfo gmiAux = (GoogleMapsInfo) getLastNonConfigurationInstance();

		this.mode = bundle.getBoolean("singleMode");

		if (gmiAux != null) {
			this.changeState(gmiAux.isChangeState());
			zoomValue = gmiAux.getZoom();
			this.sateliteMode = gmiAux.isSateliteMode();
			point = gmiAux.getPoint();
			center = gmiAux.getCenter();
		} else {

			this.changeState(false);

			this.sateliteMode = false;
			// A fresh start begins in normal map type at the zoom requested by the caller.
			zoomValue = bundle.getInt("zoomLevel");

		}

		// In single mode the start point is the attraction's "coordenadas" pair [latitude,
		// longitude]; otherwise it is the user's "usuario" pair.
		if (mode)
			pointLL = new LatLng(bundle.getDoubleArray("coordenadas")[0],
					bundle.getDoubleArray("coordenadas")[1]);
		else
			pointLL = new LatLng(bundle.getDoubleArray("usuario")[0],
					bundle.getDoubleArray("usuario")[1]);

		centerLL = pointLL;

		// getMap can return null, for example when the map service is unavailable; everything
		// map-dependent below is skipped in that case, including the loading thread.
		mapView = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.google_map)).getMap();

		if (mapView != null) {
			if (sateliteMode)
				mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			else
				mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// The camera is centred on centerLL at zoomValue, facing north and tilted 50 degrees,
			// and is animated rather than jumped.
			CameraPosition camPos = new CameraPosition.Builder()
					.target(centerLL) // Sets the center of the map
					.zoom(zoomValue) // Sets the zoom
					.bearing(ORIENTACION) // Sets the orientation of the camera
											// to north
					.tilt(ANGULO_CAMARA) // Sets the tilt of the camera
					.build(); // Creates a CameraPosition from the builder

			CameraUpdate camUpd = CameraUpdateFactory.newCameraPosition(camPos);
			mapView.animateCamera(camUpd);

			loadDot();

			initDialog();
			// Starts the polling thread only while markers are still loading; a restored state
			// with finish already true skips it.
			if (!finish)
				initThread();

			drawMarkers();

			this.listenerMarcadores();
			this.initDialogMarker();

			// Setting finish after the markers are drawn is what lets run() leave its loop and
			// close the loading dialog.
			this.changeState(true);

		}

		// Ads are shown only when both preference flags are true; AdManager receives the flag and
		// decides how to show or hide the container.
		boolean enable = (prefs.getStatus() && prefs.getADSEnabled());
		/*
		 * Create an ad listener and get the adView from the object.
		 */
		adListener = new ABSAdManagerListener(null);
		adContainer = AdManager.enableLinearAd(this, enable, adContainer,
				R.id.adView_linear);
		adView = AdManager.onCreateAd(this, enable, adContainer, adListener,
				prefs.getADMOBKey());

	}

	/**
	 * @return the noShowMenu
	 */
	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	/**
	 * @param noShowMenu
	 *            the noShowMenu to set
	 */
	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
	}

	/* Private Methods */

	private void initDialogMarker() {

		// Built once per activity; showDialogMarker refills the same dialog's views on every tap
		// instead of creating a new one.
		this.dialogMarker = new Dialog(this);
		dialogMarker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogMarker.setContentView(R.layout.customized_marker_dialog);
		dialogMarker.setCancelable(true);

	}

	/**
	 * Muestra un dialogo con la información del marcador al clickar sobre este
	 * 
	 * @param titulo
	 * @param text
	 * @param d
	 * @param puntoItem
	 * @param idAttraction
	 */
	private void showDialogMarker(String titulo, String text, Drawable d,
			final LatLng puntoItem, final int idAttraction) {

		// Views are looked up again on every call, so they always belong to the one dialogMarker
		// instance.
		attCategoryDialog = (TextView) dialogMarker
				.findViewById(R.id.category_att_marker);
		attTextDialog = (TextView) dialogMarker
				.findViewById(R.id.title_att_marker);
		attIcon = (ImageView) dialogMarker.findViewById(R.id.icon_att_marker);

		attButton = (ImageButton) dialogMarker
				.findViewById(R.id.button_att_marker);
		attButtonStreetView = (ImageButton) dialogMarker
				.findViewById(R.id.button_att_street_view);

		attCategoryDialog.setText(text);
		attTextDialog.setText(titulo.toUpperCase());

		// The status preference chooses between loading a remote photo and showing the drawable
		// the caller passed in.
		if (prefs.getStatus()) {

			// Si no es el modo de un solo marcador iteramos sobre el array con
			// la posicion del mismo para poder conseguir su icono

			if (!mode) {

				int indexIcon = 0;

				// Linear search by title; if no title matches, indexIcon stays 0 and the first
				// photo is used. For example, with titles [A, B, C] and a tap on B, indexIcon
				// becomes 1 and foto[1] is loaded.
				for (int i = 0; i < iconPosition.size(); i++) {
					if (iconPosition.get(i).equals(titulo)) {
						indexIcon = i;
						break;
					}
				}
				String[] foto = bundle.getStringArray("fotos");

				// Set icons
				ExternalBitmapWorkerTask.loadIcon(
						this,
						attIcon,
						foto[indexIcon],
						MemoryCache.getInstance(this).getMemoryCache());

			} else {

				String[] foto = bundle.getStringArray("fotos");

				// Set icon
				ExternalBitmapWorkerTask.loadIcon(
						this,
						attIcon,
						foto[0],
						MemoryCache.getInstance(GoogleMapsFragmentActivity.this)
								.getMemoryCache());

			}

		} else
			attIcon.setImageDrawable(d);

		// The Street View URI carries the marker's latitude and longitude in the cbll parameter;
		// the listener is replaced on each call so it always uses the current marker.
		attButtonStreetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dialogMarker.dismiss();

				// Opens Street View at the marker position

				streetViewIntent.setData(Uri.parse("google.streetview:cbll="
						+ puntoItem.latitude + "," + puntoItem.longitude
						+ "&cbp=1,180,,0,1.0"));
				// startActivity throws if no installed app handles the streetview scheme; the
				// error is only logged and the dialog is already closed.
				try {
					startActivity(streetViewIntent);

				} catch (Exception e) {
					Log.e("ERROR MAPS", e.toString());
				}

			}

		});

		// In single-marker mode the info button is hidden, so loadAttraction is reachable only
		// when several markers are shown.
		if (noMoreInfo)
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
	 * Opens AttractionDetailFragmentActivity with the attraction id as the "id" extra.
	 */
	public void loadAttraction(int idAttraction) {

		Bundle bundle = new Bundle();
		bundle.putInt("id", idAttraction);

		Intent intent = new Intent(getApplicationContext(),
				AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Recomputed on every resume so a preference change made elsewhere takes effect when the
		// user returns.
		boolean enable = (prefs.getStatus() && prefs.getADSEnabled());

		adContainer = AdManager.enableLinearAd(this, enable, adContainer,
				R.id.adView_linear);
		// The ad request is passed the last location from ARLocationManager; when ads are disabled
		// only the container state is updated.
		if (enable)
			adView = AdManager.onResumeAd(this, enable, adContainer, adView,
					adListener, ARLocationManager.getInstance(this)
							.getLocation(), prefs.getADMOBKey());

	}

	/**
	 * Varia el icono utilizado para pintar un punto en el mapa
	 */
	private void loadDot() {

		// Si el drawable es null, se controla que se use un símbolo u otro
		if (drawable == null) {
			// Sets both the Drawable and the resource id; drawMarkers uses iconMap, so this must
			// run before it.
			drawable = getResources().getDrawable(R.drawable.pushpin);
			iconMap = R.drawable.pushpin;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		// Called by the managed-dialog mechanism behind showDialog and dismissDialog; only
		// PROGRESS_DIALOG maps to a dialog, and its message is refreshed each time.
		switch (id) {

		case PROGRESS_DIALOG:
			progressDialog.setMessage(getResources().getString(
					R.string.loadPlaces));
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	// Metodos para iniciar el progres dialog y el thread que lo cierra cuando
	// han
	// cargado los datos
	private void initDialog() {

		// Created once; the spinner is indeterminate and cannot be cancelled by the user, so only
		// the handler closes it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getApplicationContext());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

	}

	private void initThread() {

		// Guards against a second polling thread, including one carried over from a restored
		// state.
		if (t == null) {
			t = new Thread(this);
			t.start();
		}

	}

	/**
	 * Establece el nivel de Zoom
	 * 
	 * @param zoom
	 */
	public void setZoom(int zoom) {

		// Values outside 0 to 19 are ignored, so setZoom(25) leaves zoomValue unchanged.
		if ((zoom >= 0) && (zoom <= 19))
			zoomValue = zoom;

	}

	// Permite controlar los eventos del teclado para poder hacer zoom con el

	public boolean dispatchKeyEvent(KeyEvent event) {

		// Up and down change zoomValue by one step and move the camera without animation; these
		// key paths do not apply the 0 to 19 range that setZoom uses.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {

			if (event.getAction() == KeyEvent.ACTION_DOWN && mapView != null) {
				zoomValue++;
				CameraUpdate camUpd1 = CameraUpdateFactory.zoomTo(zoomValue);
				mapView.moveCamera(camUpd1);
			}

		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {

			if (event.getAction() == KeyEvent.ACTION_DOWN && mapView != null) {
				zoomValue--;
				CameraUpdate camUpd1 = CameraUpdateFactory.zoomTo(zoomValue);
				mapView.moveCamera(camUpd1);
			}

		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// Back closes the activity directly instead of going through the default back
			// handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				finish();

		} else
			return super.dispatchKeyEvent(event);

		// These three keys are reported as handled; other keys get the default processing.
		return true;
	}

	// Define el metodo que esperara a que carguen los Overlays en el mapa y
	// cerrara el dialogo cuando todos esten cargados

	@Override
	public void run() {

		// Busy-waits in half-second steps; finish is changed only through changeState on the main
		// thread.
		while (!finish) {

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		// Runs on this background thread and only posts a message, leaving the dismissal itself to
		// the handler on the UI thread.
		this.stopDialog();
	}

	// Listener de los marcadores
	private void listenerMarcadores() {

		mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				String titulo = marker.getTitle();

				// Taps on untitled markers or on the user's own "my position" marker are consumed
				// without opening a dialog.
				if (titulo == null || titulo.equals("my position")) {
					return true;

				}

				// Resolves the tapped marker's attraction id by loading each id from the database
				// in the default language and comparing titles.
				int[] idAttraction = bundle.getIntArray("idsAttractions");
				int indexAtt = 0;
				AttractionItem aItem;

				if (bd == null)
					bd = aGuideDatabase.getInstance(mContext);

				// This is one database query per id per tap; with no match, indexAtt stays 0 and
				// the first id is used.
				for (int i = 0; i < idAttraction.length; i++) {
					aItem = bd.getAttractionDataFromNM(idAttraction[i],
							prefs.getDefaultLanguage());

					// Records with id 0 are skipped before their title is compared.
					if (aItem.getId() != 0)
						if (aItem.getTitulo().equals(titulo)) {
							indexAtt = i;
							break;
						}
				}

				// This default icon is only shown when the status preference is off; otherwise
				// showDialogMarker loads the photo instead.
				Drawable foto = mContext.getResources().getDrawable(
						R.drawable.iconaguide);

				// Re-centres on the tapped marker but keeps the current zoom, so a tap pans
				// without zooming.
				CameraPosition camPos = new CameraPosition.Builder()
						.target(marker.getPosition())
						// Sets the center of the map
						.zoom(mapView.getCameraPosition().zoom)
						// Sets the zoom
						.bearing(ORIENTACION)
						// Sets the orientation of the
						// camera to north
						.tilt(ANGULO_CAMARA)
						// Sets the tilt of the camera
						.build(); // Creates a CameraPosition from the builder

				CameraUpdate camUpd = CameraUpdateFactory
						.newCameraPosition(camPos);
				mapView.animateCamera(camUpd);

				showDialogMarker(titulo, marker.getSnippet(), foto,
						marker.getPosition(), idAttraction[indexAtt]);

				return true;
			}
		});

	}

	// Crea y añade a la lista de Overlays los elementos de los marcadores
	private void drawMarkers() {

		/*
		 * Si viene del reclamo de un marcador en concreto, dibujamos sólo ese
		 * marcador en el mapa
		 */
		if (!mode) {

			// Multi-marker mode reads parallel arrays "nombres", "categorias", "latitudes" and
			// "longitudes", all indexed by the same i.
			markers = new Vector<MarkerOptions>();

			iconPosition = new Vector<String>();

			int totalElements = bundle.getStringArray("nombres").length;

			// The cap is taken from the names array only, so the other arrays must be at least as
			// long as the capped count.
			if (totalElements > MAX_ITEMOVERLAY_SIZE)
				totalElements = MAX_ITEMOVERLAY_SIZE;

			/*
			 * Creamos tantos marcadores como items tenga la lista y la añadimos
			 * a la Lista de Overlays
			 */
			for (int i = 0; i < totalElements; i++) {

				// Each marker's title is the attraction name and its snippet the category; the
				// click listener later reads both back.
				LatLng coord = new LatLng(
						(bundle.getDoubleArray("latitudes")[i]),
						(bundle.getDoubleArray("longitudes")[i]));

				MarkerOptions marker = new MarkerOptions()
						.position(coord)
						.title(bundle.getStringArray("nombres")[i])
						.snippet(bundle.getStringArray("categorias")[i])
						.icon(BitmapDescriptorFactory.fromResource(iconMap));

				markers.add(marker);

				// Guardamos el nombre en su posicion para buscar luego su icono
				iconPosition.add(i, bundle.getStringArray("nombres")[i]);

			}

			// Markers are built into the list first and added to the map afterwards; the list
			// keeps the MarkerOptions, not the Marker objects the map returns.
			for (int i = 0; i < totalElements; i++)
				mapView.addMarker(markers.get(i));

			// Añadimos el muñeco si se ha elegido en las preferencias antes de
			// entrar al mapa

			if (bundle.getBoolean("muneco")) {
				// The "my position" title is the value onMarkerClick checks to ignore taps on this
				// marker.
				mapView.addMarker(new MarkerOptions()
						.position(pointLL)
						.title("my position")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.manshadow)));
			}

		} else {

			// Single mode uses scalar "nombres" and "categorias" strings and a two-element
			// "coordenadas" array instead of the arrays used in multi mode.
			LatLng coord = new LatLng(
					(bundle.getDoubleArray("coordenadas")[0]),
					(bundle.getDoubleArray("coordenadas")[1]));

			mapView.addMarker(new MarkerOptions()
					.position(coord)
					.title(bundle.getString("nombres"))
					.snippet(bundle.getString("categorias"))
					.icon(BitmapDescriptorFactory.fromResource(iconMap)));

			// Añadimos el muñeco si se ha elegido en las preferencias antes de
			// entrar al mapa

			if (bundle.getBoolean("muneco")) {
				mapView.addMarker(new MarkerOptions()
						.position(pointLL)
						.title("my position")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.manshadow)));
			}

		}

	}

	// Metodo sincronizado para la parada del dialogo de carga
	private synchronized void stopDialog() {
		// After cleanGoogleMapsFragment clears the handler, a late call from the polling thread
		// does nothing.
		if (handler != null)
			handler.sendEmptyMessage(PROGRESS_DIALOG);
	}

	/**
	 * Permite limpiar y liberar recursos cuando se finaliza el uso del
	 * GoogleMaps
	 */

	public void onDestroy() {

		super.onDestroy();

		// The loading dialog is dismissed before teardown if the activity is destroyed while it is
		// still showing.
		if (progressDialog != null && progressDialog.isShowing())
			dismissDialog(PROGRESS_DIALOG);

		// Views are unbound first, then the map and other references are released.
		unbindDrawables(findViewById(android.R.id.content));
		this.cleanGoogleMapsFragment();
	}

	/*
	 * Libera los callbacks de los fondos y elimina las vistas hijas de forma
	 * recursiva
	 */
	private void unbindDrawables(View view) {

		// Returns early on null, which covers a lookup that finds no view.
		if (view == null)
			return;

		// Clearing the background callback means the drawable no longer keeps a reference to its
		// view.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// Children are visited depth-first before removeAllViews, so every descendant's background
		// is released.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		// Flips sateliteMode and the map type together so the field always matches what is shown.
		case R.id.mode_maps:
			if (mapView == null)
				break;
			// Cambiamos entre modo Satelite y Modo Mapa
			if (sateliteMode) {
				sateliteMode = false;
				mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			} else {
				sateliteMode = true;
				mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}
			break;
		case R.id.switch_submenu_markers:
			// Cambiamos de ventana a la vista OpenStreet Maps con los datos en
			// un Bundle

			if (bundle != null) {
				Bundle mapsBundle = new Bundle();

				/*
				 * Guardamos los parámetros comunes para Google Maps y
				 * OpenStreetMap
				 */
				mapsBundle.putIntArray("idsAttractions",
						bundle.getIntArray("idsAttractions"));
				mapsBundle.putStringArray("fotos", bundle.getStringArray("fotos"));

				mapsBundle.putBoolean("singleMode",
						bundle.getBoolean("singleMode"));
				mapsBundle.putBoolean("muneco", bundle.getBoolean("muneco"));

				// The camera zoom is a float cut to int, so 15.7 is passed as 15; without a map
				// the default of 17 is used.
				if (this.mapView != null)
					mapsBundle.putInt("zoomLevel", (int) mapView
							.getCameraPosition().zoom);
				else
					mapsBundle.putInt("zoomLevel", INICIO_ZOOM);

				// The single and multi modes store names, categories and positions under the same
				// keys with different types, so each mode copies its own set.
				if (bundle.getBoolean("singleMode")) {

					mapsBundle.putString("nombres",
							bundle.getString("nombres"));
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
					
					mapsBundle.putDoubleArray("usuario",
							bundle.getDoubleArray("usuario"));
				}

				// OSMActivity receives only the copied keys, not the original extras.
				Intent i = new Intent(mContext, OSMActivity.class);
				i.putExtras(mapsBundle);
				mContext.startActivity(i);

			}

			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt every time it is about to be shown, so the visibility below is
		// reapplied each time.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.abs_menu_attraction_googlemap,
				menu);

		// Asignar la visibilidad al botón flotante del lados propios del
		// Fragment

		if ((Object) this instanceof AttractionDetailFragmentActivity)
			this.noShowMenu = false;

		else
			this.noShowMenu = true;

		// When noShowMenu is true, the slider_options item is hidden if the inflated menu contains
		// it.
		if (noShowMenu)
			if (menu.findItem(R.id.slider_options) != null)
				menu.findItem(R.id.slider_options).setVisible(false);

		return true;
	}

	/**
	 * Method used for adding fragments on content or for replacing them
	 * 
	 * @param fragment
	 */
	private void addFragment(Fragment fragment) {

		// Delegates by runtime type: one kind of host adds the fragment, the other replaces its
		// content; any other host does nothing.
		if ((Object) this instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) (Object) this;
			fca.addContent(fragment);
		} else if ((Object) this instanceof AttractionDetailFragmentActivity) {
			AttractionDetailFragmentActivity fca = (AttractionDetailFragmentActivity) (Object) this;
			fca.switchContent(fragment);
		}

	}

	/* Métodos Sincronizados */
	/* Cambia el estado de la variable, finish (si se han cargado los marcadores) */
	private synchronized void changeState(boolean state) {
		// Synchronized with stopDialog so the loading state and the dialog shutdown are changed
		// under the same lock.
		finish = state;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	/* Métodos para liberar recursos */

	public void cleanGoogleMapsFragment() {
		// Removes every marker and drops the map reference, so map-dependent methods must not run
		// after this.
		if (mapView != null) {
			mapView.clear();
			mapView = null;
		}
		point = null;
		center = null;
		pointLL = null;
		centerLL = null;
		bundle = null;
		drawable = null;
		t = null;
		if (handler != null)
			handler.removeCallbacks(this);
		// With the handler set to null, stopDialog and handleMessage no longer act on this
		// activity.
		handler = null;
		if (adView != null)
			adView.destroy();
		adView = null;
		iconPosition = null;
		markers = null;
		prefs = null;
		bd = null;
	}

}
