package com.galtetia.views.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowAboutAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AboutInfo;
import com.galtetia.model.AboutList;
import com.galtetia.store.Preferences;

/**
 * 
 * @class InfoFragment
 * @brief Fragment que muestra la lista de elementos del menú de información
 */
public class InfoFragment extends SherlockFragment {

	/**
	 * Lista con los elementos de información
	 */
	private ListView lv;	
	
	/// Lista con los títulos para la información
    private String[] items;
    
    /// Lista con los id's de la información
    private int[] IDs;
    
    // Objeto para controlar el acceso a la base de datos de SQLite
    private aGuideDatabase bd;
    
    private Preferences prefs;
    
    private RowAboutAdapter rowAbout;
    
    private FragmentActivity fa;
    
    private AboutList datosAbout;
    
    private AboutListener listenerAbout;
    
    private LinearLayout linRoot;
    
    private String title;
	
	/**
	 * newInstance.
	 * 
	 * @param fa FragmentActivity, fragment activity contenedora de este fragment.
	 * @return InfoFragment, fragment about view.
	 */
	public static InfoFragment newInstance(FragmentActivity fa){
		// The activity is held in a field, not in the arguments. addFragment opens details only
		// while fa is set and is a SlidingMenuFragmentActivity.
		InfoFragment info = new InfoFragment();
		info.setFragmentActivity(fa);
		return info;
	}
	
	/**
	 * setFragmentActivity. Setter del fragment activity para el fragment about view, requerido principalmente
	 * para lanzar detalles a modo de fragment.
	 * 
	 * @param fa FragmentActivity, fragment activity contenedora de este fragment.
	 */
	public void setFragmentActivity(FragmentActivity fa){
		this.fa = fa;
	}
	
	/**
	 * InfoFragment.
	 * 
	 * Default and unique constructor.
	 */
	public InfoFragment(){
		super();
		setHasOptionsMenu(true);
		// A retained instance survives configuration changes; fa is taken from each new activity.
		this.setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.linRoot = (LinearLayout) inflater.inflate(R.layout.new_infodetail_view, null);
		return this.linRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.fa = getActivity();
		initData(this.linRoot);
		show(this.linRoot);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_info, menu);
		getActivity().setTitle(this.title);
	}
	
	/**
	 * initData. Inicializa los atributos de la clase.
	 * 
	 * @param content LinearLayout, layout root for fragment.
	 */
	private void initData(LinearLayout content){
		this.bd = aGuideDatabase.getInstance(getActivity());
		this.prefs = Preferences.getInstance(getActivity());
		// The title comes from the "infos" menu item in the default language. When none is stored,
		// the string resource is used.
		this.title = this.bd.getTitleFromMenuItem("infos", this.prefs.getDefaultLanguage());
		this.title = this.title != null ? this.title : getResources().getString(R.string.menu5);
		getActivity().setTitle(this.title);
		this.listenerAbout = new AboutListener();
		this.datosAbout = bd.getDatosAboutList(this.prefs.getDefaultLanguage());
		// items and IDs are parallel arrays: row i shows items[i] and loads the entry with IDs[i].
		this.items = this.datosAbout.getAboutItemTitulos();
		this.IDs = this.datosAbout.getAboutItemIDs();
		this.rowAbout = new RowAboutAdapter(getActivity(),this.IDs,this.items);
	}
	
	/**
	 * show. Muestra en el fragment el listview con las opciones a mostrar en este apartado.
	 * 
	 * @param content LinearLayout, layout root for fragment.
	 */
	private void show(LinearLayout content){
		lv = (ListView)content.findViewById(R.id.listview_info);
        
        lv.setVerticalScrollBarEnabled(false);
        lv.setVerticalFadingEdgeEnabled(false);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setTextFilterEnabled(true);
        
        lv.setAdapter(this.rowAbout);
        lv.setOnItemClickListener(this.listenerAbout);
	}
	
	/**
	 * addFragment. Agrega al contenedor especificado, en este caso la actividad que contiene a este fragment about view, el fragment detail view para cargar los detalles de un item seleccionado.
	 * 
	 * @param fragment Fragment, fragment to add or swap on main layout.
	 */
	private void addFragment(Fragment fragment){
		if(this.fa != null && this.fa instanceof SlidingMenuFragmentActivity){
			((SlidingMenuFragmentActivity)this.fa).addContent(fragment);
		}
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		this.fa = null;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		cleanInfoFragment();
	}
	
	/**
	 * cleanInfoFragment. Limpiar y liberar los recursos utilizados en el fragment.
	 */
	public void cleanInfoFragment(){
		this.bd = null;
		this.prefs = null;
		this.lv = null;
		this.listenerAbout = null;
		this.items = null;
		this.IDs = null;
		if(null != this.datosAbout){
			// The list and the adapter are cleaned before their references are dropped.
			this.datosAbout.cleanList();
			this.datosAbout = null;
		}
		if(null != this.rowAbout){
			this.rowAbout.cleanAdapter();
			this.rowAbout = null;
		}
		this.linRoot = null;
		this.fa = null;
		this.title = null;
	}
	
	/**
     * Activa el progress bar
     */
    private void setProgressBarVisible()
    {
    	if(getSherlockActivity() != null)
		{
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true); 
		}
    }
	
	/**
	 * setProgressBarGone. Oculta el progress bar de la actividad correspondiente.
	 */
	private void setProgressBarGone()
	{
		if(getSherlockActivity() != null)
		{
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * @nestedclass AboutListener
	 * @brief Clase que permite controlar los eventos para la lista de información
	 */
	public class AboutListener implements AdapterView.OnItemClickListener
	{	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int id, long guide) 
		{			
			setProgressBarVisible();
			// The third parameter is the row position, not a database id, and it indexes both
			// arrays.
			AboutInfo ai = bd.getMasInfoAboutList(prefs.getDefaultLanguage(), IDs[id]);
			if(ai!=null){
				// A non-empty URL opens an external page, which requires status to be true. An
				// empty URL shows the stored description locally with no status check.
				if(!ai.getUrl().equals("")){
					if(prefs.getStatus()){
						WebDetailFragment idf = WebDetailFragment.newInstance(items[id], ai.getUrl());
						addFragment(idf);
					}else{
						prefs.messageError();
						// Hides the indicator shown when the row was clicked, since nothing is
						// opened on this path.
						setProgressBarGone();
					}
				}else{
					if(ai != null){
						InfoDetailFragment idf = InfoDetailFragment.newInstance(items[id], ai.getDescripcion());
						addFragment(idf);
					}
				}
			}
		}
	}
}
