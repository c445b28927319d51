/*
 * Shows a pull-to-refresh list of featured attractions, with a search bar that autocompletes
 * attraction titles and a menu action that maps every listed attraction. initData runs once the
 * view exists and chooses the source: when prefs.getStatus() is true, GetDataTask downloads JSON,
 * writes it through UpdateDatabase and then reads the list back from the local database; otherwise
 * the list is read from the database at once. Either way loadData builds the row adapter and the
 * autocomplete from the same AttractionList. datosAttractions is the state shared by every click
 * listener, the validator and the map action, and it is null while a refresh is running. onDestroy
 * cancels any running task and drops all held references.
 */
package com.galtetia.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowGamesFeaturesPullToRefreshAdapter;
import com.galtetia.database.UpdateDatabase;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.AttractionList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.GoogleMapsActivity;
import com.galtetia.views.OSMActivity;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;

public class GamesPullToRefreshFeaturedFragment extends SherlockListFragment {

	public static GamesPullToRefreshFeaturedFragment newInstance() {
		final GamesPullToRefreshFeaturedFragment f = new GamesPullToRefreshFeaturedFragment();
		return f;
	}

	/**
	 * setHasOptionsMenu makes the framework call onPrepareOptionsMenu. setRetainInstance keeps
	 * this instance, and with it loader and datosAttractions, when the activity is recreated.
	 */
	public GamesPullToRefreshFeaturedFragment() {
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}
	
	private String BASE_URL;
	private aGuideDatabase bd;
	private LinearLayout searchBar, linRoot;
	private PullToRefreshListView pTRlistView;
	/**
	 * Parallel arrays taken from the current AttractionList in loadData and handed to the row
	 * adapter, so index i in each one describes the same attraction.
	 */
	private String [] items, descripcion, externalUrls;
	private AutoCompleteTextView actv;
	private ArrayAdapter<String> adapter;
	private RowGamesFeaturesPullToRefreshAdapter rowFeat;
	private FeaturedListener listenerFeatured;
	private AutoCompleteListenerListener listenerAutoComplete;
	private AutoCompleteSelectedListener editorListener;
	private ValidatorListener validatorListener;
	private String idioma, title;
	private GetDataTask loader;
	private Preferences prefs;
	/**
	 * Set by loadDataFromBD, onPostExecute or onCancelled. It is cleared in onPreExecute, so
	 * anything that reads it must allow for null while a refresh is running.
	 */
	private AttractionList datosAttractions;
	private boolean[] bundlePreps;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent and kept as linRoot, because initData and loadData later look
		// up the search bar and the text field inside it.
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_pull_to_refresh_featured_activity, null);

		return linRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Setup waits until this callback because initData needs getListView() and getActivity(),
		// and both are available only after onCreateView has returned.
		initData(linRoot);
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;

		switch (item.getItemId()) {
		// Both handled actions return true so the event is consumed. Any other item falls through
		// to the superclass.
		case R.id.search: toogleSearchBar(); result = true; break;
		case R.id.maps: loadGoogleMapsData(); result = true; break;
		default: result = super.onOptionsItemSelected(item); break;
		}
		
		return result;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating so that repeated prepare calls do not add the same
        // items again.
        menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_featured, menu);
		
		// prefs is null before initData and after cleanup, so the maps item is hidden only when
		// preferences are loaded and maps are disabled.
		if (prefs != null && !prefs.getMapsEnable() && menu.findItem(R.id.maps) != null) {
			menu.findItem(R.id.maps).setVisible(false);
		}
		
		getActivity().setTitle(title);
	}

	// Datos
	private void initData(LinearLayout linRoot) {
		
		bd = aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
		
		BASE_URL = bd.getBaseUrl();
		
		idioma = prefs.getDefaultLanguage();
		
		// The title comes from the database row keyed "featured" in the current language. When
		// there is none, the string resource is used instead.
		title = bd.getTitleFromMenuItem("featured",idioma);
		
		if (title == null) title = getResources().getString(R.string.menu1);
		
		getActivity().setTitle(title);
		
		listenerAutoComplete = new AutoCompleteListenerListener();
		editorListener = new AutoCompleteSelectedListener();
		validatorListener = new ValidatorListener();
		listenerFeatured = new FeaturedListener();
		
		// The cast works only if the inflated layout's list is a PullToRefreshListView.
		pTRlistView = (PullToRefreshListView)getListView();
		pTRlistView.setVerticalFadingEdgeEnabled(false);
		pTRlistView.setCacheColorHint(0);
		pTRlistView.setVerticalScrollBarEnabled(false);
		pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
		pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
		pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
		pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
		pTRlistView.setOnItemClickListener(listenerFeatured);
		
		searchBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_featured_activity);


		// Each pull creates a new GetDataTask, because an AsyncTask instance can be executed only
		// once.
		pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loader = new GetDataTask();
				loader.execute();
			}
		});
		
		// A true status selects the network path. That path still ends by reading the local
		// database in onPostExecute.
		if (prefs.getStatus()) {
			loadDataFromWS();
		} else {
			loadDataFromBD();
		}
	}

	// Lanza el detalle de un atractivo
	public void loadAttraction(AttractionItem attraction) {

		Bundle bundle = new Bundle();
		// Only the id and title are passed. The detail screen receives nothing else from this
		// list.
		bundle.putInt("id", attraction.getId());
		bundle.putString("titulo", attraction.getTitulo());
		
		final Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		
		startActivity(intent);
	}
	
	public void toogleSearchBar() {

		if (searchBar != null) {
			if (searchBar.isShown()) {
				searchBar.setVisibility(View.GONE);
			} else {
				searchBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Carga el mapa para tods los atractivos
	public void loadGoogleMapsData() {

		// The map does nothing before the first load finishes or while a refresh has cleared the
		// list.
		if (datosAttractions == null) return;
		double [] latitudes = new double [datosAttractions.getCount()];
		double [] longitudes = new double [datosAttractions.getCount()];

		for (int i = 0; i < datosAttractions.getCount(); i++) {

			// Each attraction's coordinates are read from the database one at a time, with pos[0]
			// as latitude and pos[1] as longitude, so the arrays keep the list's order.
			double [] pos = bd.getLocationAtraction(datosAttractions.getAttractionItem(i).getId());

			latitudes[i] = pos[0];
			longitudes[i] = pos[1];
		}

		// The computed centre is passed on as the "usuario" array of the map bundle.
		double [] center = Utils.calculateCenterMap(latitudes, longitudes);

		openMap(latitudes, longitudes, center, datosAttractions.getCategoryItemIcons(), 
				datosAttractions.getAttractionItemTitulos(), datosAttractions.getAttractionItemCategorias(), datosAttractions.getAttractionItemIDs(),  false);
	}
	
	private void openMap(double [] lat, double [] lon, double [] users, String [] logos, String [] names, String [] descs, int [] ids, boolean showMan) {
		
		// A local map path takes priority. Google Maps is used only while the status is true, and
		// otherwise the preferences error message is shown.
		if (bd.existsLocalMapPath()) {
			loadOSMaps(lat, lon, users, logos, names, descs, ids, showMan);
		} else {

			if (prefs.getStatus()){
				loadGoogleMaps(lat, lon, users, logos, names, descs, ids, showMan);
			} else {
				prefs.messageError();
			}
		}
	}
	
	private void loadGoogleMaps(double [] lat, double [] lon, double [] users, String [] logos, String [] names, String [] descs, int [] ids, boolean showMan) {

		final Bundle mapsBundle = new Bundle();
		mapsBundle.putIntArray("idsAttractions", ids);
		mapsBundle.putStringArray("nombres", names);
		mapsBundle.putStringArray("categorias", descs);
		mapsBundle.putDoubleArray("latitudes", lat);
		mapsBundle.putDoubleArray("longitudes", lon);
		mapsBundle.putDoubleArray("usuario", users);	
		mapsBundle.putStringArray("fotos", logos);	
		mapsBundle.putBoolean("singleMode", false);
		mapsBundle.putBoolean("muneco", showMan);
		// Same keys as the OSM bundle below, except that the zoom level here is 10 and there it is
		// 11.
		mapsBundle.putInt("zoomLevel", 10);

		final Intent mapsViewer = new Intent(getActivity(), GoogleMapsActivity.class);
		mapsViewer.putExtras(mapsBundle);

		getActivity().startActivity(mapsViewer);
	}
	
	private void loadOSMaps(double [] lat, double [] lon, double [] users, String [] logos, String [] names, String [] descs, int [] ids, boolean showMan) {

		final Bundle mapsBundle = new Bundle();
		mapsBundle.putIntArray("idsAttractions", ids);
		mapsBundle.putStringArray("nombres", names);
		mapsBundle.putStringArray("categorias", descs);
		mapsBundle.putDoubleArray("latitudes", lat);
		mapsBundle.putDoubleArray("longitudes", lon);
		mapsBundle.putDoubleArray("usuario", users);	
		mapsBundle.putStringArray("fotos", logos);	
		mapsBundle.putBoolean("singleMode", false);
		mapsBundle.putBoolean("muneco", showMan);
		mapsBundle.putInt("zoomLevel", 11);

		final Intent mapsViewer = new Intent(getActivity(), OSMActivity.class);
		mapsViewer.putExtras(mapsBundle);

		getActivity().startActivity(mapsViewer);
	}

	/**
	 * Cuando se destruye
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanPullToRefreshFeaturedFragment();
	}

	public void cleanPullToRefreshFeaturedFragment() {
		
		// cancel(true) may interrupt the background work. onCancelled then still runs on the UI
		// thread, which is why it checks for null fields and a missing activity.
		if (loader != null && !loader.isCancelled()) {
			loader.cancel(true);
			loader = null;
		}
		
		prefs = null;
		
		if (rowFeat != null) {
			rowFeat.cleanAdapter();
			rowFeat = null;
		}
		
		bd = null;
		
		if (pTRlistView != null) {
			pTRlistView.setAdapter(null);
			pTRlistView = null;
		}
		
		linRoot = null;
		searchBar = null;
		idioma = null;
		items = null;
		descripcion = null;
		listenerFeatured = null;
		
		if (rowFeat != null) {
			rowFeat.cleanAdapter();
			rowFeat = null;
		}
		
		if (datosAttractions != null) {
			datosAttractions.cleanList();
			datosAttractions = null;
		}
		
		actv = null;
		listenerAutoComplete = null;
		editorListener = null;
		validatorListener = null;
		
		if (adapter != null) {
			adapter = null;
		}
		
		title = null;
		externalUrls = null;
		bundlePreps = null;
	}
	
	/**
	 * The activity can be gone when a task callback or a listener reaches this point, so the call
	 * is guarded.
	 */
	private void setProgressBarVisible() {

		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	private void setProgressBarGone() {
		
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// Pone los datos en el screen
	private void loadData(LinearLayout linRoot, AttractionList datosAtt) {
		
		// Cached from the list so that the adapter and cleanup share the same references.
		items = datosAtt.getAttractionItemTitulos();
		descripcion = datosAtt.getAttractionItemCategorias();
		externalUrls = datosAtt.getCategoryItemIconsExternalUrl();
		bundlePreps = datosAtt.getBundlePrepopulates();

		rowFeat = new RowGamesFeaturesPullToRefreshAdapter(getActivity(), items, descripcion, datosAtt.getCategoryItemIcons(), externalUrls,bundlePreps);

		setListAdapter(rowFeat);

		actv = (AutoCompleteTextView) linRoot.findViewById(R.id.search_bar_featured_activity);
		actv.setOnItemClickListener(listenerAutoComplete);
		actv.setOnEditorActionListener(editorListener);
		actv.setValidator(validatorListener);
		// The field is reset on every load so that no stale selection or text from an earlier list
		// remains.
		actv.clearListSelection();
		actv.setText("");

		actv.addTextChangedListener(new LoadOptionsListener());

		// The suggestions are the attraction titles, so any suggestion the user picks passes
		// ValidatorListener.isValid.
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, datosAtt.getAttractionItemTitulos());
		actv.setAdapter(adapter);

		// Hides the indicator that loadDataFromBD or GetDataTask showed.
		setProgressBarGone();

	}
	
	// Carga los datos desde una fuente local
	private void loadDataFromBD() {

		setProgressBarVisible();
		
		if (bd == null) bd = aGuideDatabase.getInstance(getActivity());
		datosAttractions = bd.getDatosCategoryAttractionList(idioma,true);
		loadData(linRoot, datosAttractions);
	}

	// Carga los datos de un data stream de la red
	private void loadDataFromWS(){

		setProgressBarVisible();

		initThread();
		// A placeholder adapter with five empty arrays keeps the list empty until GetDataTask
		// finishes and loadData replaces it.
		rowFeat = new RowGamesFeaturesPullToRefreshAdapter(getActivity(), new String [0], new String [0], new String [0],new String [0],new boolean [0]);
		setListAdapter(rowFeat);
	}

	// Hilo para obtener la información de manera asincrónica
	private void initThread(){

		loader = new GetDataTask();
		loader.execute();
	}

	// Listener para cuando se selecciona un atractivo
	public class AttractionListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			setProgressBarVisible();
			
			// Si es la lista original
			if (actv.getValidator().isValid(datosAttractions.getAttractionItem(position).getTitulo())) {
				
				// The attraction opens only if its title passes the validator. Before it opens,
				// the keyboard is hidden and the search text is cleared.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
				actv.setText("");

				loadAttraction(datosAttractions.getAttractionItem(position));
			}
		}
	}
	
	// Listener para cuando se selecciona un atractivo
	public class AutoCompleteListenerListener implements AdapterView.OnItemClickListener {

		private int index;
		private String nombre;
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

			setProgressBarVisible();
			
			// The lookup uses the text in the field, not the click position, because dropdown
			// positions index the filtered suggestions and not datosAttractions.
			nombre = actv.getText().toString();
			
			// Si es la lista original
			if (actv.getValidator().isValid(nombre)) {
				
				// The keyboard is hidden before the detail screen opens.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
					
				// Se obtiene el index
				index = datosAttractions.getPositionAttractionByName(nombre);
				
				actv.setText("");

				loadAttraction(datosAttractions.getAttractionItem(index));
			}
		}
	}
	
	// Acción del editor en el autoCompleteTextView
	public class AutoCompleteSelectedListener implements TextView.OnEditorActionListener {

		private String nombre;
		private int index;
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			setProgressBarVisible();

			// This runs for any editor action, such as the enter or done key. It returns true,
			// consuming the action even when the typed name is not found.
			nombre = v.getText().toString();

			// Si es la lista original
			if (actv.getValidator().isValid(nombre)) {
				
				final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

				index = datosAttractions.getPositionAttractionByName(nombre);
				
				actv.setText("");

				loadAttraction(datosAttractions.getAttractionItem(index));
			}

			return true;
		}
	}
	
	// Si hubo cambios capturados en los autoCompleteTextView
	public class LoadOptionsListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
			// beforeTextChanged shows the indicator on every edit, but it is hidden again only
			// when the field becomes empty.
			if (editable.length() == 0) {
				setProgressBarGone();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Se llama justo antes de su cambio
			setProgressBarVisible();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Se llama cuando cambia
		}
	}

	// Listener para cuando se selecciona un atractivo de la lista
	public class FeaturedListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			setProgressBarVisible();
			
			// Positions are shifted down by one, so a click at position 3 opens attraction 2.
			// Position 0 would give -1, so it is mapped to attraction 0 as well.
			int index = (position - 1);
			
			if (position == 0) index = position;
			
			// While a refresh is running the list is null, and clicks then only show the progress
			// indicator.
			if (datosAttractions == null) return;
			
			loadAttraction(datosAttractions.getAttractionItem(index));
		}
	}
	
	// Valida el autocompletetextView
	public class ValidatorListener implements AutoCompleteTextView.Validator {
		
		private int index;
	
		@Override
		public boolean isValid(CharSequence text) {
			
			// The text is valid only when an exact title match gives an index other than -1. With
			// no list loaded, every text is invalid.
			boolean valid = false;
			
			if (datosAttractions != null) {
				
				index = datosAttractions.getPositionAttractionByName(text.toString());
				
				if (index != -1) {
					valid = true;
				} 
				
			}
			
			return valid; 
		}

		@Override
		public CharSequence fixText(CharSequence invalidText) {
			
			if (datosAttractions != null) {
				
				// Correction is case-insensitive. For example, a typed name that differs from a
				// stored title only in letter case is replaced by the stored title; a name with no
				// match becomes an empty string.
				index = datosAttractions.getPositionAttractionByNameIgnoreCase(invalidText.toString());
				
				if (index != -1) {
					return datosAttractions.getAttractionItemTitulos()[index];
				}

			}
			
			return "";
		}
	}
	
	/**
	 * Refreshes the featured data. It clears the list and shows progress on the UI thread,
	 * downloads and stores the JSON in the background, then reloads from the database. A true
	 * result means the download failed.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			
			setProgressBarVisible();

			// Clearing the list makes listeners, the validator and the map action ignore stale
			// entries until onPostExecute loads new ones.
			if (datosAttractions != null) {
				datosAttractions.cleanList();
				datosAttractions = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// The result starts as true so that an exception thrown during download or parsing is
			// reported as an error.
			boolean error = true;
			
			// prefs may have been cleared, so it is fetched again here.
			if (prefs == null) prefs = Preferences.getInstance(getActivity());
			
			// When offline or already cancelled, the result is false. No error toast appears, and
			// onPostExecute just reloads local data.
			if (prefs.getStatus() && !isCancelled()) {
				
				try {

					String respJSON = WSHttp.getFeaturedJSON(BASE_URL);

					final UpdateDatabase updateDB = new UpdateDatabase(getActivity(),false);
					// parseJSON's return value becomes the task result, so true means the stored
					// data was not updated from this response.
					error = updateDB.parseJSON(respJSON);

				} catch (Exception e) {}
				
			} else {
				error = false;
			}
			
			return error;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// After cancellation this step is skipped, and onCancelled does the reporting and
			// reloading instead.
			if (!isCancelled()) {
				
				if (result) {
					Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();	
				}

				// bd is created again if cleanup has already cleared it.
				if (bd == null) bd = aGuideDatabase.getInstance(getActivity());
				datosAttractions = bd.getDatosCategoryAttractionList(idioma,true);

					if (datosAttractions != null && linRoot != null) {
						loadData(linRoot, datosAttractions);	
					}

				if (pTRlistView != null) {
					// Resets the pull header once loading has finished, whether or not an error
					// toast was shown.
					pTRlistView.onRefreshComplete();
				}

				super.onPostExecute(result);
			}
		}

		@Override
		protected void onCancelled() {

			if (pTRlistView != null) {
				// The pull header is reset even when the fragment is already detached.
				pTRlistView.onRefreshComplete();
			}

			// Without an activity, the toast and the database load cannot proceed, so the method
			// stops after resetting the header.
			if (getActivity() == null) return;

			// While attached, cancellation is reported to the user the same way as a download
			// error, then local data is loaded.
			Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();

			if (bd == null) bd = aGuideDatabase.getInstance(getActivity());
			datosAttractions = bd.getDatosCategoryAttractionList(idioma,true);

			if (datosAttractions != null && linRoot != null) {
				loadData(linRoot, datosAttractions);	
			}

			setProgressBarGone();
		}
	}
}
