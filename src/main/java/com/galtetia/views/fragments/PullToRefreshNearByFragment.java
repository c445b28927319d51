/*
 * Shows a checkable list of categories and a seek bar that sets a search distance, then opens a
 * detail fragment for the chosen category ids and distance. onActivityCreated runs initData, which
 * loads categories from the local database into the adapter and sizes the auxiliar flag array to
 * match; then show wires up the list and the seek bar; then the GPS dialog is built. auxiliar
 * holds each row's checked state by position and is what launchSearch reads, so it is rebuilt
 * whenever the adapter's items change. GetDataTask fetches categories from the web service and
 * falls back to the database when no response arrives. cleanNearByFragment releases the held
 * references when the fragment is destroyed.
 */
package com.galtetia.views.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowNearByAdapter;
import com.galtetia.api.model.CategoriesJSON;
import com.galtetia.api.model.NearByCategoriesParserJSON;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.webservices.WSHttp;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;

import java.text.DecimalFormat;
import java.util.Vector;

public class PullToRefreshNearByFragment extends SherlockListFragment {

	private GetDataTask loader;
	private LinearLayout linRoot;
	private ListView listCat;
	private SeekBar sk;
	private SeekBarListener listenerKM;
	private ListListener listenerCheck;
	private RowNearByAdapter rowNear;
	private TextView distancia;
	/**
	 * Checked flag per row, indexed like the adapter items and the datosCategories entries;
	 * loadData sizes it to the item count with every entry false.
	 */
	private boolean[] auxiliar;
	private String items[];
	private Vector<Integer> checks;
	/**
	 * Seek bar range, not kilometres: progress divided by this gives a uniform value in [0, 1]
	 * that expValue turns into a distance.
	 */
	private final int MAX_KM = 1000;
	private final int MIDDLE = 2;
	/**
	 * Mean of the exponential mapping, so the bar's midpoint shows 3.5 rather than half of some
	 * maximum.
	 */
	private final double MEAN_VALUE_EXP = 5.0;
	/**
	 * Shown when the bar is at its end; launchSearch turns this text into "10000" before it is
	 * passed on.
	 */
	public static final String NO_LIMIT = "No Limit ";
	
	private FragmentActivity fa;

	private aGuideDatabase bd;
	private Preferences prefs;

	private CategoriesJSON datosCategories;

	private GPSConfNo gpsNo;
	private GPSConfSi gpsSi;
	private AlertDialog dialogGPS;

	private String title;

	public PullToRefreshNearByFragment() {
		// The instance survives configuration changes, so the loaded data are kept; fa is set
		// again to the new activity in onActivityCreated.
		setRetainInstance(true);
		// Without this the options callbacks below are not called for this fragment.
		setHasOptionsMenu(true);
		fa = null;
	}

	public static PullToRefreshNearByFragment newInstance(FragmentActivity fa) {
		final PullToRefreshNearByFragment f = new PullToRefreshNearByFragment();
		f.setFragmentActivity(fa);
		return f;
	}

	public void setFragmentActivity(FragmentActivity fa) {
		this.fa = fa;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		linRoot = (LinearLayout) inflater.inflate(
				R.layout.new_pull_to_refresh_near_by_activity, null);
		return linRoot;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean devolver = false;
		switch (item.getItemId()) {
		case R.id.search_nearby:
			initSearch();
			devolver = true;
			break;
		default:
			devolver = super.onOptionsItemSelected(item);
			break;
		}

		return devolver;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepares from stacking menu items on the menu entries
		// already there.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.abs_menu_near_by, menu);
		getActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setIcon(
				R.drawable.ic_drawer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The retained instance may hold an activity that was already destroyed, so fa is replaced
		// for addFragment to use.
		fa = getActivity();
		bd = aGuideDatabase.getInstance(getActivity());
		// initData must run before show, because show uses listCat, sk, distancia and rowNear,
		// which initData assigns.
		initData(linRoot);
		show();
		// initSearch shows dialogGPS, so the dialog has to be built before the search menu item
		// can be used.
		initGPSDialog();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle
	 * )
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initData(LinearLayout linRoot) {
		bd = aGuideDatabase.getInstance(getActivity());
		prefs = Preferences.getInstance(getActivity());
		// Title comes from the database in the user's language; a null result falls back to the
		// bundled string.
		title = bd.getTitleFromMenuItem("near_by",
				prefs.getDefaultLanguage());
		if (title == null){
			title = getResources().getString(R.string.menu4);
		}
		getActivity().setTitle(title);
		listenerKM = new SeekBarListener();
		listenerCheck = new ListListener();
		checks = new Vector<Integer>();
		sk = (SeekBar) linRoot.findViewById(R.id.seek_nearby);
		distancia = (TextView) linRoot.findViewById(R.id.nearby_distance_value);
		listCat = getListView();
		loadDataFromBD();
	}

	private void show() {
		listCat.setVerticalFadingEdgeEnabled(false);
		listCat.setCacheColorHint(0);
		listCat.setVerticalScrollBarEnabled(false);
		listCat.setTextFilterEnabled(true);
		listCat.setAdapter(rowNear);
		listCat.setOnItemClickListener(listenerCheck);
		listCat.setItemsCanFocus(false);
		listCat.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		sk.setMax(MAX_KM);
		// Starting at the midpoint gives a uniform value of 0.5, which shows as 3.5.
		sk.setProgress(MAX_KM / 2);
		sk.setOnSeekBarChangeListener(listenerKM);
		//The prefix exp means that the value is extracted from a negative exponential distribution  
		distancia.setText(expValue((double)sk.getProgress()/(double)MAX_KM, MEAN_VALUE_EXP));
	}

	public boolean[] itemsSeleccionados() {
		return auxiliar;
	}

	/**
	 * Keeps the list's checked state and auxiliar in step; auxiliar must be at least as long as
	 * the list's count.
	 */
	public void selectAllCategories() {
		if (listCat != null) {
			for (int i = 0; i < listCat.getCount(); i++) {
				listCat.setItemChecked(i, true);
				auxiliar[i] = true;
			}
		}
	}

	public void clearAllCategories() {
		if (listCat != null) {
			for (int i = 0; i < listCat.getCount(); i++) {
				listCat.setItemChecked(i, false);
				auxiliar[i] = false;
			}	
		}
	}
	
	//The prefix exp means that a numerical parameter is extracted from a negative exponential distribution  
	private String expValue(double uniformValue, double meanValue){
		// Inverse of the exponential distribution function: progress 500 gives u = 0.5 and -5 *
		// ln(0.5) = 3.4657, shown as "3.5"; progress 1000 gives ln(0), so res is positive
		// infinity.
		double res = -meanValue*(Math.log(1.0 - uniformValue));
		return roundOneDecimal(res);
	}
	
	private String convertInfinityToMax(String km){
		String res;
		// DecimalFormat writes infinity as this symbol, which is what progress 1000 yields.
		if (km.equals("\u221e")) 
			res = NO_LIMIT; 
		else res = km;
		return res;
	}
	
	private String roundOneDecimal(double d) {
		String res;
		DecimalFormat oneDForm = new DecimalFormat("##.#");
        res = oneDForm.format(d);
        
        if (res != null)
        	if ("-0".equals(res)){ //It can occur
        		res = "0";
        	}else 	
        		res = convertInfinityToMax(res.replace(",","."));
        else res ="";
        return res;
    }
	
	private void addFragment(Fragment fragment){
		// Nothing happens unless the hosting activity is a
		// SlidingMenuFragmentActivity.
		if(fa != null && fa instanceof SlidingMenuFragmentActivity){
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) fa;
			fca.addContent(fragment);
		}
	}
	
	/**
	 * A GPS check runs only when ARLocationManager reports GPS as enabled; if the system then
	 * lists no gps provider, the dialog asks the user, otherwise the search starts at once.
	 */
	public void initSearch(){
		if(ARLocationManager.getInstance(getActivity()).isGPSEnabled()){
			if(GPSEnabled()){
				launchSearch();
			}else{
				dialogGPS.show();
			}
		}else{
			launchSearch();
		}
	}
	
	/**
	 * Gathers the ids of checked rows from datosCategories by position; with none checked it only
	 * shows a toast, otherwise it unchecks all rows and opens the detail fragment with the ids and
	 * the shown distance.
	 */
	private void launchSearch() {

		Fragment fra;
		// checks is reused across searches, so ids from an earlier search are dropped first.
		checks.removeAllElements();
		boolean sel = false;

		if (auxiliar != null) {
			for (int i = 0; i < auxiliar.length; i++) {
				if (auxiliar[i]) {
					checks.addElement(datosCategories.getCategoryItem(i).getId());
					sel = true;
				}
			}
		}

		if (sel) {
			clearAllCategories();
			fra = PullToRefreshNearByDetailFragment.newInstance(
					vectorToArray(checks), convertInfinityToMaxValuex(distancia.getText()
							.toString()));
			addFragment(fra);
		} else
			Toast.makeText(getActivity(), R.string.noCategorySel,
					Toast.LENGTH_SHORT).show();

	}

	private String convertInfinityToMaxValuex(String km){
		String res;
		if (km.equals(NO_LIMIT)) 
			res = "10000"; 
		else res = km;
		return res;
	}
	
	/**
	 * Unboxes each Integer in order; an empty vector gives an empty array.
	 */
	private int[] vectorToArray(Vector<Integer> vec) {
		int[] res = new int[vec.size()];
		for (int i = 0; i < vec.size(); i++)
			res[i] = vec.elementAt(i);
		return res;
	}

	private void initGPSDialog() {
		gpsSi = new GPSConfSi();
		gpsNo = new GPSConfNo();

		// Not cancelable, so the user must pick yes (open location settings) or no (search
		// anyway).
		dialogGPS = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.gpsDisabled)
				.setCancelable(false)
				.setPositiveButton(R.string.si, gpsSi)
				.setNegativeButton(R.string.no, gpsNo)
				.setIcon(R.drawable.ic_dialog_alert).create();
	}

	private boolean GPSEnabled() {
		// This setting is a comma-separated list of allowed providers; a null result counts as GPS
		// off.
		final String provider = Settings.Secure.getString(getActivity()
				.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (provider != null && provider.contains("gps")) { // if gps is enabled
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to the old activity window, so it is dismissed together with the
		// view.
		if (dialogGPS != null){
			dialogGPS.dismiss();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanNearByFragment();
	}

	/**
	 * Cancels a running loader and nulls the views, data, listeners and dialog so the destroyed
	 * fragment holds no references to them; other methods would then see null fields.
	 */
	public void cleanNearByFragment() {
		// An already cancelled loader is left as it is and is not nulled.
		if (loader != null && loader.isCancelled() == false) {
			loader.cancel(true);
			loader = null;
		}
		
		bd = null;

		prefs = null; 

		sk = null; 

		if (listCat != null) {
			listCat.setAdapter(null);
			listCat = null; 
		}

		distancia = null; 

		listenerKM = null; 

		listenerCheck = null; 

		auxiliar = null; 

		if (datosCategories != null) {
			datosCategories.cleanList();
			datosCategories = null; 
		}
	
		items = null;

		if(rowNear != null){
			rowNear.cleanAdapter();
			rowNear = null; 
		}
		
		if(checks != null){
			checks.clear();
			checks = null;
		}

		linRoot = null;

		fa = null;
		
		gpsSi = null;
		
		gpsNo = null;
		
		if(dialogGPS != null){
		dialogGPS.dismiss();
		dialogGPS = null;
		}
		
		title = null;
		
	}
	
	private void setProgressBarVisible() {
		if (getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}
	
	private void setProgressBarGone() {
		if (getSherlockActivity() != null)
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(false);
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * While the task runs the list gets an empty adapter and a zero-length auxiliar, so no stale
	 * rows or flags remain.
	 */
	private void loadDataFromWS() {
		setProgressBarVisible();
		initThread();
		if (listCat != null){
			rowNear = new RowNearByAdapter(getActivity(), new String[] { });
			listCat.setAdapter(rowNear);
		}
		auxiliar = new boolean[0];
	}
	
	/**
	 * Needs prefs to be set, since the language comes from it; initData sets prefs before calling
	 * this.
	 */
	private void loadDataFromBD() {
		setProgressBarVisible();
		if(bd == null)
			bd = aGuideDatabase.getInstance(getActivity());
		if (listCat != null) {
			rowNear = new RowNearByAdapter(getActivity(), new String[0]);
			listCat.setAdapter(rowNear);
		}
		// The previous category set is cleaned before it is replaced.
		if (datosCategories != null){
			datosCategories.cleanList();
			datosCategories = null;
		}
		datosCategories = bd.getDatosCategoriesJSON(prefs.getDefaultLanguage());
		loadData(datosCategories);
		setProgressBarGone();
	}
	
	/**
	 * Process the response and set the adapter with the categories.
	 * 
	 * @param resp
	 *            , String with the JSON response of the WS.
	 * @return True or False depending if there's any error processing the
	 *         content.
	 */
	private boolean getCategoryResponse(String resp) {
		// Starts as true and is cleared only once the parser returned a category set, so the
		// caller gets true on failure.
		boolean errorProcessing = true;

		/* Process the JSON file */
		NearByCategoriesParserJSON parser = new NearByCategoriesParserJSON(resp);
		parser.parseJSONNearByCategories();
		if (datosCategories != null){
			datosCategories.cleanList();
			datosCategories = null;
		}
		datosCategories = parser.getNearByCategoriesJSON();


		if (datosCategories != null) {
			loadData(datosCategories);
			if (linRoot != null)
				if (datosCategories.getCount() == 0) {
					TextView empty = (TextView) linRoot
							.findViewById(android.R.id.empty);
					empty.setText(R.string.no_results);
				}
			errorProcessing = false;
		} else {
			Toast.makeText(getActivity(),
					R.string.notification_list_error, Toast.LENGTH_LONG).show();
			if (linRoot != null) {
				TextView empty = (TextView) linRoot
						.findViewById(android.R.id.empty);
				empty.setText(R.string.no_results);
			}
		}

		return errorProcessing;
	}
	
	/**
	 * A previous task is cancelled so only the newest result reaches onPostExecute, which ignores
	 * cancelled tasks.
	 */
	private void initThread() {
		if (loader != null) {
			loader.cancel(true);
		}
		loader = new GetDataTask();
		loader.execute();
	}
	
	/**
	 * A null set leaves the adapter and flags unchanged; otherwise a new adapter replaces the old
	 * one and all selections are reset.
	 */
	private void loadData(CategoriesJSON datosCat) {
		if (datosCat != null) {
			items = datosCat.getCategoriesItemNames();

			rowNear = new RowNearByAdapter(getActivity(), items);
			if(listCat != null)
				listCat.setAdapter(rowNear);
			auxiliar = new boolean[items.length];
		}

	}
	
	/**
	 * If the user press YES button, we show the GPS settings.
	 */
	private class GPSConfSi implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Intent callGPSSettingIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			getActivity().startActivity(callGPSSettingIntent);
		}
	}

	/**
	 * If the user press NO button, the search is launched anyway.
	 */
	private class GPSConfNo implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// Choosing no runs the search without GPS.
			dialogGPS.cancel();

			launchSearch();
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
		}

		@Override
		protected String doInBackground(Void... params) {
			// prefs may be null if cleanNearByFragment ran, so it is fetched again here.
			if(prefs == null)
				prefs = Preferences.getInstance(getActivity());
			String resp = null; 
			// When getStatus is false or the task was cancelled, resp stays null and onPostExecute
			// loads from the database.
			if (prefs.getStatus() && isCancelled() == false) {
				/*Read categories from internet*/
				try {
					resp = WSHttp.getCategoriesJSON(
							prefs.getIdGuide(),
							prefs.getDefaultLanguage(), false);
				} catch (Exception e) {
					// Errors are only printed; the null result then leads to the database
					// fallback.
					e.printStackTrace();
				}		
			}

			return resp;

		}

		protected void onPostExecute(String result) {
			// A cancelled task skips all of this; onCancelled hides the progress indicator
			// instead.
			if(isCancelled() == false){

				if (result == null) {
					Toast.makeText(getActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
					loadDataFromBD();
				} else {
					getCategoryResponse(result);
				}
				if(listCat != null){
					listCat.invalidate();
				}
				setProgressBarGone();
				
				super.onPostExecute(result);
			}

		}

		@Override
		protected void onCancelled() {
			setProgressBarGone();
		}
		
	}

	public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		public SeekBarListener() {
			super();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Same mapping as in show, so the label tracks the bar.
			distancia.setText(expValue((double)progress/(double)MAX_KM, MEAN_VALUE_EXP));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	public class ListListener implements AdapterView.OnItemClickListener {

		public ListListener() {
			super();
		}

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			CheckedTextView check = (CheckedTextView) view
					.findViewById(R.id.checkedtext);
			// Flips the stored flag instead of reading the checkbox, then stores what the checkbox
			// now shows, so the view and auxiliar stay in step.
			check.setChecked(!auxiliar[position]);
			auxiliar[position] = check.isChecked();
		}

	}
}
