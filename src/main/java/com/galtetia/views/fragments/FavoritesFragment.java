/*
 * Lists the user's favourite attractions in the default language. A search box autocompletes their
 * titles, a long-press menu removes a favourite, and a menu action maps every favourite.
 * onActivityCreated must run initItems first, which binds views, listeners, the database and
 * prefs. It then runs getData, which builds both the list adapter and the suggestion adapter from
 * one favourites list, and show, which attaches them; removing a favourite repeats getData and
 * show. Picking a suggestion, confirming the typed text and tapping a row all check the title with
 * ValidatorListener, hide the keyboard, clear the search text and start the attraction detail
 * activity. onDestroy releases adapters, data and views.
 */
package com.galtetia.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowFavouritesAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.AttractionList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.OSMActivity;

public class FavoritesFragment extends SherlockFragment {

	private ArrayAdapter<String> adapter;
	private AttractionList datosAttractions;
	private AutoCompleteTextView actv;
	private String idioma;
	private ListView lv;
	private RowFavouritesAdapter rowFav;
	private AdapterView.OnItemClickListener listenerAutoComplete;
	private TextView.OnEditorActionListener editorListener;
	private AutoCompleteTextView.Validator validatorListener; 
	private AttractionListener listListener;
	private LinearLayout searchBar;
	private LinearLayout linRoot;
	private Preferences prefs;
	private aGuideDatabase bd;
	private String title;
	
	public static FavoritesFragment newInstance() {
		FavoritesFragment f = new FavoritesFragment();

		return f;
	}
	

	public FavoritesFragment() {
		// Retaining the instance keeps these fields across configuration changes, and
		// setHasOptionsMenu enables the search and maps actions.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        linRoot = (LinearLayout) inflater.inflate(R.layout.new_favourite_detail_view, null);
        return linRoot;
    }
	
    
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	initItems(linRoot);
        getData();
        show();
    }

	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}


	private void getData() {	
		// The list rows and the dropdown suggestions share the same title array, so row positions
		// and suggestion names both resolve against datosAttractions.
		datosAttractions = bd.getDatosCategoryAttractionByFavouriteList(idioma);
        rowFav = new RowFavouritesAdapter(getActivity(), datosAttractions.getAttractionItemTitulos(),
        		datosAttractions.getAttractionItemCategorias(),
        		datosAttractions.getCategoryItemIcons(),
        		datosAttractions.getCategoryItemIconsExternalUrl(),
        		datosAttractions.getBundlePrepopulates());
        adapter = new ArrayAdapter<String> (getActivity(),
        		android.R.layout.simple_dropdown_item_1line,
        		datosAttractions.getAttractionItemTitulos());
	}


	private void initItems(LinearLayout linRoot) {
		
		bd = aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
		idioma = prefs.getDefaultLanguage();
		
		title = bd.getTitleFromMenuItem("favourites", idioma);
		if (title==null) title = getResources().getString(R.string.menu_favourites); 
		getActivity().setTitle(title);
		
		listenerAutoComplete = new AutoCompleteListenerListener();
		editorListener = new AutoCompleteSelectedListener();
		validatorListener = new ValidatorListener();
		listListener = new AttractionListener();
		
		actv = (AutoCompleteTextView)linRoot.findViewById(R.id.search_bar_favourite_detail);
		actv.setOnItemClickListener(listenerAutoComplete);
        actv.setOnEditorActionListener(editorListener);
        actv.setValidator(validatorListener);
        // Starts with an empty search box and no selected suggestion before the text watcher is
        // attached.
        actv.clearListSelection();
        actv.setText("");
        actv.addTextChangedListener(new LoadOptionsListener());
        
        lv = (ListView) linRoot.findViewById(R.id.listview_favourite_detail);
        lv.setVerticalScrollBarEnabled(false);
        lv.setVerticalFadingEdgeEnabled(false);
        lv.setCacheColorHint(0);
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(listListener);
        // A long press on a row opens fav_context_menu; its choice is handled in
        // onContextItemSelected.
        registerForContextMenu(lv);        
        
        searchBar = (LinearLayout)linRoot.findViewById(R.id.search_bar_layout_favourite_detail);
	}
	
	

	private void show() {
		if (actv!=null)
			actv.setAdapter(adapter);
		
        if (lv!=null) {
        	lv.setAdapter(rowFav);
        	// An empty favourites list shows a toast rather than a placeholder view.
        	if (rowFav.getCount()==0) emptyListAlert();
        }
	}
	

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) {
            case R.id.search:
            	toogleSearchBar();
                result = true;
        		break;
            case R.id.maps:
       			loadGoogleMapsData();
       			result = true;
            	break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
	
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_favorites, menu);	

        // prefs is null before initItems and after cleanup; in those windows the maps item stays
        // visible.
        if ((prefs!=null) && (!prefs.getMapsEnable()) && (menu.findItem(R.id.maps)!=null)) {
        	menu.findItem(R.id.maps).setVisible(false);
        }
        
        getActivity().setTitle(title);
    }
	
	
	/**
	 * Uses the same "id" and "titulo" extras that CategoryFragment passes to
	 * AttractionDetailFragmentActivity.
	 */
	public void loadAttraction(AttractionItem attraction) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", attraction.getId());
		bundle.putString("titulo", attraction.getTitulo());
		
		Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		
		startActivity(intent);	
	}
	
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.menu_favourites);
        getActivity().getMenuInflater().inflate(R.menu.fav_context_menu, menu);
    }
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info;
		int id, position;
		boolean result;
		
		// info.position is the long-pressed row, which indexes datosAttractions because the
		// adapter was built from it.
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
	        case R.id.remove_favourite:
	            position = info.position;
	            id = datosAttractions.getAttractionItem(position).getId();
	            bd.deleteFavouriteItem(id);
	            // The menu is rebuilt, then getData reloads favourites from the database so the
	            // removed row disappears, and show reattaches the adapters and raises the
	            // empty-list toast if it was the last one.
	            getSherlockActivity().invalidateOptionsMenu();
	            getData();
	            show();
	    	    result = true;
	        	break;
			default:
				result = super.onContextItemSelected(item);
				break;
	    }
	    return result;
	}
	
	
	private void emptyListAlert() {
	    // The toast text is formatted with two arguments, the favourites title and the attractions
	    // title, each falling back to a string resource when the database has none.
	    String favs = bd.getTitleFromMenuItem("favourites", idioma);
	    if (favs==null) favs = getResources().getString(R.string.menu_favourites);

	    String cats = bd.getTitleFromMenuItem("attractions", idioma);
	    if (cats==null) cats = getResources().getString(R.string.menu3);
		
		Toast.makeText(getActivity(),
				getResources().getString(R.string.empty_list_favourite_dialog_title, favs, cats),
				Toast.LENGTH_LONG).show();
	}
	
	
	// Mostrar y ocultar la barra de busquedas
	public void toogleSearchBar() {
		if (searchBar!=null) {
			// isShown is true only when the bar and all its ancestors are visible, so a bar inside
			// a hidden parent is made VISIBLE rather than GONE.
			if (searchBar.isShown()) searchBar.setVisibility(View.GONE);
			else searchBar.setVisibility(View.VISIBLE);
		}		
	}
	
	
	// carga el mapa con las posiciones de los favoritos
	public void loadGoogleMapsData() {
		// Builds one latitude and one longitude array, sized by the favourite count. Each
		// favourite costs one database lookup, where pos[0] is the latitude and pos[1] the
		// longitude.
		double [] latitudes = new double[datosAttractions.getCount()];
		double [] longitudes = new double[datosAttractions.getCount()];
		
		for (int i=0; i<datosAttractions.getCount(); i++) {
			double [] pos = bd.getLocationAtraction(datosAttractions.getAttractionItem(i).getId());
			latitudes[i] = pos[0];
			longitudes[i] = pos[1];
		}
		
		// The computed center travels as the third map argument and ends up under the "usuario"
		// key.
		double [] center = Utils.calculateCenterMap(latitudes, longitudes);
		
		// Titles become "nombres", categories "categorias" and icons "fotos"; false asks the map
		// not to show the user marker ("muneco").
		openMap(latitudes, longitudes, center, datosAttractions.getCategoryItemIcons(),
				datosAttractions.getAttractionItemTitulos(),	
				datosAttractions.getAttractionItemCategorias(),
				datosAttractions.getAttractionItemIDs(), false);
	}
	
	
	private void openMap(double [] lat, double [] lon, double [] users,
			String [] logos, String [] names, String [] descs, int [] ids, boolean showMan) {
		// A local map path in the database selects the offline OSM map. Otherwise Google Maps
		// opens only when prefs.getStatus() is true, and failing that prefs reports an error.
		if (bd.existsLocalMapPath()) loadOSMaps(lat, lon, users, logos, names, descs, ids, showMan);
		else if (prefs.getStatus()) loadGoogleMaps(lat, lon, users, logos, names, descs, ids, showMan);
		else prefs.messageError();
	} 	
	
	
	private void loadGoogleMaps(double [] lat, double [] lon, double [] users,
			String [] logos, String [] names, String [] descs, int [] ids, boolean showMan) {
		Bundle mapsBundle = new Bundle();
		
       	mapsBundle.putIntArray("idsAttractions", ids);
       	mapsBundle.putStringArray("nombres", names);
       	mapsBundle.putStringArray("categorias", descs);
       	mapsBundle.putDoubleArray("latitudes", lat);
       	mapsBundle.putDoubleArray("longitudes", lon);
       	mapsBundle.putDoubleArray("usuario", users);
       	mapsBundle.putStringArray("fotos", logos);
       	mapsBundle.putBoolean("singleMode", false);
       	mapsBundle.putBoolean("muneco", showMan);
       	// The same keys as the OSM bundle, except that the zoom level is 10 here against 11 for
       	// the offline map.
       	mapsBundle.putInt("zoomLevel", 10);
       	
       	// Mostramos pantalla con el mapa
		Intent i = new Intent(getActivity(), GoogleMapsFragmentActivity.class);
		i.putExtras(mapsBundle);
		getActivity().startActivity(i);
	}	
	
	
	private void loadOSMaps(double [] lat, double [] lon, double [] users,
			String [] logos, String [] names, String [] descs, int [] ids, boolean showMan) {
		Bundle mapsBundle = new Bundle();
		
       	mapsBundle.putIntArray("idsAttractions", ids);
       	mapsBundle.putStringArray("nombres", names);
       	mapsBundle.putStringArray("categorias", descs);
       	mapsBundle.putDoubleArray("latitudes", lat);
       	mapsBundle.putDoubleArray("longitudes", lon);
       	mapsBundle.putDoubleArray("usuario", users);
       	mapsBundle.putStringArray("fotos", logos);
       	mapsBundle.putBoolean("singleMode", false);
       	mapsBundle.putBoolean("muneco", showMan);
       	// One level deeper zoom than the Google Maps view.
       	mapsBundle.putInt("zoomLevel", 11);
       	
       	// Mostramos pantalla con el mapa
		Intent i = new Intent(getActivity(), OSMActivity.class);
		i.putExtras(mapsBundle);
		getActivity().startActivity(i);
	}
	
	private void addFragment(Fragment fragment) {
		// Uses whichever activity is attached now; for null the instanceof check fails and nothing
		// is added.
		FragmentActivity fa = getSherlockActivity();
		
		if (fa instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity)fa;
			fca.addContent(fragment);
		}
	}	
	
	
	
	
	/**
	 * isValid accepts only an exact title match. fixText does a case-insensitive lookup and
	 * returns the stored title, or "" when nothing matches, which empties the box. index is
	 * overwritten by both calls.
	 */
	public class ValidatorListener implements AutoCompleteTextView.Validator {
		private int index;
		
		@Override
		public boolean isValid(CharSequence text) {
			boolean result = false;
			
			if (datosAttractions!=null) {
				index = datosAttractions.getPositionAttractionByName(text.toString());
				if (index!=-1) result = true;
			}
			
			return result;
		}

		@Override
		public CharSequence fixText(CharSequence text) {
			if (datosAttractions!=null) {
				index = datosAttractions.getPositionAttractionByNameIgnoreCase(text.toString());
				if (index!=-1) return datosAttractions.getAttractionItemTitulos()[index];
			}
			return "";
		}
	}
	
	
	
	public class AutoCompleteListenerListener implements AdapterView.OnItemClickListener {
		private int index;
		private String nombre;
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setProgressBarVisible();
			
			if ((datosAttractions!=null) && (actv!=null)) {
				// By the time of the click the widget has put the chosen suggestion into the box,
				// so the name is read from actv.
				nombre = actv.getText().toString();
				
				if (actv.getValidator().isValid(nombre)) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
					
					// The index is looked up before the text is cleared, and the clear happens
					// before the detail activity starts.
					index = datosAttractions.getPositionAttractionByName(nombre);
					actv.setText("");
					
					loadAttraction(datosAttractions.getAttractionItem(index));
				}
			}
		}
	}
	
	
	public class AutoCompleteSelectedListener implements TextView.OnEditorActionListener {
		private int index;
		private String nombre;
		
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			setProgressBarVisible();
			
			if ((datosAttractions!=null) && (actv!=null)) { 
				nombre	= textView.getText().toString();
				if (actv.getValidator().isValid(nombre)) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
					
					index = datosAttractions.getPositionAttractionByName(nombre);
					actv.setText("");
					
					loadAttraction(datosAttractions.getAttractionItem(index));
				}
			}
			return true;
		}
	}	
	
	
	public class AttractionListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	setProgressBarVisible();
        	
 			if ((datosAttractions!=null) && (actv!=null)) {
				// Validates the tapped row's own title, then opens the item at that same position.
				if (actv.getValidator().isValid(datosAttractions.getAttractionItem(position).getTitulo())) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
				
					actv.setText("");
				
					loadAttraction(datosAttractions.getAttractionItem(position));
				}
 			}
        }
    }	
	
	
	/**
	 * Turns the spinner on before every edit and off only once the text is empty; onTextChanged
	 * does nothing.
	 */
	public class LoadOptionsListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
			if (editable.length()==0) setProgressBarGone();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			setProgressBarVisible();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        cleanFavoritesFragment();
	}
	

	/**
	 * The two data holders are released through their clean methods; every other field is just set
	 * to null.
	 */
	public void cleanFavoritesFragment() {
		listListener = null;
		
		if (rowFav!=null) {
			rowFav.cleanAdapter();
			rowFav = null;
		}
			
		if (datosAttractions!=null) {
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
	

	private void setProgressBarVisible() {
		if (getSherlockActivity()!=null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}

	private void setProgressBarGone() {
		if (getSherlockActivity()!=null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		setProgressBarGone();
	}

}
