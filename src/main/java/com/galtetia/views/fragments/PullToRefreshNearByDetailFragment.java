/*
 * Locates the user through a UserLocation runnable on a background thread, then asks a web service
 * for attractions within the given distance in the given categories and shows them in a
 * pull-to-refresh list with an autocomplete search bar. Setup runs in onActivityCreated: initData
 * binds views and listeners, initLoadDialog shows a spinner, initGMapsDialog prepares the map
 * offer, and startSearch picks GPS or network and starts the lookup. The handler given to
 * UserLocation closes the wait and calls fillList, which runs GetDataTask; its response is parsed
 * by getNearByResultsResponse into nbAttJSON, which then feeds the list, the autocomplete adapter,
 * the cache and the map launchers. The listeners, the validator and the map code all read that
 * shared nbAttJSON, and cleanNearByDetailFragment drops every reference on finish or destroy.
 */
package com.galtetia.views.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.adapters.RowNearByResultPullToRefreshAdapter;
import com.galtetia.api.model.NearByAttractionJSON;
import com.galtetia.api.model.NearByAttractionsJSON;
import com.galtetia.api.model.NearByAttractionsParserJSON;
import com.galtetia.cache.NearByDetailCache;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.handlechanges.HandlerDialog;
import com.galtetia.makeapp.R;
import com.galtetia.maps.UserLocation;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.OSMActivity;
import com.galtetia.webservices.WSHttp;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.markupartist.android.widget.PullToRefreshListView;

public class PullToRefreshNearByDetailFragment extends SherlockListFragment {
    private aGuideDatabase bd;
    private Preferences prefs;
    /**
     * Last parsed response, replaced on each successful parse and null before the first one and
     * after cleanup; the list, search, validator and map code all index into it.
     */
    private NearByAttractionsJSON nbAttJSON;
    private String idioma, title;

    /**
     * Category ids taken from the arguments; GetDataTask joins them with commas and reads the last
     * element, so it needs at least one id.
     */
    private int[] paramIdsCat;
    /**
     * Distance exactly as passed in; sent unchanged to the web service and parsed into km by
     * initData.
     */
    private String paramDistance;
    /**
     * Same distance as a float, used only to pick the map zoom level.
     */
    private float km;

    private ListNearByResultListener listenerResult;
    private RowNearByResultPullToRefreshAdapter rowNearByResult;
    private AutoCompleteListenerListener listenerAutoComplete;
    private AutoCompleteSelectedListener editorListener;
    private ValidatorListener validatorListener;
    private ArrayAdapter<String> adapter;

    /**
     * Thread running ul; kept so a retained instance can tell whether a lookup was already
     * started.
     */
    private Thread background;
    private ProgressDialog dialog;
    private PullToRefreshListView pTRlistView;
    private HandlerDialog handler;
    /**
     * Location snapshot taken in fillList; used for the request and as the user marker passed to
     * the maps.
     */
    private Location userLoc;

    private DialogCancel dialogCancel;
    private MapsSi mapsSi;
    private MapsNo mapsNo;
    private Dialog dialogMaps;

    private AutoCompleteTextView actv;

    private UserLocation ul;
    /**
     * Current request; any earlier one is cancelled before a new one is assigned, so only the
     * newest response reaches the list.
     */
    private GetDataTask loader;

    private LinearLayout searchBar;
    private LinearLayout linRoot;

    /**
     * Set to true only by clearActionBar once a response parses; until then onPrepareOptionsMenu
     * hides the maps item.
     */
    private boolean resultsOK;
    /**
     * Set by either button of the maps dialog, so loadData offers the map at most once even across
     * pull-to-refresh reloads.
     */
    private boolean dialogClosed;

    /**
     * Packs the ids and distance into the arguments that onCreate reads back. The distance must
     * parse as a float in initData, e.g. "2.5" becomes 2.5f; text that is not a number makes
     * Float.parseFloat throw.
     */
    public static PullToRefreshNearByDetailFragment newInstance(int[] index,
            String distancia) {
        PullToRefreshNearByDetailFragment fragment = new PullToRefreshNearByDetailFragment();

        Bundle args = new Bundle();
        args.putIntArray("paramIdsCat", index);
        args.putString("paramDistance", distancia);
        fragment.setArguments(args);
        return fragment;
    }

    public PullToRefreshNearByDetailFragment() {
        super();
        // Retained across configuration changes, so ul, handler and background
        // outlive a rotation. The null checks in startSearch, initLoadDialog and initGMapsDialog
        // reuse them instead of starting a second lookup or stacking dialogs.
        setRetainInstance(true);
        // Null parameters make onActivityCreated skip setup until onCreate has read the arguments.
        paramIdsCat = null;
        paramDistance = null;
        resultsOK = false;
        dialogClosed = false;
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the ids become an empty array and the distance an empty string;
        // Float.parseFloat("") throws in initData, and GetDataTask would index element -1 of an
        // empty array.
        paramIdsCat = (getArguments() != null ? getArguments().getIntArray(
                "paramIdsCat") : new int[0]);
        paramDistance = (getArguments() != null ? getArguments().getString(
                "paramDistance") : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with no parent, so the root's layout params are not resolved against container;
        // the view is kept in linRoot for later lookups of the list, search bar and empty text.
        linRoot = (LinearLayout) inflater
                .inflate(R.layout.new_pull_to_refresh_near_by_detail,
                        null);

        return linRoot;
    }

    /**
     * Search toggles the search bar, maps opens the results on a map, and the back item cleans up
     * and leaves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.search:
            toogleSearchBar();
            return true;
        case R.id.maps:
            loadGoogleMapsData();
            return true;
        case R.id.atras:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the menu from scratch on each call. The maps item is hidden while maps are disabled
     * in preferences or no results have parsed yet, but only once initData has set prefs;
     * clearActionBar invalidates the menu so this runs again after results arrive.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getSherlockActivity().getSupportMenuInflater().inflate(
                R.menu.abs_menu_near_by_detail, menu);
        if (prefs != null) {
            if (!prefs.getMapsEnable()
                    || !resultsOK) {
                if (menu.findItem(R.id.maps) != null)
                    menu.findItem(R.id.maps).setVisible(false);
            }
        }
        // Title is set again here because the activity may have shown another fragment's title in
        // between.
        getActivity().setTitle(title);
        getSherlockActivity().getSupportActionBar().setIcon(
                R.drawable.ic_drawer);
    }

    /**
     * After a rotation the retained instance runs this again with a new view: initData rebinds to
     * it, initLoadDialog builds a new spinner because onDestroyView dropped the old one, and
     * startSearch reuses the existing handler and ul.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Wires every view and listener to the freshly inflated layout; it must run before
     * startSearch, which needs prefs, and before any response, which needs pTRlistView and actv.
     */
    private void initData(LinearLayout linRoot) {
        bd = aGuideDatabase.getInstance(this.getActivity());
        prefs = Preferences.getInstance(getActivity());

        idioma = prefs.getDefaultLanguage();

        // Title comes from the database menu entry for the current language, with the string
        // resource as fallback when none is stored.
        title = bd.getTitleFromMenuItem("near_by", idioma);
        if (title == null)
            title = getResources().getString(R.string.menu4);
        getActivity().setTitle(title);

        km = Float.parseFloat(paramDistance);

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
        // Only drives the progress indicator; filtering itself comes from the adapter loadData
        // sets on actv.
        actv.addTextChangedListener(new LoadOptionsListener());

        searchBar = (LinearLayout) linRoot
                .findViewById(R.id.search_bar_layout_near_by_detail);

        pTRlistView = (PullToRefreshListView) linRoot
                .findViewById(android.R.id.list);
        pTRlistView.setVerticalFadingEdgeEnabled(false);
        // A zero, i.e. transparent, cache color hint keeps the layout background visible while the
        // list scrolls.
        pTRlistView.setCacheColorHint(0);
        pTRlistView.setVerticalScrollBarEnabled(false);

        pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
        pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
        pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
        pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);

        pTRlistView.setOnItemClickListener(listenerResult);
        // A pull starts a new request only once a location fix exists, cancelling any request
        // still running and using ul's current location rather than the userLoc snapshot.
        pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (ul != null && ul.getGPSOn()) {
                    if (loader != null) {
                        loader.cancel(true);
                    }
                    loader = new GetDataTask(ul.getUserLocation(),
                            paramDistance);
                    loader.execute();
                }
            }
        });
    }

    /**
     * Chooses the location source: GPS when both ul and ARLocationManager report GPS on; network
     * when Wi-Fi and the preferences status are on and ARLocationManager's GPS is off. The third
     * branch is reached when ARLocationManager has GPS on but ul does not; it switches
     * ARLocationManager to network for the start of the lookup and then back to GPS. With no
     * usable source it reports the error and leaves.
     */
    private void startSearch() {
        if (handler == null) {
            // Created once and kept by the retained instance, so a rotation reuses the same
            // handler that ul already holds.
            handler = new HandlerDialog() {
                @Override
                public void handleMessage(Message msg) {
                    // Any message ends the wait, including the one DialogCancel sends when the
                    // user cancels the spinner: the timer is removed, then the list is filled if a
                    // fix was found, otherwise the fragment leaves.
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

        // After a rotation the dialog is a new instance, so the handler is pointed at it and at
        // the new list view.
        if (dialog != null) {
            handler.setDialog(dialog);
            handler.setListView(pTRlistView);
        }

        // Created once with the handler; later calls reuse the same instance and its fix.
        if (ul == null)
            ul = new UserLocation(getActivity(), handler);
        if (ul.GPSEnabled()
                && ARLocationManager.getInstance(getActivity())
                        .isGPSEnabled()) {
            initThread(ul, true);
        } else if (ul.WIFIEnabled()
                && prefs.getStatus()
                && !ARLocationManager.getInstance(
                        getActivity()).isGPSEnabled()) {
            initThread(ul, false);
        } else if (ul.WIFIEnabled()
                && prefs.getStatus()) {
            ARLocationManager.getInstance(getActivity())
                    .setNetworkEnabled();
            initThread(ul, false);
            ARLocationManager.getInstance(getActivity())
                    .setGPSEnabled();
        } else {
            if (dialog != null)
                dialog.dismiss();
            prefs.messageError();
            finish();
        }
    }

    /**
     * The flag only selects the spinner text: true shows the GPS title and message, false the
     * Wi-Fi ones. The first call starts the lookup thread; on a later call, such as after a
     * rotation, an existing fix skips the lookup and fills the list at once, while a missing fix
     * starts a fresh thread on the same ul.
     */
    private void initThread(UserLocation ul, boolean turnoff) {
        if (background == null) {
            background = new Thread(ul);
            background.start();

            if (turnoff) {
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
        } else {
            if (ul.getGPSOn()) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                fillList(pTRlistView);
            } else {
                background = new Thread(ul);
                background.start();

                if (turnoff) {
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
     * The spinner is shown at once with no text; initThread sets its title and message once the
     * source is known. Cancelling it goes through DialogCancel, which ends the wait through the
     * handler.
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
     * Built here but not shown; loadData shows it when a non-empty result arrives. Cancelable is
     * false, so only its two buttons close it.
     */
    private void initGMapsDialog() {
        if (mapsSi == null)
            mapsSi = new MapsSi();
        if (mapsNo == null)
            mapsNo = new MapsNo();
        if (dialogMaps == null) {
            dialogMaps = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.gmapsSi).setMessage(R.string.gmaps)
                    .setCancelable(false)
                    .setPositiveButton(R.string.gmapsSi, mapsSi)
                    .setNegativeButton(R.string.no, mapsNo)
                    .setIcon(android.R.drawable.ic_dialog_map).create();
        }
    }

    /**
     * Stores the current fix for the request and the maps. When the preferences status is off no
     * request is made; the refresh header is reset, the empty view reads no results, and the
     * progress indicator is hidden.
     */
    private void fillList(ListView listview) {
        userLoc = ul.getUserLocation();
        if (prefs.getStatus()) {
            loadDataFromWS();
        } else {
            Toast.makeText(getActivity(), R.string.notification_list_error,
                    Toast.LENGTH_LONG).show();
            if (pTRlistView != null)
                pTRlistView.onRefreshComplete();
            if (linRoot != null) {
                TextView textView = (TextView) linRoot
                        .findViewById(android.R.id.empty);
                textView.setText(R.string.no_results);
            }
            setProgressBarGone();
        }
    }

    /**
     * Enables the maps menu item by recording that results exist and forcing onPrepareOptionsMenu
     * to run again.
     */
    private void clearActionBar() {
        resultsOK = true;
        getSherlockActivity().invalidateOptionsMenu();
    }

    /**
     * Location and distance are captured at construction, so a request always uses the fix from
     * when it was created even if the user moves.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        private Location userLocation;
        private String dist;

        public GetDataTask(Location location, String dist) {
            this.userLocation = location;
            this.dist = dist;
        }

        @Override
        protected void onPreExecute() {
            setProgressBarVisible();
        }

        /**
         * prefs may already be nulled by cleanup when this runs, hence the fresh Preferences
         * fallback. Ids {3, 7, 12} become "3,7,12" and a single id {5} becomes "5"; the location
         * becomes "latitude,longitude". Returns null when the status is off, the task is cancelled
         * or ul is gone, or when the call throws.
         */
        @Override
        protected String doInBackground(Void... params) {
            Preferences localPrefs = prefs;
            if (localPrefs == null)
                localPrefs = Preferences.getInstance(getActivity());
            String resp = null;
            if (localPrefs.getStatus() && !isCancelled()) {
                try {
                    if (ul != null) {
                        String latLonValue = userLocation.getLatitude()
                                + "," + userLocation.getLongitude();
                        String categoriesIds = "";
                        // Appends every id but the last with a trailing comma, so the last one is
                        // added alone after the loop.
                        for (int i = 0; i < paramIdsCat.length - 1; i++) {
                            categoriesIds += paramIdsCat[i] + ",";
                        }
                        categoriesIds += paramIdsCat[paramIdsCat.length - 1];
                        resp = WSHttp.getNearByAttractionsDetailJSON(
                                localPrefs.getIdGuide(),
                                localPrefs.getDefaultLanguage(), latLonValue, dist,
                                categoriesIds);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return resp;
        }

        /**
         * A cancelled task changes nothing; otherwise a null result only shows an error toast and
         * a non-null one is parsed. Both cases reset the refresh header and hide the progress
         * indicator.
         */
        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled()) {
                if (result == null) {
                    Toast.makeText(getActivity(),
                            R.string.notification_list_error,
                            Toast.LENGTH_LONG).show();
                } else {
                    getNearByResultsResponse(result);
                }
                if (pTRlistView != null)
                    pTRlistView.onRefreshComplete();
                setProgressBarGone();
                super.onPostExecute(result);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancellation, so the UI state
         * onPostExecute would reset is reset here.
         */
        @Override
        protected void onCancelled() {
            if (pTRlistView != null)
                pTRlistView.onRefreshComplete();
            setProgressBarGone();
        }
    }

    /**
     * Two-element array, latitude then longitude, passed as the "usuario" extra to the map
     * screens.
     */
    private double[] createUserLocation(double lati, double longi) {
        double[] user = { lati, longi };
        return user;
    }

    /**
     * True when nothing has parsed or the parsed list has zero entries.
     */
    private boolean isEmptyAttractions() {
        return nbAttJSON == null || (nbAttJSON.getCount() == 0);
    }

    /**
     * Used by the maps dialog's yes button. An offline map path selects the OSM screen; otherwise
     * the Google Maps screen is used while the preferences status is on, and with neither an error
     * message is shown. Both branches launch only when there are attractions, with the same extras
     * loadOSMaps and loadGoogleMaps build.
     */
    public void initParamsMaps() {
        if (nbAttJSON != null) {
            if (bd.existsLocalMapPath()) {
                setProgressBarVisible();
                if (!isEmptyAttractions()) {
                    Bundle osmBundle = new Bundle();
                    osmBundle.putIntArray("idsAttractions",
                            nbAttJSON.getNearByAttractionItemIDs());
                    osmBundle.putStringArray("nombres",
                            nbAttJSON.getNearByAttractionItemNames());
                    osmBundle.putStringArray("categorias",
                            nbAttJSON.getNearByAttractionItemCategories());
                    osmBundle.putDoubleArray("latitudes",
                            nbAttJSON.getNearByAttractionItemLatitudes());
                    osmBundle.putDoubleArray("longitudes",
                            nbAttJSON.getNearByAttractionItemLongitudes());
                    osmBundle.putDoubleArray(
                            "usuario",
                            createUserLocation(userLoc.getLatitude(),
                                    userLoc.getLongitude()));
                    osmBundle.putStringArray("fotos",
                            nbAttJSON.getNearByAttractionItemUrlIcons());
                    osmBundle.putBoolean("singleMode", false);
                    osmBundle.putBoolean("muneco", true);
                    // Zoom follows the search radius, so a wider search opens a map zoomed to fit
                    // it.
                    osmBundle.putInt("zoomLevel", Utils.setZoomFromDistance(km));
                    Intent osmIntent = new Intent(getActivity(),
                            OSMActivity.class);
                    osmIntent.putExtras(osmBundle);
                    getActivity().startActivity(osmIntent);
                }
            } else if (prefs.getStatus()) {
                setProgressBarVisible();
                if (!isEmptyAttractions()) {
                    Bundle mapsBundle = new Bundle();
                    mapsBundle.putIntArray("idsAttractions",
                            nbAttJSON.getNearByAttractionItemIDs());
                    mapsBundle.putStringArray("nombres",
                            nbAttJSON.getNearByAttractionItemNames());
                    mapsBundle.putStringArray("categorias",
                            nbAttJSON.getNearByAttractionItemCategories());
                    mapsBundle.putDoubleArray("latitudes",
                            nbAttJSON.getNearByAttractionItemLatitudes());
                    mapsBundle.putDoubleArray("longitudes",
                            nbAttJSON.getNearByAttractionItemLongitudes());
                    mapsBundle.putDoubleArray(
                            "usuario",
                            createUserLocation(userLoc.getLatitude(),
                                    userLoc.getLongitude()));
                    mapsBundle.putStringArray("fotos",
                            nbAttJSON.getNearByAttractionItemUrlIcons());
                    mapsBundle.putBoolean("singleMode", false);
                    mapsBundle.putBoolean("muneco", true);
                    mapsBundle.putInt("zoomLevel", Utils.setZoomFromDistance(km));
                    Intent mapsIntent = new Intent(getActivity(),
                            GoogleMapsFragmentActivity.class);
                    mapsIntent.putExtras(mapsBundle);
                    getActivity().startActivity(mapsIntent);
                }
            } else {
                prefs.messageError();
            }
        }
    }

    /**
     * Opens the detail screen for one attraction, passing only its id and name.
     */
    public void loadAttraction(NearByAttractionJSON nbAttButton) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", nbAttButton.getAttJSON().getId());
        bundle.putString("titulo", nbAttButton.getAttJSON().getName());
        Intent detail = new Intent(getActivity(),
                AttractionDetailFragmentActivity.class);
        detail.putExtras(bundle);
        getActivity().startActivity(detail);
    }

    /**
     * Cleans up first, then hands a back key press to the activity so the activity decides what
     * leaving looks like; the key event is passed as null.
     */
    private void finish() {
        cleanNearByDetailFragment();
        getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Attached to the result list in initData. Subtracting one maps a list position to a result
     * index, so position 3 opens entry 2, while position 0 is kept at 0. The entry opens only if
     * the validator finds its exact name in nbAttJSON.
     */
    public class ListNearByResultListener implements
            AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            setProgressBarVisible();
            // the pull-to-refresh header takes the first list position
            int posFix = pos;
            posFix -= 1;
            if (pos == 0)
                posFix = pos;
            if (nbAttJSON != null && actv != null) {
                if (actv.getValidator().isValid(
                        nbAttJSON.getNearByAttractionItem(posFix).getAttJSON()
                                .getName())) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
                    actv.setText("");
                    loadAttraction(nbAttJSON.getNearByAttractionItem(posFix));
                }
            }
        }

    }

    /**
     * Handles the maps menu item. It goes through openMap, which chooses OSM or Google Maps, and
     * it sets the user marker flag to true.
     */
    public void loadGoogleMapsData() {
        if (nbAttJSON != null) {
            openMap(nbAttJSON.getNearByAttractionItemLatitudes(),
                    nbAttJSON.getNearByAttractionItemLongitudes(),
                    createUserLocation(userLoc.getLatitude(),
                            userLoc.getLongitude()),
                    nbAttJSON.getNearByAttractionItemUrlIcons(),
                    nbAttJSON.getNearByAttractionItemNames(),
                    nbAttJSON.getNearByAttractionItemCategories(),
                    nbAttJSON.getNearByAttractionItemIDs(), true, km);
        }
    }

    /**
     * An offline map path wins over Google Maps; Google Maps needs the preferences status on, and
     * otherwise an error message is shown.
     */
    private void openMap(double[] lati, double[] longi, double[] user,
            String[] fotos, String[] nombres, String[] categorias, int[] ids,
            boolean muneco, float kms) {
        if (bd.existsLocalMapPath()) {
            loadOSMaps(lati, longi, user, fotos, nombres, categorias, ids,
                    muneco, kms);
        } else if (prefs.getStatus()) {
            loadGoogleMaps(lati, longi, user, fotos, nombres, categorias, ids,
                    muneco, kms);
        } else {
            prefs.messageError();
        }
    }

    /**
     * Same extras as loadOSMaps; only the target activity differs.
     */
    private void loadGoogleMaps(double[] lati, double[] longi, double[] user,
            String[] fotos, String[] nombres, String[] categorias, int[] ids,
            boolean muneco, float kms) {
        Bundle mapsBundle = new Bundle();
        mapsBundle.putIntArray("idsAttractions", ids);
        mapsBundle.putStringArray("nombres", nombres);
        mapsBundle.putStringArray("categorias", categorias);
        mapsBundle.putDoubleArray("latitudes", lati);
        mapsBundle.putDoubleArray("longitudes", longi);
        mapsBundle.putDoubleArray("usuario", user);
        mapsBundle.putStringArray("fotos", fotos);
        mapsBundle.putBoolean("singleMode", false);
        mapsBundle.putBoolean("muneco", muneco);
        mapsBundle.putInt("zoomLevel", Utils.setZoomFromDistance(kms));
        Intent mapsIntent = new Intent(getActivity(),
                GoogleMapsFragmentActivity.class);
        mapsIntent.putExtras(mapsBundle);
        getActivity().startActivity(mapsIntent);
    }

    /**
     * Same extras as loadGoogleMaps but opens the OSM screen, which works from the offline map
     * path.
     */
    private void loadOSMaps(double[] lati, double[] longi, double[] user,
            String[] fotos, String[] nombres, String[] categorias, int[] ids,
            boolean muneco, float kms) {
        Bundle mapsBundle = new Bundle();
        mapsBundle.putIntArray("idsAttractions", ids);
        mapsBundle.putStringArray("nombres", nombres);
        mapsBundle.putStringArray("categorias", categorias);
        mapsBundle.putDoubleArray("latitudes", lati);
        mapsBundle.putDoubleArray("longitudes", longi);
        mapsBundle.putDoubleArray("usuario", user);
        mapsBundle.putStringArray("fotos", fotos);
        mapsBundle.putBoolean("singleMode", false);
        mapsBundle.putBoolean("muneco", muneco);
        mapsBundle.putInt("zoomLevel", Utils.setZoomFromDistance(kms));
        Intent osmMapsIntent = new Intent(getActivity(), OSMActivity.class);
        osmMapsIntent.putExtras(mapsBundle);
        getActivity().startActivity(osmMapsIntent);
    }

    /**
     * Text is valid only when an attraction has exactly that name. fixText swaps in the properly
     * cased name of a case-insensitive match, so "plaza mayor" becomes "Plaza Mayor" when that
     * attraction exists, and anything unmatched becomes an empty string. Without a parsed list,
     * all text is invalid.
     */
    public class ValidatorListener implements AutoCompleteTextView.Validator {
        private int index;

        @Override
        public boolean isValid(CharSequence text) {
            boolean contiene = false;
            if (nbAttJSON != null) {
                index = nbAttJSON.getPositionAttractionByName(text.toString());
                if (index != -1)
                    contiene = true;
            }
            return contiene;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            if (nbAttJSON != null) {
                index = nbAttJSON
                        .getPositionAttractionByNameIgnoreCase(invalidText
                                .toString());
                if (index != -1) {
                    return nbAttJSON.getNearByAttractionItem(index)
                            .getAttJSON().getName();
                }
            }
            return "";
        }
    }

    /**
     * Picking a suggestion fills actv with its text, so the attraction is looked up by that name
     * rather than by the dropdown position, which changes as the adapter filters.
     */
    public class AutoCompleteListenerListener implements
            AdapterView.OnItemClickListener {
        private String nombre;
        private int index;

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            setProgressBarVisible();
            if (nbAttJSON != null && actv != null) {
                nombre = actv.getText().toString();
                if (actv.getValidator().isValid(nombre)) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
                    index = nbAttJSON.getPositionAttractionByName(nombre);
                    actv.setText("");
                    loadAttraction(nbAttJSON.getNearByAttractionItem(index));
                }
            }
        }
    }

    /**
     * The progress indicator is shown on every editor action; the attraction opens only when the
     * typed text names one exactly. Returning true consumes the action either way.
     */
    public class AutoCompleteSelectedListener implements
            TextView.OnEditorActionListener {
        private String nombre;
        private int index;

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            setProgressBarVisible();
            if (nbAttJSON != null && actv != null) {
                nombre = v.getText().toString();
                if (actv.getValidator().isValid(nombre)) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
                    index = nbAttJSON.getPositionAttractionByName(nombre);
                    actv.setText("");
                    loadAttraction(nbAttJSON.getNearByAttractionItem(index));
                }
            }
            return true;
        }

    }

    /**
     * isShown also checks the parents, so a bar inside a hidden parent is made visible rather than
     * hidden.
     */
    public void toogleSearchBar() {
        if (searchBar != null) {
            if (searchBar.isShown()) {
                searchBar.setVisibility(LinearLayout.GONE);
            } else {
                searchBar.setVisibility(LinearLayout.VISIBLE);
            }
        }
    }

    /**
     * Adds the fragment only when the host is SlidingMenuFragmentActivity; any other host ignores
     * the request.
     */
    private void addFragment(Fragment frag) {
        FragmentActivity fragmentActivity = getSherlockActivity();
        if (fragmentActivity instanceof SlidingMenuFragmentActivity) {
            SlidingMenuFragmentActivity mainActivity = (SlidingMenuFragmentActivity) fragmentActivity;
            mainActivity.addContent(frag);
        }

    }

    /**
     * Marks the offer as answered so loadData does not show it again, then opens the map.
     */
    public class MapsSi implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialogClosed = true;
            initParamsMaps();
        }
    }

    /**
     * Closes the offer and marks it answered, so later reloads do not ask again.
     */
    public class MapsNo implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (dialogMaps != null)
                dialogMaps.cancel();
            dialogClosed = true;
        }

    }

    /**
     * Cancelling the spinner sends the handler the same message that ends a lookup, so the user
     * can stop waiting; the handler then shows results if a fix exists, otherwise it leaves.
     */
    public class DialogCancel implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (handler != null)
                handler.sendEmptyMessage(0);
        }
    }

    /**
     * Same position fix and name check as ListNearByResultListener.
     */
    public class AttractionListener implements
            AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            setProgressBarVisible();
            // the pull-to-refresh header takes the first list position
            int posFix = pos;
            posFix -= 1;
            if (pos == 0)
                posFix = pos;
            if (nbAttJSON != null && actv != null) {
                if (actv.getValidator().isValid(
                        nbAttJSON.getNearByAttractionItem(posFix).getAttJSON()
                                .getName())) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
                    actv.setText("");
                    loadAttraction(nbAttJSON.getNearByAttractionItem(posFix));
                }
            }
        }
    }

    /**
     * Both dialogs belong to the activity that is going away, so they are dismissed to avoid
     * leaking its window and nulled so the next onActivityCreated builds them against the new
     * activity.
     */
    @Override
    public void onDestroyView() {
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanNearByDetailFragment();
    }

    /**
     * May run twice, from finish and then from onDestroy; every step checks for null or just nulls
     * a field, so a second run does nothing. The loader is cancelled and the location listeners
     * removed before ul is dropped. With paramIdsCat nulled, a later onActivityCreated skips
     * setup.
     */
    public void cleanNearByDetailFragment() {
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        if (ul != null) {
            ul.removeGPSListener();
            ul.removeWIFIListener();
            ul = null;
        }
        bd = null;
        prefs = null;
        if (nbAttJSON != null) {
            // The old result list is emptied before the reference is dropped.
            nbAttJSON.cleanList();
            nbAttJSON = null;
        }
        idioma = null;
        listenerResult = null;
        if (pTRlistView != null) {
            pTRlistView.setAdapter(null);
            pTRlistView = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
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
     * A detached fragment has no activity, so the indicator is left alone instead of throwing.
     */
    private void setProgressBarVisible() {
        if (getSherlockActivity() != null)
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
                    true);
    }

    private void setProgressBarGone() {
        if (getSherlockActivity() != null)
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
                    false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts the request, then swaps in an empty adapter so the rows of an earlier result do not
     * stay visible while loading. It calls the no-argument initThread, which runs GetDataTask, not
     * the lookup starter initThread(ul, turnoff).
     */
    private void loadDataFromWS() {
        setProgressBarVisible();
        initThread();
        if (pTRlistView != null) {
            rowNearByResult = new RowNearByResultPullToRefreshAdapter(
                    getActivity(), new String[0], new String[0], new String[0],
                    new String[0]);
            pTRlistView.setAdapter(rowNearByResult);
        }
    }

    /**
     * Returns true on failure. The previous result is emptied and replaced before the list is
     * rebuilt; a parse that yields no object shows an error toast and the no results text, while
     * an empty but valid list shows the no near attractions text instead.
     */
    private boolean getNearByResultsResponse(String mget) {
        boolean error = true;
        NearByAttractionsParserJSON nbAttJSONp = new NearByAttractionsParserJSON(
                mget);
        nbAttJSONp.parseJSONNearByAttractions();
        if (nbAttJSON != null) {
            nbAttJSON.cleanList();
            nbAttJSON = null;
        }
        nbAttJSON = nbAttJSONp.getNearByAttractionsJSON();
        if (nbAttJSON != null) {
            loadData(nbAttJSON);
            loadDataFromCache(nbAttJSON);
            if (linRoot != null && nbAttJSON.getCount() == 0) {
                TextView textView = (TextView) linRoot
                        .findViewById(android.R.id.empty);
                textView.setText(R.string.no_near_attractions);
            }
            error = false;
        } else {
            Toast.makeText(getActivity(), R.string.notification_list_error,
                    Toast.LENGTH_LONG).show();
            if (linRoot != null) {
                TextView textView = (TextView) linRoot
                        .findViewById(android.R.id.empty);
                textView.setText(R.string.no_results);
            }
        }
        return error;
    }

    /**
     * Writes the parsed list to the local cache through NearByDetailCache with the application
     * context, releases the helper and returns uploadNearByDetailDB's result unchanged.
     */
    private boolean uploadCache(NearByAttractionsJSON nbAttsJSON) {
        NearByDetailCache nbDetailCache = new NearByDetailCache(
                this.getSherlockActivity().getApplicationContext(), nbAttsJSON);
        boolean error = nbDetailCache.uploadNearByDetailDB();
        nbDetailCache.cleanNearByDetailCache();
        return error;
    }

    /**
     * Cancels any request still running, then starts one with the userLoc snapshot from fillList.
     */
    private void initThread() {
        if (loader != null) {
            loader.cancel(true);
        }
        loader = new GetDataTask(userLoc, paramDistance);
        loader.execute();
    }

    /**
     * Skipped while detached, because the cache needs the activity's application context.
     */
    private void loadDataFromCache(NearByAttractionsJSON nbAttJSON) {
        if (getSherlockActivity() != null)
            uploadCache(nbAttJSON);
    }

    /**
     * Rebuilds the list adapter from four parallel arrays of names, icons, categories and
     * distances, points the search suggestions at the same names, and offers the map once when the
     * preferences status is on and there is at least one result.
     */
    private void loadData(NearByAttractionsJSON nbAttJSON) {
        if (nbAttJSON != null) {
            clearActionBar();
            if (pTRlistView != null) {
                rowNearByResult = new RowNearByResultPullToRefreshAdapter(
                        getActivity(), nbAttJSON.getNearByAttractionItemNames(),
                        nbAttJSON.getNearByAttractionItemUrlIcons(),
                        nbAttJSON.getNearByAttractionItemCategories(),
                        nbAttJSON.getNearByAttractionItemDistances());
                pTRlistView.setAdapter(rowNearByResult);
            }
            if (actv != null) {
                adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line,
                        nbAttJSON.getNearByAttractionItemNames());
                actv.setAdapter(adapter);
            }
            if (prefs.getStatus()
                    && !(nbAttJSON.getCount() == 0)) {
                if (dialogMaps != null && !dialogClosed) {
                    dialogMaps.show();
                }
            }
        }
    }

    /**
     * Shows the progress indicator before each edit and hides it once the field is empty again;
     * the text itself is not used.
     */
    public class LoadOptionsListener implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            setProgressBarVisible();
        }

        public void afterTextChanged(Editable s) {
            if (s.length() == 0)
                setProgressBarGone();
        }
    }

}
