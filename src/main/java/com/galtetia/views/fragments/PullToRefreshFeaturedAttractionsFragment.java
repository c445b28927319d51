/*
 * Shows the featured attractions of a guide in a pull-to-refresh list, with an autocomplete search
 * bar and a menu entry that opens them on a map. initData picks the source: the web service
 * through GetDataTask, or the local database through loadDataFromBD. A web response is parsed in
 * getCategoryResponse, stored by loadDataFromCache and uploadCache, then shown by loadData, with
 * the database as the fallback on any failure. The list adapter, autocomplete adapter, validator,
 * click listeners and map all read the same shared datosAtts, which is replaced on every load.
 * onCreateView must inflate linRoot before onActivityCreated passes it to initData.
 */
package com.galtetia.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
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
import com.galtetia.adapters.RowFeaturesPullToRefreshAdapter;
import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.AttractionsJSON;
import com.galtetia.api.model.FeaturedAttractionsParserJSON;
import com.galtetia.cache.FeaturedAttractionCache;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.OSMActivity;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;

public class PullToRefreshFeaturedAttractionsFragment extends SherlockListFragment {

	/** LISTENER ITEMS **/
	private AttractionListener listenerAtt;
	private AutoCompleteListenerListener listenerAutoCompleteAtt;
	private ValidatorListener validatorListener;
	private AutoCompleteSelectedListener editorListener;

	/** ADAPTERS **/
	private RowFeaturesPullToRefreshAdapter rowFeat;

	/** LAYOUT **/
	private AutoCompleteTextView actv;
	private PullToRefreshListView pTRlistView;
	private ArrayAdapter<String> adapter;
	private LinearLayout linRoot;
	private LinearLayout searchBar;

	/** CONTENT **/
	private String title;
	/**
	 * The current attraction set behind the list, the autocomplete, the validator and the map.
	 * cleanList is called on the old set before it is replaced.
	 */
	private AttractionsJSON datosAtts;
	private Preferences prefs;
	private aGuideDatabase bd;
	/**
	 * Formatted last-update time that is handed to onRefreshComplete for the refresh header. It is
	 * set in initData and again in loadDataFromCache after a successful store.
	 */
	private String pTRLabel;

	/** AsyncTask for retrieving data **/
	private GetDataTask loader;
	
	/** MAIN MENU PARAMETERS **/
	private String idioma;

	/* *************** INITIALIZATION *************** */
	public static PullToRefreshFeaturedAttractionsFragment newInstance() {
		PullToRefreshFeaturedAttractionsFragment fragment = new PullToRefreshFeaturedAttractionsFragment();
		return fragment;
	}

	/**
	 * Because the instance is retained, the fields such as datosAtts and loader survive
	 * configuration changes. onCreateView and onActivityCreated still run again, so initData
	 * rebuilds the views on the same object.
	 */
	public PullToRefreshFeaturedAttractionsFragment() {
		// Show menu
		setHasOptionsMenu(true);
		// Maintain the state across configuration changes
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must hold a PullToRefreshListView as the list, because initData casts
		// getListView() to that type, plus the search bar views that initData looks up.
		linRoot = (LinearLayout) inflater.inflate(
				R.layout.new_pull_to_refresh_featured_attractions, null);
		return linRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here and not in onCreateView because initData needs the attached activity, its
		// resources and the list view from the inflated layout.
		initData(linRoot);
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
		// This runs each time the menu is prepared, so it is cleared first to keep the inflated
		// items from piling up.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_featured,
				menu);

		// Hide the maps item when maps are disabled
		if ((prefs != null) && (!prefs.getMapsEnable())) {
			// The maps item is hidden only once prefs is loaded and maps are disabled. Before
			// initData runs, prefs is null and the item stays visible.
			if (menu.findItem(R.id.maps) != null)
				menu.findItem(R.id.maps).setVisible(false);
		}
		// Title of Screen
		getActivity().setTitle(title);
		// Set icon of view 
		getSherlockActivity().getSupportActionBar().setIcon(
				R.drawable.ic_drawer);
	}

	/**
	 * Initializes database, preferences, title, listeners, the search bar
	 * and the pull to refresh list, then loads the featured attractions
	 * from the web service when the stored data is older than a day, or
	 * from the database otherwise.
	 * 
	 * @param linRoot
	 * */
	private void initData(LinearLayout linRoot) {

		// Get database
		bd = aGuideDatabase.getInstance(getActivity());
		// Get preferences
		prefs = Preferences.getInstance(getActivity());
		// Set listener for clicks over the list
		listenerAtt = new AttractionListener();

		// Charge the last settings of language
		idioma = prefs.getDefaultLanguage();

		// Load the title of the menu item from database
		title = bd.getTitleFromMenuItem("featured", idioma);

		// Default title when none is stored
		if (title == null) {
			title = getResources().getString(R.string.menu1);
		}
		// Set title for the action bar
		getActivity().setTitle(title);

		// *********************************************************

		// ************ LOAD LISTENERS ************

		// Set listener for the AutoCompleteList
		listenerAutoCompleteAtt = new AutoCompleteListenerListener();
		editorListener = new AutoCompleteSelectedListener();
		validatorListener = new ValidatorListener();

		// ************ *********************************************** ************

		// ************ SETTINGS AUTOCOMPLETETEXTVIEW ************

		actv = (AutoCompleteTextView) linRoot.findViewById(
				R.id.search_bar_featured_activity);
		actv.setOnItemClickListener(listenerAutoCompleteAtt);
		actv.setOnEditorActionListener(editorListener);
		// The validator checks the typed text against datosAtts when the field is validated.
		// fixText then replaces a non-matching entry with the stored spelling of a
		// case-insensitive match, or with an empty string.
		actv.setValidator(validatorListener);
		actv.clearListSelection();
		actv.setText("");
		// Shows the activity progress bar as the text changes and hides it once the field is
		// empty.
		actv.addTextChangedListener(new LoadOptionsListener());

		// ************ ************************************** ************

		searchBar = (LinearLayout) linRoot.findViewById(
				R.id.search_bar_layout_featured_activity);

		// Header creation
		pTRlistView = (PullToRefreshListView) this.getListView();
		pTRlistView.setVerticalFadingEdgeEnabled(false);
		// A cache colour hint of 0 is transparent, so the rows don't get a solid backdrop while
		// scrolling.
		pTRlistView.setCacheColorHint(0);
		pTRlistView.setVerticalScrollBarEnabled(false);

		pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
		pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
		pTRlistView
				.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
		pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);

		pTRlistView.setOnItemClickListener(listenerAtt);

		// Any running task is cancelled before a new one starts, so only one loader exists at a
		// time. A cancelled task resets the header in onCancelled.
		pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (loader != null) {
					loader.cancel(true);
				}
				loader = new GetDataTask();
				loader.execute();
			}
		});

		// A value of 0 means no update time is stored yet.
		long lastUpdated = bd.getLastUpdatedFeatured();
		long currentTime = System.currentTimeMillis();
		// 86400000 ms is 24 × 60 × 60 × 1000, one day. For example, a time stored 25 hours ago
		// gives a difference of 90000000, which is over the limit, so the data is fetched again.
		if ((lastUpdated != 0) && ((currentTime - lastUpdated) > 86400000L)) {
            // If last update is older than a day
        	loadDataFromWS();            

        } else {
        	// With no stored time, the label shows now and now is saved as the last update. The
        	// data is still read from the database, so the web service is queried only after a day
        	// has passed.
        	if (lastUpdated == 0) {        		
        		pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
    					currentTime, DateUtils.FORMAT_SHOW_TIME
    							| DateUtils.FORMAT_SHOW_DATE
    							| DateUtils.FORMAT_ABBREV_ALL);  
        		updateLastUpdatedLabel(currentTime);
        	} else {
        		pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
    					lastUpdated, DateUtils.FORMAT_SHOW_TIME
    							| DateUtils.FORMAT_SHOW_DATE
    							| DateUtils.FORMAT_ABBREV_ALL);
        	}
        	// If last update is within a day
    		loadDataFromBD();
        }
		
	}

	/**
	 * Guarded against a null activity because it is also called from task callbacks and listeners
	 * that can fire after detach.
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

	/**
	 * Builds the row adapter from the parallel name, category and icon arrays, and the dropdown
	 * from the names only. A null set leaves the current adapter in place.
	 */
	private void loadData(final AttractionsJSON datosAtt) {

		if (datosAtt != null) {
			rowFeat = new RowFeaturesPullToRefreshAdapter(
					getActivity(), datosAtt
							.getAttractionItemNames(), datosAtt
							.getAttractionItemCategories(), datosAtt
							.getAttractionItemUrlIcons());
			setListAdapter(rowFeat);

			if (actv != null) {
				adapter = new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_dropdown_item_1line,
						datosAtt.getAttractionItemNames());
				actv.setAdapter(adapter);
			}
		}		

	}

	/**
	 * Loads synchronously on the UI thread. It frees the old set, shows an empty list, reads the
	 * set for the current language, displays it and closes the refresh header with pTRLabel.
	 */
	private void loadDataFromBD() {
		
		setProgressBarVisible();
		
		if (bd == null) {
			bd = aGuideDatabase.getInstance(getActivity());
		}

		if (datosAtts != null) {
			// To free resources
			datosAtts.cleanList();
			datosAtts = null;
		}

		rowFeat = new RowFeaturesPullToRefreshAdapter(
				getActivity(), new String[] {},
				new String[] {}, new String[] {});
		this.setListAdapter(rowFeat);

		datosAtts = bd.getDatosCategoryAttractionJSON(idioma, true);

		loadData(datosAtts);
		pTRlistView.setVisibility(View.VISIBLE);
		
		if (pTRlistView != null) {
			pTRlistView.onRefreshComplete(pTRLabel);
		}
		
		setProgressBarGone();
		
	}

	/**
	 * Returns at once. The list stays empty until GetDataTask delivers the response in
	 * onPostExecute.
	 */
	private void loadDataFromWS() {
		
		setProgressBarVisible();
		initThread();

		rowFeat = new RowFeaturesPullToRefreshAdapter(
				getActivity(), new String[] {},
				new String[] {}, new String[] {});
		setListAdapter(rowFeat);
	}

	/**
	 * Returns false when the parser produced a set, which is then stored and shown, and true
	 * otherwise. In both cases an empty or missing result switches the empty view's text to the
	 * no-results message.
	 */
	private boolean getCategoryResponse(final String resp) {
		boolean error = true;
		FeaturedAttractionsParserJSON parser = new FeaturedAttractionsParserJSON(
				resp);
		parser.parseFeaturedAttractionsJSON();

		if (datosAtts != null) {
			// To free resources in order to upload the new ones
			datosAtts.cleanList();
			datosAtts = null;
		}

		datosAtts = parser.getAttractionsJSON();

		if (datosAtts != null) {

			loadDataFromCache(datosAtts);

			// Paint empty list when no results
			if ((linRoot != null)
					&& (datosAtts.getCount() == 0)) {
				TextView emptyLabel = (TextView) linRoot.findViewById(android.R.id.empty);
				// Change label for loading terms
				emptyLabel
						.setText(R.string.no_results);
			}

			error = false;

		} else {
			// A failed parse produces the same toast as a failed request, and the list keeps the
			// empty adapter set by loadDataFromWS.
			if (getActivity() != null) {

				Toast.makeText(getActivity(), R.string.notification_list_error,
						Toast.LENGTH_LONG).show();
			}

			// Paint empty list when no results
			if (linRoot != null) {
				TextView emptyLabel = (TextView) linRoot.findViewById(android.R.id.empty);
				// Change label for loading terms
				emptyLabel
						.setText(R.string.no_results);
			}

		}

		return error;
	}

	/**
	 * Passes on the result of uploadFeaturedAttractionsDB, which loadDataFromCache treats as true
	 * on failure. The cache object is cleaned up whether the upload worked or not.
	 */
	private boolean uploadCache(final AttractionsJSON datosAtts, long lastUpdated) {
		FeaturedAttractionCache featuredAttCache = new FeaturedAttractionCache(
				getSherlockActivity().getApplicationContext(), datosAtts, lastUpdated);

		boolean error = featuredAttCache.uploadFeaturedAttractionsDB();

		// Cleaning up the cache
		featuredAttCache.cleanFeaturedAttractionCache();

		return error;
	}

	private void updateLastUpdatedLabel(long time) {
		if ((bd != null) && (prefs != null)) {
			// Writes only when both the database and the preferences are loaded.
			bd.updateLastUpdatedPTRFromTable("guide", "lastUpdatedFeatured", time);
		}
	}

	private void initThread() {
		if (loader != null) {
			loader.cancel(true);
		}
		loader = new GetDataTask();
		loader.execute();			
	}

	/**
	 * One timestamp is used both for the stored data and for the header label, so the two match.
	 * Nothing is stored or shown while the fragment is detached.
	 */
	private void loadDataFromCache(final AttractionsJSON datosAtts) {
		if (getSherlockActivity() != null) {
			long lastUpdated = System.currentTimeMillis();
			boolean error = uploadCache(datosAtts, lastUpdated);

			// Fall back to the database when the cache could not be stored
			if (error) {
				// On a failed store the database copy is shown instead of the fresh set, and
				// pTRLabel keeps its old value.
				loadDataFromBD();
			} else {
				pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
						lastUpdated, DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				loadData(datosAtts);
			}
		}
	}

	/* *************** INNER CLASS GetDataTask *************** */	

	private class GetDataTask extends AsyncTask<Void, Void, String> {

		/**
		 * Runs one web-service request off the UI thread and hands the JSON string, or null, to
		 * onPostExecute on the UI thread.
		 */
		@Override
		protected void onPreExecute() {			
			setProgressBarVisible();
		}		

		@Override
		protected String doInBackground(Void... params) {			

			// Read once into a local variable, because cleanFeaturedDetailFragment can set prefs
			// to null while the request runs.
			Preferences localPrefs = prefs;
			if (localPrefs == null) {
				localPrefs = Preferences
						.getInstance(getActivity());
			}

			String resp = null;

			// The request is made only when the task is still live and getStatus() is true.
			// Otherwise null is returned and handled as a failure.
			if ((!this.isCancelled()) && (localPrefs.getStatus())) {
				try {					

					resp = WSHttp.getFeaturedAttractionsJSON(localPrefs.getIdGuide(),
									localPrefs.getDefaultLanguage());

				} catch (Exception e) {
					// Any exception leaves resp null, so onPostExecute shows the error toast and
					// falls back to the database.
					e.printStackTrace();
				}

			}
			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task does nothing here, which keeps it from writing into fields that the
			// cleanup has already cleared.
			if (!this.isCancelled()) {
				if (result == null) {
					if (getActivity() != null) {						
						Toast.makeText(getActivity(), R.string.notification_list_error,
								Toast.LENGTH_LONG).show();
					}
					
					loadDataFromBD();

				} else {
					getCategoryResponse(result);
					
				}

				if (pTRlistView != null) {
					pTRlistView.onRefreshComplete(pTRLabel);
				}
				
				setProgressBarGone();

				super.onPostExecute(result);
			}
		}		

		@Override
		protected void onCancelled() {
			// Ends the refresh without a label and hides the progress bar that onPreExecute
			// showed.
			if (pTRlistView != null) {
				pTRlistView.onRefreshComplete();
			}	
			
			setProgressBarGone();
		}
		
	}

	/* *************** INNER CLASS LISTENER *************** */

	public class AttractionListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			setProgressBarVisible();

			// To retrieve the right index of Attraction when the user
			// clicks on a header
			int index = position - 1;
			if (position == 0) {
				index = position;
			}

			// When data searched is located in the list
			if ((datosAtts != null) && (actv != null)
					&& (actv.getValidator().isValid(datosAtts.getAttractionItem(index).getName()))) {

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

				actv.setText("");

				loadAttraction(datosAtts.getAttractionItem(index));
			}
		}
		
	}

	/**
	 * Handles a pick from the autocomplete dropdown. It reads the text the pick placed in actv and
	 * looks the attraction up by its exact name.
	 */
	public class AutoCompleteListenerListener implements AdapterView.OnItemClickListener {
		private String nombre;
		private int index;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			setProgressBarVisible();

			if ((datosAtts != null) && (actv != null)) {

				nombre = actv.getText().toString();

				if (actv.getValidator().isValid(nombre)) {

					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

					// isValid has just found this name, so the lookup returns a real index and not
					// -1.
					index = datosAtts.getPositionAttractionByName(nombre);
					actv.setText("");
					loadAttraction(datosAtts.getAttractionItem(index));
				}
			}
		}
	}

	/**
	 * Handles the keyboard action key on the search field. It opens the attraction when the typed
	 * text matches a name exactly, and always returns true so the action counts as handled.
	 */
	public class AutoCompleteSelectedListener implements TextView.OnEditorActionListener {

		private String nombre;
		private int index;

		/**
		 * Called when an editor action is performed on the search field
		 * */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			setProgressBarVisible();

			if ((datosAtts != null) && (actv != null)) {

				nombre = v.getText().toString();

				if (actv.getValidator().isValid(nombre)) {

					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

					index = datosAtts.getPositionAttractionByName(nombre);
					actv.setText("");
					loadAttraction(datosAtts.getAttractionItem(index));
				}
			}

			setProgressBarGone();

			return true;
		}
	}

	/**
	 * isValid uses an exact-name lookup in datosAtts, where -1 means no match. fixText uses a
	 * case-insensitive lookup, so typing "abc" when "ABC" is stored returns "ABC". With no data,
	 * nothing is valid.
	 */
	public class ValidatorListener implements AutoCompleteTextView.Validator {

		private int index;

		@Override
		public boolean isValid(CharSequence text) {

			boolean find = false;

			if (datosAtts != null) {
				index = datosAtts.getPositionAttractionByName(text.toString());
				if (index != -1) {
					find = true;
				}
			}

			return find;
		}

		@Override
		public CharSequence fixText(CharSequence invalidText) {

			if (datosAtts != null) {
				index = datosAtts.getPositionAttractionByNameIgnoreCase(invalidText
						.toString());
				if (index != -1) {
					return datosAtts.getAttractionItem(index).getName();
				}
			}

			return "";
		}

	}

	/**
	 * The progress bar is shown before every edit but hidden only when the text becomes empty, so
	 * it stays on while text remains in the field.
	 */
	public class LoadOptionsListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				setProgressBarGone();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			setProgressBarVisible();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}
	

	/* *************** FUNCTION CALLS *************** */

	public void loadAttraction(final AttractionJSON attraction) {

		// Passes the attraction's id under "id" and its name under "titulo" to the detail
		// activity.
		Bundle bundle = new Bundle();
		// Create an extras bundle with the attraction id and name.

		bundle.putInt("id", attraction.getId());
		bundle.putString("titulo", attraction.getName());

		// Create an intent and load attraction information
		Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
		// Load extra parameters
		intent.putExtras(bundle);
		// Start activity
		startActivity(intent);		

	}

	public void toogleSearchBar() {

		if (searchBar != null) {
			// isShown is true only when the bar and all its ancestors are visible, and then the
			// bar is hidden. Otherwise it is made visible.
			if (searchBar.isShown()) {
				searchBar.setVisibility(View.GONE);
			} else {
				searchBar.setVisibility(View.VISIBLE);
			}
		}

	}

	public void loadGoogleMapsData() {
		if (datosAtts != null) {

			// The map centre is computed by Utils from the same latitude and longitude arrays that
			// become the markers. The last argument, false, is passed on as "muneco".
			double[] center = Utils.calculateCenterMap(
					datosAtts.getAttractionItemLatitudes(),
					datosAtts.getAttractionItemLongitudes());

			openMap(datosAtts.getAttractionItemLatitudes(),
					datosAtts.getAttractionItemLongitudes(), center,
					datosAtts.getAttractionItemUrlIcons(),
					datosAtts.getAttractionItemNames(),
					datosAtts.getAttractionItemCategories(),
					datosAtts.getAttractionItemIDs(), false);
		}
	}

	private void openMap(double[] lat, double[] lon, double[] users,
			String[] logos, String[] names, String[] descs, int[] ids,
			boolean showMan) {

		if (bd == null) {
			bd = aGuideDatabase.getInstance(getSherlockActivity());
		}
		if (prefs == null) {
			prefs = Preferences.getInstance(getSherlockActivity());
		}

		// Offline maps when a local map path exists, otherwise online maps
		if (bd.existsLocalMapPath()) {
			loadOSMaps(lat, lon, users, logos, names, descs, ids, showMan);
		} else {
			if (prefs.getStatus()) {
				loadGoogleMaps(lat, lon, users, logos, names, descs, ids, showMan);
			} else {
				prefs.messageError();
			}
		}

	}

	private void loadGoogleMaps(double[] lat, double[] lon, double[] users,
			String[] logos, String[] names, String[] descs, int[] ids,
			boolean showMan) {

		Bundle mapsBundle = new Bundle();
		// Create an extras bundle with the data of the map markers.
		mapsBundle.putIntArray("idsAttractions", ids);
		mapsBundle.putStringArray("nombres", names);
		mapsBundle.putStringArray("categorias", descs);
		mapsBundle.putDoubleArray("latitudes", lat);
		mapsBundle.putDoubleArray("longitudes", lon);
		mapsBundle.putDoubleArray("usuario", users);
		mapsBundle.putStringArray("fotos", logos);
		mapsBundle.putBoolean("singleMode", false);
		mapsBundle.putBoolean("muneco", showMan);
		// Both map launchers use the same bundle keys. They differ only in the target activity and
		// the zoom level, which is 10 here and 11 for the offline map.
		mapsBundle.putInt("zoomLevel", 10);

		// Create an intent and start the maps activity
		Intent i = new Intent(getActivity(),
				GoogleMapsFragmentActivity.class);
		// Extra parameters
		i.putExtras(mapsBundle);
		// Start Activity
		getActivity().startActivity(i);
	}

	private void loadOSMaps(double[] lat, double[] lon, double[] users,
			String[] logos, String[] names, String[] descs, int[] ids,
			boolean showMan) {

		Bundle mapsBundle = new Bundle();
		// Create an extras bundle with the data of the map markers.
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

		// Create an intent and start the offline maps activity
		Intent i = new Intent(getActivity(), OSMActivity.class);
		// Extra parameters
		i.putExtras(mapsBundle);
		// Start Activity
		getActivity().startActivity(i);
	}

	/** FUNCTIONS FOR REPLACING FRAGMENTS **/
	// *********************************************************

	private void addFragment(Fragment fragment) {

		FragmentActivity fa = getSherlockActivity();

		// The fragment is added only when the host is a SlidingMenuFragmentActivity. Any other
		// host ignores the call.
		if (fa instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity activity = (SlidingMenuFragmentActivity) fa;
			activity.addContent(fragment);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleanup runs after the superclass call and cancels any request still in flight.
		cleanFeaturedDetailFragment();
	}

	public void cleanFeaturedDetailFragment() {

		// *********** CLEANING UP THE LIST **********
		if (loader != null && !loader.isCancelled()) {
			loader.cancel(true);
			loader = null;
		}

		if (rowFeat != null) {
			rowFeat.cleanAdapter();
			rowFeat = null;
		}

		actv = null;
		listenerAutoCompleteAtt = null;
		editorListener = null;
		validatorListener = null;
		adapter = null;
		linRoot = null;
		searchBar = null;
		prefs = null;
		title = null;
		idioma = null;

		if (pTRlistView != null) {
			// The adapter is detached from the list before the reference is dropped.
			pTRlistView.setAdapter(null);
			pTRlistView = null;
		}
		// *********** ****************** **********
	}
}
