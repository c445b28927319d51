/*
 * Shows the guide's general maps one at a time, each as a scaled image with pushpin markers drawn
 * over it, and opens an attraction's detail screen from a marker's dialog. onActivityCreated must
 * run initData, loadCurrentImage, initMap and initImageWithMarkers in that order: the map paths
 * and marker lists feed the current image, the image feeds the scale, and the scale feeds the
 * layout. The action-bar item, the previous/next buttons and switchMaps all change nivelActual and
 * rerun the last three steps. InTouchListener sits on the map image and changes the shared escala
 * field on pinch, then redraws the map and markers at the new scale.
 */
package com.galtetia.views.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Display;
import android.view.LayoutInflater;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.MapList;
import com.galtetia.model.MarkerList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;

/**
 * GeneralMapsFragment
 * @description Displays the general maps of the guide with their markers
*/
public class GeneralMapsFragment extends SherlockFragment {
	
	// Nivel del mapa inicial
	public static final int FIRST_MAP = 0;
	
	// Referencia a la BD de la aplicacion
	private aGuideDatabase bd;


	// Titulo del mapa general de la aplicacion
	private String titulo;
	
	// Contenedor de rutas de los distantos mapas
	private String[] mapas;
	
	// Identificadores de los mapas
	private int[] ids;
	
	// Referencia de la preferencia actual del usuario
	private Preferences prefs;

	// Nivel de mapa actual
	private int nivelActual;
	
	// Objeto array que contiene todos los marcadores de todos los mapas
	private MarkerList[] marcadores;
	
	// Display de la activity
	private Display display;
	
	// Dialog personalizado que se muestra al pulsar un marcador
	private Dialog dialog;
	
	// Escala de la imagen
	private float escala;
	
	// Listado de los TextView que describen los datos sobre una atraccion
	private TextView attCategoryDialog;
	/**
	 * Filled in per marker by showDialogMarker; the same dialog views are reused for every marker.
	 */
	private TextView attTextDialog;
	
	// Icono de una atraccion
	private ImageView attIcon;
	
	// Boton para ver detalle sobre una atraccion
	private ImageButton attButton;
	
	// Layout raiz que contiene el mapa y los marcadores
	private LinearLayout linRoot;
		
	// Imagenes para definir el mapa y los marcadores
	private Drawable img1;
	/**
	 * Pushpin drawable set on every marker ImageView, so all markers share one image and one
	 * intrinsic size.
	 */
	private Drawable img2;
	/**
	 * Map image view, created anew on every initImageWithMarkers call and read by the zoom redraw
	 * and the map-change animations.
	 */
	private ImageView img;
	
	/**
	 * Built once in initData; loadAttraction replaces its extras before each start.
	 */
	private Intent aIntent;
	
	//Listener para manejar varios eventos en un mapa y los marcadores
	private InTouchListener touchListener;

  /**
   * Factory with no arguments; all data is loaded later from the database in onActivityCreated.
   */
  public static GeneralMapsFragment newInstance(){
     GeneralMapsFragment f = new GeneralMapsFragment();
    return f;
  }

  /**
   * Retaining the instance keeps the fields across configuration changes, while onCreateView and
   * onActivityCreated still rebuild the layout and reload the data for the new activity.
   */
  public GeneralMapsFragment(){
		setRetainInstance(true);
		setHasOptionsMenu(true);
  }

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	private void setActionBarTitle(String title){
		getActivity().setTitle(title);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The inflated layout is attached to a LinearLayout built in code, and that root is kept
		// in linRoot for later findViewById lookups.
		linRoot = new LinearLayout(getActivity());
		linRoot.setOrientation(LinearLayout.VERTICAL);
		inflater.inflate(R.layout.new_image_marker, linRoot, true);
		return linRoot;
	}

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
			// initData must come first because it fills mapas, marcadores and the dialog that the
			// later steps read.
			initData(linRoot);
			loadCurrentImage();
			initMap();
			initImageWithMarkers(linRoot,escala);
  }
  
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = false;
		switch(item.getItemId()){
			
			// Cycles to the next map, wrapping after the last one.
			case R.id.switch_submenu_markers:
				switchMaps();
				ret = true;
			break;
				
			default:
				ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	public void onPrepareOptionsMenu(Menu menu){
		// Clearing first stops items from piling up when the menu is prepared again.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_general_maps, menu);
		// Resets the title on every menu preparation so it matches the current map, shown 1-based.
		// Skipped once cleaned: switchContent cleans this fragment before its replacement is committed.
		if (mapas != null) setActionBarTitle(setTextTitle(titulo, nivelActual + 1, mapas.length));
	}
	
	private String setTextTitle(String baseTitle, int actualMap, int totalMaps){ 
		// For example, a title of "Maps" on the second of three maps gives "Maps (2/3)"; a null
		// title becomes "null" through String.valueOf.
		return new StringBuilder(String.valueOf(baseTitle)).append(" (").append(actualMap).append("/").append(totalMaps).append(")").toString();
	}
	
	private void initDialog(){
		dialog = new Dialog(getActivity());
		// The dialog is built once and reused; its category text and street view button stay
		// hidden for every marker.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.customized_marker_dialog);
		dialog.setCancelable(true);
		attCategoryDialog = (TextView) dialog.findViewById(R.id.category_att_marker);
		attCategoryDialog.setVisibility(View.INVISIBLE);
		attTextDialog = (TextView) dialog.findViewById(R.id.title_att_marker);
		attIcon = (ImageView) dialog.findViewById(R.id.icon_att_marker);
		attButton = (ImageButton) dialog.findViewById(R.id.button_att_marker);
		ImageButton streetViewButton = (ImageButton) dialog.findViewById(R.id.button_att_street_view);
		streetViewButton.setVisibility(View.GONE);
	}

	private void showDialogMarker(final int id){
		// Reads the attraction's header data in the user's default language on each tap, so the
		// dialog always shows fresh database content.
		final AttractionItem info = loadHeadDataAttraction(id, prefs.getDefaultLanguage());
		attCategoryDialog.setText(info.getCategoria());
		attTextDialog.setText(info.getTitulo());
		attIcon.setImageDrawable(AssetsUtils.getImageFromAssets(getActivity(), info.getIcon()));
		
		attButton.setVisibility(View.VISIBLE);
		attButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Closes the dialog before leaving, so it is not left showing over the map when
				// the detail screen returns.
				if(dialog.isShowing()) dialog.dismiss();
				loadAttraction(info);
			}
		});
		
		dialog.show();
	}
	
	public AttractionItem loadHeadDataAttraction(int idAtrac, String language){
		return bd.getAttractionDataFromNM(idAtrac, language);
	}

	public void loadAttraction(AttractionItem aItem){
		Bundle bundle = new Bundle();
		// The detail screen receives the attraction through the "id" and "titulo" extras.
		bundle.putInt("id", aItem.getId());
		bundle.putString("titulo", aItem.getTitulo());
		aIntent.putExtras(bundle);
		startActivity(aIntent);
	}
	
	/**
	 * initMap
	 * @description Calculates the scale of the current map.
	*/
	private void initMap(){
		// Depends on img1, so loadImage must have run for the current level first.
		escala = scaleFactor(img1, display);
	}

	/**
	 * getScreenConfiguration
	 * @return 1, if it is portrait configuration.
	 * @return 2, if it is landscape configuration.
	*/
	private int getScreenConfiguration(){
		// Any orientation other than landscape, including undefined or square, counts as portrait
		// (1).
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 1 : 2;
	}

	/**
	 * calculateScaleScreen
	 * @description Calculates scale of current map depending on the screen orientation.
	*/
	private float calculateScaleScreen(int modeScreen, Drawable mapImage, Display screenDisplay){
		float scale;
		// The display width and height already reflect the current rotation, so they are passed
		// as they are in both orientations.
		if (modeScreen == 1) 
			scale = calculateScale(mapImage.getIntrinsicWidth(), mapImage.getIntrinsicHeight(), screenDisplay.getWidth(), screenDisplay.getHeight());
		else 
			scale = calculateScale(mapImage.getIntrinsicWidth(), mapImage.getIntrinsicHeight(), screenDisplay.getWidth(), screenDisplay.getHeight());
		return scale;				
	}

	/**
	 * loadCurrentImage 
	 * @description Starts image processing of map 0.
	*/
	private void loadCurrentImage(){
		// Every fresh start shows map 0, whatever level was showing before the fragment was
		// rebuilt.
		nivelActual = FIRST_MAP;
		loadImage(nivelActual);
	}

	/**
	 * loadImage 
	 * @param i index of floor
	 * @description Starts image processing of map i.
	*/
	private void loadImage(int i){
		// Replaces only the map drawable; the scale and the views keep the old map's values until
		// initMap and initImageWithMarkers run.
		img1 = AssetsUtils.getBitmapDrawable(getActivity(),mapas[i]);
	}

	/**
	 * scaleFactor
	 * @param draw1 map drawable image
	 * @param disp Global display
	 * @description Calculates scale that will be used correctly paint image. This calculates scale configuration.
	*/
	private float scaleFactor(Drawable draw1, Display disp){
		// Combines the orientation check with the fitting calculation for the given drawable and
		// display.
		return calculateScaleScreen(getScreenConfiguration(),draw1,disp);
	}

	/**
	 * initImageWithMarkers 
	 * @param linRoot Layout that contains map and relative layout with markers
	 * @param factorDeEscala scale
	 * @description Inserts in Relative Layout all the markers that depend on scale and existing maps.
	*/
	/**
	 * Inserta en el Relative Layout todos los marcadores que dependen de la escala y dentro del mapa.
	 * @param { linRoot } Layout que contiene mapa y relative layout con marcadores.
	*/
	private void initImageWithMarkers(LinearLayout linRoot, float factorDeEscala){
		// These are the same buttons that setButtonsListener wires for previous and next
		// navigation.
		ImageButton atras = (ImageButton) linRoot.findViewById(R.id.previous);
		final ImageButton alante = (ImageButton) linRoot.findViewById(R.id.next);
		RelativeLayout rm = (RelativeLayout) linRoot.findViewById(R.id.relative_map);
		
		// Tapping the map area toggles the navigation buttons between shown and hidden, each with
		// a fade.
		rm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each button's enabled state tells whether it is shown, so flipping it gives the
				// toggle.
				switchButton(atras, !atras.isEnabled());
				switchButton(alante, !alante.isEnabled());
			}
			
			private void switchButton(ImageButton button,boolean enable){
				button.setEnabled(enable);
				if(enable){
					button.setAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_in));
					button.setVisibility(View.VISIBLE);
				}
				else{
					button.setAnimation(AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_out));
					// GONE also frees the button's space in the layout while hidden.
					button.setVisibility(View.GONE);
				}
			}
		});

		RelativeLayout rl = (RelativeLayout) linRoot.findViewById(R.id.relative_marker);
		
		// Clears the previous map's image and markers before the current level is drawn.
		rl.removeAllViews();
		
		img = new ImageView(getActivity());
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		rl.addView(img);
		
		// Builds one marker view for each marker on the current level; arrays from MarkerList are
		// read by the same index i.
		final ImageView[] imageMarkers = new ImageView[marcadores[nivelActual].getCount()];
		for (int i = 0; i < marcadores[nivelActual].getCount(); i++) {
			imageMarkers[i] = new ImageView(getActivity());
			imageMarkers[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			drawMarkerImage(factorDeEscala,imageMarkers[i],img2,marcadores[nivelActual].getMarkerItemPosX()[i], marcadores[nivelActual].getMarkerItemPosY()[i],marcadores[nivelActual].getMarkerTitles()[i],marcadores[nivelActual].getMarkerIDsAtrac()[i]);
			rl.addView(imageMarkers[i]);
		}
		
		// The listener must exist before drawMapImage, which attaches touchListener to the map
		// view; it keeps these views and lists so it can redraw them on zoom.
		touchListener = new InTouchListener(rl, img, imageMarkers, marcadores);
		
		drawMapImage(factorDeEscala,img,img1);
	}

	private void repaintImageWithMarkers(float factorDeEscala, RelativeLayout rl, ImageView base, ImageView[] markers, MarkerList[] marcadores){
		
		// Without the layout, base view or marker views there is nothing to redraw, so the call
		// does nothing.
		if(rl == null || base == null || markers == null) 
			return;
		
		rl.removeAllViews();
		
		// Draws from the img and img1 fields and re-adds the same marker views, now scaled and
		// placed by the new factor.
		drawMapImage(factorDeEscala,img,img1);
		rl.addView(img);
		for (int i = 0; i < markers.length; i++) {
			drawMarkerImage(factorDeEscala,markers[i],img2,marcadores[nivelActual].getMarkerItemPosX()[i], marcadores[nivelActual].getMarkerItemPosY()[i], marcadores[nivelActual].getMarkerTitles()[i],marcadores[nivelActual].getMarkerIDsAtrac()[i]);
			rl.addView(markers[i]);
		}
	}
	
	private void disableScrolling(){
		ScrollView sv = (ScrollView) linRoot.findViewById(R.id.vertical_scroll_relative_marker);
		sv.setEnabled(false);
		HorizontalScrollView hsv = (HorizontalScrollView) linRoot.findViewById(R.id.horizontal_scroll_relative_marker);
		hsv.setEnabled(false);
	}
	
	private void enableScrolling(){
		ScrollView sv = (ScrollView) linRoot.findViewById(R.id.vertical_scroll_relative_marker);
		sv.setEnabled(true);
		HorizontalScrollView hsv = (HorizontalScrollView) linRoot.findViewById(R.id.horizontal_scroll_relative_marker);
		hsv.setEnabled(true);
	}
	
	/**
	 * Establece y pinta la imagen que servira como mapa de fondo, teniendo en cuenta la escala
	 * @param { scale } Factor de escala
	 * @param { iv } ImageView de imagen del mapa
	 * @param { image } Drawable con la imagen
	*/
	private void drawMapImage(float scale, ImageView iv, Drawable image) {
		// The view is sized to the drawable's intrinsic size times the scale; for example a
		// 2000x1000 map at scale 0.4 becomes 800x400.
		iv.getLayoutParams().width = (int) (image.getIntrinsicWidth() * scale);
		iv.getLayoutParams().height = (int) (image.getIntrinsicHeight() * scale);
		iv.setImageDrawable(image);
		iv.setAdjustViewBounds(true);

		// Only the map view gets the pinch listener; marker views handle taps instead.
		iv.setOnTouchListener(touchListener);
	}

	/**
	 * Establece y pinta la imagen que servira como marcador sobre el mapa, teniendo en cuenta la escala
	 * @param { scale } Factor de escala
	 * @param { iv } ImageView de imagen del marcador
	 * @param { image } Drawable con la imagen
	 * @param { xpos, ypos } Coordenadas del marcador
	 * @param { markerText } Titulo del marcador
	 * @param { idEv } Identificador de la atraccion que sera utilizado para obtener mas informacion
	*/
	private void drawMarkerImage(float scale, ImageView iv, Drawable image, int xpos, int ypos, String markerText, final int idEv){
		iv.getLayoutParams().width = (int) (image.getIntrinsicWidth() * scale);
		iv.getLayoutParams().height = (int) (image.getIntrinsicHeight() * scale);
		iv.setImageDrawable(image);
		iv.setAdjustViewBounds(true);

		// The new margin parameters start from the already scaled width and height.
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(iv.getLayoutParams());

		// Moves the marker up and left by its scaled size, so the pin's bottom-right corner sits
		// on the map point; for example xpos 300, a 64-pixel pin and scale 0.5 give 150 - 32 =
		// 118.
		int posicionX = (int) (xpos * scale) - (int) (image.getIntrinsicWidth() * scale);
		int posicionY = (int) (ypos * scale) - (int) (image.getIntrinsicHeight() * scale);
		// Markers close to the top or left edge are clamped to 0 so they stay inside the layout.
		if (posicionX < 0) posicionX = 0;
		if (posicionY < 0) posicionY = 0;

		marginParams.setMargins(posicionX,posicionY,0,0);

		// RelativeLayout params are needed because the marker is added to a RelativeLayout, and
		// the margins alone place it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);

		iv.setLayoutParams(layoutParams);
		
		// idEv is captured per marker, so each pin opens the dialog for its own attraction.
		iv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialogMarker(idEv);
			}
		});
		
	}

	/**
	 * switchMaps
	 * @description Passes from one map to the following showing new markers
	*/
	public void switchMaps(){
		// With one map there is nothing to switch to, so only a toast appears.
		if(!isSingleMap()){
			img.setAnimation(AnimationUtils.makeOutAnimation(img.getContext(), true));
			// After the last map the level wraps to the first.
			if(nextMap()) nivelActual++;
			else nivelActual = FIRST_MAP;
			setActionBarTitle(setTextTitle(titulo, nivelActual + 1, mapas.length));
			loadImage(nivelActual);
			initMap();
			initImageWithMarkers(linRoot,escala);
		}
		else setMessage(R.string.indoor_maps_no_more_maps);
	}
	
	/**
	 * calculateScale
	 * @return float scalefactor giving display where it is going to paint mapimage
	 * @description Calculates scale for correctly painting map.
	*/
	private float calculateScale(int mapWidth, int mapHeight, int displayWidth, int displayHeight){
		// Fits the whole map inside the target area while keeping its aspect ratio.
		float sourceWidth = (float) mapWidth;
		float sourceHeight = (float) mapHeight;
		float targetWidth = (float) displayWidth;
		float targetHeight = (float) displayHeight;
		float sourceRatio = sourceWidth / sourceHeight;
		float targetRatio = targetWidth / targetHeight;
		// A map wider in ratio than the target is fitted to the width, otherwise to the height;
		// for example 2000x1000 into 800x1280 gives ratios 2 and 0.625, so the scale is 800/2000 =
		// 0.4.
		boolean fitWidth = (sourceRatio > targetRatio);
		return fitWidth ? targetWidth / sourceWidth : targetHeight / sourceHeight;
	}

	/**
	 * nextMap
	 * @return true if there is a next map
	 * @return false if next map is not possible
	*/
	private boolean nextMap(){
		// True on every level except the last index of mapas.
		return !(nivelActual == (mapas.length - 1));
	}
	
	/**
	 * previousMap
	 * @return true if there is a previous map
	 * @return false if previous map is not possible
	*/
	private boolean previousMap(){
		// True on every level except the first.
		return !(nivelActual == FIRST_MAP);
	}
	
	/**
	 * Unlike switchMaps, these buttons do not wrap: at either end they only show a toast.
	 */
	private void setButtonsListener(){
		ImageButton atras = (ImageButton) linRoot.findViewById(R.id.previous);
		atras.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Repeats the map-change steps of switchMaps, moving back one level.
				if(previousMap()){
					img.setAnimation(AnimationUtils.makeOutAnimation(img.getContext(), true));
					nivelActual--;
					setActionBarTitle(setTextTitle(titulo, nivelActual + 1, mapas.length));
					loadImage(nivelActual);
					initMap();
					initImageWithMarkers(linRoot,escala);
				}
				else setMessage(R.string.indoor_maps_no_more_maps);
			}
		});

		ImageButton adelante = (ImageButton) linRoot.findViewById(R.id.next);
		adelante.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(nextMap()){
					img.setAnimation(AnimationUtils.makeOutAnimation(img.getContext(), true));
					nivelActual++;
					setActionBarTitle(setTextTitle(titulo, nivelActual + 1, mapas.length));
					loadImage(nivelActual);
					initMap();
					initImageWithMarkers(linRoot,escala);
				}
				else setMessage(R.string.indoor_maps_no_more_maps);
			}
		});
	}
	
	/**
	 * isSingleMap
	 * @return true if only there is one map
	 * @return false if there more than one map
	*/
	private boolean isSingleMap(){
		// An empty map list also counts as not single here.
		return mapas.length == 1;
	}
	
	private void setMessage(int idString){
		// Takes a string resource id, not text.
		Toast toast = Toast.makeText(getActivity(),idString,Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * initData 
	 * @param linRoot Layout that contains map and Relative layout
	 * @description Loads maps and markers from the database and initializes buttons and dialog.
	*/
	private void initData(LinearLayout linRoot){
		// Shared database and preference instances, looked up again for each new activity.
		bd = aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
		// Kept to measure the screen for every later scale calculation.
		display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		String idioma = prefs.getDefaultLanguage();
		
		// The target is AttractionDetailFragmentActivity; only the extras change between launches.
		aIntent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
		
		MapList mapList = bd.getGeneralMaps();
		mapas = mapList.getMapItemPaths();
		ids = mapList.getIDsMaps();
		// Uses the "indoor_maps" menu entry's title, falling back to the guide name when there is
		// none.
		titulo = bd.getTitleFromMenuItem("indoor_maps", prefs.getDefaultLanguage());
		if(titulo == null) titulo = bd.getGuideName(idioma);
		// Shows map 1 in the title before loadCurrentImage sets nivelActual.
		setActionBarTitle(setTextTitle(titulo, 1, mapas.length));
		img2 = (getResources().getDrawable(R.drawable.pushpin));
		
		// One marker list per map, in the same order as mapas and ids, so a level index selects
		// both.
		marcadores = new MarkerList[mapas.length];
		for(int i = 0; i < mapas.length; i++){
			marcadores[i] = bd.getMarkersListFromMap(ids[i], idioma); 
		}
		// Both use views and data from this method, so they run last.
		setButtonsListener();
		initDialog();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The dialog belongs to the activity that goes with this view; initDialog builds a new one.
		if(dialog != null && dialog.isShowing()) dialog.dismiss();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clears the fields after the superclass teardown, so the retained instance keeps no
		// references once it is destroyed.
		cleanGeneralMapsFragment();
	}
	
	public void cleanGeneralMapsFragment(){
		titulo = null;
		mapas = null;
		ids = null;
	
		// Each marker list is emptied before the array is dropped.
		if(marcadores != null){
			for(int i = 0; i < marcadores.length; i++) marcadores[i].cleanList();
			marcadores = null;
		}
	
		if(img != null) img = null;
		
		display = null;
		img1 = null;
		img2 = null;
		// Dismissing first keeps the dialog from staying attached to the window after the fragment
		// is gone.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		aIntent = null;
		
		attCategoryDialog = null;
		attTextDialog = null;
		attIcon = null;
		attButton = null;
		
		bd = null;
		prefs = null;
		
		touchListener = null;
		
		linRoot = null;
	}
	
	/**
	 * Pinch-zoom handler for the map image; it keeps its own touch state and changes the
	 * fragment's escala field.
	 */
	public class InTouchListener implements View.OnTouchListener{

		private final static int NONE = 0;
		private final static int ZOOM = 1;
		/**
		 * mode turns to ZOOM only while two fingers are down far enough apart; oldDist holds the
		 * last spacing used as the ratio base.
		 */
		private int mode = NONE;
		private float oldDist = 1;
		/**
		 * Zoom stays strictly between 0.25 and 4 times the image's intrinsic size.
		 */
		private final static float MIN_SIZE = 0.25f;
		private final static float MAX_SIZE = 4;
		
		private RelativeLayout rl;
		private ImageView base;
		private ImageView[] markers;
		private MarkerList[] marcadores;
		
		public InTouchListener(RelativeLayout rl, ImageView base, ImageView[] markers, MarkerList[] marcadores){
			this.rl = rl;
			this.base = base;
			this.markers = markers;
			this.marcadores = marcadores;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Masking removes the pointer index bits, so second-finger events match
			// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mode = NONE;
					enableScrolling();
					break;
	      
	      case MotionEvent.ACTION_POINTER_DOWN:
	      	oldDist = spacing(event);
	      	// Fingers 10 pixels apart or less are taken as one touch and do not start a zoom.
	      	if (oldDist > 10f) mode = ZOOM;
	      	break;
	          
	      case MotionEvent.ACTION_UP:
	      	mode = NONE;
	      	enableScrolling();
	      	break;
	      	
	      case MotionEvent.ACTION_POINTER_UP:
          mode = NONE;
          enableScrolling();
	        break;
	            
	      case MotionEvent.ACTION_MOVE:
	    	  if (mode == ZOOM) {
	    		// The scroll views are turned off during a pinch so they do not scroll while
	    		// zooming; every up event turns them back on.
	    		disableScrolling();
	            float newDist = spacing(event);
	            if (newDist > 10f) {
	                // The zoom follows the change in finger spacing; for example escala 1.0,
	                // oldDist 100 and newDist 120 give 1.2.
	                float scale = newDist / oldDist;
	                float aux = escala * scale;
	                // A step that would leave the range is ignored and the scale stays as it was.
	                if (aux > MIN_SIZE && aux < MAX_SIZE) {
	                	escala = aux;
	                	repaintImageWithMarkers(escala,rl,base,markers,marcadores);
	                }
	                // escala is cumulative, so the next step is relative to this distance
	                oldDist = newDist;
	            }
	    	  }
	         break;
	      
	      case MotionEvent.ACTION_OUTSIDE:
	    	mode = NONE;
	        break;
	      
	      case MotionEvent.ACTION_CANCEL:
	       	mode = NONE;
	         break;
			}
			// Returning true claims every touch on the map view, so the later move and pointer
			// events keep coming here.
			return true;
		}
		
		/**
		 * Gives the straight-line distance between the first two pointers, or 0 with fewer than
		 * two, which is below the 10-pixel threshold.
		 */
		private float spacing(MotionEvent event) {
			float x;
			float y;
			float point;
			if (event.getPointerCount() >= 2) {
				x = event.getX(0) - event.getX(1);
	         	y = event.getY(0) - event.getY(1);
	         	point = FloatMath.sqrt(x * x + y * y);
	        }
	        else {
	        	point = 0;
	        }
			return point;
		}
		
		/**
		 * Drops the references to the views and marker lists.
		 */
		public void deallocListener(){
			rl = null;
			base = null;
			markers = null;
			marcadores = null;
		}
	}
}
