/*
 * Shows a pull-to-refresh list of attractions for one category, or for the whole guide when idCat
 * is -1, with an autocomplete search bar and a map action. Once the activity exists, initData
 * reads the last-update time from aGuideDatabase. If that time is more than a day old, GetDataTask
 * fetches JSON in the background, and getCategoryResponse parses it, writes it through
 * CategoryDetailCache and displays it. Otherwise the rows are read synchronously from the
 * database. The list click, the autocomplete, the validator and the map action all read the shared
 * datosAttsCats. cleanPullToRefreshCategoryDetailFragment releases everything on destroy or on
 * back.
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
import com.galtetia.adapters.RowAttractionsPullToRefreshAdapter;
import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.AttractionsCategoriesParserJSON;
import com.galtetia.api.model.AttractionsJSON;
import com.galtetia.cache.CategoryDetailCache;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.OSMActivity;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;

/**
 * The constructor retains the instance and registers the options menu, so fields such as loader
 * and datosAttsCats survive activity recreation.
 */
public class PullToRefreshCategoryDetailFragment extends SherlockListFragment {

	/**
	 * -1 selects every attraction of the guide instead of one category. Note that onCreate falls
	 * back to 1, not -1, when no arguments were set.
	 */
	private int idCat = -1;
	private String title = null;
	private boolean socialDirectLink = false;
	
	/**
	 * Arguments go into a Bundle so they survive fragment recreation. onCreate reads them back
	 * under the same keys.
	 */
	public static PullToRefreshCategoryDetailFragment newInstance(int idCat, String title, boolean socialDirectLink) {
		PullToRefreshCategoryDetailFragment f = new PullToRefreshCategoryDetailFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("idCategory", idCat);
        args.putString("title", title);
        args.putBoolean("socialDirectLink", socialDirectLink);
        f.setArguments(args);

        return f;
    }
	
	/**
	 * Same as the three-argument factory, with socialDirectLink fixed to false.
	 */
	public static PullToRefreshCategoryDetailFragment newInstance(int idCat, String title) {
		PullToRefreshCategoryDetailFragment f = new PullToRefreshCategoryDetailFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("idCategory", idCat);
        args.putString("title", title);
        args.putBoolean("socialDirectLink", false);
        f.setArguments(args);

        return f;
    }
	
	public PullToRefreshCategoryDetailFragment(){
        super();
        setHasOptionsMenu(true);
		setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fragment shows category 1 with an empty title.
        idCat = getArguments() != null ? getArguments().getInt("idCategory") : 1;
        title = getArguments() != null ? getArguments().getString("title") : "";
        socialDirectLink = getArguments() != null ? getArguments().getBoolean("socialDirectLink") : false;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initData later casts getListView() to PullToRefreshListView, so the list in this layout
		// must be that widget.
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_pull_to_refresh_category_detail, null);
        return linRoot;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because it needs getActivity() and the list view
		// to already exist.
		initData(linRoot);
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true marks the item as handled here. Unknown ids get the superclass result.
		boolean resul = true;
	    switch (item.getItemId()) 
	    {
			case R.id.search:
	            toogleSearchBar();
	            break;
	        case R.id.maps:
	        	loadGoogleMapsData();
	            break;
	        case R.id.atras:
	        	// Clears the fragment's state, then sends a back key press to the host activity.
	        	finish();
	        	break;
	        default:
	        	resul = super.onOptionsItemSelected(item); 
	            break;
	    }
	    return resul;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepare calls from stacking duplicate items.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_category_detail, menu);
		// prefs is null before initData and after cleanup, and in that case the maps item stays
		// visible.
		if(prefs != null){
			if(!prefs.getMapsEnable()) {
				if(menu.findItem(R.id.maps) != null) {
					menu.findItem(R.id.maps).setVisible(false);
				}
			}
		}
		getActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_drawer);
	}
	
	/**
	 * The label shown by the pull-to-refresh header: the formatted time of the data currently
	 * shown.
	 */
	private PullToRefreshListView pTRlistView;
	private GetDataTask loader;
	private String pTRLabel;
	/**
	 * The attractions currently on screen. Every reload calls cleanList on the old object before
	 * replacing it.
	 */
	private AttractionsJSON datosAttsCats;
	private aGuideDatabase bd;
	private Preferences prefs;
	
	private LinearLayout linRoot; 
	
	private AutoCompleteListenerListener listenerAutoComplete;
	private AutoCompleteSelectedListener editorListener;
	private ValidatorListener validatorListener;
	private AttractionListener listenerAtt; 
	
	private LinearLayout searchBar;
	private AutoCompleteTextView actv;
	private RowAttractionsPullToRefreshAdapter rowAttrac;
	private ArrayAdapter<String> adapter;
	
	private void initData(LinearLayout linRoot) {
		
		bd = aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
    		
		getActivity().setTitle(title);
		listenerAutoComplete = new AutoCompleteListenerListener();
        editorListener = new AutoCompleteSelectedListener();
        validatorListener = new ValidatorListener();
        listenerAtt = new AttractionListener();
        // Exact-name selection, the IME action and the validator all resolve the text against
        // datosAttsCats.
        actv = (AutoCompleteTextView) linRoot.findViewById(R.id.search_bar_category_detail);
        actv.setOnItemClickListener(listenerAutoComplete);
        actv.setOnEditorActionListener(editorListener);
        actv.setValidator(validatorListener);
        actv.clearListSelection();
        actv.setText("");
        actv.addTextChangedListener(new LoadOptionsListener());
        searchBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_category_detail);
        
        pTRlistView = (PullToRefreshListView) getListView();
        pTRlistView.setVerticalFadingEdgeEnabled(false);
        pTRlistView.setCacheColorHint(0);
        pTRlistView.setVerticalScrollBarEnabled(false);
        
        pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
        pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
        pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
        pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
        pTRlistView.setOnItemClickListener(listenerAtt);
        // A pull cancels any running fetch before starting a new one, so only the newest task
        // delivers results.
        pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() { 
			@Override
			public void onRefresh() {
				if(loader != null) {
					loader.cancel(true);
				}
				loader = new GetDataTask(); 
				loader.execute(); 
			}
		});
        
        // The last-update time is kept per category, or in the guide table when showing all
        // attractions.
        long timeStamp = 0;
        if(idCat == -1) {
        	timeStamp = bd.getLastUpdatedCatDetAll();
        } else {
        	timeStamp = bd.getLastUpdatedCatDet(idCat);
        }
        
        long timeStampNow = System.currentTimeMillis();
        long elapsedTime = timeStampNow - timeStamp;
        
        // 1000*60*60*24 = 86,400,000 ms, one day. If the last update was 25 h ago, elapsed is
        // 90,000,000 ms and data is fetched from the web service. If it was 2 h ago, the database
        // rows are shown, labelled with the stored time.
        long delay = 1000 * 60 * 60 * 24;
        
        //Actualizar
        if(elapsedTime > delay) {
        	loadDataFromWS();
        } else {
        	// A stored time of 0 is replaced with now, both in the label and in the database.
        	if(timeStamp == 0) {
	        	pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), timeStampNow, DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
	        	if(idCat == -1) {
	        		updateLastUpdatedLabelAll(timeStampNow);
	        	} else {
	        		updateLastUpdatedLabel(timeStampNow);
	        	}
        	} else {
        		pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), timeStamp, DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
        	}
        	loadDataFromBD();
        }
	}
	
	private void setProgressBarVisible() {
		if(getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	private void setProgressBarGone() {
		if(getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Builds the row adapter from names and icon URLs, and the autocomplete dropdown from the same
	 * names. A null argument leaves whatever adapter is already set.
	 */
	private void loadData(AttractionsJSON datosAttCat) {
		
        if(datosAttCat != null) {
        	rowAttrac = new RowAttractionsPullToRefreshAdapter(getActivity(), datosAttCat.getAttractionItemNames(), datosAttCat.getAttractionItemUrlIcons());
        	setListAdapter(rowAttrac);
        	if (actv != null) {
	    		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, datosAttCat.getAttractionItemNames());
	    		actv.setAdapter(adapter);
	    	}
        }
	}
	
	/**
	 * An empty adapter is shown while the task runs. execute returns at once, and onPostExecute
	 * runs on this same main thread afterwards, so the empty list is always set before results
	 * replace it.
	 */
	private void loadDataFromWS() {
		setProgressBarVisible();
		initThread();
		rowAttrac = new RowAttractionsPullToRefreshAdapter(getActivity(), new String[]{}, new String[]{});
    	setListAdapter(rowAttrac);
    }
	
	/**
	 * Reads synchronously on the calling thread. bd and prefs are fetched again because cleanup
	 * may have nulled them.
	 */
	private void loadDataFromBD() {
		setProgressBarVisible();
		if(bd == null) {
			bd = aGuideDatabase.getInstance(getActivity());
		}
		if(prefs == null) {
			prefs = Preferences.getInstance(getActivity());
		}
		rowAttrac = new RowAttractionsPullToRefreshAdapter(getActivity(), new String[]{}, new String[]{});
    	setListAdapter(rowAttrac);
		if(datosAttsCats != null) {
			datosAttsCats.cleanList();
			datosAttsCats = null;
		}
		if(idCat == -1) {
			datosAttsCats = bd.getDatosCategoryAttractionJSON(prefs.getDefaultLanguage(), false);
		} else {
			datosAttsCats = bd.getDatosAttractionByCategoryAttractionJSON(idCat, prefs.getDefaultLanguage());
		}
		loadData(datosAttsCats);
		if(pTRlistView != null) {
			pTRlistView.setVisibility(View.VISIBLE);
			// Ends the refresh animation with the label computed earlier, not with the current
			// time.
			pTRlistView.onRefreshComplete(pTRLabel);
		}
		setProgressBarGone();
    }
	
	/**
	 * Returns true when parsing produced nothing. On success the data is stored and shown, and an
	 * empty result puts no_results into the list's empty view. On failure a toast appears, and
	 * datosAttsCats stays null, so search and map actions do nothing.
	 */
	private boolean getCategoryResponse(String resp) {
		boolean error = true;
		AttractionsCategoriesParserJSON parser = new AttractionsCategoriesParserJSON(resp);
		parser.parseJSONAttractionsCategories();
		if (datosAttsCats != null) {
			datosAttsCats.cleanList();
			datosAttsCats = null;
		}
		datosAttsCats = parser.getAttractionsCategoriesJSON();
		if (datosAttsCats != null) {
			error = false;
			loadDataFromCache(datosAttsCats);
			if(linRoot != null && datosAttsCats.getCount() == 0) {
				TextView empty = (TextView) linRoot.findViewById(android.R.id.empty);
				empty.setText(R.string.no_results);
			}
		} else {
			if(getActivity() != null) {
				Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
			}
			if(linRoot != null) {
				TextView empty = (TextView) linRoot.findViewById(android.R.id.empty);
				empty.setText(R.string.no_results);
			}
		}
		return error;
	}
	
	/**
	 * Returns the error flag from uploadCategoryDetailDB. The cache object is cleaned whether or
	 * not the write succeeded.
	 */
	private boolean uploadCache(AttractionsJSON datosAttsCats, long timeStamp) {
		CategoryDetailCache catDetCache = new CategoryDetailCache(getSherlockActivity().getApplicationContext(), datosAttsCats, idCat, timeStamp);
        boolean error = catDetCache.uploadCategoryDetailDB();
        catDetCache.cleanCategoryDetailCache();
        return error;
	}
	
	private void updateLastUpdatedLabel(long time) {
		if(bd != null && prefs != null) {
			// Writes the time into the category row keyed by idCat. updateLastUpdatedLabelAll
			// writes to the guide row instead.
			bd.updateLastUpdatedPTRFromTable("category", "lastUpdatedCatDet", time, idCat);
		}
	}
	
	private void updateLastUpdatedLabelAll(long time) {
		if(bd != null && prefs != null) {
			bd.updateLastUpdatedPTRFromTable("guide", "lastUpdatedCatDetAll", time);
		}
	}
	
	/**
	 * Cancelling the previous task matters because a cancelled task skips onPostExecute, so a
	 * stale response cannot overwrite newer data.
	 */
	private void initThread() {
		if(loader != null) {
			loader.cancel(true);
		}
		loader = new GetDataTask(); 
        loader.execute();
	}
	
	/**
	 * The current time becomes the stored last-update time. If the cache write fails, the display
	 * falls back to the database rows, and pTRLabel keeps its previous value. Nothing happens once
	 * the fragment is detached from its activity.
	 */
	private void loadDataFromCache(AttractionsJSON datosAttsCats) {
		if(getSherlockActivity() != null) {
			long timeStamp = System.currentTimeMillis();
	        boolean error = uploadCache(datosAttsCats, timeStamp);
	        if(error) {
	        	loadDataFromBD();
	        } else {
	        	pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), timeStamp, DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				loadData(datosAttsCats);
	        }
		}
	}
	
	/**
	 * Fetches the raw JSON in the background. A null result means no data, and onPostExecute then
	 * falls back to the database.
	 */
	public class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
		}
		
		@Override
        protected String doInBackground(Void... params) {
			// prefs may have been nulled by cleanup, since this runs after the fragment's own
			// setup.
			if(prefs == null) {
				prefs = Preferences.getInstance(getActivity());
			}
			String resp = null;
			// No request is made when prefs.getStatus() is false. An exception is printed and also
			// leaves resp null.
			if(prefs.getStatus() && !isCancelled()) {
				try 
			    {
					if(idCat != -1) {
						resp = WSHttp.getAttractionsCategoriesJSON(prefs.getIdGuide(), prefs.getDefaultLanguage(), idCat);
			        } else {
			        	resp = WSHttp.getAllAttractionsJSON(prefs.getIdGuide(), prefs.getDefaultLanguage());
			        }
			    } 
			    catch (Exception e) 
			    {
			        e.printStackTrace();
			    }
			}
			return resp;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// A task cancelled by a newer refresh or by cleanup leaves the UI alone. onCancelled
			// stops the header instead.
			if(!isCancelled()) {
				if(result == null) {
					if(getActivity() != null) {
						Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
					}
					loadDataFromBD();
				} else {
					getCategoryResponse(result);
		        }
				if(pTRlistView != null) {
					pTRlistView.onRefreshComplete(pTRLabel);
				}
				setProgressBarGone();
				super.onPostExecute(result);
			}
		}
		
		@Override
		protected void onCancelled() {
			if(pTRlistView != null) {
				// Without a label argument the header keeps its previous text.
				pTRlistView.onRefreshComplete();
			}
			setProgressBarGone();
		}
	}
	
	/**
	 * Handles a dropdown pick. The typed text is looked up by exact name and the matching
	 * attraction's detail screen is opened.
	 */
	public class AutoCompleteListenerListener implements AdapterView.OnItemClickListener {
		private int index;
		private String nombre;
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setProgressBarVisible();
	    	if(datosAttsCats != null) {	    		
	    		if(actv != null) {
	    			nombre = actv.getText().toString();
	    			// The validator only accepts names found in datosAttsCats, so the index looked
	    			// up below is never -1.
	    			if(actv.getValidator().isValid(nombre)) {
	    				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
		    				
	    				// Información de la selección actual
	    				index = datosAttsCats.getPositionAttractionByName(nombre);
	    				
	    	        	// Clearing the field also triggers LoadOptionsListener, which hides the
	    	        	// progress indicator turned on above.
	    	        	actv.setText("");
	    	        	loadAttraction(datosAttsCats.getAttractionItem(index));
	    			}
	    		}
	    	}
		}
	}
	
	public class AutoCompleteSelectedListener implements TextView.OnEditorActionListener {
		private int index;
		private String nombre;
		
		/**
		 * Same flow as the dropdown pick, triggered by the keyboard action. It always returns
		 * true, consuming the action even when the text matches nothing.
		 */
		public boolean  onEditorAction(TextView v, int actionId, KeyEvent event) {
			setProgressBarVisible();
	    	if(datosAttsCats != null) {
	    		if(actv != null) {
    				nombre = v.getText().toString();
    				if(actv.getValidator().isValid(nombre)) {
    					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    					imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
	    				
	    				// Información de la selección actual
	    				index = datosAttsCats.getPositionAttractionByName(nombre);
	    				
	    	        	actv.setText("");
	    	        	loadAttraction(datosAttsCats.getAttractionItem(index));
	    			}
	    		}
	    	}
			return true;
		}
	}
	
	/**
	 * isValid needs an exact name match. fixText swaps in the stored spelling of a
	 * case-insensitive match, for example "museo" becomes "Museo" if that name exists, and returns
	 * "" otherwise.
	 */
	public class ValidatorListener implements AutoCompleteTextView.Validator {
		private int index;
		public boolean isValid(CharSequence text) {
		    if(datosAttsCats != null) {
	    		index = datosAttsCats.getPositionAttractionByName(text.toString());
	    		return (index != -1);
	        } else {
	        	return false;
	        }
		}
		
		public CharSequence fixText(CharSequence invalidText) {
			if(datosAttsCats != null) {
				index = datosAttsCats.getPositionAttractionByNameIgnoreCase(invalidText.toString());
				if(index != -1) {
					return datosAttsCats.getAttractionItem(index).getName();
				}
	        }
	        return "";
	    }
	}
	
	/**
	 * Turns the progress indicator on before any text change, and off once the field becomes
	 * empty.
	 */
	public class LoadOptionsListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if(s.length() == 0) {
				setProgressBarGone();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			setProgressBarVisible();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	
	/**
	 * Opens the attraction detail screen, passing the attraction's id and name as "id" and
	 * "titulo".
	 */
	public void loadAttraction(AttractionJSON attraction) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", attraction.getId());
		bundle.putString("titulo", attraction.getName());
		
		Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public class AttractionListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			setProgressBarVisible();
			
			// The list has a pull-to-refresh header at position 0
			int index = position - 1;
			if (position == 0) {
				index = position;
			}
	    	if(datosAttsCats != null) {
	    		if(actv != null) {
	    			// Checks the item's own name through the validator, which passes whenever that
	    			// name can be found again by exact lookup.
	    			if(actv.getValidator().isValid(datosAttsCats.getAttractionItem(index).getName())) {
	    				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
	    				
	    	        	actv.setText("");
	    	        	loadAttraction(datosAttsCats.getAttractionItem(index));
	    			}
	    		}
	    	}
		}
		
	}
	
	/**
	 * isShown is also false when an ancestor is hidden, in which case the bar is set visible.
	 */
	public void toogleSearchBar() {
		if(searchBar != null) {
			if(searchBar.isShown()) {
				searchBar.setVisibility(View.GONE);
			} else {
				searchBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The map center is computed from all attraction coordinates. Categories are passed as
	 * subtitles, and false leaves out the user marker.
	 */
	public void loadGoogleMapsData() {
		if(datosAttsCats != null) {
			double[] centro = Utils.calculateCenterMap(datosAttsCats.getAttractionItemLatitudes(), datosAttsCats.getAttractionItemLongitudes());
			openMap(datosAttsCats.getAttractionItemLatitudes(), datosAttsCats.getAttractionItemLongitudes(), centro, datosAttsCats.getAttractionItemUrlIcons(), 
				datosAttsCats.getAttractionItemNames(), datosAttsCats.getAttractionItemCategories(), datosAttsCats.getAttractionItemIDs(), false);
		}
	}
	
	/**
	 * A local offline map path takes priority. Otherwise the online map opens only when
	 * prefs.getStatus() is true, and if not, prefs shows its error message.
	 */
	private void openMap(double[] lats, double[] longs, double[] user, String[] logos, String[] names, String[] descs, int[] ids, boolean showMan) {
		if(bd.existsLocalMapPath()) {
			loadOSMaps(lats, longs, user, logos, names, descs, ids, showMan);
		} else if(prefs.getStatus()) {
        	loadGoogleMaps(lats, longs, user, logos, names, descs, ids, showMan);
        } else {
    		prefs.messageError();
    	}
    }

    /**
     * Carries the same extras as loadOSMaps, except for the target activity and a zoomLevel of 10
     * instead of 11.
     */
    private void loadGoogleMaps(double[] lats, double[] longs, double[] user, String[] logos, String[] names, String[] descs, int[] ids, boolean showMan) {
    	Bundle extras = new Bundle();
        extras.putIntArray("idsAttractions", ids);
        extras.putStringArray("nombres", names);//TITLES
        extras.putStringArray("categorias", descs);//SUBTITLES
        extras.putDoubleArray("latitudes", lats);
        extras.putDoubleArray("longitudes", longs);
        extras.putDoubleArray("usuario", user);
        extras.putStringArray("fotos", logos);
        extras.putBoolean("singleMode", false);
        extras.putBoolean("muneco", showMan);
        extras.putInt("zoomLevel", 10);
        
        Intent i = new Intent(getActivity(), GoogleMapsFragmentActivity.class);
        i.putExtras(extras);
		getActivity().startActivity(i);
    }
    
    private void loadOSMaps(double[] lats, double[] longs, double[] user, String[] logos, String[] names, String[] descs, int[] ids, boolean showMan) {
    	Bundle extras = new Bundle();
        extras.putIntArray("idsAttractions", ids);
        extras.putStringArray("nombres", names);//TITLES
        extras.putStringArray("categorias", descs);//SUBTITLES
        extras.putDoubleArray("latitudes", lats);
        extras.putDoubleArray("longitudes", longs);
        extras.putDoubleArray("usuario", user);
        extras.putStringArray("fotos", logos);
        extras.putBoolean("singleMode", false);
        extras.putBoolean("muneco", showMan);
        extras.putInt("zoomLevel", 11);
        
        Intent i = new Intent(getActivity(), OSMActivity.class);
        i.putExtras(extras);
		getActivity().startActivity(i);
    }
    
    /**
     * Does nothing unless the host activity is a SlidingMenuFragmentActivity.
     */
    private void addFragment(Fragment fr) {
		FragmentActivity fa = getSherlockActivity();
    	if(fa instanceof SlidingMenuFragmentActivity) {
    		SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) fa;
    		fca.addContent(fr);
    	}
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	cleanPullToRefreshCategoryDetailFragment();
    }
    
	/**
	 * Cancels a running fetch and frees the adapter, the data and view references. Later calls
	 * either null-check these fields or fetch bd and prefs again.
	 */
	public void cleanPullToRefreshCategoryDetailFragment() {
		
		if(loader != null && !loader.isCancelled()) {
			loader.cancel(true);
			loader = null;
		}
		
		//Borrar listView.
		if(rowAttrac != null) {
			rowAttrac.cleanAdapter();
			rowAttrac = null;
		}
		if(datosAttsCats != null) {
			datosAttsCats.cleanList();
			datosAttsCats = null;
		}
		actv = null;
		listenerAutoComplete = null;
		editorListener = null;
		validatorListener = null;
		adapter = null;
		linRoot = null;
		searchBar = null;
		
		if(datosAttsCats != null) {
			datosAttsCats.cleanList();
			datosAttsCats = null;
		}
		bd = null;
		prefs = null;
		title = null;
		
		// Detaching the adapter drops the list's reference to the freed row adapter.
		if(pTRlistView != null) {
			pTRlistView.setAdapter(null);
			pTRlistView = null;
		}
	}
    
    /**
     * Cleans up first, then passes a null KeyEvent to the activity's onKeyDown as a back press.
     */
    private void finish() {
		cleanPullToRefreshCategoryDetailFragment();
		getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}

	/**
	 * Returns the socialDirectLink flag read from the arguments in onCreate.
	 */
	public boolean isSocialDirectLink() {
		return socialDirectLink;
	}
}
