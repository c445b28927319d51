/*
 * Lists the attractions of the given categories that lie within a given distance of the user,
 * sorted with a Comparador, with an autocomplete search bar and an option to show the results on a
 * map. Setup runs in onActivityCreated. It reads the database and preferences, builds a progress
 * dialog and a map prompt, and starts a UserLocation runnable on a background thread that was
 * handed a HandlerDialog. When the handler receives a message, including the one sent when the
 * progress dialog is cancelled, it either fills the list from the location fix or leaves the
 * screen. The instance is retained, so the location object, handler and thread survive a
 * configuration change, while the dialogs are rebuilt for each new activity.
 */
package com.galtetia.views.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowNearByResultAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.handlechanges.HandlerDialog;
import com.galtetia.makeapp.R;
import com.galtetia.maps.UserLocation;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.AttractionList;
import com.galtetia.model.Comparador;
import com.galtetia.model.ResultAttractionItem;
import com.galtetia.model.ResultAttractionList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.OSMActivity;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;

import java.util.Vector;

public class NearByDetailFragment extends SherlockFragment {
	/**
	 * Metres per kilometre: the radius km is multiplied by it to compare with Location.distanceTo,
	 * and metre distances are divided by it for the list.
	 */
	private static final double METROS = 1000.0;
	private aGuideDatabase bd;
	private ListView lv;
	private LinearLayout searchBar;
	private AutoCompleteTextView actv;
	private UserLocation ul;

	private ArrayAdapter<String> adapter;

	private ListNearByResultListener listenerResult;

	/**
	 * Results of the last search, rebuilt by fillList. List rows, autocomplete entries, validator
	 * lookups and map bundles all read its parallel arrays, so a list position is also an index
	 * into it.
	 */
	private ResultAttractionList vectorAtrac;

	private Comparador comp;
	private ProgressDialog dialog;
	/**
	 * Holds at most one list, because startSearch adds the single AttractionList the database
	 * query returns, and only when it is not null.
	 */
	private Vector<AttractionList> vCat;
	private HandlerDialog handler;
	private Thread background;
	private DialogCancel dialogCancel;

	private MapsSi mapsSi;
	private MapsNo mapsNo;
	private Dialog dialogMaps;

	private LinearLayout linRoot;
	private TextView.OnEditorActionListener editorListener;
	private AutoCompleteTextView.Validator validatorListener;

	private AdapterView.OnItemClickListener listenerAutoComplete;

	private Preferences prefs;

	private Location userLoc;

	private String idioma;

	private int[] paramIdsCat;

	private String paramDistance;

	/**
	 * Search radius in kilometres, parsed from paramDistance in initData; "2" gives 2.0, a 2000 m
	 * radius.
	 */
	private float km;

	/**
	 * Becomes true once a search finds at least one result; until then onPrepareOptionsMenu hides
	 * the maps item.
	 */
	private boolean resultsOK;

	/**
	 * Set by either button of the map prompt, so show() does not offer the prompt again when the
	 * list is refilled after the retained fragment joins a new activity.
	 */
	private boolean dialogClosed;

	private String title;

	/**
	 * The arguments go in a Bundle so the framework keeps them with the fragment; onCreate reads
	 * them back under the same keys.
	 */
	public static NearByDetailFragment newInstance(int[] idsCat, String distance) {
		NearByDetailFragment f = new NearByDetailFragment();
		Bundle args = new Bundle();
		args.putIntArray("paramIdsCat", idsCat);
		args.putString("paramDistance", distance);
		f.setArguments(args);

		return f;
	}

	/**
	 * With the instance retained, onCreate is not called again on a configuration change, so
	 * fields set there and later keep their values.
	 */
	public NearByDetailFragment() {
		super();

		setRetainInstance(true);

		paramIdsCat = null;

		paramDistance = null;

		resultsOK = false;

		dialogClosed = false;

		setHasOptionsMenu(true);
	}

	/**
	 * Without arguments the fields become an empty array and an empty string rather than null, so
	 * the null guard in onActivityCreated still lets setup run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		paramIdsCat = getArguments() != null ? getArguments().getIntArray(
				"paramIdsCat") : new int[0];
		paramDistance = getArguments() != null ? getArguments().getString(
				"paramDistance") : "";
	}

	/**
	 * The root is kept in linRoot because initData and show look up child views in it after this
	 * method returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		linRoot = (LinearLayout) inflater.inflate(R.layout.new_near_by_detail,
				null);

		return linRoot;
	}

	/**
	 * Returns true for the three ids handled here and defers any other item to the superclass.
	 */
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

		case R.id.atras:
			finish();

			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * The menu is rebuilt from scratch on each call. Maps is hidden when the maps preference is
	 * off or no results exist yet; while prefs is null, before initData or after cleanup, it stays
	 * visible.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.abs_menu_near_by_detail, menu);

		if (prefs != null && (!prefs.getMapsEnable() || !resultsOK))
			if (menu.findItem(R.id.maps) != null)
				menu.findItem(R.id.maps).setVisible(false);

		getActivity().setTitle(title);
	}

	/**
	 * Runs on first creation and each time the retained fragment attaches to a new activity. Order
	 * matters: initData sets bd, prefs and views, and initLoadDialog creates the dialog that
	 * startSearch gives the handler and initThread shows. Cleanup nulls both parameters, so no
	 * setup runs after finish.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (paramIdsCat != null && paramDistance != null) {
			initData(linRoot);

			initLoadDialog();

			initGMapsDialog();

			startSearch();
		}
	}

	/**
	 * Nothing is saved; the retained instance carries the state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The progress dialog is cancelable, so cancelling it sends message 0 to the handler. The
	 * handler then uses whatever fix exists: it fills the list if GPSOn, otherwise it finishes.
	 */
	public class DialogCancel implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Positive button of the map prompt: records the answer and opens the results on a map.
	 */
	public class MapsSi implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			dialogClosed = true;

			initParamsMaps();
		}
	}

	/**
	 * Negative button: closes the prompt and records the answer so show() won't offer it again.
	 */
	public class MapsNo implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if (dialogMaps != null)
				dialogMaps.cancel();

			dialogClosed = true;
		}
	}

	/**
	 * Needs an attached activity, so it runs from onActivityCreated. The title comes from the
	 * database menu entry "near_by" in the preferred language, with a string resource as fallback.
	 * The listeners are created here and attached to the freshly inflated autocomplete field.
	 */
	private void initData(LinearLayout linRoot) {
		bd = aGuideDatabase.getInstance(getActivity());

		prefs = Preferences.getInstance(getActivity());

		idioma = prefs.getDefaultLanguage();

		title = bd.getTitleFromMenuItem("near_by", idioma);

		if (title == null)
			title = getResources().getString(R.string.menu4);

		getActivity().setTitle(title);

		km = Float.parseFloat(paramDistance);

		vectorAtrac = new ResultAttractionList();

		comp = new Comparador();

		listenerAutoComplete = new AutoCompleteListenerListener();

		editorListener = new AutoCompleteSelectedListener();

		validatorListener = new ValidatorListener();

		listenerResult = new ListNearByResultListener();

		actv = (AutoCompleteTextView) linRoot
				.findViewById(R.id.search_bar_near_by_detail);

		actv.setOnItemClickListener(listenerAutoComplete);

		actv.setOnEditorActionListener(editorListener);

		actv.setValidator(validatorListener);

		actv.clearListSelection();

		actv.setText("");

		actv.addTextChangedListener(new LoadOptionsListener());

		lv = (ListView) linRoot.findViewById(R.id.listview_near_by_detail);

		searchBar = (LinearLayout) linRoot
				.findViewById(R.id.search_bar_layout_near_by_detail);
	}

	private void startSearch() {
		vCat = new Vector<AttractionList>();
		AttractionList cat = bd
				.getDatosAttractionAndSubAttractionsByCategoryAttractionList(
						paramIdsCat, idioma);

		if (cat != null)
			vCat.addElement(cat);

		// Created once and kept across activity changes. On a message it dismisses the dialog,
		// stops the location timer, then fills the list if a GPS fix was obtained or leaves
		// otherwise.
		if (handler == null) {
			handler = new HandlerDialog() {
				@Override
				public void handleMessage(Message msg) {

					if (getDialog() != null)
						getDialog().dismiss();

					ul.removeTimer();

					if (ul.getGPSOn())
						fillList(getListView());
					else
						finish();
				}
			};
		}

		// The current dialog and list view are passed on each call because onDestroyView drops the
		// old dialog and initData finds views in the new layout.
		if (dialog != null) {
			handler.setDialog(dialog);

			handler.setListView(lv);
		}

		// Built with the handler it will report to and kept across recreations so an existing fix
		// can be reused.
		if (ul == null)
			ul = new UserLocation(getActivity(), handler);

		// GPS is used only when both UserLocation and ARLocationManager report it enabled.
		// Otherwise the network path needs WiFi enabled and prefs.getStatus() true.
		if (ul.GPSEnabled()
				&& ARLocationManager.getInstance(getActivity())
						.isGPSEnabled()) {
			initThread(ul, true);
		} else {
			if (ul.WIFIEnabled() && prefs.getStatus()
					&& !ARLocationManager.getInstance(getActivity()).isGPSEnabled())
				initThread(ul, false);
			else if (ul.WIFIEnabled() && prefs.getStatus()) {
				// GPS is on in ARLocationManager but not usable through UserLocation, so the
				// manager is switched to network while the thread starts and back to GPS
				// afterwards.
				ARLocationManager.getInstance(getActivity())
						.setNetworkEnabled();
				initThread(ul, false);

				ARLocationManager.getInstance(getActivity()).setGPSEnabled();
			} else {
				// No usable provider: close the spinner, report the error and leave.
				if (dialog != null)
					dialog.dismiss();

				prefs.messageError();

				finish();
			}
		}
	}

	/**
	 * On the first call it starts the thread and titles the dialog for GPS or WiFi. On a later
	 * call, from a new activity, an existing GPS fix fills the list at once without waiting;
	 * otherwise a new thread is started on the same UserLocation.
	 */
	private void initThread(UserLocation ul, boolean gpsON) {
		if (background == null) {
			background = new Thread(ul);

			background.start();

			if (gpsON) {
				if (dialog != null) {
					dialog.setTitle(R.string.gpsTitle);
					dialog.setMessage(getResources()
							.getString(R.string.gpsContenido));
					dialog.show();
				}
			} else {
				if (dialog != null) {
					dialog.setTitle(R.string.wifiTitle);
					dialog.setMessage(getResources()
							.getString(R.string.wifiContenido));
					dialog.show();
				}
			}
		} else {
			if (ul.getGPSOn()) {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();

				fillList(lv);
			} else {
				background = new Thread(ul);

				background.start();

				if (gpsON) {
					if (dialog != null) {
						dialog.setTitle(R.string.gpsTitle);
						dialog.setMessage(getResources().getString(
								R.string.gpsContenido));
						dialog.show();
					}
				} else {
					if (dialog != null) {
						dialog.setTitle(R.string.wifiTitle);
						dialog.setMessage(getResources().getString(
								R.string.wifiContenido));
						dialog.show();
					}
				}
			}

		}
	}

	/**
	 * The spinner shows at once, before a provider is chosen. It is created only when null, that
	 * is, the first time and after onDestroyView has cleared it.
	 */
	private void initLoadDialog() {
		if (dialogCancel == null)
			dialogCancel = new DialogCancel();

		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setOnCancelListener(dialogCancel);
			dialog.show();
		}
	}

	/**
	 * Only built here; show() displays it once results exist. It is not cancelable, so it closes
	 * through its buttons, which set dialogClosed.
	 */
	private void initGMapsDialog() {
		if (mapsSi == null)
			mapsSi = new MapsSi();

		if (mapsNo == null)
			mapsNo = new MapsNo();

		if (dialogMaps == null)
			dialogMaps = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.gmapsSi)
					.setMessage(R.string.gmaps)
					.setCancelable(false)
					.setPositiveButton(R.string.gmapsSi, mapsSi)
					.setNegativeButton(R.string.no, mapsNo)
					.setIcon(android.R.drawable.ic_dialog_map).create();
	}

	/**
	 * Any edit turns the action-bar spinner on; only a change that leaves the field empty turns it
	 * off.
	 */
	public class LoadOptionsListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0)
				setProgressBarGone();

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

	/**
	 * The list is cleared first so a refill does not duplicate entries. A single Location is
	 * reused for each attraction's coordinates.
	 */
	private void fillList(ListView listview) {
		userLoc = ul.getUserLocation();

		Location locRec = new Location("gps");

		vectorAtrac.clearVector();

		for (AttractionList aa : vCat)
			for (int i = 0; i < aa.getCount(); i++) {
				double[] f = bd.getLocationAtraction(aa.getAttractionItem(i)
						.getId());
				locRec.setLatitude(f[0]);
				locRec.setLongitude(f[1]);
				// Location.distanceTo returns metres. With km 2 the limit is 2000, so an
				// attraction at 1500 m is kept and one at 2300 m is dropped.
				if (userLoc.distanceTo(locRec) <= (km * METROS)) {
					double[] coordenadas = { f[0], f[1] };
					// The int cast applies to the metre distance before the division: 1234.7 m
					// becomes 1234 and is stored as 1.234 km.
					vectorAtrac
							.addResultAttractionItem(new ResultAttractionItem(
									new AttractionItem(aa.getAttractionItem(i)
											.getId(),
											aa.getAttractionItem(i).getTitulo(),
											aa.getAttractionItem(i).getIcon(),
											aa.getAttractionItem(i)
													.getCategoria(),
											coordenadas), Double.valueOf((int) userLoc
											.distanceTo(locRec) / METROS)));
				}
			}

		show(listview);
	}

	private void show(ListView lv) {
		// Sorting happens before any array is read, so list rows, suggestions and click positions
		// all follow the same order.
		vectorAtrac.sortResultAttractionList(comp);

		if (!isEmptyAttractions()) {
			clearActionBar();

			lv.setTextFilterEnabled(true);

			lv.setVerticalFadingEdgeEnabled(false);
			lv.setVerticalScrollBarEnabled(false);

			lv.setCacheColorHint(0);

			lv.setAdapter(new RowNearByResultAdapter(getActivity(),
					vectorAtrac.getResultAttractionItemTitulos(),
					vectorAtrac.getResultAttractionCategoryItemIconos(),
					vectorAtrac.getResultAttractionItemCategorias(),
					vectorAtrac.getResultAttractionItemDistancias()));

			lv.setOnItemClickListener(listenerResult);

			// Suggestions are the result titles, so a picked suggestion passes the validator's
			// exact-name lookup.
			adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_dropdown_item_1line,
					vectorAtrac.getResultAttractionItemTitulos());

			actv.setAdapter(adapter);

			// The map prompt needs the status preference on and no earlier answer.
			if (prefs.getStatus() && dialogMaps != null && !dialogClosed)
				dialogMaps.show();
		} else {
			// With no results clearActionBar is not called and the layout's empty view is shown
			// instead.
			lv.setEmptyView(linRoot.findViewById(R.id.empty_list_view));

		}

	}

	/**
	 * Sets the flag before invalidating, so the new onPrepareOptionsMenu pass sees results and
	 * shows the maps item.
	 */
	private void clearActionBar() {
		resultsOK = true;

		getSherlockActivity().invalidateOptionsMenu();
	}

	/**
	 * Latitude first, then longitude, which is the order every map bundle stores under "usuario".
	 */
	private double[] createUserLocation(double lat, double lon) {
		double[] user = { lat, lon };
		return user;
	}

	private boolean isEmptyAttractions() {
		return (vectorAtrac.getCount() == 0);
	}

	/**
	 * Same choice as openMap: OSMActivity when a local map path exists, else
	 * GoogleMapsFragmentActivity if the status preference allows it, else an error. Here the
	 * activity starts only when results exist.
	 */
	public void initParamsMaps() {
		if (bd.existsLocalMapPath()) {
			// OpenStreetMaps API

			setProgressBarVisible();

			if (!isEmptyAttractions()) {

				Bundle osmBundle = new Bundle();
				osmBundle.putIntArray("idsAttractions",
						vectorAtrac.getResultAttractionItemIDs());
				osmBundle.putStringArray("nombres",
						vectorAtrac.getResultAttractionItemTitulos());
				osmBundle.putStringArray("categorias",
						vectorAtrac.getResultAttractionItemCategorias());
				osmBundle.putDoubleArray("latitudes",
						vectorAtrac.getResultAttractionItemLatitudes());
				osmBundle.putDoubleArray("longitudes",
						vectorAtrac.getResultAttractionItemLongitudes());
				osmBundle.putDoubleArray("usuario", createUserLocation(
						userLoc.getLatitude(), userLoc.getLongitude()));
				osmBundle.putStringArray("fotos",
						vectorAtrac.getResultAttractionCategoryItemIconos());
				osmBundle.putBoolean("singleMode", false);
				osmBundle.putBoolean("muneco", true);
				// The map zoom is derived from the search radius by Utils.setZoomFromDistance.
				osmBundle.putInt("zoomLevel",
						Utils.setZoomFromDistance(km));

				Intent i = new Intent(getActivity(), OSMActivity.class);
				i.putExtras(osmBundle);
				getActivity().startActivity(i);
			}
		} else {
			if (prefs.getStatus()) {
				// Google Maps API

				setProgressBarVisible();

				if (!isEmptyAttractions()) {

					Bundle mapsBundle = new Bundle();
					mapsBundle.putIntArray("idsAttractions",
							vectorAtrac.getResultAttractionItemIDs());
					mapsBundle.putStringArray("nombres",
							vectorAtrac.getResultAttractionItemTitulos());
					mapsBundle.putStringArray("categorias",
							vectorAtrac.getResultAttractionItemCategorias());
					mapsBundle.putDoubleArray("latitudes",
							vectorAtrac.getResultAttractionItemLatitudes());
					mapsBundle.putDoubleArray("longitudes",
							vectorAtrac.getResultAttractionItemLongitudes());
					mapsBundle.putDoubleArray("usuario", createUserLocation(
							userLoc.getLatitude(), userLoc.getLongitude()));
					mapsBundle.putStringArray("fotos",
							vectorAtrac.getResultAttractionCategoryItemIconos());
					mapsBundle.putBoolean("singleMode", false);
					mapsBundle.putBoolean("muneco", true);
					mapsBundle.putInt("zoomLevel",
							Utils.setZoomFromDistance(km));

					Intent i = new Intent(getActivity(),
							GoogleMapsFragmentActivity.class);
					i.putExtras(mapsBundle);
					getActivity().startActivity(i);
				}
			} else
				prefs.messageError();
		}
	}

	/**
	 * The detail screen receives only the attraction's id and title.
	 */
	public void loadAttraction(AttractionItem attraction) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", attraction.getId());
		bundle.putString("titulo", attraction.getTitulo());

		Intent intent = new Intent(getActivity(),
				AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		getActivity().startActivity(intent);
	}

	/**
	 * The adapter was built from vectorAtrac's sorted arrays, so the clicked position indexes
	 * vectorAtrac directly.
	 */
	public class ListNearByResultListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			setProgressBarVisible();

			loadAttraction(vectorAtrac.getResultAttractionItem(position).getAttraction());
		}
	}

	/**
	 * Cleanup runs first, then a back key is passed to the activity's onKeyDown with a null event,
	 * so leaving follows the activity's own back handling.
	 */
	private void finish() {
		cleanNearByDetailFragment();

		getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}

	/**
	 * Calls openMap, which picks OSM or Google Maps. It reads userLoc, which fillList sets, and
	 * the maps item that leads here stays hidden until results exist.
	 */
	public void loadGoogleMapsData() {
		openMap(vectorAtrac.getResultAttractionItemLatitudes(),
				vectorAtrac.getResultAttractionItemLongitudes(),
				createUserLocation(userLoc.getLatitude(), userLoc.getLongitude()),
				vectorAtrac.getResultAttractionCategoryItemIconos(),
				vectorAtrac.getResultAttractionItemTitulos(),
				vectorAtrac.getResultAttractionItemCategorias(),
				vectorAtrac.getResultAttractionItemIDs(), true, km);
	}

	/**
	 * Uses the same map choice as initParamsMaps but does not check whether the result arrays are
	 * empty.
	 */
	private void openMap(double[] lat, double[] lon, double[] users,
			String[] logos, String[] names, String[] descs, int[] ids,
			boolean showMan, float km) {

		if (bd.existsLocalMapPath())
			loadOSMaps(lat, lon, users, logos, names, descs, ids, showMan, km);
		else {
			if (prefs.getStatus())
				loadGoogleMaps(lat, lon, users, logos, names, descs, ids,
						showMan, km);
			else
				prefs.messageError();
		}
	}

	/**
	 * Builds the same bundle as loadOSMaps; only the target activity differs. singleMode is false
	 * and muneco follows showMan.
	 */
	private void loadGoogleMaps(double[] lat, double[] lon, double[] users,
			String[] logos, String[] names, String[] descs, int[] ids,
			boolean showMan, float km) {
		Bundle mapsBundle = new Bundle();
		mapsBundle.putIntArray("idsAttractions", ids);
		mapsBundle.putStringArray("nombres", names);
		mapsBundle.putStringArray("categorias", descs);
		mapsBundle.putDoubleArray("latitudes", lat);
		mapsBundle.putDoubleArray("longitudes", lon);
		mapsBundle.putDoubleArray("usuario", users);
		mapsBundle.putStringArray("fotos", logos);
		mapsBundle.putBoolean("singleMode", false);
		mapsBundle.putBoolean("muneco", showMan);
		mapsBundle.putInt("zoomLevel", Utils.setZoomFromDistance(km));

		Intent i = new Intent(getActivity(), GoogleMapsFragmentActivity.class);
		i.putExtras(mapsBundle);
		getActivity().startActivity(i);
	}

	private void loadOSMaps(double[] lat, double[] lon, double[] users,
			String[] logos, String[] names, String[] descs, int[] ids,
			boolean showMan, float km) {
		Bundle mapsBundle = new Bundle();
		mapsBundle.putIntArray("idsAttractions", ids);
		mapsBundle.putStringArray("nombres", names);
		mapsBundle.putStringArray("categorias", descs);
		mapsBundle.putDoubleArray("latitudes", lat);
		mapsBundle.putDoubleArray("longitudes", lon);
		mapsBundle.putDoubleArray("usuario", users);
		mapsBundle.putStringArray("fotos", logos);
		mapsBundle.putBoolean("singleMode", false);
		mapsBundle.putBoolean("muneco", showMan);
		mapsBundle.putInt("zoomLevel", Utils.setZoomFromDistance(km));

		Intent i = new Intent(getActivity(), OSMActivity.class);
		i.putExtras(mapsBundle);
		getActivity().startActivity(i);
	}

	/**
	 * After a suggestion is picked, the field holds its title. A title that passes the validator
	 * is found by the same lookup, so index cannot be -1 when it is used. The field is cleared
	 * before the detail screen opens.
	 */
	public class AutoCompleteListenerListener implements
			AdapterView.OnItemClickListener {
		private String nombre;

		private int index;

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			setProgressBarVisible();

			nombre = actv.getText().toString();

			if (actv.getValidator().isValid(nombre)) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

				index = vectorAtrac.getPositionResultAttractionByName(nombre);

				actv.setText("");

				loadAttraction(vectorAtrac.getResultAttractionItem(index).getAttraction());
			}
		}
	}

	/**
	 * Handles any editor action from the keyboard. The typed text must match a title exactly. It
	 * always returns true, consuming the action even when nothing matches.
	 */
	public class AutoCompleteSelectedListener implements
			TextView.OnEditorActionListener {
		private String nombre;

		private int index;

		public boolean onEditorAction(TextView exampleView, int actionId,
				KeyEvent event) {

			setProgressBarVisible();

			nombre = exampleView.getText().toString();

			if (actv.getValidator().isValid(nombre)) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

				index = vectorAtrac.getPositionResultAttractionByName(nombre);

				actv.setText("");

				loadAttraction(vectorAtrac.getResultAttractionItem(index).getAttraction());
			}

			return true;
		}
	}

	/**
	 * Checks the title of the row at the clicked position, then opens that same position.
	 */
	public class AttractionListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			setProgressBarVisible();

			if (actv.getValidator().isValid(
					vectorAtrac.getResultAttractionItem(position).getAttraction()
							.getTitulo())) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);

				actv.setText("");

				loadAttraction(vectorAtrac.getResultAttractionItem(position)
						.getAttraction());
			}
		}
	}

	/**
	 * isValid accepts only an exact title, and fixText looks the text up ignoring case. Typing
	 * "museo" when a result is "Museo" gives back "Museo"; no match, or no results at all, returns
	 * an empty string.
	 */
	public class ValidatorListener implements AutoCompleteTextView.Validator {
		private int index;

		@Override
		public boolean isValid(CharSequence text) {
			boolean result = false;

			if (vectorAtrac != null) {
				index = vectorAtrac
						.getPositionResultAttractionByName(text.toString());

				result = (index != -1);
			}

			return result;
		}

		@Override
		public CharSequence fixText(CharSequence invalidText) {
			if (vectorAtrac != null) {
				index = vectorAtrac
						.getPositionResultAttractionByNameIgnoreCase(invalidText
								.toString());

				if (index != -1)
					return vectorAtrac.getResultAttractionItem(index).getAttraction().getTitulo();
			}

			return "";
		}
	}

	/**
	 * isShown is also false when an ancestor is hidden, in which case the bar is set VISIBLE.
	 */
	public void toogleSearchBar() {
		if (searchBar != null) {
			if (searchBar.isShown())
				searchBar.setVisibility(View.GONE);
			else
				searchBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts only when the host is a SlidingMenuFragmentActivity; any other host ignores the
	 * fragment.
	 */
	private void addFragment(Fragment fragment) {
		FragmentActivity fa = getSherlockActivity();

		if (fa instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) fa;

			fca.addContent(fragment);
		}
	}

	@Override
	public void onDestroyView() {
		// The dialogs belong to the current activity, so they are released here and created
		// again in onActivityCreated.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (dialogMaps != null) {
			dialogMaps.dismiss();
			dialogMaps = null;
		}

		super.onDestroyView();
	}

	/**
	 * Also reached after finish has already cleaned up; the null checks in
	 * cleanNearByDetailFragment make a second pass harmless.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		cleanNearByDetailFragment();
	}

	/**
	 * Location listeners are removed before ul is dropped, and the category lists are cleared
	 * before vCat is dropped. Nulling paramIdsCat and paramDistance makes onActivityCreated skip
	 * setup afterwards.
	 */
	public void cleanNearByDetailFragment() {
		if (ul != null) {
			ul.removeGPSListener();
			ul.removeWIFIListener();
			ul = null;
		}

		bd = null;

		prefs = null;

		idioma = null;

		listenerResult = null;

		if (lv != null) {
			lv.setAdapter(null);
			lv = null;
		}

		if (vectorAtrac != null) {
			vectorAtrac.cleanVector();
			vectorAtrac = null;
		}

		comp = null;

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (vCat != null) {
			for (int i = 0; i < vCat.size(); i++)
				vCat.elementAt(i).cleanList();

			vCat = null;
		}

		handler = null;

		background = null;

		dialogCancel = null;

		mapsSi = null;

		mapsNo = null;

		if (dialogMaps != null) {
			dialogMaps.cancel();
			dialogMaps = null;
		}

		userLoc = null;

		listenerAutoComplete = null;

		editorListener = null;

		validatorListener = null;

		adapter = null;

		actv = null;

		linRoot = null;

		paramIdsCat = null;

		paramDistance = null;

		searchBar = null;

		title = null;
	}
	
	/**
	 * The activity check matters because these helpers run from callbacks that may arrive while
	 * the fragment is detached.
	 */
	private void setProgressBarVisible() {
		if (getSherlockActivity() != null)
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(true);
	}

	private void setProgressBarGone() {
		if (getSherlockActivity() != null)
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Nothing resumes here; the search restarts only from onActivityCreated.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
