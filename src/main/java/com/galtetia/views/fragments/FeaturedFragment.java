package com.galtetia.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowFeaturesAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.AttractionList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.OSMActivity;

/**
 * List of featured attractions with a title search bar and a map of all of them. Its data is
 * reloaded each time the activity is created.
 */
public class FeaturedFragment extends SherlockFragment {


	private AutoCompleteTextView actv;
	private ListView lv;

	private AdapterView.OnItemClickListener listenerAutoComplete;
	private TextView.OnEditorActionListener editorListener;
	private AutoCompleteTextView.Validator validatorListener;
	private FeaturedListener listenerFeatured;
	private ArrayAdapter<String> adapter;


	private String[] items;
	private String[] descripcion;
	private RowFeaturesAdapter rowFeat;
	private String idioma;
	private AttractionList datosAttractions;

	private LinearLayout searchBar;
	private LinearLayout linRoot;
	private aGuideDatabase bd;
	private Preferences prefs;
	private String title;

	public static FeaturedFragment newInstance() {
		FeaturedFragment f = new FeaturedFragment();
		return f;
	}

    public FeaturedFragment() {
		setHasOptionsMenu(true);
        // The retained instance survives configuration changes, so onActivityCreated runs again
        // with a new view and initData rebinds every field to it. onDestroy, and so
        // cleanFeaturedFragment, runs only when the fragment is really finished.
        setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent; the fragment framework attaches the returned view to the
		// container.
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_featured_activity_view, null);


		return linRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initData must run before show, which installs rowFeat and listenerFeatured on the list.
		initData(linRoot);
		show(linRoot);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.search:
			toogleSearchBar();
			break;

		case R.id.maps:
			loadGoogleMapsData();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepare calls from inflating the items twice.
		menu.clear();

		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_featured, menu);

	   // prefs is null before initData and after cleanup; the maps item then stays visible.
	   if(prefs != null){
		   if(!prefs.getMapsEnable()){
			   if(menu.findItem(R.id.maps) != null)
				   menu.findItem(R.id.maps).setVisible(false);
		   }
	   }
		getActivity().setTitle(title);
	}

	/**
	 * Metodo de inicializacion de variables y componentes graficos
	 */
	private void initData(LinearLayout linRoot) {

		// Base de datos
		bd = aGuideDatabase.getInstance(getActivity());

		// Preferences
		prefs = Preferences.getInstance(getActivity());

		// Creamos el listener para los atracttions destacados
		listenerFeatured = new FeaturedListener();

		// recuperamos el idioma por defecto
		idioma = prefs.getDefaultLanguage();

		// obtenemos el nombre del menu para configurar la action bar
		title = bd.getTitleFromMenuItem("featured", idioma);
		// Falls back to the bundled string when the database has no menu title for this language.
		if (title == null) {
			title = getResources().getString(R.string.menu1);
		}

		getActivity().setTitle(title);

		// obtenemos los datos de los atractions
		datosAttractions = bd.getDatosCategoryAttractionList(idioma, true);

		// extraer items
		items = datosAttractions.getAttractionItemTitulos();

		// extraer descripcion
		descripcion = datosAttractions.getAttractionItemCategorias();

		// Inicializamos el adaptador
		rowFeat = new RowFeaturesAdapter(getActivity(), items, descripcion,
				datosAttractions.getCategoryItemIcons());

		// Inicializamos el Listener para el autocompletado
		listenerAutoComplete = new AutoCompleteListenerListener();

		// Inicializamos el Listener del Editor del autocompletado
		editorListener = new AutoCompleteSelectedListener();

		// Inicializamos el Listener del validador
		validatorListener = new ValidatorListener();

		// recuperamos el idioma por defecto
		idioma = prefs.getDefaultLanguage();

		actv = (AutoCompleteTextView) linRoot.findViewById(R.id.search_bar_featured_activity);
		actv.setOnItemClickListener(listenerAutoComplete);
		actv.setOnEditorActionListener(editorListener);
		actv.setValidator(validatorListener);
		actv.clearListSelection();
		actv.setText("");
		// The watcher is attached only after the text is cleared above, so initialising the field
		// does not fire beforeTextChanged and show the progress bar.
		actv.addTextChangedListener(new LoadOptionsListener());

		// The dropdown lists the same titles in the same order as datosAttractions, so a position
		// from getPositionAttractionByName indexes getAttractionItem directly.
		adapter = new ArrayAdapter<String>(FeaturedFragment.this.getActivity(),
				android.R.layout.simple_dropdown_item_1line,
				datosAttractions.getAttractionItemTitulos());

		actv.setAdapter(adapter);

		searchBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_featured_activity);
	}

	/**
	 * Método para mostrar el contenido grafico generado al cargar la vista
	 * 
	 * @param linRoot
	 *            El layout general de la vista
	 */
	private void show(LinearLayout linRoot) {
		lv = (ListView) linRoot.findViewById(R.id.listview_featured_activity);
		lv.setVerticalScrollBarEnabled(false);
		lv.setVerticalFadingEdgeEnabled(false);
		// A transparent cache hint keeps the list background from turning solid while scrolling.
		lv.setCacheColorHint(0);
		lv.setTextFilterEnabled(true);
		lv.setAdapter(rowFeat);
		lv.setOnItemClickListener(listenerFeatured);
	}

	/**
	 * Listener de los elementos atractions del listview
	 *
	 */
	public class FeaturedListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			setProgressBarVisible();

			// Inicializamos el detalle del atraction seleccionado
			loadAttraction(datosAttractions.getAttractionItem(arg2));
		}

	}

	/**
	 * Carga los datos de los atractions en la ventana correspondiente
	 * 
	 * @param attraction
	 *            El atraction a cargar
	 */
	public void loadAttraction(AttractionItem attraction) {

		Bundle bundle = new Bundle();

		// The detail activity receives only the id and title; it loads everything else itself.
		bundle.putInt("id", attraction.getId());
		bundle.putString("titulo", attraction.getTitulo());


		// Creamos el nuevo intent y le añadimos el bundle correspondiente
        Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);

		// Iniciamos el activity detalle para el atraction seleccionado
		startActivity(intent);

	}

	/**
	 * LISTENERS PARA EL FILTRADO DE ATTRACTIONS
	 */

	public class LoadOptionsListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
			// beforeTextChanged shows the progress bar on every edit; only emptying the field
			// hides it again. Clearing the search text after a selection therefore hides the bar
			// that the click listener just showed.
			if (arg0.length() == 0) {
				setProgressBarGone();
			}
		
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			setProgressBarVisible();

		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

	}

	public class AutoCompleteListenerListener implements
			AdapterView.OnItemClickListener {

		private String nombre;
		private int index;

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			setProgressBarVisible();

			// recuperamos el atraction seleccionado
			nombre = actv.getText().toString();

			if (actv.getValidator().isValid(nombre)) {

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

				// isValid just did this same lookup and passed, so index is never -1 here.
				index = datosAttractions.getPositionAttractionByName(nombre);

				// borramos el componente de busqueda
				actv.setText("");

				// Cargamos los datos del atraction seleccionado
				loadAttraction(datosAttractions.getAttractionItem(index));
			}

		}
	}

	public class AutoCompleteSelectedListener implements
			TextView.OnEditorActionListener {

		private String nombre;
		private int index;

		@Override
		public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
			setProgressBarVisible();
			// recuperamos el atraction seleccionado
			nombre = arg0.getText().toString();

			if (actv.getValidator().isValid(nombre)) {

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

				index = datosAttractions.getPositionAttractionByName(nombre);

				actv.setText("");

				// Cargamos los datos del atraction seleccionado
				loadAttraction(datosAttractions.getAttractionItem(index));

			}
			// Every editor action is consumed, even when the name does not match. In that case the
			// progress bar shown above stays visible until the text is emptied or the fragment
			// resumes.
			return true;
		}
	}

	public class ValidatorListener implements
			AutoCompleteTextView.Validator {

		private int index;

		@Override
		public boolean isValid(CharSequence arg0) {
			// Only an exact title match is valid. When validation fails, AutoCompleteTextView
			// replaces the text with fixText, which restores the stored spelling on a
			// case-insensitive match or empties the field otherwise.
			boolean res = false;

			// datosAttractions is null before initData and after cleanFeaturedFragment, so any
			// text is invalid then.
			if (datosAttractions != null) {
				index = datosAttractions.getPositionAttractionByName(arg0.toString());
				if (index != -1) {
					res = true;
				}
			}
			return res;
		}

		@Override
		public CharSequence fixText(CharSequence arg0) {
			if (datosAttractions != null) {
				index = datosAttractions
						.getPositionAttractionByNameIgnoreCase(arg0.toString());
				if (index != -1) {
					return datosAttractions.getAttractionItemTitulos()[index];
				}
			}
			return "";
		}
	}

	public class AttractionListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			setProgressBarVisible();

			// si el titulo del atraction es valido se oculta el teclado
			if (actv.getValidator().isValid(
					datosAttractions.getAttractionItem(arg2).getTitulo())) {

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

				// borramos el componente de busqueda
				actv.setText("");

				// Llamamos al metodo para cargar el atraction
				loadAttraction(datosAttractions.getAttractionItem(arg2));
			}

		}
	}

	public void toogleSearchBar() {
		if (searchBar != null) {
			// isShown is also false when an ancestor is hidden, in which case a toggle makes the
			// bar visible.
			if (searchBar.isShown()) {
				searchBar.setVisibility(LinearLayout.GONE);
			} else {
				searchBar.setVisibility(LinearLayout.VISIBLE);
			}
		}

	}

	public void loadGoogleMapsData() {
		double[] lat = new double[datosAttractions.getCount()];
		double[] lon = new double[datosAttractions.getCount()];

		for (int t = 0; t < datosAttractions.getCount(); t++) {
			// Each location is read as a latitude and longitude pair. Slot t of lat and lon must
			// stay aligned with slot t of the titles, categories, icons and ids passed to openMap,
			// or markers get the wrong labels.
			double[] loc = bd.getLocationAtraction(datosAttractions.getAttractionItem(t).getId());

			lat[t] = loc[0];
			lon[t] = loc[1];

		}

		// The map centre is derived from all attraction coordinates, not from the device position.
		double[] userLocationAtraction = Utils.calculateCenterMap(lat, lon);

		openMap(lat, lon, userLocationAtraction, datosAttractions.getCategoryItemIcons(),
				datosAttractions.getAttractionItemTitulos(),
				datosAttractions.getAttractionItemCategorias(), datosAttractions.getAttractionItemIDs(), false);
	}

	/**
	 * Método para abrir el mapa correspondiente según el tipo de mapa
	 * habilitado
	 * 
	 * @param lat
	 *            Array con las latitudes de los puntos
	 * @param lon
	 *            Array con las longitudes de los puntos
	 * @param users
	 *            Array con la posición del usuario
	 * @param logos
	 *            Array con los iconos de cada atraction
	 * @param names
	 *            Array con los nombre de los atractions
	 * @param descs
	 *            Array con las descripcciones de cada atraction
	 * @param ids
	 *            Identificadores de cada atraction
	 * @param showMan Boolean to enable show mans
	 */
	private void openMap(double[] lat, double[] lon, double[] users,
			String[] logos, String[] names, String[] descs, int[] ids, boolean showMan) {
		
		// A local map path takes precedence over Google Maps; without either, only the preferences
		// error message is shown.
		if(bd.existsLocalMapPath()){ //Open new OSM activity
			loadOSMaps(lat, lon, users, logos, names, descs, ids, showMan);
			
		} else if (prefs.getStatus()) {
			loadGoogleMaps(lat, lon, users, logos, names, descs, ids, showMan);

		} else {
			prefs.messageError();
		}
		
	}
	
	private void loadGoogleMaps( double[] lat, double[] lon,
			double[] users, String[] logos, String[] names, String[] descs,
			int[] ids, boolean showMan){
		// Creamos un bundle para transmitir los datos necesarios para la Actividad del mapa
				Bundle bundle = new Bundle();
				// The key names here are what the map activity reads back; both map launchers must
				// use the same keys.
				bundle.putIntArray("idsAttractions", ids);
				bundle.putStringArray("nombres", names);
				bundle.putStringArray("categorias", descs);
				bundle.putDoubleArray("latitudes", lat);
				bundle.putDoubleArray("longitudes", lon);
				bundle.putDoubleArray("usuario", users);
				bundle.putStringArray("fotos", logos);
				bundle.putBoolean("singleMode", false);
				bundle.putBoolean("muneco", showMan);
				bundle.putInt("zoomLevel", 10);

				// Lanzamos el mapa con el bundle
				Intent i = new Intent(getActivity(), GoogleMapsFragmentActivity.class);
				i.putExtras(bundle);
				getActivity().startActivity(i);
	}
	
	private void loadOSMaps(double[] lat, double[] lon,
			double[] users, String[] logos, String[] names, String[] descs,
			int[] ids, boolean showMan) {
		// Creamos un bundle para transmitir los datos necesarios para la Actividad del mapa
		Bundle bundle = new Bundle();
		bundle.putIntArray("idsAttractions", ids);
		bundle.putStringArray("nombres", names);
		bundle.putStringArray("categorias", descs);
		bundle.putDoubleArray("latitudes", lat);
		bundle.putDoubleArray("longitudes", lon);
		bundle.putDoubleArray("usuario", users);
		bundle.putStringArray("fotos", logos);
		bundle.putBoolean("singleMode", false);
		bundle.putBoolean("muneco", showMan);
		bundle.putInt("zoomLevel", 11);

		// Lanzamos el mapa con el bundle
		Intent i = new Intent(getActivity(), OSMActivity.class);
		i.putExtras(bundle);
		getActivity().startActivity(i);
	}
	

    /**
     * Añade un nuevo fragment al sliding menu
     * @param fragment
     */
    private void addFragment(Fragment fragment) {
        FragmentActivity fa = getSherlockActivity();

        // Does nothing unless the host is a SlidingMenuFragmentActivity.
        if (fa instanceof SlidingMenuFragmentActivity) {
            SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) fa;
            fca.addContent(fragment);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the list data and adapters. Later callbacks must tolerate the null fields this
        // leaves.
        cleanFeaturedFragment();
    }

    /**
     * Libera todos los componentes del fragment
     */
    public void cleanFeaturedFragment() {
        this.listenerFeatured = null;
        this.items = null;
        this.descripcion = null;
        if (rowFeat != null) {
            // The adapter is cleaned before the list it was built from.
            rowFeat.cleanAdapter();
            this.rowFeat = null;
        }

        if (this.datosAttractions != null) {
            this.datosAttractions.cleanList();
            this.datosAttractions = null;
        }

        this.actv = null;
        this.idioma = null;
        this.lv = null;
        this.listenerAutoComplete = null;
        this.editorListener = null;
        this.validatorListener = null;
        this.adapter = null;
        this.linRoot = null;
        this.searchBar = null;
        this.bd = null;
        this.prefs = null;
        this.title = null;
    }

	/**
	 * Method to show the progress bar
	 */
	private void setProgressBarVisible() {
		// There is no activity when a callback arrives while the fragment is detached; the bar is
		// then left alone.
		if (getSherlockActivity() != null) {
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * Method to hide the progress bar
	 */
	private void setProgressBarGone() {
		if (getSherlockActivity() != null) {
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the progress bar shown before a detail or map activity was launched, once this
		// screen is back in front.
		setProgressBarGone();

	}

}
