/*
 * Shows the attractions related to one category and attraction, chosen by the "IDCat" and "id"
 * intent extras, as a list with a search bar and autocomplete. onCreate calls initData, which
 * loads an AttractionList from the database and builds both the row adapter and the dropdown
 * adapter from it. It then calls show, which attaches the row adapter to the ListView. Taps on the
 * list, picks from the dropdown and keyboard actions all pass through ValidatorListener before
 * loadAttraction opens the detail screen. The maps menu entry collects each item's coordinates and
 * opens either a local map or Google Maps. onDestroy releases the ads, adapters and view
 * drawables.
 */
package com.galtetia.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowAttractionsAdapter;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.AttractionList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.AttractionDetailFragmentActivity;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;

/*
 * Categorías relacionadas
 */

@SuppressWarnings("deprecation")
public class CategoryRelatedAttractionsDetail extends SherlockActivity 
{
	private AutoCompleteTextView actv;
	/**
	 * Read from the "IDCat" and "id" extras and passed together to the database query that selects
	 * the related attractions.
	 */
	private int IDCat,IDAtt;
	private ArrayAdapter<String> adapter;
	private String idioma;
	private ListView lv;
	private aGuideDatabase bd;
	private Preferences prefs;
	private Intent settings;
	private AutoCompleteListenerListener listenerAutoComplete;
	private AutoCompleteSelectedListener editorListener;
	private ValidatorListener validatorListener;
	private AdapterView.OnItemClickListener listListener;
	/**
	 * Source for the list rows, the dropdown titles, validation lookups and map data.
	 * AttractionListener uses the ListView position as an index into this list, so row order must
	 * follow its arrays.
	 */
	private AttractionList datosAttractions;
	private RowAttractionsAdapter rowAttrac;
	
	//PUBLICITY
	private LinearLayout adContainer;
	private com.google.ads.AdView adView;
	private ABSAdManagerListener adListener;
	
	/**
	 * searchBar is shown and hidden from the menu; linRoot is held only while loadBackground runs.
	 */
	private LinearLayout searchBar, linRoot;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		setTheme(com.slidingmenu.lib.R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminate(true);
		
		setContentView(com.galtetia.makeapp.R.layout.new_related_category_detail_view);
		
		// initData must run before show, because show attaches rowAttrac, which initData creates.
		initData();
		show();
		
		//RESTORE STATE (IF ANY)
		String savedText = (String)getLastNonConfigurationInstance();
		// savedText is whatever onRetainNonConfigurationInstance returned. It is null on a fresh
		// start or when the search box was empty.
		if(savedText!=null)
			recoverText(savedText);
		
		//INICIALIZAR LAS PROPIEDADES DEL NAVBAR
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        //PUBLICITY
        boolean enabled = (prefs.getStatus() && prefs.getADSEnabled());
        adListener = new ABSAdManagerListener(getSherlock());
        // Ads need both the online status and the ads preference, so either one being false hides
        // them.
        adContainer = AdManager.enableLinearAd(this, enabled, this.adContainer, com.galtetia.makeapp.R.id.adView_linear);
        adView = AdManager.onCreateAd(this, enabled, this.adContainer, adListener, prefs.getADMOBKey());
	}
	
	private void recoverText(String savedText) 
	{
		// The search bar is made visible as well, so that restored text after a rotation is not
		// left inside a hidden bar.
		this.actv.setText(savedText);
		LinearLayout barraBusqueda = (LinearLayout)findViewById(com.galtetia.makeapp.R.id.search_bar_layout_category_detail);
		barraBusqueda.setVisibility(View.VISIBLE);
	}

	//STATE (SAVE IN CASE ORIENTATION CHANGED)
	public Object onRetainNonConfigurationInstance() 
	{
		// Only non-empty text is kept, so an empty box restores nothing and leaves the bar in its
		// layout state.
		if(this.actv!=null && !this.actv.getText().toString().equals(""))
			return this.actv.getText().toString();
		else
			return null;
	}
	
	public void onResume()
	{
		super.onResume();
		// Hides the spinner that the click listeners turned on before opening a detail screen. It
		// is shown again only while an ad is requested below.
		setProgressBarGone();
		
		boolean enabled = (prefs.getStatus() && prefs.getADSEnabled());
        adContainer = AdManager.enableLinearAd(this, enabled, this.adContainer, com.galtetia.makeapp.R.id.adView_linear);
        if(enabled)
        {
        	setProgressBarVisible();
            // The ad request is given the current location from ARLocationManager.
            adView = AdManager.onResumeAd(this, enabled, this.adContainer, adView, adListener, ARLocationManager.getInstance(this).getLocation(), prefs.getADMOBKey());
        }
	}
	
    private void setProgressBarVisible() 
    {
    	setSupportProgressBarIndeterminateVisibility(true);
	}

	private void setProgressBarGone() 
	{
		setSupportProgressBarIndeterminateVisibility(false);
	}
    
	public void onDestroy()
	{
		// The cleanup runs before super.onDestroy. unbindDrawables runs after it, starting from
		// the root view, which is still found by id even though lv has been cleared.
		cleanCategoryActivity();
        super.onDestroy();
        unbindDrawables(findViewById(com.galtetia.makeapp.R.id.category_detail_view_root));
	}

	/**
	 * Walks the view tree depth first, detaching each background drawable's callback so that no
	 * drawable keeps a reference to its view.
	 */
	private void unbindDrawables(View view) 
	{
        if(view!=null)
        {
        	if (view.getBackground() != null) 
        	{
        		view.getBackground().setCallback(null);
        	}
        	if (view instanceof ViewGroup) 
        	{
	        	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
	        	{
	        		unbindDrawables(((ViewGroup) view).getChildAt(i));
	        	}
	        	// AdapterView does not support removeAllViews and throws if it is called, so its
	        	// children are only visited.
	        	if (!(view instanceof AdapterView))
	        		((ViewGroup) view).removeAllViews();
        	}
        }
    }
	
	/**
	 * Both the "atras" item and the action bar home item close the screen; settings starts the
	 * intent prepared in initData.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		//VERSION LIGEROS
		case com.galtetia.makeapp.R.id.atras:
			this.finish();
			return true;
		//VERSIONES ACTIONBAR-SHERLOCK	
		case android.R.id.home:
			this.finish();
			return true;
		//VERSIONES COMUNES
		case com.galtetia.makeapp.R.id.settings:
			this.startActivity(settings);
			return true;

		case com.galtetia.makeapp.R.id.search:
			this.toogleSearchBar();
			return true;

		case com.galtetia.makeapp.R.id.maps:
			this.loadGoogleMapsData();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// The menu is cleared and inflated again on each preparation, so items are not duplicated
		// and the maps check below is re-evaluated every time.
		menu.clear();
	    getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.abs_menu_related_category_detail, menu);
	    
	    //HIDE THE MAPS ENTRY WHEN MAPS ARE DISABLED
	    if(!this.prefs.getMapsEnable())
		{
	    	// The maps item is hidden only if the inflated menu contains it, which avoids a null
	    	// dereference.
	    	if(menu.findItem(com.galtetia.makeapp.R.id.maps)!=null)
	    		menu.findItem(com.galtetia.makeapp.R.id.maps).setVisible(false);
		}
	    
		return super.onPrepareOptionsMenu(menu);
	}

    
	//INICIALIZAR BD, PREFERENCIAS, DATOS TEMPORALES ...
	private void initData() 
	{ 
		// The database and preferences are shared instances obtained from this context.
		this.bd = aGuideDatabase.getInstance(this);
		this.prefs = Preferences.getInstance(this);

		this.settings = new Intent(this,com.galtetia.views.fragments.SherelockPreferenceSettings.class);

		this.listenerAutoComplete = new AutoCompleteListenerListener();
		this.editorListener = new AutoCompleteSelectedListener();
		this.validatorListener = new ValidatorListener();
		this.listListener = new AttractionListener();

		this.idioma = this.prefs.getDefaultLanguage();
		Bundle extras = this.getIntent().getExtras();
		// Expects the launching intent to carry extras with "IDCat", "id" and "title_actionbar".
		this.IDCat = extras.getInt("IDCat");
		this.IDAtt = extras.getInt("id");
		// The query uses the category, the attraction and the default language from preferences.
		this.datosAttractions = bd.getDatosSubAttractionByCategoryList(this.IDCat,this.IDAtt,this.idioma);
		// The row adapter is built from parallel arrays of titles, icons, external icon URLs and
		// prepopulate bundles, all taken from the same list.
		this.rowAttrac = new RowAttractionsAdapter(this,this.datosAttractions.getAttractionItemTitulos(),this.datosAttractions.getCategoryItemIcons(),this.datosAttractions.getCategoryItemIconsExternalUrl(),this.datosAttractions.getBundlePrepopulates());
		
		//TITLE
		String title = extras.getString("title_actionbar");
		setActionBarTitle(title);

		this.actv = (AutoCompleteTextView) findViewById(com.galtetia.makeapp.R.id.search_bar_category_detail);
		this.actv.setOnItemClickListener(listenerAutoComplete);
		this.actv.setOnEditorActionListener(editorListener);
		this.actv.setValidator(this.validatorListener);
		this.actv.clearListSelection();
		// The text is cleared before LoadOptionsListener is attached, so this initial change does
		// not toggle the spinner.
		this.actv.setText("");
		this.actv.addTextChangedListener(new LoadOptionsListener());
		
		// The dropdown offers the same titles as the list, which are also the only names the
		// validator accepts.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,this.datosAttractions.getAttractionItemTitulos());
		this.actv.setAdapter(adapter);
		
		//BARRA
		this.searchBar = (LinearLayout)findViewById(com.galtetia.makeapp.R.id.search_bar_layout_category_detail);
		
		//BACKGROUND
		this.loadBackgroundOrientation();
	}
	
	private void show() 
	{
		this.lv = (ListView) findViewById(com.galtetia.makeapp.R.id.listview_category_detail);
		this.lv.setVerticalScrollBarEnabled(false);
        this.lv.setVerticalFadingEdgeEnabled(false);

        // A zero cache colour hint keeps the background visible while the list scrolls.
        this.lv.setCacheColorHint(0);
        this.lv.setTextFilterEnabled(true);
		this.lv.setAdapter(rowAttrac);
		this.lv.setOnItemClickListener(listListener);
	}
	
	//METODOS AUXILIARES PARA CARGAR DATOS
	public void loadAttraction(AttractionItem ai)
	{
		// The detail activity receives the attraction's "id" and "titulo".
		Bundle bundle = new Bundle();
		bundle.putInt("id", ai.getId());
		bundle.putString("titulo", ai.getTitulo());
		Intent openDetail = new Intent(this, AttractionDetailFragmentActivity.class);
		openDetail.putExtras(bundle);
		this.startActivity(openDetail);
	}
	
	
	//BACKGROUND
	private void loadBackground(boolean isLandscapeOrientation)
	{
		this.linRoot = (LinearLayout) findViewById(com.galtetia.makeapp.R.id.category_detail_view_root);
		AssetsUtils.loadBackground(isLandscapeOrientation,this.linRoot,this);
		// The reference is dropped right after use, so the field does not hold the root view
		// between calls.
		this.linRoot=null;
	}
	
	//LOAD BACKGROUND FOR THE CURRENT ORIENTATION
	private void loadBackgroundOrientation() 
	{
		// Only portrait selects the portrait background; every other orientation value loads the
		// landscape one.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			this.loadBackground(false);
		}
		else
		{
			this.loadBackground(true);
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reloads the background for the new orientation.
        this.loadBackgroundOrientation();
    }
	
    @Override
	public void onLowMemory() 
    {
        super.onLowMemory();
    }
    
    //CLEAN THE ACTIVITY
    private void cleanCategoryActivity()
	{
		this.listListener = null;
		
		// Adapter and list contents are cleared before their references are dropped. The
		// ListView's adapter is detached before lv is nulled.
		this.rowAttrac.cleanAdapter();
		this.rowAttrac=null;
		
		this.datosAttractions.cleanList();
		this.datosAttractions=null;
		
		this.actv = null;
		this.idioma = null;
		
		this.lv.setAdapter(null);
		this.lv=null;
		
		this.bd = null;
		this.prefs = null;
		this.settings = null;

		this.listenerAutoComplete = null;
		this.editorListener = null;
		this.validatorListener = null;
		this.adapter = null;
        
        //PUBLICITY DELETING
        if(adView!=null)
        	adView.destroy();
        adView = null;
        if(adListener!=null)
        {
            adListener.clearAdListener();
            adListener = null;
        }
        adContainer = null;
		
		this.linRoot = null;
		this.searchBar = null;
	}
	
	//SetActionBar Title
	private void setActionBarTitle(String title) 
	{
		setTitle(title);
	}
	
	public void toogleSearchBar()
	{
		if(this.searchBar!=null)
		{
			// isShown is false when the bar is GONE, and also when an ancestor is hidden; in
			// either case the bar is set VISIBLE.
			if(this.searchBar.isShown())
			{
				this.searchBar.setVisibility(LinearLayout.GONE);
			}
			else
			{
				this.searchBar.setVisibility(LinearLayout.VISIBLE);
			}
		}
	}
	
	// GOOGLE MAPS
	public void loadGoogleMapsData()
	{
		// Both arrays have one slot per attraction. For example, 3 attractions give 3 latitudes
		// and 3 longitudes at matching indexes.
		double[] arrayLatitudes = new double[this.datosAttractions.getCount()], arrayLongitudes = new double[this.datosAttractions.getCount()];
		for(int i=0;i<this.datosAttractions.getCount();i++)
		{
			// Element 0 of the stored location is taken as latitude and element 1 as longitude.
			double location[] = this.bd.getLocationAtraction(this.datosAttractions.getAttractionItem(i).getId());
			arrayLatitudes[i] = location[0];
			arrayLongitudes[i] = location[1];
		}
		// The computed centre becomes the camera position and is passed as the "usuario" extra.
		double[] miloc = Utils.calculateCenterMap(arrayLatitudes, arrayLongitudes);
		// false means the user figure is not shown on this map.
		openMap(arrayLatitudes, arrayLongitudes, miloc, this.datosAttractions.getCategoryItemIcons(), this.datosAttractions.getAttractionItemTitulos(), this.datosAttractions.getAttractionItemCategorias(), this.datosAttractions.getAttractionItemIDs(),false);
	}

	/**
	 * Abre el mapa con las atracciones indicadas, usando el mapa local (OSM) si existe
	 * o Google Maps si hay conexión.
	 * 
	 * @param camera Posición central del mapa
	 * @param showMan Indica si se muestra el muñeco del usuario
	 */
	private void openMap(double[] arrayLatitudes, double[] arrayLongitudes, double[] camera, String[] icons, String arrayTitles[], String arrayCategories[], int[] codigos, boolean showMan)
	{
		//CALCULATE IF YOU SHOULD OPEN OSMDROID OR GOOGLEMAPS (DEPENDS IF USER POINTS AT LEAST ONE MAP FOR LOCAL USE) OTHERWISE GMAPS
        boolean exists = bd.existsLocalMapPath();
        // A local map path in the database always takes priority. Google Maps is used only when
        // online; otherwise an error message is shown.
        if(exists)
        	loadOSMaps(arrayLatitudes, arrayLongitudes, camera, icons, arrayTitles, arrayCategories, codigos, showMan);
        else if(prefs.getStatus()) //CAN EXECUTE AN ONLINE SERVICE
        	loadGoogleMaps(arrayLatitudes, arrayLongitudes, camera, icons, arrayTitles, arrayCategories, codigos, showMan);
        else //CANNOT EXECUTE GOOGLE SERVICE (OFFLINE MODE)
        	this.prefs.messageError();
	}
	
	private void loadGoogleMaps(double[] arrayLatitudes, double[] arrayLongitudes, double[] camera, String[] icons, String arrayTitles[], String arrayCategories[], int[] codigos, boolean showMan)
	{
		Bundle pasar = new Bundle();
		pasar.putIntArray("idsAttractions", codigos);
		
		pasar.putStringArray("nombres", arrayTitles);

		pasar.putStringArray("categorias", arrayCategories);

		pasar.putDoubleArray("latitudes", arrayLatitudes);

		pasar.putDoubleArray("longitudes", arrayLongitudes);

		pasar.putDoubleArray("usuario", camera);

		pasar.putStringArray("fotos", icons);

		pasar.putBoolean("singleMode", false);

		pasar.putBoolean("muneco", showMan);

		// Apart from the target activity, the only difference from loadOSMaps is the zoom level:
		// 10 here and 11 there.
		pasar.putInt("zoomLevel", 10);
		
		Intent openMaps = new Intent(this,GoogleMapsActivity.class);
		openMaps.putExtras(pasar);
		startActivity(openMaps);
	}
	
	private void loadOSMaps(double[] arrayLatitudes, double[] arrayLongitudes, double[] camera, String[] icons, String arrayTitles[], String arrayCategories[], int[] codigos, boolean showMan)
	{
		Bundle pasar = new Bundle();
		pasar.putIntArray("idsAttractions", codigos);
		
		pasar.putStringArray("nombres", arrayTitles);

		pasar.putStringArray("categorias", arrayCategories);

		pasar.putDoubleArray("latitudes", arrayLatitudes);

		pasar.putDoubleArray("longitudes", arrayLongitudes);

		pasar.putDoubleArray("usuario", camera);

		pasar.putStringArray("fotos", icons);

		pasar.putBoolean("singleMode", false);

		pasar.putBoolean("muneco", showMan);

		pasar.putInt("zoomLevel", 11);
		
		Intent openMaps = new Intent(this,OSMActivity.class);
		openMaps.putExtras(pasar);
		startActivity(openMaps);
	}
	
	
	/**
	 * Handles a pick from the dropdown. It checks the box's current text rather than the clicked
	 * position.
	 */
	public class AutoCompleteListenerListener implements AdapterView.OnItemClickListener
	{
		private String nombre;
		private int index;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			setProgressBarVisible();
			
			this.nombre = actv.getText().toString();
			// The validator accepts only exact titles from the list, so the lookup below finds an
			// index other than -1.
			if(actv.getValidator().isValid(nombre))
			{
				// Only show when contained in list
				// Hide Keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(),0);

				this.index = datosAttractions.getPositionAttractionByName(this.nombre);
				
				//clear text if is selected
				actv.setText("");
				loadAttraction(datosAttractions.getAttractionItem(this.index));
			}
		}
	}

	/**
	 * Handles keyboard actions in the search box. It returns true for every action, so the event
	 * is always consumed, even when the text matches no title.
	 */
	public class AutoCompleteSelectedListener implements TextView.OnEditorActionListener 
	{
		private String nombre;
		private int index;

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			setProgressBarVisible();
			
			this.nombre = v.getText().toString();
			if(actv.getValidator().isValid(nombre))
			{
				// Only show when contained in list
				// Hide Keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(),0);

				this.index = datosAttractions.getPositionAttractionByName(this.nombre);
				//clear text if is selected
				actv.setText("");
				loadAttraction(datosAttractions.getAttractionItem(this.index));
			}
			return true;
		}
	}
	
	/**
	 * isValid is true only when the text exactly matches a title. It returns false once cleanup
	 * has nulled the list.
	 */
	public class ValidatorListener implements AutoCompleteTextView.Validator
	{
		private int index;
		
		@Override
		public boolean isValid(CharSequence text) 
		{
			boolean valido=false;
			if(datosAttractions!=null)
			{
				this.index = datosAttractions.getPositionAttractionByName(text.toString());
				if(this.index!=-1)
					valido=true;
			}
			return valido;
		}

		//EN CASO DE QUE NO SEA VALIDO
		public CharSequence fixText(CharSequence invalidText)
		{
			if(datosAttractions!=null)
			{
				// AutoCompleteTextView calls fixText for invalid text. A case-insensitive match is
				// replaced by the stored title, for example a lower-case typing of a title becomes
				// the title as stored. Anything else is cleared to "".
				this.index = datosAttractions.getPositionAttractionByNameIgnoreCase(invalidText.toString());
				if(this.index!=-1)
				{
					return datosAttractions.getAttractionItemTitulos()[index];
				}
			}
			return "";
		}
	}
	
	public class AttractionListener implements AdapterView.OnItemClickListener 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position,long id)
		{
			setProgressBarVisible();
			
			// The tapped item's own title is validated, so this passes whenever the name lookup
			// finds that title.
			if(actv.getValidator().isValid(datosAttractions.getAttractionItem(position).getTitulo()))
			{

				// Only show when contained in list
				// Hide Keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(),0);
				//clear text if is selected
				actv.setText("");

				loadAttraction(datosAttractions.getAttractionItem(position));
			}
		}
	}
	
	
	public class LoadOptionsListener implements TextWatcher
	{

		/**
		 * The spinner is turned on before every text change and turned off only when the box
		 * becomes empty. Typing therefore leaves it running until the text is cleared or onResume
		 * hides it.
		 */
		@Override
		public void afterTextChanged(Editable s) 
		{
			int dimension = s.length();
			if(dimension==0)
				setProgressBarGone();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
			setProgressBarVisible();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
	}
}
