/*
 * Shows a list of info entries in a pull-to-refresh list, read from the local database or fetched
 * as JSON from a web service. After the activity is created, initData sets the title and list,
 * then picks the source: a stored timestamp older than one day starts a background GetDataTask,
 * otherwise the database is read at once. The task's response is parsed, written to the database
 * through InfoCache and shown; on a null response or a failed write the database copy is shown
 * instead. Pulling the list cancels any running task and starts another, and tapping an item opens
 * a WebDetailFragment in the hosting sliding-menu activity.
 */
package com.galtetia.views.fragments;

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
import com.galtetia.adapters.RowAboutAdapter;
import com.galtetia.api.model.InfosJSON;
import com.galtetia.api.model.InfosParserJSON;
import com.galtetia.cache.InfoCache;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;

public class PullToRefreshInfoFragment extends SherlockListFragment {
	/**
	 * Host used only by addFragment; set by newInstance, replaced with getActivity() in
	 * onActivityCreated and cleared in cleanup.
	 */
	private FragmentActivity fa;

    private LinearLayout linRoot;
    private Preferences prefs;
    private aGuideDatabase bd;
    private String title, idioma;
    /**
     * Data currently shown; each replacement first calls cleanList on the old object, and item
     * clicks read from it by index.
     */
    private InfosJSON datosAbout;
    /**
     * Formatted date and time passed to onRefreshComplete as the last-update text; set from the
     * stored or current timestamp, or from the time of a successful cache write.
     */
    private String pTRLabel;
    
    //ptr
    private PullToRefreshListView pTRlistView;
    
    private RowAboutAdapter rowAbout;
    
    //para listener lista
    private AboutListener listenerAbout;
    
    //thread
    private GetDataTask loader;
    
	/**
	 * Stores the activity before the fragment is attached; the no-argument constructor remains for
	 * the framework to recreate the fragment.
	 */
	public static PullToRefreshInfoFragment newInstance(FragmentActivity fa){
		PullToRefreshInfoFragment f = new PullToRefreshInfoFragment();
		f.setFragmentActivity(fa);
		return f;
	}
	
	public void setFragmentActivity(FragmentActivity fa){
		this.fa = fa;
	}
    
    public PullToRefreshInfoFragment(){
    	super();
    	
    	// Needed so onPrepareOptionsMenu is called, which sets the menu, title and drawer icon.
    	setHasOptionsMenu(true);
    	// The retained instance keeps the running loader and loaded data across configuration
    	// changes; fa is set again to the new activity in onActivityCreated.
    	setRetainInstance(true);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The layout must hold a list with id android.R.id.list that is a PullToRefreshListView,
    	// because initData casts getListView() to that type.
    	linRoot = (LinearLayout)inflater.inflate(R.layout.new_pull_to_refresh_info_activity, null);  
    	
        return linRoot;
    }
    
    
    @Override    
	public void onActivityCreated(Bundle savedInstanceState) { 
    	super.onActivityCreated(savedInstanceState);
    	fa = getActivity();
    	
        // Runs here rather than in onCreateView because getListView only works once the fragment's
        // view has been returned.
        initData(linRoot);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);  
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
	@Override 
	public void onPrepareOptionsMenu (Menu menu) {
		// Cleared first so each call replaces the menu items instead of adding to them.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_info, menu);
		// Set title
		getActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_drawer);
	}
    
    private void initData(LinearLayout linRoot){

    	//Cargar los datos de la base datos de sqlite
        bd = aGuideDatabase.getInstance(getActivity());
        
        prefs = Preferences.getInstance(getActivity());
        idioma = prefs.getDefaultLanguage();
        //Si no existe el title por lo que sea, lo cargamos a mano
        title = bd.getTitleFromMenuItem("infos",idioma);
        if (title == null){
        	title = getResources().getString(R.string.menu5);
        }
        //set title
		getActivity().setTitle(title);
        
        //Para definir las propiedades del ListView. Para la indexación de items
    	pTRlistView = (PullToRefreshListView)getListView();

    	pTRlistView.setVerticalFadingEdgeEnabled(false);
    	// A zero (transparent) cache colour hint lets the list background show while scrolling.
    	pTRlistView.setCacheColorHint(0);
    	pTRlistView.setVerticalScrollBarEnabled(false);
    	
    	listenerAbout = new AboutListener();

        pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
        pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
        pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
        pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);

    	pTRlistView.setOnItemClickListener(listenerAbout);
    	pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
    		@Override
    		public void onRefresh() {
    			// Do work to refresh the list here.
    			if (loader != null){
    				// Cancelling keeps only one fetch active; the cancelled task goes to
    				// onCancelled and its onPostExecute never runs.
    				loader.cancel(true);
    			}
    			loader = new GetDataTask();
    			loader.execute();
            } 
        });
    	
    	//Comprobar la hora de la ultima actualizacion para volver o no a cargar los datos desde el WS
        long lastUpdated = bd.getLastUpdatedAbout();
        long currentTime = System.currentTimeMillis();

        // Example: a value stored 25 hours ago gives a difference above DAY_IN_MILLIS, so the web
        // service is used; one stored 2 hours ago, or a stored 0 meaning no record yet, reads the
        // database.
        if (lastUpdated != 0 && (currentTime - lastUpdated) > DateUtils.DAY_IN_MILLIS) {
            loadDataFromWS(); 
        } else {
        	if(lastUpdated == 0) {
        		pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), currentTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        		// Stores the present time as the first update, so the one-day countdown starts
        		// from this first view.
        		updateLastUpdatedLabel(currentTime);
        	}else{
        		pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), lastUpdated, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
        	}
        	loadDataFromBD();
        }
    }
    
	@Override    
	public void onDestroy() {
		super.onDestroy();
		//limpiar los elementos de la actividad
		cleanPullToRefreshInfoFragment();
	}
	
	/**
	 * The task is cancelled before references are dropped, so its onPostExecute does not reload
	 * into cleared fields; onCancelled only touches the list while it is still set.
	 */
	public void cleanPullToRefreshInfoFragment(){

		if(loader != null && !loader.isCancelled()){
			loader.cancel(true);
			loader = null;
		}
		prefs = null;
		
		if (rowAbout != null){
			rowAbout.cleanAdapter();
			rowAbout = null;
		}
        bd = null;
        if (pTRlistView != null){
        	pTRlistView.setAdapter(null);
        	pTRlistView = null;
        }
    	linRoot = null;
    	idioma = null;
    	if(datosAbout != null){
    		datosAbout.cleanList();
    		datosAbout = null;
    	}
    	title = null;
    	fa = null;
	}
    	
	/**
	 * Both progress helpers do nothing when the fragment is detached, since getSherlockActivity()
	 * is then null.
	 */
	private void setProgressBarVisible(){
		if(getSherlockActivity() != null){
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	private void setProgressBarGone(){
		if(getSherlockActivity() != null){
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
    
    @Override
    public void onResume(){
    	super.onResume();
    }

    
	/**
	 * Replaces the adapter with one built from the item ids and titles; a null argument leaves the
	 * current adapter in place.
	 */
	private void loadData(InfosJSON datosAbout){
		if (datosAbout != null){
			rowAbout = new RowAboutAdapter(getActivity(),
					datosAbout.getAboutItemIDs(), datosAbout.getAboutItemTitulos());
			setListAdapter(rowAbout);
		}
	}
	
    private void loadDataFromBD(){
    	setProgressBarVisible();
    	if (bd == null){
    		bd = aGuideDatabase.getInstance(getActivity());
    	}

    	// An empty adapter is set first so no stale rows show while the database is read.
    	rowAbout = new RowAboutAdapter(getActivity(), new int[]{}, new String[]{});
		setListAdapter(rowAbout);
		
		if (datosAbout != null){
			datosAbout.cleanList();
			datosAbout = null;
		}
		datosAbout = bd.getDatosInfosJSON(idioma);
		
    	loadData(datosAbout);
    	
        if (pTRlistView != null){
        	pTRlistView.setVisibility(View.VISIBLE);
        	// Ends any refresh animation and shows pTRLabel as the last-update text.
        	pTRlistView.onRefreshComplete(pTRLabel);
        }

    	setProgressBarGone();
    }
    
	private void loadDataFromWS(){
    	setProgressBarVisible();
    	
        //Thread que carga los datos supuestamente desde el WebService
        initThread();
        
		// The task runs off the main thread, so this empty adapter is shown until onPostExecute
		// fills the list.
		rowAbout = new RowAboutAdapter(getActivity(), new int[]{}, new String[]{});
		setListAdapter(rowAbout);
    }

	
	/**
	 * Parses the JSON, replaces datosAbout and shows the result through loadDataFromCache. Returns
	 * false when parsing produced data and true when it produced null; the empty view shows
	 * no_results for null data or for data with zero rows.
	 */
	private boolean getAboutResponse(String resp){
    	boolean error = true;
    	
    	InfosParserJSON parser = new InfosParserJSON(resp);
        parser.parseJSONInfos();
        
        if (datosAbout != null){
			datosAbout.cleanList();
			datosAbout = null;
		}        
        //Iniciamos la carga de datos
        datosAbout = parser.getInfosJSON();
        
        if (datosAbout != null){
        	loadDataFromCache(datosAbout);
        	
        	if (linRoot != null && datosAbout.getCount() == 0){
				TextView empty = (TextView) linRoot.findViewById(android.R.id.empty);
				empty.setText(R.string.no_results);
			}
        	error = false;
        }else{
        	//datos null
        	Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
        	if (linRoot != null){
				TextView empty = (TextView) linRoot.findViewById(android.R.id.empty);
				empty.setText(R.string.no_results);
			}
        }
       return error;
    }   
    
    /**
     * Writes the data and timestamp to the database through InfoCache and then releases it; the
     * caller treats a true result as a failed write.
     */
    private boolean uploadCache(InfosJSON datosAbout, long lastUpdated){

    	InfoCache infoCache = new InfoCache(getSherlockActivity().getApplicationContext(), datosAbout, lastUpdated);
        boolean error = infoCache.uploadInfoDB();
        infoCache.cleanInfoCache();
        return error;
    }
    
    /**
     * Only persists the time, in the lastUpdatedAbout column of the guide table, and does nothing
     * while bd or prefs is null.
     */
    private void updateLastUpdatedLabel(long time) {
    	if (bd != null && prefs != null){
        	//actualizar el ptrLastUpdated
        	bd.updateLastUpdatedPTRFromTable("guide", "lastUpdatedAbout", time);
    	}
    }
    
    private void initThread(){
    	//hacer la peticion asincrona con el WS
        loader = new GetDataTask();
        loader.execute();
    }
    
    /**
     * The same lastUpdated value goes to the database and to pTRLabel, so the label matches the
     * stored time; nothing happens while detached.
     */
    private void loadDataFromCache(InfosJSON datosAbout){
    	if (getSherlockActivity() != null){

			long lastUpdated = System.currentTimeMillis();
	        boolean error = uploadCache(datosAbout, lastUpdated);
	        if (error){
	        	loadDataFromBD();
	        	
	        }else{
	        	pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), lastUpdated, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	        	
		        loadData(datosAbout);
	        }
    	}
    }
    

	/**
	 * Only a SlidingMenuFragmentActivity host shows the fragment; any other host, or none, ignores
	 * the request.
	 */
	private void addFragment(Fragment fragment){

		if (fa != null){
			if(fa instanceof SlidingMenuFragmentActivity){
				SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity)fa;
				fca.addContent(fragment);
			}
		}
	}

    
	//Listener del ListView
	public class AboutListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setProgressBarVisible();
			
			//el 0 es el pulltorefresh
			//si no, show item
			int index = (position - 1);
			// Position 0 is the pull-to-refresh header, so rows shift by one: position 3 reads
			// item 2, and position 0 is mapped to item 0.
			if (position == 0) index = position;
			
			// Opening a detail needs prefs.getStatus() to be true and data to be loaded; otherwise
			// prefs reports its error and the progress indicator is hidden.
			if(prefs.getStatus() && (datosAbout != null)){
				WebDetailFragment idf = WebDetailFragment.newInstance(datosAbout.getAboutItem(index).getTitle(),datosAbout.getAboutItem(index).getUri(),datosAbout.getAboutItem(index).isExternalUri());
				addFragment(idf);
			}else{
				prefs.messageError();
				setProgressBarGone();
			}
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String> {

    	@Override
    	protected void onPreExecute(){
    		setProgressBarVisible();
    	}
    	
    	@Override
	    protected String doInBackground( Void... params ) {
    		// Falls back to a fresh Preferences instance because cleanup may clear the field while
    		// the task runs.
    		Preferences p = prefs;
    		if (p == null){
               	p = Preferences.getInstance(getActivity()); //Para ver el idioma actual del sistema
        	}
    		
    		String resp = null;
    		// No request is made when getStatus() is false or the task is cancelled; an exception
    		// is printed and leaves resp null, which onPostExecute handles by reading the
    		// database.
    		if(p.getStatus() && (!isCancelled())){
    			try {

    				resp = WSHttp.getInfosJSON(p.getIdGuide(), p.getDefaultLanguage());
    				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}

    		return resp;
    	}

    	@Override
    	protected void onPostExecute( String result ) {
    		// A cancelled task skips all of this; onCancelled ends the refresh instead.
    		if(!isCancelled()){
                if (result == null){
            		//largar error
                	Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
            		//cargar la otra opcion cuando da error pulltorefresh
                	loadDataFromBD();
                	
            	}else{
            	
	            	//recargar el array list pero sin el dynamicListView
	            	getAboutResponse(result);
            	}

            	if (pTRlistView != null){
            		pTRlistView.onRefreshComplete(pTRLabel);
            	}

            	setProgressBarGone();
    			super.onPostExecute( result );
    		}
    	}
    	@Override
    	protected void onCancelled(){
      		if (pTRlistView != null){
      			// Stops the refresh indicator without passing a new update label.
      			pTRlistView.onRefreshComplete();
      		}

        	setProgressBarGone();
    	}
    }
}
