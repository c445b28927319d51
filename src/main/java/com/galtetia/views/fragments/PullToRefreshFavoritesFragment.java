package com.galtetia.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowFavouritesPullToRefreshAdapter;
import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.AttractionsJSON;
import com.galtetia.api.model.FavoritesAttractionsParserJSON;
import com.galtetia.cache.FavoritesCache;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.OSMActivity;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;

/**Clase que se encarga de mostrar la lista de favoritos de la guia*/
public class PullToRefreshFavoritesFragment  extends SherlockListFragment{

	/**Objeto que se encarga de gestionar la base de datos*/
	private aGuideDatabase bd;

	/**Adaptador de filas que gestiona los favoritos de la guia con sus elementos(imagenes con url,textos)*/
	private RowFavouritesPullToRefreshAdapter rowFav;

	/**Objeto que almacena los favoritos de la guia, el cual se descarga desde el
	 * servidor de datos y se actualizan los datos existentes en base de datos local*/
	private AttractionsJSON datosAtts;

	/**Objeto que controla el autocomplete de la busqueda usada en la lista de atractivos turisticos
	 * de la guia*/
	private AutoCompleteTextView actv;

	/**Objeto que sirve como oyente del autocomplete de la busqueda de atractivos
	 * turisticos de la guia*/
	private AdapterView.OnItemClickListener listenerAutoComplete;

	/**Objeto que sirve como oyente para el listado de atractivos turisticos
	 * de la guia*/
	private AttractionListener listenerAtt;

	/**Objeto que sirve como oyente para el autocompletado de la caja de texto utilizada para
	 * realizar la busqueda en base al texto ingresado*/
	private TextView.OnEditorActionListener editorListener;

	/**Objeto que sirve como validador de los items que se generan mediante el autocompletado de
	 * la caja de texto para la busqueda*/
	private AutoCompleteTextView.Validator validatorListener;

	/**Estructura de datos que almacena las palabaras(nombres de atractivos turistios) con las cuales
	 * sera llenado el mecanismo de autocompletado en caja de texto*/
	private ArrayAdapter<String> adapter;

	/**Tarea asincrona que descarga los favoritos desde el servicio web*/
	private GetDataTask loader;

	/**Objeto que almacena los datos de preferencias del usuario(codigo de la guia) almacenados en el dispositivo*/
	private Preferences prefs;
	
	/**Lista con actualizacion de campo*/
	private PullToRefreshListView pTRlistView;
	
	/**Layout raiz del fragmento*/
	private LinearLayout linRoot;
	
	/**Objeto que controla el layout y su visibilidad que posee al buscador de aatractivos turisticos*/
	private LinearLayout searchBar;
	
	/**String que almacena el titulo del fragmento a aparecer en la barra de opciones de la aplicacion*/
	private String title;
	
	/**String que almacena el idioma por defecto que posee el usuario en la aplicacion(se usa para obtener el listado
	 * de atractivos favoritos en base al idioma elegido)*/
	private String idioma;
	
	/**Constructor por defecto
	 * <b>post:</b> fue creado un objeto de tipo PullToRefreshFavoritesFragment*/
	public PullToRefreshFavoritesFragment() {
		// The instance is kept across configuration changes, so fields such as a running loader
		// and datosAtts survive rotation.
		setRetainInstance(true);
		// This is needed for onPrepareOptionsMenu to be called.
		setHasOptionsMenu(true);
	}
	
	/**Metodo que se encarga de crear y devolver un nueva instancia del fragmento
	 * @return PullToRefreshFavoritesFragment posee la nueva instancia del fragmento
	 * <b>post:</b> fue creado una nueva instancia de un fragmento de tipo PullToRefreshFavoritesFragment*/
	public static PullToRefreshFavoritesFragment newInstance() {
		PullToRefreshFavoritesFragment f = new PullToRefreshFavoritesFragment();
		return f;
	}

	/** (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)*/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/** (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)*/
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_pull_to_refresh_favourite_detail_view, null);
		return linRoot;
	}
	
	/** (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)*/
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// initData runs here because getListView and getActivity are only usable once the view and
		// activity exist.
		initData(linRoot);
	}
	
	/** (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)*/
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/** (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)*/
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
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
	
	/** (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)*/
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on each prepare, so items from the host are
		// replaced by this fragment's menu.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_favorites, menu);
		// prefs is null until initData runs, and until then the maps item stays visible.
		if(prefs != null){
			if(!prefs.getMapsEnable()){
				if(menu.findItem(R.id.maps) != null){
					menu.findItem(R.id.maps).setVisible(false);
				}
			}
		}
		getActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_drawer);
	}
	
	/**Metodo que se encarga de inicializar el fragmento y cargar el mismo en el controlador de vistas
	 * @param linRoot LinearLayout posee la referencia del layout usado en el fragmento*/
	private void initData(LinearLayout linRoot){
		bd=aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
		listenerAtt=new AttractionListener();
		idioma = prefs.getDefaultLanguage();
		// The title comes from the database for the current language, with the string resource as
		// fallback when none is stored.
		title = bd.getTitleFromMenuItem("favourites", idioma);
		if(title == null)
			title = getResources().getString(R.string.menu_favourites);
		getActivity().setTitle(title);
		listenerAutoComplete=new AutoCompleteListenerListener();
		editorListener=new AutoCompleteSelectedListener();
		validatorListener=new ValidatorListener();
		actv=(AutoCompleteTextView)linRoot.findViewById(R.id.search_bar_favourite_detail);
		actv.setOnItemClickListener(listenerAutoComplete);
		actv.setOnEditorActionListener(editorListener);
		actv.setValidator(validatorListener);
		// The field is reset before the TextWatcher is added, so this reset does not show or hide
		// the progress indicator.
		actv.clearListSelection();
		actv.setText("");
		actv.addTextChangedListener(new LoadOptionsListener());
		searchBar = (LinearLayout)linRoot.findViewById(R.id.search_bar_layout_favourite_detail);
		// The layout must provide a PullToRefreshListView as the list, or this cast fails.
		pTRlistView=(PullToRefreshListView)getListView();
		pTRlistView.setVerticalFadingEdgeEnabled(false);
		// A zero (transparent) cache color hint keeps the background visible while scrolling.
		pTRlistView.setCacheColorHint(0);
		pTRlistView.setVerticalScrollBarEnabled(false);
		pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
		pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
		pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
		pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
		pTRlistView.setOnItemClickListener(listenerAtt);
		pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				loadDataFromWS();
			}
		});
		// The first display reads only the local database. The web service is contacted only on
		// pull or after a delete.
		loadDataFromBD();
	}
	
	/**Metodo que se encarga de indicar que la actividad esta siendo cargada
	 * <br><b>pre: <b>actividad se encuentra instaciada*/
	private void setProgressBarVisible(){
		// Task callbacks can arrive after the fragment is detached, so a null activity is ignored.
		if(getSherlockActivity()!=null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}
	
	/**Metodo que se encarga de indicar que la actividad terminado de ser cargada
	 * <br><b>pre: <b>actividad se encuentra instaciada*/
	private void setProgressBarGone(){
		if(getSherlockActivity()!=null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	/** (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()*/
	public void onResume() {
		super.onResume();
	}
	
	/**Metodo que se encarga de almacenar los datos en el adaptador de las filas de la lista
	 * @param datosAtt AttractionsJSON posee un objeto en formato JSON con los atractivos turisticos
	 * que se desean almacenar en el adaptador de las filas de la lista*/
	private void loadData(AttractionsJSON datosAtt){
		if(datosAtt != null){
			// The row adapter and the autocomplete suggestions share the same names array, so list
			// positions and suggestion names stay aligned. A null argument leaves both unchanged.
			rowFav=new RowFavouritesPullToRefreshAdapter(this,getActivity(),datosAtt.getAttractionItemNames(),
					datosAtt.getAttractionItemCategories(),datosAtt.getAttractionItemUrlIcons());
			setListAdapter(rowFav);
			if(actv != null){
				adapter=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_dropdown_item_1line,datosAtt.getAttractionItemNames());
				actv.setAdapter(adapter);
			}
		}
	}
	
	/**Metodo que se encarga de cargar los datos en el adaptador de las filas de la lista
	 * en base a los datos existentes en la base de datos local*/
	private void loadDataFromBD(){
		setProgressBarVisible();
		if(bd==null)
			bd=aGuideDatabase.getInstance(getActivity());
		// The rows are cleared first so stale rows vanish even when the database has no
		// favourites.
		rowFav=new RowFavouritesPullToRefreshAdapter(this,getActivity(),new String[0],new String[0], new String[0]);
		setListAdapter(rowFav);
		if(datosAtts != null){
			datosAtts.cleanList();
			datosAtts=null;
		}
		datosAtts=bd.getDatosJSONCategoryAttractionByFavouriteList(idioma);
		// An empty result also clears the suggestions and shows the alert and the no_results text.
		loadData(datosAtts);
		if(datosAtts.getCount()==0){
			emptyListAlert();
			if(linRoot !=null){
				TextView empty=(TextView)linRoot.findViewById(android.R.id.empty);
				empty.setText(R.string.no_results);
			}
		}
		setProgressBarGone();
	}
	
	/**Metodo que se encarga de cargar los datos en el adaptador de las filas de la lista
	 * descargando los mismo desde el servidor de datos en base al las preferencias del usuario*/
	private void loadDataFromWS(){
		setProgressBarVisible();
		// The task's onPostExecute runs on the main thread after this method returns. So the empty
		// adapter set next never overwrites downloaded results.
		initThread();
		rowFav=new RowFavouritesPullToRefreshAdapter(this,getActivity(),new String[0],new String[0], new String[0]);
		setListAdapter(rowFav);
	}
	
	/**Metodo que se encarga de devolver el atractivo turisticos en caso de ser solicitado su almacenamiento en 
	 * el cache
	 * @param resp String con la info de las aatraccion descargada en formato jSON
	 * @return AttractionJSON devolvera la aatraccion solicitada a guardar en el cache*/
	private AttractionJSON getFavoriteResponse(String resp){
		FavoritesAttractionsParserJSON parser = new FavoritesAttractionsParserJSON(resp);
		parser.parseFavoriteAttractionsJSON();
		return parser.getFavoriteAttractionJSON();
	}
	
	/**Metodo que se encarga de almacenar en objeto datosAtt en el objeto datosAtts para luego verificar su estado(no nulo)
	 * y almacenar en el mismo en cache*/
	private boolean getFavoritesResponse(AttractionsJSON resp){
		boolean error = false;
		// The previous list is emptied before it is replaced. Its arrays back the current adapters
		// until loadData replaces them.
		if(datosAtts != null){
			datosAtts.cleanList();
			datosAtts=null;
		}
		datosAtts = resp;
		if(datosAtts!=null){
			loadDataFromCache(datosAtts);
			TextView empty=null;
			if(linRoot != null){
				empty=(TextView)linRoot.findViewById(android.R.id.empty);
				if(datosAtts.getCount()==0){
					emptyListAlert();
					if(empty!=null)empty.setText(R.string.no_results);
				}
			}
		}else{
			emptyListAlert();
			error = true;
		}
		return  error;
	}
	
	/**Metodo que se encarga de subir los datos del objeto datosAtts a la base de datos de favoritos
	 * @return boolean true si hubo un error al subir los datos*/
	private boolean uploadCache(AttractionsJSON datosAtts) {
		// The application context is passed so the cache does not hold onto the activity.
		FavoritesCache favoritesCache = new FavoritesCache(getSherlockActivity().getApplicationContext(),datosAtts);
		boolean error = favoritesCache.uploadFavoritesDB();
		favoritesCache.cleanFavoritesCache();
		return error;
	}
	
	/**Metodo que se encarga de inicializar un nuevo objeto de tipo AsyncTask que descarga desde
	 * el servicio web y luego actualiza la base de datos*/
	private void initThread(){
		loader = new GetDataTask();
		loader.execute(new Void[0]);
	}

	/**Metodo que se encarga de cargar los datos obtenidos desde el servicio web
	 * en el cache*/
	private void loadDataFromCache(AttractionsJSON datosAtts){
		// When the fragment is detached, nothing is written and the list is left as it was.
		if(getSherlockActivity()!=null){
			boolean error = uploadCache(datosAtts);
			// uploadFavoritesDB returns true on failure. In that case the list is reloaded from
			// the local database instead of the downloaded data.
			if(error){
				loadDataFromBD();
			}else{
				loadData(datosAtts);
			}
		}
	}
	
	/**Metodo que se encarga de mostrar una alerta en caso de que el listado de favoritos
	 * se encuentre vacio*/
	private void emptyListAlert(){
		// Builds the message from the menu titles for favourites and attractions, falling back to
		// string resources when the database has none.
		String favs = bd.getTitleFromMenuItem("favourites", idioma);
		if(favs == null)
			favs = getResources().getString(R.string.menu_favourites);
		String cats = bd.getTitleFromMenuItem("attractions", idioma);
		if(cats == null)
			cats = getResources().getString(R.string.menu3);
		if(getActivity() != null)
			Toast.makeText(getActivity(), getResources().getString(R.string.empty_list_favourite_dialog_title,favs,cats), Toast.LENGTH_LONG).show();
	}
	
	/**Metodo que se encarga de abrir el detalle de un atractivo turistico de la guia
	 * @param attraction AttractionJSON objeto que almacena los datos del atractivo turistico de la guia*/
	public void loadAttraction(AttractionJSON attraction){
		Bundle bundle=new Bundle();
		bundle.putInt("id", attraction.getId());
		bundle.putString("titulo", attraction.getName());
		Intent intent = new Intent( getActivity(), AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**Metodo que se encarga de mostrar u ocultar el buscador de atractivos turisticos de la guia*/
	public void toogleSearchBar(){
		if(searchBar!=null){
			if(searchBar.isShown())
				searchBar.setVisibility(View.GONE);
			else searchBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**Metodo que se encarga de abrir el mapa con los atractivos turisticos
	 * que se encuentran cargados en la lista de atractivos turisticos, usando como punto central
	 * el centro calculado a partir de sus coordenadas*/
	public void loadGoogleMapsData(){
		if(datosAtts!=null){
			// The center computed from all item coordinates is passed as the "usuario" point.
			// showMan is false, so no user marker is requested.
			double [] coordenadas=Utils.calculateCenterMap(datosAtts.getAttractionItemLatitudes(), datosAtts.getAttractionItemLongitudes());
			openMap(datosAtts.getAttractionItemLatitudes(), datosAtts.getAttractionItemLongitudes(), coordenadas, datosAtts.getAttractionItemUrlIcons(), datosAtts.getAttractionItemNames(), datosAtts.getAttractionItemCategories(),datosAtts.getAttractionItemIDs(),false);
		}
	}
	
	/** Metodo que se encarga de abrir Google Maps o OSM con los atractivos que se muestran
	 * en la lista
	 * @param lat double[] latitudes de los puntos a abarcar
	 * @param lon double[] longitudes de los puntos a abarcar
	 * @param users double[] latitud y longitud del usuario que esta manejando el equipo
	 * @param logos String[] logos de los puntos
	 * @param names String[] nombres de los puntos
	 * @param descs String[] descripciones de los puntos
	 * @param ids int[] ids de los puntos
	 * @param showMan boolean si es true se mostrara el dibujo del muneco verde
	 * */
	private void openMap(double[] lat, double[] lon, double[] users, String[] logos, String[] names, String[] descs, int[] ids, boolean showMan) {
		// A local map path always takes precedence. Google Maps is opened only when getStatus() is
		// true, otherwise messageError() is shown.
		if(bd.existsLocalMapPath()){
			loadOSMaps(lat, lon, users, logos, names, descs, ids, showMan);
		}
		else{
			if(prefs.getStatus()){
				loadGoogleMaps(lat, lon, users, logos, names, descs, ids, showMan);
			}
			else{
				prefs.messageError();
			}
		}
	}

	/** Metodo que se encarga de abrir Google Maps con los atractivos que se muestran
	 * en la lista
	 * @param lat double[] latitudes de los puntos a abarcar
	 * @param lon double[] longitudes de los puntos a abarcar
	 * @param users double[] latitud y longitud del usuario que esta manejando el equipo
	 * @param logos String[] logos de los puntos
	 * @param names String[] nombres de los puntos
	 * @param descs String[] descripciones de los puntos
	 * @param ids int[] ids de los puntos
	 * @param showMan boolean si es true se mostrara el dibujo del muneco verde
	 * */
	private void loadGoogleMaps(double[] lat, double[] lon, double[] users, String[] logos, String[] names, String[] descs, int[] ids, boolean showMan) {
		// loadOSMaps uses the same key set apart from zoomLevel, so keep the two in step.
		Bundle mapsBundle=new Bundle();
		mapsBundle.putIntArray("idsAttractions", ids);
		mapsBundle.putStringArray("nombres", names);
		mapsBundle.putStringArray("categorias", descs);
		mapsBundle.putDoubleArray("latitudes", lat);
		mapsBundle.putDoubleArray("longitudes",lon);
		mapsBundle.putDoubleArray("usuario", users);
		mapsBundle.putStringArray("fotos", logos);
		mapsBundle.putBoolean( "singleMode", false);
		mapsBundle.putBoolean("muneco", showMan);
		mapsBundle.putInt("zoomLevel", 10);
		Intent i = new Intent(getActivity(), GoogleMapsFragmentActivity.class);
		i.putExtras(mapsBundle);
	    getActivity().startActivity(i);
	}

	/** Metodo que se encarga de abrir Open Maps con los atractivos que se muestran
	 * en la lista
	 * @param lat double[] latitudes de los puntos a abarcar
	 * @param lon double[] longitudes de los puntos a abarcar
	 * @param users double[] latitud y longitud del usuario que esta manejando el equipo
	 * @param logos String[] logos de los puntos
	 * @param names String[] nombres de los puntos
	 * @param descs String[] descripciones de los puntos
	 * @param ids int[] ids de los puntos
	 * @param showMan boolean si es true se mostrara el dibujo del muneco verde
	 * */
	private void loadOSMaps(double[] lat, double[] lon, double[] users, String[] logos, String[] names, String[] descs, int[] ids, boolean showMan) {
		Bundle mapsBundle=new Bundle();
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
		Intent i = new Intent(getActivity(), OSMActivity.class);
		i.putExtras(mapsBundle);
	    getActivity().startActivity(i);
	}
	
	private void addFragment(Fragment fragment) {
		FragmentActivity fa=getSherlockActivity();
		
		// Does nothing when the host is not a SlidingMenuFragmentActivity.
		if (fa instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity fca=(SlidingMenuFragmentActivity)fa;
			fca.addContent(fragment);
		}
	}

	/** (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()*/
	public void onDestroy(){
		super.onDestroy();
		cleanFavoritesDetailFragment();
	}
	
	/**Metodo que se encarga de liberar los recursos usados por el fragmento*/
	public void cleanFavoritesDetailFragment(){
		// cancel(true) may interrupt doInBackground. loader is cleared only when this call cancels
		// it.
		if(loader != null){
			if(!loader.isCancelled()){
				loader.cancel(true);
				loader = null;
			}
		}
		if(rowFav != null){
			rowFav.cleanAdapter();
			rowFav = null;
		}
		if(datosAtts != null){
			datosAtts.cleanList();
			datosAtts = null;
		}
		// Nulling these makes the null-checked callbacks (task results, listeners) do nothing
		// after destruction.
		actv = null;
		listenerAutoComplete = null;
		editorListener = null;
		validatorListener = null;
		adapter = null;
		linRoot = null;
		searchBar = null;
		prefs = null;
		title = null;
		idioma = null;
		if(pTRlistView!=null) {
			pTRlistView.setAdapter(null);
			pTRlistView = null;
		}
	}
	
	/**Metodo que se encarga de eliminar una atraccion de la base de datos segun la posicion
	 * especificada
	 * @param position int posee la posicion a eliminar*/
	public void deleteItem(int position){
		if(datosAtts != null){
			// position indexes datosAtts directly, so it must already be adjusted for the header.
			int id = datosAtts.getAttractionItem(position).getId();
			bd.deleteFavouriteItem(id);
			// After the local delete, the remaining favourites are downloaded again rather than
			// reread from the database.
			loadDataFromWS();
		}
	}
	
	/**Clase que se encarga de gestionar la descarga de la lista de matractivos de forma
	 * asincrona*/
	private class GetDataTask extends AsyncTask<Void, Void, AttractionsJSON> {
		
		/** (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()*/
		protected void onPreExecute(){
			setProgressBarVisible();
		}

		/** (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])*/
		protected AttractionsJSON doInBackground(Void... params) {
			// If the task runs before initData, prefs is still unset.
			Preferences localPrefs = prefs;
			if(localPrefs == null)
				localPrefs = Preferences.getInstance(getActivity());
			AttractionsJSON favsList = null;
			// Returns null when getStatus() is false, when the task was cancelled before starting,
			// or when any exception occurs. onPostExecute treats null as an error and falls back
			// to the local database.
			if(localPrefs.getStatus()){
				try {
					if(!isCancelled()){
						int[] ids = bd.selectAllFavourites();
						// A null id array produces an empty list rather than null, so this case
						// shows the empty-list alert instead of the error toast.
						if(ids != null){
							favsList = new AttractionsJSON();
							// Favourites whose response or parse is null are skipped silently, so
							// the result may hold fewer items than ids. Cancellation is checked
							// only once, before the loop.
							for(int i=0; i<ids.length; i++){
								String resp = WSHttp.getFavoritesAttractionsDetailJSON(localPrefs.getIdGuide(),localPrefs.getDefaultLanguage(), ids[i]);
								if(resp != null){
									AttractionJSON att = getFavoriteResponse(resp);
									if(att!=null){
										// The parsed id is replaced by the local favourite id, so
										// deleteItem removes the right database row.
										att.setId(ids[i]);
										favsList.addAttractionItem(att);
									}
								}
							}
							return favsList;
						}else
							favsList = new AttractionsJSON();
					}
				} catch (Exception e) {
					e.printStackTrace();
					favsList = null;
				}
			}
			return favsList;
		}
		
		/** (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Result)*/
		protected void onPostExecute(AttractionsJSON result) {
			// After cancel(), onCancelled runs instead of this method and resets the refresh
			// indicator on its own.
			if(!isCancelled()){
				TextView empty=null;
				if(linRoot != null)
					empty=(TextView)linRoot.findViewById(android.R.id.empty);
				// On null the list is rebuilt from the local favourites so the user still sees the
				// last stored data.
				if(result==null){
					if(getActivity() != null)
						Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
					rowFav=new RowFavouritesPullToRefreshAdapter(PullToRefreshFavoritesFragment.this,getActivity(),new String[0],new String[0], new String[0]);
					setListAdapter(rowFav);
					if(datosAtts != null){
						datosAtts.cleanList();
						datosAtts=null;
					}
					datosAtts=bd.getDatosJSONCategoryAttractionByFavouriteList(idioma);
					loadData(datosAtts);
					if(datosAtts.getCount()==0){
						emptyListAlert();
						if(empty!=null)empty.setText(R.string.no_results);
					}
				}else if (result.getCount() == 0){
					if(datosAtts != null){
						datosAtts.cleanList();
					}
					datosAtts=result;
					loadData(datosAtts);
					emptyListAlert();
					if(empty!=null)empty.setText(R.string.no_results);
				}else{
					getFavoritesResponse(result);
				}
				// The refresh indicator must be reset on every branch, or the header stays in its
				// refreshing state.
				if(pTRlistView!=null) pTRlistView.onRefreshComplete();
				setProgressBarGone();
				super.onPostExecute(result);
			}
		}
		
		/** (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()*/
		protected void onCancelled(){
			if(pTRlistView!=null) pTRlistView.onRefreshComplete();
			setProgressBarGone();
		}
	}
	
	/**Clase interna que se encarga de manejar los eventos relacionado con la seleccion de un item desde
	 * la lista (al clickear sobre el) de una atraccion turistica*/
	public class AttractionListener implements AdapterView.OnItemClickListener{
		/** (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)*/
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setProgressBarVisible();
			// The list has a pull-to-refresh header at position 0, so a tap on row n maps to item
			// n - 1. Position 0 is clamped to 0, so the header and the first row both open item 0.
			int pos = position - 1; //Evita a la barra del layout superior
			if(position==0)pos=position;
			if(datosAtts!=null && actv!=null){
				// The row opens only if its name passes the validator, and the validator returns
				// false while datosAtts is null.
				if(actv.getValidator().isValid(datosAtts.getAttractionItem(pos).getName()))
				{
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						    Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
					actv.setText("");
					loadAttraction(datosAtts.getAttractionItem(pos));
				}
			}
		}
	}
	
	/**Clase interna que se encarga de manejar los eventos relacionado con la seleccion de un item desde
	 * el combo autocomplete que se muestra al momento de realizar la busqueda de un atractivo turistico*/
	public class AutoCompleteListenerListener implements AdapterView.OnItemClickListener{
		
		/**Posee el indice que almacena la posicion del atractivo seleccionado de las listas*/
		private int index;
		
		/**Nombre del atractivo seleccionadoa a buscar en la lista de aatractivos*/
		private String nombre;
		
		/** (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)*/
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setProgressBarVisible();
			if(datosAtts!=null){
				if(actv!=null){
					// The text is read instead of using position, because the AutoCompleteTextView
					// has already put the chosen suggestion into the field before this listener
					// runs.
					nombre = actv.getText().toString();
					if(actv.getValidator().isValid(nombre)){
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							    Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
						// isValid just ran the same lookup on the same text, so index is never -1
						// here.
						index = datosAtts.getPositionAttractionByName(nombre);
						actv.setText("");
						loadAttraction(datosAtts.getAttractionItem(index));
					}
				}
			}
		}
	}
	
	/**Clase interna que se encarga de manejar los eventos relacionado con la seleccion de un item desde
	 * el combo autocomplete que se muestra al momento de realizar la busqueda de un atractivo turistico*/
	public class AutoCompleteSelectedListener implements TextView.OnEditorActionListener{

		/**Posee el indice que almacena la posicion del atractivo seleccionado de las listas*/
		private int index;
		
		/**Nombre del atractivo seleccionadoa a buscar en la lista de aatractivos*/
		private String nombre;
		
		/** (non-Javadoc)
		 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)*/
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			setProgressBarVisible();
			if(datosAtts!=null){
				if(actv!=null){
					nombre=v.getText().toString();
					if(actv.getValidator().isValid(nombre)){
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							    Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
						index = datosAtts.getPositionAttractionByName(nombre);
						actv.setText("");
						loadAttraction(datosAtts.getAttractionItem(index));
					}
				}
			}
			setProgressBarGone();
			// Returns true even when the text matches no attraction, so the editor action is
			// always consumed.
			return true;
		}
	}
	
	/**Clase interna que muestra u oculta el indicador de carga mientras el usuario escribe en el buscador*/
	public class LoadOptionsListener implements TextWatcher{

		/** (non-Javadoc)
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)*/
		public void afterTextChanged(Editable s) {
			// The indicator is shown before every edit but hidden only when the text becomes
			// empty, so it stays on while a search term is present.
			if(s.length() == 0){
				setProgressBarGone();
			}
		}

		/** (non-Javadoc)
		 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)*/
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			setProgressBarVisible();			
		}

		/** (non-Javadoc)
		 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)*/
		public void onTextChanged(CharSequence s, int start, int before,int count) {}
	}
	
	/**Clase interna que se encarga de validar la informacion ingresada en los campos controlados(verifica que sean
	 * correctos)*/
	public class ValidatorListener implements AutoCompleteTextView.Validator{
		
		/**Posee el indice que se debe usar para controlar las listas*/
		private int index;
		
		/** (non-Javadoc)
		 * @see android.widget.AutoCompleteTextView.Validator#isValid(java.lang.CharSequence)*/
		public boolean isValid(CharSequence text) {
			boolean ok=false;
			if(datosAtts!=null){
				index=datosAtts.getPositionAttractionByName(text.toString());
				if(index!=-1)
				{
					ok=true;
				}
				else
				{
					ok=false;
				}
			}
			return ok;
		}

		/** (non-Javadoc)
		 * @see android.widget.AutoCompleteTextView.Validator#fixText(java.lang.CharSequence)*/
		public CharSequence fixText(CharSequence text) {
			if(datosAtts!=null){
				// The lookup ignores case and returns the stored spelling, so "museo" becomes the
				// canonical name. With no match it returns an empty string, which clears the
				// field.
				index=datosAtts.getPositionAttractionByNameIgnoreCase(text.toString());
				if(index!=-1)
					return datosAtts.getAttractionItem(index).getName();
			}
			return "";
		}
	}
}
