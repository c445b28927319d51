package com.galtetia.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowAttractionsAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.AttractionList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.OSMActivity;

/**
 * The Class CategoryDetailFragment shows the content of a category.
 *
 * 
 */
public class CategoryDetailFragment extends SherlockFragment {

	/** The lv. */
	private ListView lv;

	/** The bd. */
	private aGuideDatabase bd;

	/** The actv. */
	private AutoCompleteTextView actv;

	/** The datos attractions. */
	private AttractionList datosAttractions;

	/** The preferences. */
	private Preferences prefs;

	/** The rowAttrac. */
	private RowAttractionsAdapter rowAttrac;

	/** The idioma. */
	private String idioma;

	/** The id cat. */
	private int idCat = -1;

	/** The linear searchBar. */
	private LinearLayout searchBar;

	/** ListView listener. */
	private AdapterView.OnItemClickListener listListener;

	/** The listener autocomplete. */
	private AdapterView.OnItemClickListener listenerAutoComplete;

	/** The editor listener. */
	private TextView.OnEditorActionListener editorListener;

	/** The validator listener. */
	private AutoCompleteTextView.Validator validatorListener;

	/** The adapter. */
	private ArrayAdapter<String> adapter;

	/** The lin root. */
	private LinearLayout linRoot;

	private String title = null;

	/**
	 * Static scope for this fragment.
	 * 
	 * @param idCat
	 *            the id cat
	 * @return the category detail fragment
	 */
	public static CategoryDetailFragment newInstance(int idCat, String title) {
		// Use this factory rather than the bare constructor: arguments survive recreation and
		// onCreate reads "idCategory" and "title" from them.
		CategoryDetailFragment f = new CategoryDetailFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("idCategory", idCat);
		args.putString("title", title);
		f.setArguments(args);

		return f;
	}

	/**
	 * Created a new CategoryDetailFragment.
	 */
	public CategoryDetailFragment() {
		super();
		setHasOptionsMenu(true);
		// Retained across configuration changes, so onCreate runs once while onCreateView and
		// onActivityCreated run again and reload the list from the database.
		setRetainInstance(true);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments idCat becomes 1 and the title empty. A bundle lacking "idCategory"
		// yields 0. Only an explicit -1 selects all attractions; the field's initial -1 is always
		// overwritten here.
		idCat = getArguments() != null ? getArguments().getInt("idCategory") : 1;
		title = getArguments() != null ? getArguments().getString("title") : "";
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout_* attributes are not applied.
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_category_detail_view, null);
		return linRoot;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Load the data
		initData(linRoot);
		show(linRoot);

	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isFromOptions = true;
		switch (item.getItemId()) {
			case R.id.search:
				toogleSearchBar();
				break;
			case R.id.maps:
				loadGoogleMapsData();
				break;
			case R.id.atras:
				finish();
				break;
			default:
				isFromOptions = super.onOptionsItemSelected(item);
				break;
		}
		return isFromOptions;
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// first you remove the current menu's buttons
		menu.clear();
		// getting the actionbarsherlock inflater
		MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
		// Re-inflated on every prepare because the hosting activity clears the menu. The maps item
		// is hidden only once prefs is loaded and maps are disabled; before initData it stays
		// visible.
		inflater.inflate(R.menu.abs_menu_category_detail, menu);
		if (prefs != null) {
			if (!prefs.getMapsEnable()) {
				if (menu.findItem(R.id.maps) != null) {
					menu.findItem(R.id.maps).setVisible(false);
				}
			}
		}
		getActivity().setTitle(title);
	}

	/**
	 * Inits the data.
	 * 
	 * @param linRoot
	 *            the lin root
	 */
	private void initData(LinearLayout linRoot) {
		// Database management
		bd = aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
		// the category on the action bar
		getActivity().setTitle(title);
		// Objects list listener
		listenerAutoComplete = new AutoCompleteListenerListener();
		editorListener = new AutoCompleteSelectedListener();
		validatorListener = new ValidatorListener();
		listListener = new AttractionListener();
		// Language chosen on the configuration
		idioma = prefs.getDefaultLanguage();
		// -1 is the all-attractions marker; any other value filters by category.
		if (idCat == -1) {
			// All attractions
			datosAttractions = bd.getDatosCategoryAttractionList(idioma, false);
		} else {
			datosAttractions = bd.getDatosAttractionByCategoryAttractionList(idCat, idioma);
		}
		// The adapter rows come from the same list's arrays, so row position N is
		// getAttractionItem(N) in AttractionListener.
		rowAttrac = new RowAttractionsAdapter(getActivity(), datosAttractions.getAttractionItemTitulos(),
				datosAttractions.getCategoryItemIcons(), datosAttractions.getCategoryItemIconsExternalUrl(),
				datosAttractions.getBundlePrepopulates());
		// Edit text of the search bar
		actv = (AutoCompleteTextView) linRoot.findViewById(R.id.search_bar_category_detail);
		actv.setOnItemClickListener(listenerAutoComplete);
		actv.setOnEditorActionListener(editorListener);
		actv.setValidator(validatorListener);
		actv.clearListSelection();
		// Cleared before the TextWatcher is added, so this reset does not toggle the progress bar.
		actv.setText("");
		actv.addTextChangedListener(new CategoryDetailFragment.LoadOptionsListener());
		// The autocomplete adapter initialized
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
				datosAttractions.getAttractionItemTitulos());
		actv.setAdapter(adapter);
		searchBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_category_detail);
	}

	private void show(LinearLayout linRoot) {
		lv = (ListView) linRoot.findViewById(R.id.listview_category_detail);
		lv.setVerticalScrollBarEnabled(false);
		lv.setVerticalFadingEdgeEnabled(false);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setTextFilterEnabled(true);
		lv.setAdapter(rowAttrac);
		lv.setOnItemClickListener(listListener);
	}

	/**
	 * Method to load an attractionDetailActivity.
	 * 
	 * @param attr
	 *            a AttractionItem with the data of a selected Attraction
	 */
	public void loadAttraction(AttractionItem attr) {
		// to pass context object
		Bundle bundle = new Bundle();
		// Keys must match the extras the detail activity reads; BaseDetailActivity reads "id" and
		// "titulo".
		bundle.putInt("id", attr.getId());
		bundle.putString("titulo", attr.getTitulo());
		Intent in = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
		in.putExtras(bundle);
		this.startActivity(in);
	}

	/**
	 * Toggle the searchBar display property.
	 */
	public void toogleSearchBar() {
		if (searchBar != null) {
			// isShown is also false when an ancestor is hidden; the bar is then made VISIBLE.
			if (searchBar.isShown()) {
				searchBar.setVisibility(View.GONE);
			} else {
				searchBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Load google maps data.
	 */
	public void loadGoogleMapsData() {
		// memory for the coordinates
		double[] latitudes = new double[datosAttractions.getCount()];
		double[] longitudes = new double[datosAttractions.getCount()];
		// I fill with data
		for (int i = 0; i < datosAttractions.getCount(); i++) {
			double[] pos = bd.getLocationAtraction(datosAttractions.getAttractionItem(i).getId());
			latitudes[i] = pos[0];
			longitudes[i] = pos[1];
		}
		// open the maps detail activity
		double[] zoom = Utils.calculateCenterMap(latitudes, longitudes);
		openMap(latitudes, longitudes, zoom, datosAttractions.getCategoryItemIcons(), datosAttractions.getAttractionItemTitulos(),
				datosAttractions.getAttractionItemCategorias(), datosAttractions.getAttractionItemIDs(), false);
	}

	/**
	 * Open map.
	 * 
	 * @param latitudesAll
	 *            the latitudes all
	 * @param longitudesAll
	 *            the longitudes all
	 * @param zoom
	 *            the zoom
	 * @param photosAll
	 *            the photos all
	 * @param namesAll
	 *            the names all
	 * @param categoriesAll
	 *            the categories all
	 * @param IDsAttractionsAll
	 *            the i ds attractions all
	 */
	private void openMap(double[] latitudesAll, double[] longitudesAll, double[] zoom, String[] photosAll, String[] namesAll,
			String[] categoriesAll, int[] IDsAttractionsAll, boolean otherMap) {
		// A local map path always wins and opens OSM regardless of status; otherwise Google Maps
		// opens only when getStatus is true, else an error message shows.
		if (bd.existsLocalMapPath()) {
			loadOSMaps(latitudesAll, longitudesAll, zoom, photosAll, namesAll, categoriesAll, IDsAttractionsAll, otherMap);
		} else {
			if (prefs.getStatus()) {
				loadGoogleMaps(latitudesAll, longitudesAll, zoom, photosAll, namesAll, categoriesAll, IDsAttractionsAll, otherMap);
			} else {
				prefs.messageError();
			}
		}
	}

	/**
	 * Open Google Maps.
	 * 
	 * @param latitudesAll
	 *            the latitudes all
	 * @param longitudesAll
	 *            the longitudes all
	 * @param zoom
	 *            the zoom
	 * @param photosAll
	 *            the photos all
	 * @param namesAll
	 *            the names all
	 * @param categoriesAll
	 *            the categories all
	 * @param IDsAttractionsAll
	 *            the i ds attractions all
	 */
	private void loadGoogleMaps(double[] latitudesAll, double[] longitudesAll, double[] zoom, String[] photosAll, String[] namesAll,
			String[] categoriesAll, int[] IDsAttractionsAll, boolean otherMap) {
		// I create the bundle to open map list
		Bundle mapList = new Bundle();
		mapList.putIntArray("idsAttractions", IDsAttractionsAll);
		mapList.putStringArray("nombres", namesAll);
		mapList.putStringArray("categorias", categoriesAll);
		mapList.putDoubleArray("latitudes", latitudesAll);
		mapList.putDoubleArray("longitudes", longitudesAll);
		mapList.putDoubleArray("usuario", zoom);
		mapList.putStringArray("fotos", photosAll);
		mapList.putBoolean("singleMode", false);
		mapList.putBoolean("muneco", otherMap);
		// Same keys as loadOSMaps except the zoom level: 10 here, 11 for OSM.
		mapList.putInt("zoomLevel", 10);
		// Open the Google Maps activity
		Intent intent = new Intent(getActivity(), GoogleMapsFragmentActivity.class);
		intent.putExtras(mapList);
		getActivity().startActivity(intent);
	}

	/**
	 * Launch OSMaps.
	 * 
	 * @param latitudesAll
	 *            the latitudes all
	 * @param longitudesAll
	 *            the longitudes all
	 * @param zoom
	 *            the zoom
	 * @param photosAll
	 *            the photos all
	 * @param namesAll
	 *            the names all
	 * @param categoriesAll
	 *            the categories all
	 * @param IDsAttractionsAll
	 *            the i ds attractions all
	 */
	private void loadOSMaps(double[] latitudesAll, double[] longitudesAll, double[] zoom, String[] photosAll, String[] namesAll,
			String[] categoriesAll, int[] IDsAttractionsAll, boolean otherMap) {
		// I create the bundle to open map list
		Bundle mapList = new Bundle();
		mapList.putIntArray("idsAttractions", IDsAttractionsAll);
		mapList.putStringArray("nombres", namesAll);
		mapList.putStringArray("categorias", categoriesAll);
		mapList.putDoubleArray("latitudes", latitudesAll);
		mapList.putDoubleArray("longitudes", longitudesAll);
		mapList.putDoubleArray("usuario", zoom);
		mapList.putStringArray("fotos", photosAll);
		mapList.putBoolean("singleMode", false);
		mapList.putBoolean("muneco", otherMap);
		mapList.putInt("zoomLevel", 11);
		// Open the OSM activity
		Intent intent = new Intent(getActivity(), OSMActivity.class);
		intent.putExtras(mapList);
		getActivity().startActivity(intent);
	}

	/**
	 * The listener when we select an attraction from the search bar.
	 * 
	 */
	public class AutoCompleteListenerListener implements AdapterView.OnItemClickListener {

		/** The nombre. */
		private String nombre;
		/** The index. */
		private int i;

		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Shown before validating; on invalid text it stays until the field is emptied or the
			// fragment resumes.
			setProgressBarVisible();
			nombre = actv.getText().toString();
			// if we have selected an attraction
			if (actv.getValidator().isValid(nombre)) {
				// you remove the keyboard
				// We get the imput method
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
				// I get the position of the attraction by its name
				i = datosAttractions.getPositionAttractionByName(nombre);
				// Clearing runs LoadOptionsListener, which ends with the bar hidden because the
				// text is empty.
				actv.setText("");
				// We call the method of detail
				loadAttraction(datosAttractions.getAttractionItem(i));
			}
		}
	}

	/**
	 * The listener when we select an attraction from the search bar.
	 * 
	 */
	public class AutoCompleteSelectedListener implements TextView.OnEditorActionListener {

		/** The nombre. */
		private String nombre;

		/** The index. */
		private int i;

		/* (non-Javadoc)
		 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
		 */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			setProgressBarVisible();
			nombre = v.getText().toString();
			// if there are any attraction with that name
			if (actv.getValidator().isValid(nombre)) {
				// you remove the keyboard
				// We get the imput method
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
				// I get the position of the attraction by its name
				i = datosAttractions.getPositionAttractionByName(nombre);
				actv.setText("");
				// We call the method of detail
				loadAttraction(datosAttractions.getAttractionItem(i));
			}
			// Always consumed, even when the text matches nothing; then the keyboard stays open.
			return true;
		}
	}

	/**
	 * The listener for the attractions list.
	 */
	public class AttractionListener implements AdapterView.OnItemClickListener {

		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			setProgressBarVisible();
			// if we have selected an attraction
			if (actv.getValidator().isValid(datosAttractions.getAttractionItem(arg2).getTitulo())) {
				// you remove the keyboard
				// We get the imput method
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
				actv.setText("");
				// We call the method of detail
				loadAttraction(datosAttractions.getAttractionItem(arg2));
			}
		}
	}

	/* Validator for the editText of autocomplete. Valid when il s an attraction. */
	/**
	 * The listener to validate the search option.
	 * 
	 * 
	 */
	public class ValidatorListener implements AutoCompleteTextView.Validator {

		/** The i. */
		private int i;

		/* (non-Javadoc)
		 * @see android.widget.AutoCompleteTextView.Validator#isValid(java.lang.CharSequence)
		 */
		@Override
		public boolean isValid(CharSequence text) {
			boolean res = false;
			if (datosAttractions != null) {
				// isValid needs an exact name match. On invalid text AutoCompleteTextView calls
				// fixText, which replaces it with the stored title matched ignoring case, or
				// clears it when nothing matches.
				i = datosAttractions.getPositionAttractionByName(text.toString());
				// if the attraction exists so I can go to the detail
				if (i != -1) {
					res = true;
				}
			}
			return res;
		}

		/* (non-Javadoc)
		 * @see android.widget.AutoCompleteTextView.Validator#fixText(java.lang.CharSequence)
		 */
		@Override
		public CharSequence fixText(CharSequence arg0) {
			CharSequence res = "";
			if (datosAttractions != null) {
				// method not to remember the case
				i = datosAttractions.getPositionAttractionByNameIgnoreCase(arg0.toString());
				if (i != -1) {
					res = datosAttractions.getAttractionItemTitulos()[i];
				}
			}
			return res;
		}
	}

	/**
	 * TextWatcher of edittext of AutocompleteTextView. Shows the progress bar
	 * while the text changes.
	 */
	public class LoadOptionsListener implements TextWatcher {

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 */
		@Override
		public void afterTextChanged(Editable s) {
			// If we introduce an empty string, we hide the progress bar
			if (s.length() == 0) {
				// Any change shows the bar and only an empty field hides it, so it stays on while
				// text is present.
				setProgressBarGone();
			}
		}

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			setProgressBarVisible();
		}

		/* (non-Javadoc)
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}

	/**
	 * Cleans the fragment and sends a back key event to the activity.
	 */
	private void finish() {
		cleanCategoryDetailFragment();
		// The event is null, so the host's onKeyDown must not read it for KEYCODE_BACK;
		// BaseDetailActivity's does not.
		getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// May run after finish already cleaned; each step checks or nulls, so a second run does
		// nothing harmful.
		cleanCategoryDetailFragment();
	}

	/**
	 * Clean Category Detail Fragment resources.
	 */
	public void cleanCategoryDetailFragment() {
		listListener = null;
		if (rowAttrac != null) {
			rowAttrac.cleanAdapter();
			rowAttrac = null;
		}
		if (datosAttractions != null) {
			datosAttractions.cleanList();
			datosAttractions = null;
		}
		actv = null;
		idioma = null;
		lv = null;
		listenerAutoComplete = null;
		editorListener = null;
		validatorListener = null;
		adapter = null;
		linRoot = null;
		searchBar = null;
		bd = null;
		prefs = null;
		title = null;
	}

	/**
	 * Set visible the ProgressBar.
	 */
	private void setProgressBarVisible() {
		// getSherlockActivity is null while detached; listeners can fire then.
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * Set gone the progressbar.
	 */
	private void setProgressBarGone() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Hides a bar left on by the search or list tap that launched a detail screen.
		setProgressBarGone();
	}

	/**
	 * Adds the fragment.
	 * 
	 * @param fr
	 *            the fr
	 */
	@SuppressWarnings("unused")
	private void addFragment(Fragment fr) {
		FragmentActivity fa = getSherlockActivity();
		// Does nothing unless hosted by SlidingMenuFragmentActivity.
		if (fa instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) fa;
			fca.addContent(fr);
		}
	}
}
