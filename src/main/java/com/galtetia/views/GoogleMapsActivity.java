/*
 * Shows either one point or a list of named places on a Google MapView, with ads and a satellite
 * toggle. onCreate reads coordinates and marker data from the intent extras, or restores the view
 * from a GoogleMapsInfo retained across a configuration change. It builds the map and groups
 * markers into ItemOverlay layers of at most 50 items. A static volatile flag finish drives a
 * progress dialog: on first creation it is false, so the dialog shows and a worker thread polls
 * the flag every 500 ms, then messages the handler to dismiss it once onCreate sets the flag after
 * drawing markers. Zoom follows the D-pad and is kept in a static field; onDestroy releases map,
 * overlay, handler and ad references.
 */
package com.galtetia.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.googlemaps.ItemOverlay;
import com.galtetia.handlechanges.GoogleMapsInfo;
import com.galtetia.store.Preferences;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;

import java.util.List;
import java.util.Vector;

public class GoogleMapsActivity extends MapActivity implements Runnable{
	//Variables propias de cualquier MapActivity;
	private MapView mapView;
	private MapController mc;
	private GeoPoint point;
	private GeoPoint center;

	//Variables para la carga de la geolocalizacion
	private Thread t;
	/**
	 * Static and volatile because the worker thread reads it while the UI thread writes it through
	 * the synchronized changeState; it also survives into a recreated instance.
	 */
	private static volatile boolean finish;
	private Drawable drawable;
	private List<Overlay> mapOverlays;
	private ItemOverlay itemizedoverlay;

	private Vector<ItemOverlay> vectorOverlays;

	/**
	 * Markers per ItemOverlay layer; drawMarkers splits larger lists across several layers.
	 */
	private static final int MAX_ITEMOVERLAY_SIZE = 50;

	//Variable para cargar los datos que vienen del Intent
	private Bundle bundle;

	//Variables para la carga y preferencias de usuario
	private static final int PROGRESS_DIALOG = 0;
	private ProgressDialog progressDialog;
	//API para llamar al Handler (usar mensaje and sleep() )
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(progressDialog.isShowing()){
				dismissDialog(PROGRESS_DIALOG);
			}
			handler.removeCallbacks(GoogleMapsActivity.this);
			mapView.requestFocus();
		}
	};

	private static final int INICIO_ZOOM = 17;
	/**
	 * Static, so the zoom level carries across activity instances; it starts at 17.
	 */
	private static int zoomValue = INICIO_ZOOM;
	private boolean mode;
	private boolean sateliteMode;

	//ADS (grupo de variables)
	private LinearLayout adContainer;
	private ABSAdManagerListener adListener;
	private AdView adView;
	private Preferences prefs = null;
	//---------------------------------------------

	@Override
    public void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_Sherlock_NoActionBar);
        super.onCreate(savedInstanceState);
        GoogleMapsInfo gmiAux = null;
        bundle = this.getIntent().getExtras();
        
        prefs = Preferences.getInstance(this);
        gmiAux = (GoogleMapsInfo) this.getLastNonConfigurationInstance();
        
        // singleMode true shows one point from "coordenadas"; false centers on the "usuario"
        // coordinates and plots the lists under "nombres", "latitudes", "longitudes" and
        // "categorias".
        mode = bundle.getBoolean("singleMode");
        //CASO DE SALIDA REPENTINA (Por cambio de orientación o por cualquier cambio interno del teléfono.
        if(gmiAux != null){
        	// After a configuration change the retained flag is usually true, so the progress
        	// dialog is not shown again.
        	changeState(gmiAux.isChangeState());
            zoomValue = gmiAux.getZoom();
            sateliteMode = gmiAux.isSateliteMode();
            point = gmiAux.getPoint();
            center = gmiAux.getCenter();
        }
        //PRIMERA CARGA NORMAL DE LA ACTIVIDAD
        else{
        	changeState(false);
            sateliteMode = false;
            
                	zoomValue = bundle.getInt("zoomLevel");
                	if(mode)
               		 point = new GeoPoint(setCoordE6(bundle.getDoubleArray("coordenadas")[0]),setCoordE6(bundle.getDoubleArray("coordenadas")[1]));
               		else
               			 point = new GeoPoint(setCoordE6(bundle.getDoubleArray("usuario")[0]), setCoordE6(bundle.getDoubleArray("usuario")[1]));
				center = point;
        }
        
        setContentView(com.galtetia.makeapp.R.layout.maps_viewer);
        
      //ADS
      		boolean ads = prefs.getStatus() && prefs.getADSEnabled();
      		adListener = new ABSAdManagerListener(null);
      		// Ads are shown only when both the status and the ads preference are true.
      		adContainer = AdManager.enableLinearAd(GoogleMapsActivity.this, ads,
      				adContainer, com.galtetia.makeapp.R.id.adView_linear);
      		adView = AdManager.onCreateAd(GoogleMapsActivity.this, ads, adContainer,
      				adListener, prefs.getADMOBKey());
        //-------------------------------------
      		
		LinearLayout mapContainer = (LinearLayout) this.findViewById(com.galtetia.makeapp.R.id.map_container);

	    Log.d("getGoogleMapsKey", "+" + prefs.getGoogleMapsKey() + "+");
	    // The map view is built in code so it can use the Maps API key stored in preferences.
	    mapView = new MapView(this, prefs.getGoogleMapsKey());
        mapView.setClickable(true);
        mapContainer.addView(mapView);
        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(sateliteMode);
        mc = mapView.getController();
        mc.setZoom(zoomValue);
        mc.setCenter(center);
        // This is the map's live overlay list, so adding layers to it puts them on the map.
        mapOverlays = mapView.getOverlays();
        
        loadDot();
        
		initDialog();
		
		// True only on a first load, where changeState(false) ran just above.
		if(!GoogleMapsActivity.finish){
			showDialog(PROGRESS_DIALOG);
			initThread();
		}
		drawMarkers();
		// Setting the flag releases the worker loop, which then dismisses the dialog through the
		// handler within about 500 ms.
		changeState(true);
    }
	
	@Override
	public void onResume() { 
		super.onResume();
		
		//ADS
		boolean ads = prefs.getStatus() && prefs.getADSEnabled();
		adContainer = AdManager.enableLinearAd(GoogleMapsActivity.this, ads,
				adContainer, com.galtetia.makeapp.R.id.adView_linear);
		if (ads)
			adView = AdManager.onResumeAd(GoogleMapsActivity.this, ads,
					adContainer, adView, adListener, ARLocationManager
							.getInstance(this).getLocation(), prefs
							.getADMOBKey());
		//-------------------------------------
		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance(){
		// Hands the flag, satellite mode, thread, current zoom, handler, current center and point
		// to the next instance, which reads them through getLastNonConfigurationInstance.
		return new GoogleMapsInfo(GoogleMapsActivity.finish, sateliteMode, t, mapView.getZoomLevel(), handler, mapView.getMapCenter(), point);
	}
	
	/**
	 * Carga en memoria la geolocalizacion "drawable" para el itemizedOverlay de los puntos de interes. 
	 */
	private void loadDot(){
		if (drawable == null)
            drawable = getResources().getDrawable(com.galtetia.makeapp.R.drawable.pushpin);
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case PROGRESS_DIALOG:
            progressDialog.setMessage(getResources().getString(com.galtetia.makeapp.R.string.loadPlaces));
            dialog = progressDialog;
            break;
        }
        return dialog;
    }
	
	private void initDialog(){
		//PROGRESS DIALOG
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
	}
	
	private void initThread(){
		//THREAD DIALOG
        if (t == null) {
            // Starts at most one polling thread per instance, since t is checked first.
            t = new Thread(this);
            t.start();
        }
	}
	
	public void addItem(ItemOverlay itemizedoverlay, String titulo, double lat, double lon,  String cat){
		 GeoPoint point = new GeoPoint(setCoordE6(lat), setCoordE6(lon));
	     OverlayItem overlayitem = new OverlayItem(point, titulo, cat);
	     itemizedoverlay.addOverlay(overlayitem);
	}
	
	/**
	 * Converts degrees to the integer microdegrees GeoPoint expects, e.g. 1.25 becomes 1250000;
	 * the cast drops fractions below one microdegree, truncating toward zero.
	 */
	private int setCoordE6(double coord){
		return (int)(coord * 1e6);
	}
	
	/**
	 * Values outside 1..19 are ignored, and only the static field changes, not the map controller.
	 */
	public void setZoom(int zoom){
		if(zoom > 0 && zoom <=19)
			zoomValue = zoom;
	}
	
	protected boolean isRouteDisplayed() {
        return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// D-pad up raises zoom by one up to the map maximum and down lowers it to at least 1, e.g.
		// 17 becomes 18; the event is still passed to super.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			zoomValue = Math.min(zoomValue + 1, mapView.getMaxZoomLevel());
			mc.setZoom(zoomValue);
		} else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			zoomValue = Math.max(zoomValue - 1, 1);
			mc.setZoom(zoomValue);
		}
		return super.dispatchKeyEvent(event);
	}
	
	/////////////////////////// MENU //////////////////////////////////////
	@Override	 
 	public boolean onCreateOptionsMenu(Menu menu) {			
 		getMenuInflater().inflate(com.galtetia.makeapp.R.menu.menumaps, menu);
 		return super.onCreateOptionsMenu(menu);	    
 	}

	 @Override
	 public boolean onMenuItemSelected(int featureId, MenuItem item) {
	     boolean res = true;

	     switch (item.getItemId()) {
	     case com.galtetia.makeapp.R.id.mode_maps:
	    	 if(sateliteMode) sateliteMode = false;
	    	 else sateliteMode = true;
	    	 mapView.setSatellite(sateliteMode);
	         break;

	     case com.galtetia.makeapp.R.id.atras_maps:
	         finish();
	         break;

	     default:
	         res =  super.onMenuItemSelected(featureId, item);
	     }
	     return res;
	 }
	 //////////////////////////////////////////////////////////////////////
	
	//Controla el boton "atras" del movil (que no se cierre toda la app)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean _eventHandled = false;
		
		// Back closes only this activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			_eventHandled = true;	
		}
		else
			_eventHandled = super.onKeyDown(keyCode, event);
		
		return _eventHandled;
	}

	/**
	 * Worker thread body: waits in 500 ms sleeps until the flag is true, then asks the handler to
	 * dismiss the dialog; an interrupt is logged and the loop continues.
	 */
	public void run() {
		while(!finish){
			try {
	            Thread.sleep(500);
	        } catch(InterruptedException e) {
	            e.printStackTrace();
	        }
		}
		stopDialog();
	}
	
	/**
	 * The layer count is the ceiling of names over 50. Example with 120 names: 120/50 = 2 with
	 * remainder 20, so 3 layers. Items 0-49 fill layer 0, which is added at i+1 = 50; layer 1 is
	 * added at 100. After the loop z is 2 and 120 differs from 100, so the partly filled third
	 * layer is added. With exactly 100 names, or none, nothing is added after the loop.
	 */
	private void drawMarkers(){
		if(!mode){
		    vectorOverlays = new Vector<ItemOverlay>();

			int repeat = 0;
			
			repeat = bundle.getStringArray("nombres").length/MAX_ITEMOVERLAY_SIZE;
			if((bundle.getStringArray("nombres").length % MAX_ITEMOVERLAY_SIZE) != 0)repeat++;
			
			for(int s = 0; s < repeat; s++){
				itemizedoverlay = new ItemOverlay(drawable, this, point, bundle.getBoolean("muneco"), bundle.getStringArray("fotos"), bundle.getBoolean("singleMode"), bundle.getIntArray("idsAttractions"), mc);
		    	vectorOverlays.add(itemizedoverlay);
			}
			int z = 0;
			int l = bundle.getStringArray("nombres").length;

	    	 for(int i = 0; i < l; i++){
	    		 addItem(vectorOverlays.elementAt(z), bundle.getStringArray("nombres")[i], bundle.getDoubleArray("latitudes")[i], bundle.getDoubleArray("longitudes")[i], bundle.getStringArray("categorias")[i]);
	    		 if((i+1)%MAX_ITEMOVERLAY_SIZE == 0){
	    			 mapOverlays.add(vectorOverlays.elementAt(z));
	    			 z++;
	    		 }
	         }
	    	 if(l != z*MAX_ITEMOVERLAY_SIZE)
	    		 mapOverlays.add(vectorOverlays.elementAt(z));
		}
		
		else{
        	// In single mode "nombres" and "categorias" are read as single strings rather than
        	// arrays.
        	itemizedoverlay = new ItemOverlay(drawable, this, point, bundle.getBoolean("muneco"), bundle.getStringArray("fotos"), bundle.getBoolean("singleMode"), bundle.getIntArray("idsAttractions"), mc);
        	addItem(itemizedoverlay, bundle.getString("nombres"), bundle.getDoubleArray("coordenadas")[0], bundle.getDoubleArray("coordenadas")[1], bundle.getString("categorias"));
        	mapOverlays.add(itemizedoverlay);
        }
		
	}
	
	
	/**
	 * Copies the field into a local so the null check and the send use the same reference; after
	 * cleanup handler is null and no message is sent.
	 */
	private synchronized void stopDialog(){
		Handler h = handler;
		if (h != null)
			h.sendEmptyMessage(0);
	}
	
	@Override
	protected void onDestroy(){
		// Cleanup runs before super.onDestroy and removes all pending handler messages first.
		cleanGoogleMapsActivity();
		super.onDestroy();
		if(progressDialog.isShowing())dismissDialog(PROGRESS_DIALOG);
		unbindDrawables(this.findViewById(android.R.id.content));
	}
	
	private void unbindDrawables(View view) {
	    if (view != null) {
	    	if(view.getBackground() != null){
		    	view.getBackground().setCallback(null);
		    }
		    if (view instanceof ViewGroup ) {
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		            unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		        ((ViewGroup) view).removeAllViews();
		    }
	    }
    }
	
	/**
	 * Synchronized setter for the static flag that the polling thread reads.
	 */
	private synchronized void changeState(boolean state){
		GoogleMapsActivity.finish = state;
	}
	
	@Override
	public void onLowMemory ()
	{
		super.onLowMemory();
	}
	
	/**
	 * Clears the map's own overlay list, destroys the ad view and detaches the ad listener, and
	 * nulls fields so the destroyed activity keeps no map or ad objects.
	 */
	private void cleanGoogleMapsActivity(){
		mapView = null;
		mc = null;
		point = null;
		center = null;
		mapOverlays.clear();
		mapOverlays = null;
		itemizedoverlay = null;
		if (vectorOverlays != null) {
			vectorOverlays.clear();
			vectorOverlays = null;
		}
		bundle = null;
		drawable = null;
		t = null;
		handler.removeCallbacksAndMessages(null);
		handler = null;
		if (adView != null)
			adView.destroy();
		adView = null;
		if (adListener != null) {
			adListener.clearAdListener();
			adListener = null;
		}
		adContainer = null;
		prefs = null;
	}
}
