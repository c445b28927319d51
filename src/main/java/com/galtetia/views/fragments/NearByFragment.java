package com.galtetia.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowNearByAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.CategoryList;
import com.galtetia.store.Preferences;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;

import java.text.DecimalFormat;
import java.util.Vector;

public class NearByFragment extends  SherlockFragment{
	
	/**
	 * The trailing space is part of the value and must match exactly in
	 * convertInfinityToMaxValuex.
	 */
	public static final String NO_LIMIT = "No Limit ";
	
	//true: se han seleccionado categorias, false: en caso contrario.
	private boolean[] auxiliar; //Auxiliar de categorias seleccionadas
	private aGuideDatabase bd; //Acceso a la base de datos
	private TextView distancia; //Etiqueta del valor de nearby
	private Vector<Integer> checks; //Identificadores de las categorias seleccionadas
	private ListView listCat; //La lista con las categorias del near_by
	private LinearLayout linRoot; // El layout root
	private Preferences prefs; //El acceso a las preferencias
	private RowNearByAdapter rowNear; //El adapter de categorias en near_by
	private SeekBarListener listenerKM; //Listener de los cambios de valor del seekBar(nearby)
	private ListListener listenerCheck;
	private SeekBar sk; //seek_nearby
	private String[] items; //Titulos de las categorias
	private CategoryList datosCategory;
	
	/**
	 * The seek bar runs 0..MAX_KM, and progress / MAX_KM gives the uniform value in [0, 1] for
	 * expValue.
	 */
	private final int MAX_KM = 1000;
	private final int MIDDLE = 2;
	/**
	 * This is the mean of the exponential mapping. Progress 500 gives -5 * ln(0.5) = 3.47, shown
	 * as "3.5".
	 */
	private final double MEAN_VALUE_EXP = 5.0;
	
	private GPSConfSi gpsSi;
	private GPSConfNo gpsNo;
	private AlertDialog dialogGPS; 
	private FragmentActivity fa = null; //The fragment activity where current fragment is attached.
	
	private String title; //Title of the fragment activity 
	
	/**
	 * Creates a new instance of this Fragment
	 */
	public NearByFragment() {
		// A retained instance keeps these fields across activity recreation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		fa = null;
	}
	
	/**
	 * Creates a new instance of this Fragment
	 */
	public static NearByFragment newInstance( FragmentActivity fa ) {
		NearByFragment f = new NearByFragment();
		f.setFragmentActivity(fa);
		return f;
	}
	
	/**
	 * Sets the FragmentActivity where this fragment is attached to
	 * @param fa
	 */
	public void setFragmentActivity( FragmentActivity fa){
		this.fa = fa;
	}
      
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
	}
        
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//It inflates the layout of the near by screen.
        linRoot = (LinearLayout) inflater.inflate(R.layout.new_near_by_activity, null);
        return linRoot;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean _return = false;
		switch (item.getItemId()) {
		case R.id.search_nearby:
			initSearch();
			_return = true;
			break;
		default: _return = super.onOptionsItemSelected(item);
		}
		return _return;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_near_by, menu);
		// The title is reapplied on every menu prepare, so it survives other screens changing it.
		getActivity().setTitle(title);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Inicializamos el acceso a la base de datos
		bd = aGuideDatabase.getInstance(getActivity());
		//Inicializamos los datos propios para near_by
		initData(linRoot);
		//Mostramos lo requerido por near_by
		show(linRoot);
		//Inicializamos los dialogos.
		initGPSDialog();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Inicializa los datos necesarios en near_Activity
	 */
	private void initData(LinearLayout linRoot){
		bd = aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
		
		title = bd.getTitleFromMenuItem("near_by", prefs.getDefaultLanguage());
		
		if (title == null) {
			title = getResources().getString(R.string.menu4);
		}
		
		getActivity().setTitle(title);		
		
		//Obtenemos los datos de las categorias.	
		 datosCategory = bd.getDatosNameCategoryList(prefs.getDefaultLanguage());
		 items = datosCategory.getCategoryItemTitulos();
				
		//Inicializamos el Adaptador Manual con el arrayTitulos
		 rowNear = new RowNearByAdapter(getActivity(),datosCategory.getCategoryItemTitulos());
		 // auxiliar holds one flag per category. Index i matches list position i and datosCategory
		 // item i.
		 auxiliar = new boolean[items.length];
		 listenerKM = new SeekBarListener();
		 listenerCheck = new ListListener();
		 checks = new Vector<Integer>();
		 
		 listCat = (ListView)linRoot.findViewById(R.id.list_near_by_activity);
		 sk = (SeekBar) linRoot.findViewById(R.id.seek_nearby);
		 distancia = (TextView) linRoot.findViewById(R.id.nearby_distance_value);
	}
	
	/**
	 * Muestra y pone a la escucha todos los elementos necesarios
	 * en el activity near_by
	 * @param linRoot
	 */	
	private void show(LinearLayout linRoot){
		
		listCat.setVerticalFadingEdgeEnabled(false);
		listCat.setCacheColorHint(0);
		listCat.setVerticalScrollBarEnabled(false);
		listCat.setTextFilterEnabled(true);
		listCat.setAdapter(rowNear);
		listCat.setOnItemClickListener(listenerCheck);
		listCat.setItemsCanFocus(false);
		listCat.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		sk.setMax(MAX_KM);
		// The bar starts at the midpoint, so the label initially reads "3.5".
		sk.setProgress(500);
		sk.setOnSeekBarChangeListener(listenerKM);
		
		distancia.setText(expValue(sk.getProgress()/(double)MAX_KM, MEAN_VALUE_EXP));		
	}
	
	/**
	 * Devuelve el estado de los items del ListView.
	 * @return
	 * 		true: si el item (en la posicion marcada) ha sido seleccionado.
	 * 			  false: si no se ha seleccionado el item.
	 */
	public boolean[] itemsSeleccionados() {
		return auxiliar;
	}
	
	/**
	 * Seleciona todas las categorias.
	 */
	public void selectAllCategories(){
		// This assumes the list row count equals auxiliar.length.
		for (int i = 0; i<listCat.getCount(); i++){
			listCat.setItemChecked(i, true);
			auxiliar[i] = true;
		}
	}
	
	/**
	 * De seleciona todas las categorias.
	 */
	public void clearAllCategories(){
		for (int i = 0; i<listCat.getCount(); i++){
			listCat.setItemChecked(i, false);
			auxiliar[i] = false;
		}
	}
	
	/**
	 * Transform a uniform value to an exponential one.
	 * 
	 * @param   uniformValue value A value between [0...1] to be transformed
	 * @param   meanValue    value The mean value of the distribution
	 * @return  String       The transformed value to an exponential distribution, rounded
	 */
	private String expValue(double uniformValue, double meanValue) {
	// At 0 this yields -0.0, which is handled as "-0" in roundOneDecimal. At 1 it yields log(0) =
	// -Infinity, so res is +Infinity.
	double res = - meanValue * Math.log(1 - uniformValue);
		return roundOneDecimal(res);
	}
	
	/**
	 * Transforma el valor infinito '\u221E' en "No Limit"
	 * @param km
	 * @return
	 */
	private String convertInfinityToMax (String km){
		if (km.equals("\u221E"))
			return NO_LIMIT;
		return km;
	}
	
	/**
	 * Redondea a un decimal el valor d
	 * y lo devuelve en String
	 * @param d
	 * @return
	 */
	private String roundOneDecimal(double d) {
    	DecimalFormat oneDForm = new DecimalFormat("##.#");
    	String res = oneDForm.format(d);
    	if (res != null)
    		if ("-0".equals(res))
    			return "0";
    		else
    			return convertInfinityToMax(res.replace(",", "."));		
    	return "";
	}
	
	/**
	 * This function is a Utility that takes the Activity/FragmentActivity where this 
	 * fragment is and swaps the Fragments there given the received Fragment. 
	 * @param fragment
	 */
	private void addFragment( Fragment fragment ){
		// Only a SlidingMenuFragmentActivity host can receive the fragment; with any other host,
		// or none, nothing happens.
		if( getActivity() instanceof SlidingMenuFragmentActivity){
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) getActivity();
			fca.addContent(fragment);
		}
	}

	public void initSearch(){
		
		// The dialog appears only when ARLocationManager reports GPS enabled but the system
		// provider list lacks "gps". Every other case searches directly.
		if (ARLocationManager.getInstance(getActivity()).isGPSEnabled()){
			if (GPSEnabled()){
				launchSearch();
			} else {
				dialogGPS.show();
			}
		} else {
			launchSearch();
		}		
	}
	
	private void launchSearch(){
		//Metemos los IDs en el Vector.
		checks.removeAllElements();
		boolean sel = false;
		for (int i = 0; i<auxiliar.length; i++){
			if (auxiliar[i]){
				checks.addElement(datosCategory.getCategoryItem(i).getId());
				sel = true;
			}
		}
		
		if (sel){
			//Lanzamos la nueva activity con todos los datos selecionados
			NearByDetailFragment nbdf = NearByDetailFragment.newInstance(this.vectorToArray(checks),convertInfinityToMaxValuex(distancia.getText().toString()));
			addFragment(nbdf);
		}else{
			Toast.makeText(getActivity(), R.string.noCategorySel, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	* Transforma el valor "No Limit" en la distancia maxima "10000"
	* @param km
	* @return
	*/
	private String convertInfinityToMaxValuex (String km){
		if (km.equals(NO_LIMIT))
			return "10000";
		return km;
	}
	
	private int[] vectorToArray(Vector<Integer> vec){
		int[] res = new int[vec.size()];
		for (int i = 0; i<vec.size(); i++){
			res[i] = vec.elementAt(i).intValue();
		}
		return res;
	}
	
	private void initGPSDialog(){
		
		gpsSi = new GPSConfSi();
		gpsNo = new GPSConfNo();
				
		 dialogGPS = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.gpsDisabled)
		.setCancelable(false)
		.setPositiveButton(R.string.si, gpsSi)
		.setNegativeButton(R.string.no, gpsNo)
		.setIcon(R.drawable.ic_dialog_alert)
		.create();
	}
	
	private boolean GPSEnabled() {
        // This reads the comma-separated list of allowed location providers; null counts as GPS
        // off.
        String provider = Settings.Secure.getString(getActivity().getContentResolver(), "location_providers_allowed");
        return provider != null && provider.contains("gps");
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (dialogGPS != null){
			dialogGPS.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanNearByFragment();
	}
	
	/**
	 * It cleans the near_by fragment.
	 */
	public void cleanNearByFragment(){
		bd = null;
		prefs = null;
		sk = null;
		if (listCat != null){
			listCat.setAdapter(null);
			listCat = null;
		}
		distancia = null;
		listenerKM = null;
		listenerCheck = null;
		auxiliar = null;
		if (datosCategory != null){
			datosCategory.cleanList();
			datosCategory = null;
		}
		items = null;
		if (rowNear != null){
			rowNear.cleanAdapter();
			rowNear = null;
		}
		if (checks != null){
			checks.clear();
			checks = null;
		}
		linRoot = null;
		fa = null;
		gpsSi = null;
		gpsNo = null;
		
		// The dialog is dismissed so it does not outlive the activity's window.
		if (dialogGPS != null){
			dialogGPS.dismiss();
			dialogGPS = null;
		}
		 title = null;		 
	}
	
	private void setProgressBarGone(){
		if (getSherlockActivity()!=null){
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides any indeterminate progress left visible on the host activity.
		setProgressBarGone();
	}
	
	private class GPSConfNo implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialogGPS.cancel();
			launchSearch();
		}	
	}
	
	private class GPSConfSi implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
	         Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
	         // The search is not launched here; the user has to trigger it again after returning
	         // from settings.
	         getActivity().startActivity(callGPSSettingIntent);				
		}	
	}
	
	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener { 
		
		@Override 
		public void onStopTrackingTouch(SeekBar seekBar) { 
		
		} 
		@Override 
		public void onStartTrackingTouch(SeekBar seekBar) { 
		
		} 
		@Override 
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			distancia.setText(expValue(progress/(double)MAX_KM, MEAN_VALUE_EXP));
		}
	}

	public class ListListener implements AdapterView.OnItemClickListener{
				
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CheckedTextView check = (CheckedTextView)view.findViewById(R.id.checkedtext);
			// The toggle is based on auxiliar, not the row's current state, so auxiliar decides
			// which categories are selected.
			check.setChecked(!auxiliar[position]);
			auxiliar[position] = check.isChecked();
		}	
	}	
}
