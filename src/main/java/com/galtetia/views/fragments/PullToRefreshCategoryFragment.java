/*
 * Shows the guide's categories in a pull-to-refresh list and keeps them in step with a web
 * service, reusing a local database copy for up to a day. initData picks the source: a stored
 * update time older than one day starts a GetDataTask download, and anything else reads the
 * database. A download is parsed, written to the database through CategoryCache and then shown; a
 * missing response or a failed write falls back to the database. The fields datosCategories,
 * rowCat, loader and pTRLabel are shared by both paths, and a row tap reads its category from
 * datosCategories. cleanPullToRefresCategoryFragment, run from onDestroy, cancels the task and
 * drops these references.
 */
package com.galtetia.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowCategoryPullToRefreshAdapter;
import com.galtetia.api.model.CategoriesJSON;
import com.galtetia.api.model.CategoriesParserJSON;
import com.galtetia.cache.CategoryCache;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.CategoryList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;

public class PullToRefreshCategoryFragment extends SherlockListFragment{

	private Preferences prefs;
	/**
	 * Stays null until initData runs, so onPrepareOptionsMenu and the click path check it before
	 * use.
	 */
	private aGuideDatabase bd = null;
	private PullToRefreshListView pTRlistView;
	private RowCategoryPullToRefreshAdapter rowCat;
	/**
	 * Holds the categories on screen. Row clicks look items up in it by position, so it must be in
	 * the same order as the adapter. Before each replacement the old list gets cleanList.
	 */
	private CategoriesJSON datosCategories;
	private CategoryListener listenerCategory;
	/**
	 * pTRLabel holds the formatted last-update time that is handed to onRefreshComplete for the
	 * list header.
	 */
	private String title,idioma,pTRLabel;
	private LinearLayout linRoot;
	/**
	 * Holds at most one running GetDataTask. initThread and the refresh listener both start a new
	 * one only when this is null or FINISHED.
	 */
	private GetDataTask loader;
	/**
	 * Read by addFragment to push fragments. It is set by newInstance and replaced in onAttach.
	 */
	private FragmentActivity fa = null;

	public static PullToRefreshCategoryFragment newInstance(FragmentActivity fa) {
		PullToRefreshCategoryFragment f = new PullToRefreshCategoryFragment();
		f.setFragmentActivity(fa);
		return f;
	}

	public void setFragmentActivity(FragmentActivity fa) {
		this.fa = fa;
	}

	/**
	 * setRetainInstance keeps this instance, with fa and loader, across configuration changes.
	 * onAttach sets fa to the current activity, including after this constructor is used.
	 */
	public PullToRefreshCategoryFragment() {
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not a FragmentActivity leaves the previous fa in place.
		if (activity instanceof FragmentActivity) this.fa = (FragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast to PullToRefreshListView in initData needs this layout's list view to be of
		// that type.
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_pull_to_refresh_category_activity,
				null);
		return linRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData runs here rather than in onCreate because it calls getListView and getActivity,
		// which need the view and the activity.
		initData(linRoot);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.all_categories:
			// Passes -1 as the category id for the all-categories entry instead of a real id.
			PullToRefreshCategoryDetailFragment cdf = PullToRefreshCategoryDetailFragment.newInstance(-1, getResources().getString(R.string.atractionListTitle));
			addFragment(cdf);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated preparations from stacking duplicate menu items.
		menu.clear();

		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_category, menu);
		// The null check on bd covers menu preparation before initData has run.
		if(bd!=null && !bd.getShowAllAttractions() && menu.findItem(R.id.all_categories)!=null) menu.findItem(R.id.all_categories).setVisible(false);
		getActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_drawer);
	}	

	private void initData(LinearLayout linRoot){
		this.bd = aGuideDatabase.getInstance(getActivity());
		this.prefs = Preferences.getInstance(getActivity());
		this.idioma = prefs.getDefaultLanguage();	

		// Looks up the database title for the "attractions" menu item in the current language. If
		// there is none, it falls back to a string resource.
		this.title = bd.getTitleFromMenuItem("attractions", idioma);
		if (title == null) this.title = getResources().getString(R.string.menu3);	
		getActivity().setTitle(title);
		
		pTRlistView = (PullToRefreshListView) getListView();
		this.pTRlistView.setVerticalFadingEdgeEnabled(false);
		// A transparent cache color hint keeps the list background from showing a solid color
		// while scrolling.
		this.pTRlistView.setCacheColorHint(0x00000000);
		this.pTRlistView.setVerticalScrollBarEnabled(false);
		this.listenerCategory = this.new CategoryListener();

		this.pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
		this.pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
		this.pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
		this.pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);		

		this.pTRlistView.setOnItemClickListener(this.listenerCategory);
		this.pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {						
				// Pulls made while a download is pending or running are ignored.
				if (loader!=null && loader.getStatus()!=AsyncTask.Status.FINISHED) return;
				loader = new GetDataTask();
				loader.execute();
			}
		});
		
		// Examples: lastUpdated 0 (never stored) saves now as the update time and reads the
		// database. lastUpdated t with now t+90,000,000 is older than 86,400,000 ms, so it
		// downloads. Now t+3,600,000 reads the database and labels the list with t.
		long lastUpdated = this.bd.getLastUpdatedCategory();
		long currentTime = System.currentTimeMillis();
		//Tiempo entre actualizaciones de 1 día (86400000)
		if (lastUpdated!=0 && currentTime-lastUpdated>86400000) {
			loadDataFromWS();
		} else {
			if (lastUpdated==0) {
				this.pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
						currentTime,
						DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_ABBREV_ALL);
				// Stores the current time, so the one-day check starts counting from this first
				// load.
				updateLastUpdatedLabel(currentTime);
			} else pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
					lastUpdated,
					DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_ABBREV_ALL);
			loadDataFromBD();				
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanPullToRefresCategoryFragment();
	}
	
	public void cleanPullToRefresCategoryFragment() {
		// cancel(true) may interrupt doInBackground, and onCancelled then resets the refresh
		// header.
		if (loader!=null && !loader.isCancelled()) {
			loader.cancel(true);
			loader = null;
		}
		// Later callbacks check prefs, bd and pTRlistView for null because they are cleared here.
		prefs = null;
		if (rowCat!=null) {
			rowCat.cleanAdapter();
			rowCat = null;
		}
		bd = null;
		if (pTRlistView!=null) {
			pTRlistView.setAdapter(null);
			pTRlistView = null;
		}
		linRoot = null;
		idioma = null;
		if (datosCategories!=null) {
			datosCategories.cleanList();
			datosCategories = null;
		}
		title = null;
		fa = null;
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
	}		

	/**
	 * Both overloads build the adapter from four parallel arrays: names, descriptions, formatted
	 * counts and icon URLs. A null argument leaves the current adapter in place.
	 */
	private void loadData(CategoriesJSON datosCat) {
		if (datosCat!=null) {
			this.rowCat = new RowCategoryPullToRefreshAdapter(getActivity(), 
					datosCat.getCategoriesItemNames(), 
					datosCat.getCategoriesItemDescriptions(), 
					formatearContadores(datosCat.getCategoriesItemNCountCatAtts()),
					datosCat.getCategoriesItemUrlIcons());
			setListAdapter(rowCat);
		}
	}
	
	private void loadData(CategoryList datosCat) {
		if (datosCat!=null) {
			this.rowCat = new RowCategoryPullToRefreshAdapter(getActivity(), 
					datosCat.getCategoryItemTitulos(), 
					datosCat.getCategoryItemDescripciones(), 
					formatearContadores(datosCat.getCategoryItemCounts()), 
					datosCat.getCategoryItemIconos());				
			setListAdapter(rowCat);
		}
	}

	private void loadDataFromBD() {
		setProgressBarVisible();
		if (this.bd==null) this.bd = aGuideDatabase.getInstance(getActivity());
		// An empty adapter is installed first, so the list shows nothing stale while the database
		// is read.
		this.rowCat = new RowCategoryPullToRefreshAdapter(getActivity(), 
				new String[0], 
				new String[0], 
				new String[0],
				new String[0]);				
		setListAdapter(rowCat);
		
		if (datosCategories!=null) {
			datosCategories.cleanList();
			datosCategories = null;
		}
		datosCategories = this.bd.getDatosCategoriesJSON(idioma);		
		loadData(datosCategories);			
		if (pTRlistView!=null) this.pTRlistView.setVisibility(View.VISIBLE);
		// Passing pTRLabel makes the header show when the data was last refreshed.
		if (pTRlistView!=null) this.pTRlistView.onRefreshComplete(pTRLabel);
		setProgressBarGone();
	}

	/**
	 * Returns before any data arrives. The empty adapter stays until GetDataTask.onPostExecute
	 * fills the list.
	 */
	private void loadDataFromWS() {
		setProgressBarVisible();
		initThread();
		this.rowCat = new RowCategoryPullToRefreshAdapter(getActivity(), 
				new String[0], 
				new String[0], 
				new String[0],
				new String[0]);				
		setListAdapter(rowCat);
	}

	/**
	 * Returns true when parsing produced no category list. In that case it shows an error toast
	 * and the no-results text.
	 */
	private boolean getCategoryResponse(String resp) {
		boolean failed = true;
		CategoriesParserJSON parser = new CategoriesParserJSON(resp);
		parser.parseJSONCategories();		
		
		if (datosCategories!=null) {
			datosCategories.cleanList();
			datosCategories = null;
		}
		datosCategories = parser.getCategoriesJSON();
		// Invalidating the menu makes onPrepareOptionsMenu run again with the current database
		// state.
		if (getSherlockActivity()!=null) getSherlockActivity().invalidateOptionsMenu();
		//si la respuesta del servicio se ha podido leer, se carga en cache
		if (datosCategories!=null) {
			loadDataFromCache(datosCategories);
			// A parsed but empty list counts as success and only changes the empty-view text.
			if (linRoot!=null && datosCategories.getCount()==0) {
				TextView empty = (TextView) linRoot.findViewById(android.R.id.empty);
				empty.setText(R.string.no_results);
			}
			failed = false;
		} else {
			if (getActivity()!=null) Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();			
			if (linRoot!=null) {
				TextView empty = (TextView) linRoot.findViewById(android.R.id.empty);
				empty.setText(R.string.no_results);
			}				
		}		
		return failed;
	}

	/**
	 * The result is used as an error flag: loadDataFromCache falls back to the database when it is
	 * true.
	 */
	private boolean uploadCache(CategoriesJSON datosCategories, long lastUpdated) {
		CategoryCache categoryCache = new CategoryCache(getSherlockActivity().getApplicationContext(), datosCategories, bd.getGuideID(),lastUpdated);
		boolean error = categoryCache.uploadCategoryDB();
		categoryCache.cleanCategoryCache();
		return error;
	}

	/**
	 * Despite the name, this writes the time to the guide table's lastUpdatedCategory column. It
	 * does nothing once bd or prefs has been cleared.
	 */
	private void updateLastUpdatedLabel(long time) {
		if (this.bd!=null && this.prefs!=null) {			
			this.bd.updateLastUpdatedPTRFromTable("guide", "lastUpdatedCategory", time);
		}
	}

	private void initThread() {
		if (loader!=null && loader.getStatus()!=AsyncTask.Status.FINISHED) return;
		this.loader = new GetDataTask();
		loader.execute();
	}

	/**
	 * The timestamp is taken before the upload and becomes the header label only if the upload
	 * succeeds. Without an activity, nothing is stored or shown.
	 */
	private void loadDataFromCache(CategoriesJSON datosCategories) {
		if (getSherlockActivity()!=null) {
			long lastUpdated = System.currentTimeMillis();
			boolean error = uploadCache(datosCategories,lastUpdated);
			if (error) loadDataFromBD();
			else {
				this.pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
						lastUpdated,
						DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_ABBREV_ALL);
				loadData(datosCategories);
			}
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, String> {		

		private Preferences taskPrefs;

		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
			// If cleanup set prefs to null, it is fetched again. A copy is kept for
			// doInBackground.
			if(prefs==null)prefs = Preferences.getInstance(getActivity());
			taskPrefs = prefs;
		}

		@Override
		protected String doInBackground(Void... params) {
			// prefs may have been set to null by cleanPullToRefresCategoryFragment, so the copy
			// taken in onPreExecute is used here.
			Preferences prefs = taskPrefs;
			String resp = null;
			// A false getStatus or an early cancel skips the request and returns null, which
			// onPostExecute treats as a failed download.
			if(prefs.getStatus() && !isCancelled()){
				try {
					resp = WSHttp.getCategoriesJSON(prefs.getIdGuide(),
							prefs.getDefaultLanguage(), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			//manera de prevenir que si se cambia de pantalla antes de terminar el doInBackground,
			//no se cree la actividad para rellenar el contenido
			if (!isCancelled()) {				
				// A null response shows an error toast and falls back to the database copy.
				if (result==null) {
					if (getActivity()!=null) Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
					loadDataFromBD();
				}
				else getCategoryResponse(result);
				// By this point pTRLabel has been set by whichever path ran: the successful upload
				// or the database load.
				if (pTRlistView!=null) pTRlistView.onRefreshComplete(pTRLabel);
				setProgressBarGone();	
				super.onPostExecute(result);
			}
		}	

		@Override
		protected void onCancelled() {
			// The header is reset without a label because no new data was loaded.
			if (pTRlistView!=null) pTRlistView.onRefreshComplete();
			setProgressBarGone();
		}

		@Override
		protected void onCancelled(String result) {
			if (pTRlistView!=null) pTRlistView.onRefreshComplete();
			setProgressBarGone();
		}		
	}

	//sobreescritura de metodo callback para cuando se pincha sobre un elemento del listview
	public class CategoryListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int clickedPosition, long id) {
			setProgressBarVisible();
			//como al listview le hemos agregado una cabecera (vista) la posicion que nos viene en onItemClick coincide en 1 con el indice
			int index = clickedPosition - 1;
			if(clickedPosition==0)index = clickedPosition;
			startCategoryDetailOrAttractionDetail(index);						
		}
	}

	private void addFragment(Fragment fragment) {
		// Only a SlidingMenuFragmentActivity host can show the fragment; with any other host the
		// call does nothing.
		if (fa!=null && fa instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) this.fa;
			fca.addContent(fragment);
		}
	}
		
	/**
	 * Returns an array of the same length, with each count passed through Utils.formatearContador.
	 */
	private String[] formatearContadores(int[] contadores) {
		String[] contadoresString = new String[contadores.length];
		for (int i = 0; i < contadores.length; i++) {
			contadoresString[i] = Utils.formatearContador(contadores[i]);
		}
		return contadoresString;
	}	

	private void startCategoryDetailOrAttractionDetail(int position) {
		if (datosCategories!=null) {
			// position indexes datosCategories directly, so it relies on the adapter being built
			// from the same list.
			int ID = datosCategories.getCategoryItem(position).getId();
			if(bd!=null && prefs!=null) {
				// When the database returns an attraction for this category, its detail activity
				// opens directly and the category detail fragment is skipped.
				AttractionItem att = this.bd.onlyOneCategoryDetailItem(ID, prefs.getDefaultLanguage());
				if(att!=null){
					Bundle bundle = new Bundle();
					bundle.putInt("id", att.getId());
					bundle.putString("titulo", att.getTitulo());
					Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					return;
				}
			}
			String title = datosCategories.getCategoryItem(position).getName();
			PullToRefreshCategoryDetailFragment cdf = PullToRefreshCategoryDetailFragment.newInstance(ID, title);
			addFragment(cdf);
		}
	}
}
