package com.galtetia.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.handlechanges.OSMInfo;
import com.galtetia.osmdroid.ExtendedItemizedIconOverlay;
import com.galtetia.osmdroid.MapTileProviderArrayExtended;
import com.galtetia.osmdroid.MyItemGestureListener;
import com.galtetia.osmdroid.MyTileSource;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.views.fragments.GoogleMapsFragmentActivity;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;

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

/**
 * Shows SD card map tiles plus markers taken from the Intent extras. As a Runnable it is the
 * watcher thread that polls the static finish flag and then dismisses the loading dialog.
 */
public class OSMActivity extends SherlockActivity implements Runnable {

	//Budle utilizado para el Save instance.
	private static final String BUNDLE_ZOOM = "zoom";
	private static final String BUNDLE_SCROLLX = "scrollx";
	private static final String BUNDLE_SCROLLY = "scrolly";
	private static final int INICIO_ZOOM = 17;
	/**
	 * This is static, so it is shared by every instance and outlives recreation, but onCreate
	 * overwrites it on both paths.
	 */
	private static int zoomValue = INICIO_ZOOM;
	private boolean mode;
	private MapController mapController;
	private MapView mapView;
	private Drawable drawable;
	private Drawable drawableUser;
	private Bundle bundle;
	private boolean sateliteMode;
	private LinearLayout adContainer;
	private AdView adView;
	private Thread t;
	/**
	 * This is static and written only through changeState. It is false while onCreate loads
	 * markers and set true at the end, which releases the watcher thread.
	 */
	private static volatile boolean finish;
	private static final int PROGRESS_DIALOG = 0;
	private ProgressDialog progressDialog;
	private GeoPoint point;
	private GeoPoint center;
	private aGuideDatabase bd;
	private Preferences prefs;
	//Para la gestión de los anuncios.
	private ABSAdManagerListener adListener;

	//Definición del Handler, cuya misión es la de eliminar el dialogo y el Thread al finalizar su carga.
	private Handler handler = new Handler() {

		// This runs on the main thread, which is the only thread allowed to dismiss the dialog
		// posted from run().
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				OSMActivity.this.dismissDialog(PROGRESS_DIALOG);
			}
			//Mato el Thread
			handler.removeCallbacks(OSMActivity.this);
			//Activo el mapa
			mapView.requestFocus();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		//Fuerza la activity para utilizar el tema sin ActionBar.
		setTheme(R.style.Theme_Sherlock_NoActionBar);

		super.onCreate(savedInstanceState);
		//Vista.
		setContentView(com.galtetia.makeapp.R.layout.osmmaps_viewer_activity);

		//Inicializo el singleton de las preferencia
		prefs = Preferences.getInstance(this);

		//Inicializamos el singleton de Datos
		bd = aGuideDatabase.getInstance(this);

		//Obtengo el Bundle principal recibido en el Intent.
		bundle = getIntent().getExtras();

		//Referencia al objeto de Datos.
		OSMInfo gmiAux = (OSMInfo) getLastNonConfigurationInstance();

		//Pongo la variable de control para saber si estamos en mlugares o recomendados.
		mode = bundle.getBoolean("singleMode");

		//Aqui se almacena y se recuperar el estado de la Activity del mapa.
		if (gmiAux != null) { //Si no es nulo estamos en una pausa o el dispositivo ha cambiado de orientación.

			changeState(gmiAux.isChangeState());
			zoomValue = gmiAux.getZoom();
			sateliteMode = gmiAux.isSateliteMode();
			point = gmiAux.getPoint();
			center = gmiAux.getCenter();

		} else { //Si es nulo es la primera vez que se entra.

			changeState(false);
			sateliteMode = false;
			// Bundle.getInt returns 0 when "zoomLevel" is missing.
			zoomValue = bundle.getInt("zoomLevel");
			//Determino si estamos con mlugar o con recomendados
			if (mode) {
				// Both arrays are read as [lat, lon] and need at least two entries. In list mode
				// there is no single place yet, so the user's position centres the map.
				point = new GeoPoint(setCoordE6(bundle
						.getDoubleArray("coordenadas")[0]),
						setCoordE6(bundle.getDoubleArray("coordenadas")[1]));
			} else {
				//La primera vez no existirá punto, por lo tanto se necesita el usuario para centrar el mapa.
				point = new GeoPoint(setCoordE6(bundle.getDoubleArray("usuario")[0]), setCoordE6(bundle.getDoubleArray("usuario")[1]));
			}
			center = point;
		}
		
		//Controlo los Ads.
		boolean status = prefs.getStatus() && prefs.getADSEnabled() ? true
				: false;
				
		//Inicializacion de la publicidad.
		
		adListener = new ABSAdManagerListener(null);
		// The container returned here is the one onCreateAd attaches the ad to, so this order must
		// be kept.
		adContainer = AdManager.enableLinearAd(this, status, adContainer,
				com.galtetia.makeapp.R.id.adView_linear);
		adView = AdManager.onCreateAd(this, status, adContainer, adListener,
				prefs.getADMOBKey());
		
		//Inicionalizacion del Mapa.
		
		mapView = (MapView) findViewById(com.galtetia.makeapp.R.id.osm_mapview);
		mapController = mapView.getController();
		mapController.setZoom(zoomValue);
		mapController.setCenter(center);

		// This needs mapView to be assigned, and it adds the tile overlay before the scale bar and
		// markers, so those draw above it.
		initOSMDataTile();
		//Activo los controles nativos para cambiar el Zoom.
		mapView.setBuiltInZoomControls(true);
		//Activo el Overlay que dibujara la escala.
		ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(this);
		mScaleBarOverlay.enableScaleBar();
		mapView.getOverlayManager().add(mScaleBarOverlay);

		//Activar el Gesto Multitouch
		mapView.setMultiTouchControls(true);
		//Habilitamos la conexión con los datos.
		if (prefs.getStatus()) {
			mapView.setUseDataConnection(true);
		} else {
			mapView.setUseDataConnection(false);
		}

		//Cargo el botón del Google Maps que se quede estático sobre la vista.
		setOnMapClickListener();
		
		//Carga de los puntos sobre el mapa, e inicialización del dialogo y el thread.
		loadDot();
		// drawable and drawableUser must be loaded before drawMarkers sets them on items.
		// initDialog must run before showDialog, because onCreateDialog only hands back
		// progressDialog.
		loadUser();
		initDialog();
		if (!finish) {
			showDialog(PROGRESS_DIALOG);
			initThread();
		}

		//Cargo los Marcadores sobre el mapa.
		drawMarkers();

		// Setting this lets run() exit its loop within one 500 ms sleep and ask the handler to
		// close the dialog.
		changeState(true);

	}

	/**
	 * OnCreate - Lee los mapas guardados en la tarjeta SD y los carga.
	 */
	private void initOSMDataTile() {
		// There is a single archive path, the SD maps folder joined with the path stored in the
		// database. If the file does not exist, no archive provider is added and the tile source
		// passed below stays null.
		final List<String> overlayArchiveResources = new ArrayList<String>(1);
		overlayArchiveResources.add(AssetsUtils.getSDOSMapsPath(this) + bd.getLocalMapPath());

		final List<MapTileModuleProviderBase> overlayFileProvider = new ArrayList<MapTileModuleProviderBase>(
				2);
		//Cargamos los mapas que hay dentro de la SD
		MyTileSource overlayFileTileSource = null;
		IArchiveFile[] overlayFileArchive = new IArchiveFile[1];
		for (final String archiveresource : overlayArchiveResources) {
			final File file = new File(archiveresource);
			if (file.exists()) {
				overlayFileArchive[0] = ArchiveFileFactory
						.getArchiveFile(file);
				// Archive tiles cover zoom 11 to 17, are 256 px square and use ".png".
				overlayFileTileSource = new MyTileSource("map", null, 11, 17,
						256, ".png");
				overlayFileProvider
						.add(new MapTileFileArchiveProvider(
								new SimpleRegisterReceiver(
										getApplicationContext()),
								overlayFileTileSource, overlayFileArchive));
			}
		}
		//Establecemos la variable como un MapTileModuleProviderBase[].
		final MapTileModuleProviderBase[] overlayFileProvider2 = new MapTileModuleProviderBase[overlayFileProvider
				.size()];
		final MapTileProviderArray overlayFileProviderArray = new MapTileProviderArrayExtended(
				overlayFileTileSource, null,
				overlayFileProvider.toArray(overlayFileProvider2));
		overlayFileProviderArray.setTileRequestCompleteHandler(mapView
				.getTileRequestCompleteHandler());
		final TilesOverlay overlayFileOverlay = new TilesOverlay(
				overlayFileProviderArray, this.getApplicationContext());
		// A transparent loading background lets the base map show through where archive tiles are
		// not yet drawn.
		overlayFileOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
		this.mapView.getOverlayManager().add(overlayFileOverlay);
		//Establecemos el TileSource para el nuevo mapa.
		this.mapView.setTileSource(TileSourceFactory.MAPNIK);

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	/**
	 * Salva el estado cuando se cambia de orientación.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putInt(BUNDLE_SCROLLX, mapView.getScrollX());
		outState.putInt(BUNDLE_SCROLLY, mapView.getScrollY());
		outState.putInt(BUNDLE_ZOOM, mapView.getZoomLevel());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Restaura el estado cuando vuelves de un menú.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		if (mapView != null) {
			// A stored 0 is treated as "not saved", so zoom 0 is never restored, and the scroll is
			// restored only when both x and y are non-zero.
			if (savedInstanceState.getInt(BUNDLE_ZOOM) != 0)
				mapView.getController().setZoom(
						savedInstanceState.getInt(BUNDLE_ZOOM));
			if (savedInstanceState.getInt(BUNDLE_SCROLLX) != 0
					&& savedInstanceState.getInt(BUNDLE_SCROLLY) != 0)
				mapView.scrollTo(savedInstanceState.getInt(BUNDLE_SCROLLX),
						savedInstanceState.getInt(BUNDLE_SCROLLY));
		}

		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog.isShowing()) {
			dismissDialog(PROGRESS_DIALOG);
		}
		//Mato el Thread
		handler.removeCallbacks(this);

		unbindDrawables(findViewById(android.R.id.content));

		cleanOsmapsActivity();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Ad status is worked out again on every resume, so a change in preferences takes effect
		// without recreating the activity.
		boolean status = prefs.getStatus() && prefs.getADSEnabled() ? true
				: false;
		adContainer = AdManager.enableLinearAd(this, status, adContainer,
				com.galtetia.makeapp.R.id.adView_linear);

		if (status) {
			adView = AdManager.onResumeAd(this, status, adContainer, adView,
					adListener, ARLocationManager.getInstance(this).getLocation(),
					prefs.getADMOBKey());
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void run() {
		// This polls every 500 ms. An interrupt is only logged and the loop keeps waiting until
		// finish is true.
		while (finish != true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		stopDialog();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Todo lo que le pasemos aquí se recuperará en onCreate()
		// con getLastNonConfigurationInstance()
		// En este caso se guarda el estado del hilo y si se ha
		// finalizado ya o no

		final OSMInfo osmInfo = new OSMInfo();
		// The current map centre is kept rather than the starting one, so the view stays where the
		// user left it after rotation, while point keeps the original target.
		osmInfo.setChangeState(finish);
		osmInfo.setSateliteMode(sateliteMode);
		osmInfo.setThread(t);

		//Se guarda la posición del mapa y si modificado.
		osmInfo.setZoom(mapView.getZoomLevel());
		osmInfo.setHandler(handler);
		osmInfo.setCenter(new GeoPoint(mapView.getMapCenter().getLatitudeE6(), mapView
				.getMapCenter().getLongitudeE6()));
		osmInfo.setPoint(point);

		return osmInfo;
	}

	private void loadDot() {

		if (drawable == null)
			drawable = getResources().getDrawable(com.galtetia.makeapp.R.drawable.pushpin_small);

	}

	private void loadUser() {

		if (drawableUser == null)
			drawableUser = getResources().getDrawable(com.galtetia.makeapp.R.drawable.manshadow_small);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case PROGRESS_DIALOG:

			// This reuses the instance built in initDialog, so progressDialog must already exist
			// when showDialog is called.
			progressDialog.setMessage(this.getResources().getString(
					com.galtetia.makeapp.R.string.loadPlaces));
			dialog = progressDialog;

			break;

		default:
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Inicializa el dialog que indica que se están cargando los datos.
	 * 
	 */
	private void initDialog() {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

	}

	/**
	 * Genera un thread que controla cuando todos los marcadores se han pintado
	 * en el mapa.
	 */
	private void initThread() {

		if (t == null) {
			t = new Thread(this);
			t.start();
		}
	}

	/**
	 * @param pos
	 *            Posición del recomendado en los arrays del Bundle.
	 * @param titulo
	 *            Cadena con el NOMBRE del recomendado.
	 * @param lat
	 *            Latitud del objeto (Recomendado).
	 * @param lon
	 *            Longitud del Objeto (Recomendado)
	 * @param cat
	 *            Categoria a la que corresponde el recomendado.
	 */
	public void addItem(int pos, String titulo, double lat, double lon,
			String cat) {

		// Each marker gets its own overlay and listener. pos indexes "fotos" and "idsAttractions",
		// which must have at least pos + 1 entries.
		final OverlayItem item = new OverlayItem(titulo, cat,
				new GeoPoint(setCoordE6(lat), setCoordE6(lon)));

		//Markers
		item.setMarker(drawable);
		
		ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener =
				new MyItemGestureListener<OverlayItem>(this,
						bundle.getStringArray("fotos")[pos],
						bundle.getBoolean("singleMode"), bundle.getIntArray("idsAttractions")[pos], mapController);

		final List<OverlayItem> pList = new ArrayList<OverlayItem>();
		pList.add(item);

		ExtendedItemizedIconOverlay<OverlayItem> markerOverlay = new ExtendedItemizedIconOverlay<OverlayItem>(
				getApplicationContext(), pList, pOnItemGestureListener);

		mapView.getOverlayManager().add(markerOverlay);
	}
	
	/**
	 * Dibuja la posición del usuario en el mapa.
	 * 
	 * @param lat
	 *            Latitud del usuario.
	 * @param lon
	 *            Longitud del usuario.
	 */
	public void addUserItem(double lat, double lon) {

		final OverlayItem item = new OverlayItem(null, null, new GeoPoint(setCoordE6(lat), setCoordE6(lon)));

		//Markers
		item.setMarker(drawableUser);

		final List<OverlayItem> pList = new ArrayList<OverlayItem>();
		pList.add(item);

		// This passes no gesture listener for the user marker.
		ExtendedItemizedIconOverlay<OverlayItem> markerOverlay = new ExtendedItemizedIconOverlay<OverlayItem>(
				getApplicationContext(), pList, null);

		mapView.getOverlayManager().add(markerOverlay);
	}

	/**
	 * Convierte el double en un entero multiplicandolo por 1000000.0
	 * 
	 * @param coord
	 *            Coordenada a escalar.
	 * @return Entero de la Coordenada.
	 */
	private int setCoordE6(double coord) {
		// Scales degrees to microdegrees and truncates toward zero. For example, 2.5 becomes
		// 2500000 and -1.25 becomes -1250000.
		return (int) (1E6 * coord);
	}

	/**
	 * Establece el Zoom.
	 * 
	 * @param zoom
	 *            Nivel del Zoom
	 */
	public void setZoom(int zoom) {
		// Only zoom 0 to 19 is accepted. This stores the value without moving the map.
		if (zoom >= 0 && zoom <= 19)
			zoomValue = zoom;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Intercepto las flechas arriba y abajo para cambiar el zoom

		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {

			// Up and down arrows change the map zoom by one step before the event is passed on to
			// super.
			zoomValue = mapView.getZoomLevel() + 1;
			mapController.setZoom(zoomValue);

		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {

			zoomValue = mapView.getZoomLevel() - 1;
			mapController.setZoom(zoomValue);
		}

		return super.dispatchKeyEvent(event);
	}

	// --------------------- Menu de Opciones ---------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.menu_osmaps, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {

		case com.galtetia.makeapp.R.id.open_google_maps:

			if (prefs.getStatus()) {
				loadGoogleMaps();
			} else {
				prefs.messageError();
			}

			return true;

		case com.galtetia.makeapp.R.id.atras_maps:

			finish();

			return true;

		default:
			return super.onMenuItemSelected(featureId, item);
		}

	}

	/**
	 * Inicializa el Bundle a pasarle al Mapa desde Google Maps.
	 */
	private void loadGoogleMaps() {

		// This copies the same extras keys this activity was started with, so the Google Maps
		// screen can rebuild the same markers.
		Bundle mapsBundle = new Bundle();

		mapsBundle.putIntArray("idsAttractions", bundle.getIntArray("idsAttractions"));
		mapsBundle.putStringArray("fotos", bundle.getStringArray("fotos"));
		mapsBundle.putBoolean("singleMode", bundle.getBoolean("singleMode"));
		mapsBundle.putBoolean("muneco", bundle.getBoolean("muneco"));
		
		// If mapView is not set, the zoom falls back to INICIO_ZOOM (17).
		if (mapView != null)
			mapsBundle.putInt("zoomLevel", mapView.getZoomLevel());
		else
			mapsBundle.putInt("zoomLevel", INICIO_ZOOM);

		if (bundle.getBoolean("singleMode")) {

			// In single mode the names and categories are single strings, while in list mode they
			// are arrays.
			mapsBundle.putString("nombres", bundle.getString("nombres"));
			mapsBundle.putString("categorias", bundle.getString("categorias"));
			mapsBundle.putDoubleArray("coordenadas",
					bundle.getDoubleArray("coordenadas"));

		} else {

			mapsBundle.putStringArray("nombres", bundle.getStringArray("nombres"));
			mapsBundle.putStringArray("categorias",
					bundle.getStringArray("categorias"));
			mapsBundle.putDoubleArray("latitudes",
					bundle.getDoubleArray("latitudes"));
			mapsBundle.putDoubleArray("longitudes",
					bundle.getDoubleArray("longitudes"));
			mapsBundle.putDoubleArray("usuario", bundle.getDoubleArray("usuario"));
				
		}

		Intent mapsViewer;

		mapsViewer = new Intent(OSMActivity.this, GoogleMapsFragmentActivity.class);
		mapsViewer.putExtras(mapsBundle);

		startActivity(mapsViewer);
		// This activity is finished, so back from the Google Maps screen does not come back here.
		finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Calcula las coordenadas de los objetos, y llama al Metodo addItem para
	 * que los dibuje en el mapa.
	 * 
	 */
	private void drawMarkers() {

		if (mode) {

			// In single mode there is one marker at index 0, which needs "coordenadas" as [lat,
			// lon].
			this.addItem(0, bundle.getString("nombres"),
					bundle.getDoubleArray("coordenadas")[0],
					bundle.getDoubleArray("coordenadas")[1],
					bundle.getString("categorias"));

		} else {

			// In list mode "latitudes", "longitudes" and "categorias" must be at least as long as
			// "nombres".
			for (int i = 0; i < bundle.getStringArray("nombres").length; i++) {
				this.addItem(i, bundle.getStringArray("nombres")[i],
						bundle.getDoubleArray("latitudes")[i],
						bundle.getDoubleArray("longitudes")[i],
						bundle.getStringArray("categorias")[i]);
			}

		}
		
		// If "muneco" is true, the "usuario" array with [lat, lon] must be present.
		if (bundle.getBoolean("muneco")) {
			addUserItem(bundle.getDoubleArray("usuario")[0],
					bundle.getDoubleArray("usuario")[1]);
		}
	}

	/** Fuerza al borrado del dialogo */
	private synchronized void stopDialog() {
		// This only posts a message, because the worker thread must not touch the dialog itself.
		Handler currentHandler = handler;
		if (currentHandler != null)
			currentHandler.sendEmptyMessage(0);

	}

	/**
	 * Cambia la variale que controla el hilo.
	 * 
	 * @param value
	 *            Valor para la variable.
	 */
	private synchronized void changeState(boolean value) {
		finish = value;
	}

	// Metodo para la eliminacion de graficos de forma recursiva.
	private void unbindDrawables(View view) {
		// This works depth first, clearing each background's callback so it no longer refers to
		// its view, then removes a group's children after they have been visited.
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
	 * Método invocado cuando se pulsa el botón de Google Maps, para
	 * abrir el mapa en Google Maps.
	 * 
	 * @param view Vista pulsada.
	 */
	public void googleMapsButtonPressed(View view) {

		if (prefs.getStatus()) {
			loadGoogleMaps();
		} else {
			prefs.messageError();
		}

	}

	/**
	 * Asocia el onClick al boton que me abre el Google Maps.
	 */
	private void setOnMapClickListener() {

		ImageButton gmapsButton = (ImageButton) findViewById(com.galtetia.makeapp.R.id.google_maps_button_osmviewer);

		if (gmapsButton != null) {

			gmapsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					googleMapsButtonPressed(v);
				}
			});
		}
	}
	
	/**Limpia todos los campos y datos para una mejor recolección de basura.*/
	private void cleanOsmapsActivity() {
		// This runs last in onDestroy. Afterwards mapView, handler, prefs and bundle are null, so
		// nothing may use them later.
		mapController = null;
		point = null;
		center = null;
		
		if (mapView != null) {
			mapView.getOverlayManager().onDetach(mapView);
			mapView.getOverlayManager().clear();
			mapView = null;
		}
		bundle = null;
		drawable = null;
		t = null;
		handler.removeCallbacksAndMessages(null);
		handler = null;
		// The ad is destroyed before its reference is dropped.
		if (adView != null)
			adView.destroy();
		adView = null;
		if (adListener != null) {
			adListener.clearAdListener();
			adListener = null;
		}
		adContainer = null;
		
		prefs = null;
		
		bundle = null;
		drawable = null;
		drawableUser = null;

		if (progressDialog != null)
			progressDialog = null;
	}
}
