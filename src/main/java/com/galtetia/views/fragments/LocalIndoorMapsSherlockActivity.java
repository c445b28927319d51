package com.galtetia.views.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.MarkerList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;

/**
 * Actividad que permite mostrar los mapas de indoor de Android.
 */
public class LocalIndoorMapsSherlockActivity extends SherlockActivity {
	public final static int GENERAL_MAPS =-1;
	public final static int FIRST_MAP = 0;
	private String titulo; //Título actual
	private ABSAdManagerListener adListener;
	private AdView adView;
	private LinearLayout adContainer;
	private String mapas[]; //Array de mapas por título
	private int ids[];	//Array de ids de mapas
	private aGuideDatabase bd; //base de datos utilizada
	private Preferences prefs;	//preferencias (ajustes) utilizada
	private Intent settings; //Intent para lanzar la actividad de ajustes
	private Intent aIntent; //Intent para lanzar la actividad de atracción
	private int nivelActual = FIRST_MAP; //Índice del nivel actual
	private float escala; //Escala utilizada para el dibujado del mapa y adición de markers
	private ImageView img; //ImageView con la imagen del mapa
	private Drawable img1; //Primera capa (el mapa obtenido de los assets)
	private Drawable img2; //Segunda capa (el marker)
	private Display display; //Display actual (necesario para ajustarlo)
	private MarkerList marcadores[];
	private Dialog dialog; //Diálogo utilizado para mostrar el pop-up de ventana customizada con la información del marker
	private TextView attCategoryDialog; //Textview de la categoría de la atracción
	private TextView attTextDialog; //Textview del título de la atracción
	private ImageView attIcon; //Imagen con el icono (se toma de assets)
	private ImageButton attButton; //Botón
	private LinearLayout linRoot; //LinearLayout del layout
	private InTouchListener touchListener; //TouchListener que captura los eventos de la pantalla

	/**
	 * Método que se ejecuta al lanzar la actividad.
	 * 
	 * @param icicle bundle con los parámetros de la actividad
	 */
	@Override
	public void onCreate(Bundle icicle) {
		//Establecemos el theme
		setTheme(R.style.Theme_Sherlock);
		// Window features must be requested before setContentView, and Android throws if they are
		// requested later.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		setSupportProgressBarIndeterminate(true);
		super.onCreate(icicle);
		//Establecemos el layout
		setContentView(com.galtetia.makeapp.R.layout.new_image_marker_activity);
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		//Obtenemos los parámetros extras del Intent
  		bd = aGuideDatabase.getInstance(this);
  		prefs = Preferences.getInstance(this);
  		String idioma = prefs.getDefaultLanguage();
  		settings = new Intent(this, SherelockPreferenceSettings.class);
  		//Creamos el Intent que lanzará la actividad de cada una de las atracciones si se pulsa su marcador
  		aIntent = new Intent(this, AttractionDetailFragmentActivity.class);
  		
  		Bundle bundle = getIntent().getExtras();

  		// mapas and ids are parallel arrays, and marcadores follows the same indexes. ids must be
  		// at least as long as mapas, and nivelActual indexes all three.
  		mapas=bundle.getStringArray("maps");
  		ids=bundle.getIntArray("idsMapas");
  		titulo = bundle.getString("titulo");
  		img2 = getResources().getDrawable(com.galtetia.makeapp.R.drawable.pushpin);
  		
  		marcadores = new MarkerList[mapas.length];
  		
  		for (int i=0;i < mapas.length;i++) {
  			marcadores[i] = bd.getMarkersListFromMap(ids[i],idioma);
     	}

		loadBackground();
  		// The title shows a 1-based position, for example "Planta (1/3)", while nivelActual is
  		// 0-based.
  		setActionBarTitle(setTextTitle(titulo,1,mapas.length));
  		
  		setButtonsListener();
  		initDialog();
  		
  		//inicializamos el anuncio
    	boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
    	adListener = new ABSAdManagerListener(getSherlock());
    	// On the first call adContainer is still null, and the layout's ad container is found by
    	// its id.
    	adContainer = AdManager.enableLinearAd(this, adsEnabled,adContainer, com.galtetia.makeapp.R.id.adView_linear);
    	adView = AdManager.onCreateAd(this, adsEnabled, adContainer, adListener, prefs.getADMOBKey());
	}
	
	
	/**
	 * Método que ejecuta la actividad al resumir su ejecución.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		boolean adsEnabled = prefs.getStatus() && prefs.getADSEnabled();
		adContainer = AdManager.enableLinearAd(this, adsEnabled,adContainer, com.galtetia.makeapp.R.id.adView_linear);
        // Resuming the ad also needs the current location from ARLocationManager.
        if (adsEnabled) {
        	adView = AdManager.onResumeAd(this, adsEnabled, adContainer, adView, adListener, ARLocationManager.getInstance(this).getLocation(), prefs.getADMOBKey());
        }
		// onStart has already run loadCurrentImage, so img1 is set when the scale is computed
		// here. Each resume recomputes escala from the screen, which discards any pinch zoom.
		initMap();
		initImageWithMarkers(escala);
	}
	
	/**
	 * Método que ejecuta la actividad al tornarse visible para el usuario.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		loadCurrentImage();
	}
	
	@Override
	protected void onDestroy() {
		//liberamos los drawables
		cleanLocalIndoorMaps();
		super.onDestroy();
		unbindDrawables(findViewById(com.galtetia.makeapp.R.id.image_marker_root));
	}
	
	private void unbindDrawables(View view) {
		if (view != null) {
	        // Clearing the background callback stops the drawable from holding a reference to its
	        // view.
	        if (view.getBackground() != null) {
	        	view.getBackground().setCallback(null);
	        }
	        // Children are unbound before removeAllViews, because after removal the loop would
	        // find none.
	        if (view instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            ((ViewGroup) view).removeAllViews();
	        }
		}
    }
	
	/**
	 * Método que conserva el nivel actual entre cambios de configuración.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The value is boxed to an Integer and read back in loadCurrentImage after a configuration
		// change. Without it, the map would return to FIRST_MAP on rotation.
		return nivelActual;
	}
	
	/**
	 * Método que establece el texto del título al principio
	 * 
	 * @param textBack Cadena del título
	 * @param actual Entero con el valor actual
	 * @param total Entero con el valor total
	 * @return String con el título formateado
	 */
	private String setTextTitle(String textBack,int actual,int total) {
		StringBuilder strb = new StringBuilder();
		strb.append(textBack);
		strb.append(" (");
		strb.append(actual);
		strb.append("/");
		strb.append(total);
		strb.append(")");
		
	    return strb.toString();
	}
	
	
	/**
	 * Método que inicializa el diálogo customizado con la información del marker.
	 */
	private void initDialog() {
		//Creamos el dialog
		dialog = new Dialog(this);//This es el context
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(com.galtetia.makeapp.R.layout.customized_marker_dialog);
        dialog.setCancelable(true);
        //Obtenemos las vistas
        attCategoryDialog = (TextView) dialog.findViewById(com.galtetia.makeapp.R.id.category_att_marker);
        // The category view stays invisible even though showDialogMarker sets its text.
        attCategoryDialog.setVisibility(View.INVISIBLE);
        attTextDialog = (TextView) dialog.findViewById(com.galtetia.makeapp.R.id.title_att_marker);
        attIcon = (ImageView) dialog.findViewById(com.galtetia.makeapp.R.id.icon_att_marker);
        attButton = (ImageButton) dialog.findViewById(com.galtetia.makeapp.R.id.button_att_marker);
        //Ocultamos el botón para las imágenes de street view
        ImageButton streetView = (ImageButton) dialog.findViewById(com.galtetia.makeapp.R.id.button_att_street_view);
        streetView.setVisibility(View.GONE);	
	}
	
	/**
	 * Método que muestra el diálogo customizado con los datos.
	 * 
	 * @param idAtrac Entero con el ID de la atracción
	 */
	private void showDialogMarker(int idAtrac) {
		//Obtenemos la información asociada a la atracción
		final AttractionItem info = loadHeadDataAttraction(idAtrac,prefs.getDefaultLanguage());
		//Establecemos los valores
		attCategoryDialog.setText(info.getCategoria());
		attTextDialog.setText(info.getTitulo());
		attIcon.setImageDrawable(AssetsUtils.getImageFromAssets(LocalIndoorMapsSherlockActivity.this,info.getIcon()));
		//Establecemos el action
        attButton.setVisibility(View.VISIBLE);
        // The listener is replaced on every show so that it captures the attraction currently
        // displayed.
        attButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewButton) {
            	// The dialog is closed before the detail activity is launched, so it is not left
            	// open on return.
            	if (dialog.isShowing()) {
                	dialog.dismiss();
                }
            	loadAttraction(info);
            }
        });
        dialog.show();
	}
	
	/**
	 * Método que carga los datos más relevantes de la atracción indicada.
	 * 
	 * @param idAtrac Entero con el ID de la atracción
	 * @param idLang String con el id del idioma
	 * @return AttractionItem con los datos de la atracción
	 */
	public AttractionItem loadHeadDataAttraction(int idAtrac,String idLang) {
		//Extraemos información asociada de la base de datos (con el nuevo modelo)
		return bd.getAttractionDataFromNM(idAtrac, idLang);
	}
	
	/**
	 * Método que lanza la actividad de detalle de la atracción.
	 * 
	 * @param aItem AttractionItem con la información asociada a la atracción
	 */
	public void loadAttraction(final AttractionItem aItem) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", aItem.getId());
		bundle.putString("titulo", aItem.getTitulo());
		// The same Intent is reused for every attraction. putExtras overwrites "id" and "titulo"
		// each time.
		aIntent.putExtras(bundle);
        startActivity(aIntent);
	}
	
	/**
	 * Método que inicializa el mapa con los valores iniciales. Obtiene la escala del mapa en función de la resolución.
	 */
	private void initMap() {
		escala = scaleFactor(img1,display);
	}
	
	/**
	 * Método que obtiene el modo de configuración de la pantalla.
	 * 
	 * @return Entero con el valor de configuración de la pantalla
	 */
	private int getScreenConfiguration() {
		// Configuration.ORIENTATION_LANDSCAPE is 2. Every other value, including undefined, is
		// treated as mode 1.
		return (getResources().getConfiguration().orientation != 2 ? 1 : 2);
	}
	
	/**
	 * Método que obtiene el valor en función de la orientación, ancho y el alto de la pantalla.
	 * 
	 * @param modeScreen Entero con el valor del modo de la pantalla.
	 * @param image Drawable con la imagen que se va a dibujar
	 * @param screenDisplay Display en uso
	 * @return float con el valor de la escala
	 */
	private float calculateScaleScreen (int modeScreen,Drawable image,Display screenDisplay) {
		float scale;
		
		if (modeScreen == 1) {
			scale = calculateScale(image.getIntrinsicWidth (),image.getIntrinsicHeight(),screenDisplay.getWidth(),screenDisplay.getHeight());
		}
		else {
			// The display width and height already reflect the rotation, so they are passed as
			// they are in mode 2 too.
			scale = calculateScale(image.getIntrinsicWidth (),image.getIntrinsicHeight(),screenDisplay.getWidth(),screenDisplay.getHeight());
		}
		return scale;
	}
	
	/**
	 * Método que carga la imagen establecida del último mapa que estaba cargado. 
	 */
	private void loadCurrentImage() {
		Integer nivel = (Integer) getLastNonConfigurationInstance();
		
		// No retained value: a fresh start shows the first map, and a return to this screen the
		// map it showed before.
		if (nivel == null) {
			loadImage(nivelActual);
		}
		else {
			nivelActual = nivel.intValue();
			setActionBarTitle(setTextTitle(titulo, (nivelActual + 1), mapas.length));
			loadImage(nivel.intValue());
		}
	}
	
	/**
	 * Método que carga la imagen del asset en función del entero.
	 * 
	 * @param id Entero con el índice del mapa a cargar.
	 */
	private void loadImage(int id) {
		img1 = AssetsUtils.getBitmapDrawable(LocalIndoorMapsSherlockActivity.this, mapas[id]);
	}
	
	/**
	 * Método que calcula la escala en función del alto y ancho de la pantalla.
	 * 
	 * @param draw1 Drawable con la imagen del mapa
	 * @param disp Display con los datos de pantalla actuales
	 * @return float con el valor de la escala
	 */
	private float scaleFactor (Drawable draw1,Display disp) {
		float factorDeEscala,factorDeEscalaScreen; 
		
		factorDeEscalaScreen = calculateScaleScreen(getScreenConfiguration(),draw1,disp);
		
		factorDeEscala = factorDeEscalaScreen;
		
		return factorDeEscala;
	}
	
	/**
	 * Método que dibuja las imágenes (mapa y marcadores) con el escalado calculado.
	 * 
	 * @param factorDeEscala Float con el valor de escalado
	 */
	private void initImageWithMarkers(final float factorDeEscala) {
		// info del mapa
		final ImageButton atras, alante;
		
		atras = (ImageButton) findViewById(com.galtetia.makeapp.R.id.previous);
		alante = (ImageButton) findViewById(com.galtetia.makeapp.R.id.next);
		RelativeLayout rm = (RelativeLayout) findViewById(com.galtetia.makeapp.R.id.relative_map);
		rm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the map container toggles both navigation buttons, fading each one in or
				// out.
				switchButton(atras,!atras.isEnabled());
				switchButton(alante,!alante.isEnabled());
			}

			private void switchButton(ImageButton button, boolean enabled) {
				button.setEnabled(enabled);
				if (enabled) {
					button.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));
					button.setVisibility(View.VISIBLE);
				}
				else {
					button.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out));
					button.setVisibility(View.GONE);
				}
			}
		});

		RelativeLayout rl = (RelativeLayout) findViewById(com.galtetia.makeapp.R.id.relative_marker);
		rl.removeAllViews();
		img = new ImageView(this);
  		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  		rl.addView(img);
  		
  		// A new set of marker views is built for every level change or resume, with one view per
  		// marker of the current level.
  		ImageView[] imageMarkers = new ImageView[marcadores[nivelActual].getCount()];
		
		for (int i = 0; i < marcadores[nivelActual].getCount(); i++) {
			imageMarkers[i] = new ImageView(this);
			imageMarkers[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			drawMarkerImage(factorDeEscala, imageMarkers[i], img2, marcadores[nivelActual].getMarkerItemPosX()[i], marcadores[nivelActual].getMarkerItemPosY()[i], marcadores[nivelActual].getMarkerTitles()[i],marcadores[nivelActual].getMarkerIDsAtrac()[i]);
			rl.addView(imageMarkers[i]);
		}
		
		// The listener must be created before drawMapImage, because drawMapImage attaches whatever
		// touchListener holds at that moment to the map view. Swapping these two lines would leave
		// the new map with the previous level's listener and marker views.
		touchListener = new InTouchListener(rl,img,imageMarkers,marcadores);
		drawMapImage(factorDeEscala,img,img1);
	}
	
	private void repaintImageWithMarkers(final float factorDeEscala,RelativeLayout rl,ImageView base,ImageView[] markers,MarkerList[] marcadores) {
		if ((rl != null) && (base != null) && (markers != null)) {
			rl.removeAllViews();
			// This redraws with the img and img1 fields rather than the base argument.
			drawMapImage(factorDeEscala,img,img1);
			rl.addView(img);
			
  			for (int i = 0; i < markers.length; i++) {
  				// markers[i] must match entry i of marcadores[nivelActual]. The array is built
  				// from that same level in initImageWithMarkers.
  				drawMarkerImage(factorDeEscala, markers[i], img2, marcadores[nivelActual].getMarkerItemPosX()[i], marcadores[nivelActual].getMarkerItemPosY()[i], marcadores[nivelActual].getMarkerTitles()[i],marcadores[nivelActual].getMarkerIDsAtrac()[i]);
  				rl.addView(markers[i]);
  			}
		}
	}
	
	private void disableScrolling() {
		ScrollView sv = (ScrollView) findViewById(com.galtetia.makeapp.R.id.vertical_scroll_relative_marker);
 		sv.setEnabled(false);
 		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(com.galtetia.makeapp.R.id.horizontal_scroll_relative_marker);
 		hsv.setEnabled(false);
	}
	
	private void enableScrolling() {
		ScrollView sv = (ScrollView) findViewById(com.galtetia.makeapp.R.id.vertical_scroll_relative_marker);
 		sv.setEnabled(true);
 		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(com.galtetia.makeapp.R.id.horizontal_scroll_relative_marker);
 		hsv.setEnabled(true);
	}
	
	private void drawMapImage(float scale,ImageView iv,Drawable image) {		
  		// The view is sized to the scaled image. For example, a 1000x800 map at scale 0.48 becomes
  		// 480x384.
  		iv.getLayoutParams().width = (int) (image.getIntrinsicWidth() * scale);
  		iv.getLayoutParams().height = (int) (image.getIntrinsicHeight() * scale);
  		iv.setImageDrawable(image);
  		iv.setAdjustViewBounds(true);
  		
  		iv.setOnTouchListener(touchListener);
	}
	
	private void drawMarkerImage(float scale,ImageView iv,Drawable image,int xpos,int ypos,String markerText,final int idEv) {		
		iv.getLayoutParams().width = (int) (image.getIntrinsicWidth() * scale);
  		iv.getLayoutParams().height = (int) (image.getIntrinsicHeight() * scale);
  		iv.setImageDrawable(image);
  		iv.setAdjustViewBounds(true);
  		
  		//Obtenemos los parámetros de la imagen en función del layout
  		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(iv.getLayoutParams());
  		
  		// The marker is shifted left and up by its own scaled size, so its bottom-right corner
  		// sits on the point. Example: xpos 200, icon width 32, scale 0.5 gives 100 - 16 = 84.
  		int posicionX = ((int) (xpos * scale)) - ((int) (image.getIntrinsicWidth() * scale));
  		int posicionY = ((int) (ypos * scale)) - ((int) (image.getIntrinsicHeight() * scale));

  		// Markers near the top or left edge are pulled to 0, because a negative margin would place
  		// them outside the layout.
  		if (posicionX < 0) posicionX = 0;
  		if (posicionY < 0) posicionY = 0;
  		marginParams.setMargins(posicionX,posicionY,0,0);

  		//Establecemos los layout
  		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
  		iv.setLayoutParams(layoutParams);
  		
  		iv.setOnClickListener(
  		new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {  
  				showDialogMarker(idEv);
  			}
  		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.abs_menu_local_indoor_maps, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean flag = true;
	    switch(item.getItemId()) {
	    	case com.galtetia.makeapp.R.id.switch_submenu_markers:
	    		// With only one map there is nothing to switch to, so a message is shown and the
	    		// view is left as it is.
	    		if (!isSingleMap()) {
	    			img.setAnimation(AnimationUtils.makeOutAnimation(img.getContext(), true));
	    			
	    			// Moving past the last map from the menu wraps around to the first one. The
	    			// next button instead shows a message.
	    			if (nextMap()) {
	    				nivelActual++;
	    			}
	    			else {
	    				nivelActual = FIRST_MAP;
	    			}
	    			
	    			setActionBarTitle(setTextTitle(titulo, (nivelActual + 1), mapas.length));
	    			
	    			loadImage(nivelActual);
	    			initMap();
	    			initImageWithMarkers(escala);
	    		}
	    		else {
	    			setMessage(com.galtetia.makeapp.R.string.indoor_maps_no_more_maps);
	    		}
	    		break;
	    	case com.galtetia.makeapp.R.id.settings_submenu_markers:
	    		startActivity(settings);
	    		break;
	    	case com.galtetia.makeapp.R.id.atras_submenu_markers:
	    		finish();
	    		break;
	        default:
	        	// Menu items not handled here go to the superclass, which decides the return
	        	// value.
	        	flag = super.onMenuItemSelected(featureId, item);
	    }
	 
	    return flag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=true;

	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// The back key always finishes this activity and is consumed.
	    	finish();
	    }
	    else {
	        flag=super.onKeyDown(keyCode, event);
	    }
	 
	    return flag;
	}

	/**
	 * Método que obtiene la escala para que el mapa quepa en el ancho y el alto de la pantalla del dispositivo.
	 * 
	 * @param mapWidth El ancho del mapa
	 * @param mapHeight El alto del mapa
	 * @param maxWidth El máximo ancho
	 * @param maxHeight El máximo alto
	 * @return El float con la escala a aplicar a la imagen 
	 */
	private float calculateScale(int mapWidth, int mapHeight, int maxWidth, int maxHeight) {
		float scale;

		// Example: a 1000x500 map (ratio 2.0) on a 480x800 area (ratio 0.6) fits the width, so the
		// scale is 480/1000 = 0.48. mapHeight and maxHeight must be nonzero.
		float sourceRatio = (float) mapWidth / (float) mapHeight;
		float targetRatio = (float) maxWidth / (float) maxHeight;
		
		//  Si el mapa es proporcionalmente más ancho que la pantalla, se ajusta al ancho; si no, al alto
		boolean fitWidth = sourceRatio > targetRatio;
		if (fitWidth) scale = (float) maxWidth / (float) mapWidth;
		else scale = (float) maxHeight / (float) mapHeight;
		
		return scale;
	}
	
	/**
	 * Método que indica si hay un mapa más.
	 * 
	 * @return Devuelve falso si no hay más mapas (o sea, estamos en el último)
	 */
	private boolean nextMap() {
		// This is false only on the last index. mapas must not be empty.
		return ((nivelActual == mapas.length - 1) ? false : true);
	}
	
	/**
	 * Método que indica si hay un mapa previo.
	 * 
	 * @return Devuelve falso si no hay más mapas previos (o sea, estamos en el primero)
	 */
	private boolean previousMap() {
		return ((nivelActual == FIRST_MAP) ? false : true);
	}
	
	/**
	 * Método que establece los botones listeners de anterior y siguiente, para cambiar el mapa actualmente mostrado en el layout. 
	 */
	private void setButtonsListener() {
		ImageButton atras = (ImageButton) findViewById(com.galtetia.makeapp.R.id.previous);
		atras.setOnClickListener(
  				new View.OnClickListener() {
  					@Override
  					public void onClick(View v) {
  						if (previousMap()) {
  							img.setAnimation(AnimationUtils.makeOutAnimation(img.getContext(), true));
  							nivelActual--;
  							setActionBarTitle(setTextTitle(titulo,(nivelActual + 1), mapas.length));
  							loadImage(nivelActual);
  							initMap();
  							initImageWithMarkers(escala);
  						}
  						else {
  			    			setMessage(com.galtetia.makeapp.R.string.indoor_maps_no_more_maps);
  			    		}
  					}
  				});
		
		ImageButton adelante = (ImageButton) findViewById(com.galtetia.makeapp.R.id.next);
		adelante.setOnClickListener(
  				new View.OnClickListener() {
  					@Override
  					public void onClick(View v) {
  						if (nextMap()) {
  							img.setAnimation(AnimationUtils.makeOutAnimation(img.getContext(), true));
  							nivelActual++;

  							setActionBarTitle(setTextTitle(titulo,(nivelActual + 1), mapas.length));
  							
  							loadImage(nivelActual);
  							initMap();
  							initImageWithMarkers(escala);
  						}
  						else {
  			    			setMessage(com.galtetia.makeapp.R.string.indoor_maps_no_more_maps);
  			    		}
  					}
  				});
	}
	
	/**
	 * Método que indica si hay un único mapa.
	 * 
	 * @return false Si hay más de un mapa.
	 */
	private boolean isSingleMap() {
		// This is true only for exactly one map.
		return ((mapas.length == 1) ? true : false);
	}
	
	/**
	 * Método que muestra un mensaje de la actividad.
	 * 
	 * @param resource Entero con el recurso del mensaje
	 */
	private void setMessage(int resource) {
		Toast.makeText(this, resource, Toast.LENGTH_LONG).show();
	}
	
	private void setActionBarTitle(String title) {
		setTitle(title);
	}

	private void loadBackground() {
		linRoot = (LinearLayout) findViewById(com.galtetia.makeapp.R.id.image_marker_root);
		AssetsUtils.loadBackground(false,linRoot,this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Método que libera los recursos reservados.
	 */
	private void cleanLocalIndoorMaps() {
		titulo = null;
		mapas = null; //Array de mapas por título
		ids = null;	//Array de ids de mapas
		settings = null; //Intent para lanzar la actividad de ajustes
		bd = null; //base de datos utilizada
	  	prefs = null;	//preferencias (ajustes) utilizada
	  	// Every element of marcadores must be non-null here. They are filled in onCreate.
	  	for (int i=0;i < marcadores.length;i++) {
	  		marcadores[i].cleanList();
	  	}
	  	marcadores = null;
	  	img = null; //ImageView con la imagen del mapa
	  	display = null; //Display actual (necesario para ajustarlo)
	  	img1 = null;
	  	img2 = null;
	  	if (dialog != null) {
			dialog.cancel();
		}
		dialog = null;
		aIntent = null;
		attCategoryDialog = null;
		attTextDialog = null;
		attIcon = null;
		attButton = null;
		linRoot = null;
		// The listener is released through deallocListener before the field is cleared, which
		// drops its references to the layout and views.
		if (touchListener != null) {
			touchListener.deallocListener();
			touchListener = null;
		}
	}
	
	/**
	 * This is an inner (non-static) class. It reads and writes the activity's escala and calls its
	 * scrolling and repaint methods.
	 */
	public class InTouchListener implements View.OnTouchListener {
		private static final float MIN_SIZE = 0.25f; //floatMinimum multiply factor
		private static final float MAX_SIZE = 4.0f; //float Maximum multiply factor
		private static final int NONE = 0;
		private static final int ZOOM = 1;
		
		private RelativeLayout rl;
		private ImageView base;
		private ImageView[] markers;
		private MarkerList[] marcadores;
		private float oldDist = 1f;
		private int mode = NONE;
		
		public InTouchListener(RelativeLayout rl,ImageView base,ImageView[] markers,MarkerList[] marcadores) {
			super();
			this.rl = rl;
			this.base = base;
			this.markers = markers;
			this.marcadores = marcadores;
		}
		
		/**
		 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
			// whichever finger caused them.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
		      case MotionEvent.ACTION_DOWN:
		    	mode = NONE;
		    	enableScrolling();
		    	break;
		      case MotionEvent.ACTION_POINTER_UP:
		    	mode = NONE;
		       	enableScrolling();
		    	break;
		      case MotionEvent.ACTION_POINTER_DOWN:
 		        oldDist = spacing(event);
		         // Zoom starts only when two fingers are more than 10 px apart. This also keeps
		         // oldDist well above zero before it is used as a divisor.
		         if (oldDist > 10f) mode = ZOOM;
		         break;
		      case MotionEvent.ACTION_MOVE:
		         if (mode == ZOOM) {
		        	// The scroll views are disabled while pinching so they do not pan the map at
		        	// the same time. Any up event turns them back on.
		        	disableScrolling();
		    	    float newDist = spacing(event);
		            if (newDist > 10f) {
		               // The new distance is compared with the last one used. That ratio is then
		               // multiplied into escala, which is shared with the activity and reused on
		               // the next level change.
		               float scale = (newDist / oldDist);
		               float aux = escala * scale;
		               // The zoom stays strictly between 0.25 and 4.0. A step that would leave
		               // that range is dropped, not clamped, so escala keeps its last valid value.
		               if ((aux > MIN_SIZE) && (aux < MAX_SIZE)) {
		            	   escala = aux;
		            	   repaintImageWithMarkers(escala,rl,base,markers,marcadores);
		               }
		               // escala is cumulative, so the next step is relative to this distance
		               oldDist = newDist;
		            }
		          }
		         break;
		      case MotionEvent.ACTION_CANCEL:
		    	  mode = NONE;
		    	  break;
		      case MotionEvent.ACTION_OUTSIDE:
		    	  mode = NONE;
		    	  break;
		      case MotionEvent.ACTION_UP:
		    	  mode = NONE;
		    	  enableScrolling();
		    	  break;
			}
			// Every event is consumed. Returning false on ACTION_DOWN would stop the later MOVE
			// and POINTER events from reaching this listener.
			return true;
		}
		
		/**
		   * Obtiene el espacio en píxeles entre las coordenadas x,y lanzadas por el Evento MotionEvent.
		   *
		   * @param event El evento MotionEvent
		   * @return El espacio en píxeles
		   */
		private float spacing(MotionEvent event) {
			float x;
			float y;
		  	  // With fewer than two pointers this returns 0. That is below the 10 px threshold, so
		  	  // no zoom step follows.
		  	  if (event.getPointerCount() >= 2) {
		  		  x = event.getX(0) - event.getX(1);
		  		  y = event.getY(0) - event.getY(1);
		  		  return FloatMath.sqrt(x * x + y * y);
		  	  }
		  	  else {
		  		  return 0;
		  	  }
		  }
		
		/**
		 * This clears the view and marker references held by this listener. onTouch must not run
		 * after this.
		 */
		public void deallocListener() {
			rl = null;
			base = null;
			markers = null;
			marcadores = null;
		}
	}
}
