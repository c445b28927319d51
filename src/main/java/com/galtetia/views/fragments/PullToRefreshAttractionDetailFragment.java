/*
 * Shows the full detail of one attraction as rows of a pull-to-refresh list, taking the data
 * either from the local database or from a web service. On start, initData compares the stored
 * last-update time with the current time: data older than 24 hours is fetched by GetDataTask,
 * newer data is read from the database. A successful fetch is written to the database cache and
 * then shown, while a failed fetch falls back to the stored record. The fields attItem, rowAttDet
 * and loader are replaced on each load and shared by the menu actions, the lifecycle callbacks and
 * the task. The options menu adds the item to favourites or shares it, and each share first checks
 * the status flag in prefs.
 */
package com.galtetia.views.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.FacebookInfoPost;
import com.facebook.android.FacebookInstance;
import com.galtetia.adapters.RowAttractionDetailPullToRefreshAdapter;
import com.galtetia.api.model.AttractionDetailParserJSON;
import com.galtetia.api.model.AttractionJSON;
import com.galtetia.cache.AttractionDetailCache;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionList;
import com.galtetia.store.Preferences;
import com.galtetia.views.CategoryRelatedAttractionsDetail;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;
import com.twitter.android.TwitterInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Renders all the information of an item in a Pull to Refresh list.
 */
public class PullToRefreshAttractionDetailFragment extends SherlockListFragment {
    // Campos
    private String pTRLabel, title;
    /**
     * Attraction shown; onCreate sets it to 1 when the fragment has no arguments.
     */
    private int idAttraction;
    /**
     * Replaced by a new adapter on every load; onResume, onPause and onDestroy call into whichever
     * adapter is current.
     */
    private RowAttractionDetailPullToRefreshAdapter rowAttDet;
    private PullToRefreshListView pTRlistView;
    private RelativeLayout linRoot;
    /**
     * Only one fetch runs at a time: loadDataFromWS and initThread cancel the previous task before
     * starting a new one.
     */
    private GetDataTask loader;
    /**
     * When true, onPrepareOptionsMenu hides slider_options; onCreate overwrites the default from
     * the arguments.
     */
    private boolean noShowMenu = true;

    private Preferences prefs;
    private aGuideDatabase bbdd;

    /**
     * Item currently displayed; null before a load finishes or after a failed one, and the menu
     * actions check this before using it.
     */
    private AttractionJSON attItem;

    /**
     * Packs the id under "idAttraction" and the title under "name"; there is no "showMenu" key, so
     * onCreate's getBoolean reads false and slider_options stays visible.
     */
    public static PullToRefreshAttractionDetailFragment newInstance(int idAttraction, String name) {
        PullToRefreshAttractionDetailFragment pToR = new PullToRefreshAttractionDetailFragment();
        Bundle args = new Bundle();
        args.putInt("idAttraction", idAttraction);
        args.putString("name", name);
        pToR.setArguments(args);
        return pToR;
    }

    public PullToRefreshAttractionDetailFragment() {
        super();
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called; the retained
        // instance keeps attItem and loader across configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    public boolean isNoShowMenu() {
        return noShowMenu;
    }

    /**
     * Only has an effect before the next onPrepareOptionsMenu, and onCreate replaces the value
     * from the arguments.
     */
    public void setNoShowMenu(boolean noShowMenu) {
        this.noShowMenu = noShowMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.favorites:
                // The favourites label comes from the database in the current language, with the
                // string resource as fallback when none is stored.
                String titleFav = bbdd.getTitleFromMenuItem("favourites", prefs.getDefaultLanguage());
                if (titleFav == null) {
                    titleFav = getResources().getString(R.string.menu_favourites);
                }
                // With no item loaded yet, nothing is shown, but the selection still counts as
                // handled.
                if (attItem != null) {
                    initAddFavouriteAlert(attItem.getName(), titleFav);
                }
                return true;
            case R.id.facebook_post:
                // Each share action runs only when prefs reports a true status; otherwise prefs
                // shows its own error.
                if (prefs.getStatus()) {
                    facebookSelected();
                } else {
                    prefs.messageError();
                }
                return true;
            case R.id.twitter_post:
                if (prefs.getStatus()) {
                    twitterSelected();
                } else {
                    prefs.messageError();
                }
                return true;
            case R.id.google_plus_post:
                if (prefs.getStatus()) {
                    googlePlusSelected();
                } else {
                    prefs.messageError();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Clearing before inflating stops items from being added again on each call.
        menu.clear();
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_attraction_detail, menu);
        // prefs is null until initData runs, so the favourites item stays visible before then.
        if (prefs != null && !prefs.getFauvoriteEnabled()) {
            if (menu.findItem(R.id.favorites) != null) {
                menu.findItem(R.id.favorites).setVisible(false);
            }
        }

        if (noShowMenu) {
            if (menu.findItem(R.id.slider_options) != null) {
                menu.findItem(R.id.slider_options).setVisible(false);
            }
        }

        // Puts the item's name back in the title, replacing the argument title set in onCreate.
        if (attItem != null) {
            getActivity().setTitle(attItem.getName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback is resumed and paused with the fragment, so audio stops while the screen is not
        // in front.
        rowAttDet.restoreMusic();
    }

    @Override
    public void onPause() {
        super.onPause();
        rowAttDet.pauseMusic();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments: id 1, slider options hidden, no title.
        idAttraction = (getArguments() != null) ? getArguments().getInt("idAttraction") : 1;
        noShowMenu = (getArguments() != null) ? getArguments().getBoolean("showMenu") : true;
        title = (getArguments() != null) ? getArguments().getString("name") : null;

        if (title != null) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list in this layout must be a PullToRefreshListView, because initData casts
        // getListView() to that class.
        linRoot = (RelativeLayout) inflater.inflate(R.layout.new_pull_to_refresh_attraction_detail_ptr_list, null);
        return linRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup waits until here because getListView() needs the created view and the data calls
        // need the activity.
        initData(linRoot);

    }

    /**
     * Start values
     *
     * @param linRoot Root View
     */
    private void initData(RelativeLayout linRoot) {
        // Instanciamos objeto de preferencias
        prefs = Preferences.getInstance(getActivity());

        bbdd = aGuideDatabase.getInstance(getActivity());
        // The other calls to getActivity() assume the fragment is attached at this point.
        pTRlistView = (PullToRefreshListView) getListView();

        pTRlistView.setVerticalFadingEdgeEnabled(false);
        pTRlistView.setCacheColorHint(Color.TRANSPARENT);
        pTRlistView.setVerticalScrollBarEnabled(false);

        pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
        pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
        pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
        pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);

        final RelativeLayout relRoot = linRoot;
        // A pull always goes to the web service, whatever the age of the stored data.
        pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initThread(relRoot);
            }
        });

        // Example: stored 30 hours ago gives 108,000,000 ms, more than 86,400,000, so the web
        // service is used; stored 5 hours ago loads from the database.
        long lastUpdated = bbdd.getLastUpdatedAttDet(idAttraction);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUpdated > 24 * DateUtils.HOUR_IN_MILLIS) {
            loadDataFromWS();
        } else {
            // Zero means no stored time, so the current time becomes the label and is written to
            // the database.
            if (lastUpdated == 0) {
                pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
                        currentTime, DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                updateLastUpdatedLabel(currentTime);
            } else {
                pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
                                lastUpdated, DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
            }
            // Both database branches set pTRLabel first, because loadDataFromBD passes it to
            // onRefreshComplete.
            loadDataFromBD(idAttraction, prefs.getDefaultLanguage());
        }

    }

    private void facebookSelected() {
        // The shared Facebook instance is pointed at this activity and given the saved link and
        // icon, the item name and the guide name (twice) before sharing starts.
        if (attItem != null) {
            FacebookInstance.getInstance(getActivity()).setActivity(getActivity());
            String appName = bbdd.getGuideName(prefs.getDefaultLanguage());
            FacebookInstance.getInstance(getActivity()).setInfoPost(new FacebookInfoPost(prefs.getSaveFacebookLink(), attItem.getName(), appName, appName, prefs.getSaveFacebookIcon()));
            FacebookInstance.getInstance(getActivity()).setPrefs(prefs);
            FacebookInstance.getInstance(getActivity()).startShareFacebook();
        }
    }

    /**
     * Unlike Facebook, this does not depend on attItem; it only points the shared Twitter instance
     * at this activity and starts its share flow.
     */
    private void twitterSelected() {
        // Seleccion de la instancia
        TwitterInstance.getInstance(getActivity()).setActivity(getActivity());
        TwitterInstance.getInstance(getActivity()).setOnlyAuth(false);
        TwitterInstance.getInstance(getActivity()).startShareTwitter();
    }

    private void googlePlusSelected() {
        // The intent carries only the text/plain type and is restricted to that package before
        // being wrapped in a chooser.
        Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                .setType("text/plain")
                .getIntent()
                .setPackage("com.google.android.apps.plus");

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.google_plus)));
    }

    private AttractionJSON getAttDetailResponse(String resp) {
        // Returns null when there is no response, which onPostExecute treats as a failed fetch.
        AttractionJSON aItem = null;

        if (resp != null) {
            // Instanciamos nuestra clase que contendremos los elementos obtenidos mediante los Json
            AttractionDetailParserJSON parser = new AttractionDetailParserJSON(resp, prefs.getDefaultLanguage());
            parser.parseAttractionDetailJSON();
            aItem = parser.getAttractionJSON();
        }
        return aItem;
    }

    /**
     * Loads in a new activity the details of an item
     *
     * @param idAtt Item ID
     * @param name  Title
     */
    public void loadAttraction(int idAtt, String name) {
        // Necesitamos el id de la BD para crear un nuevo Intent
        if (bbdd.existsAttractionID(idAtt)) {
            // The detail screen opens only for ids found in the database; otherwise the progress
            // indicator is just hidden.
            Bundle bundle = new Bundle();
            bundle.putInt("id", idAtt);
            bundle.putString("titulo", name);
            Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            setProgressBarGone();
        }
    }

    /**
     * Starts a categories list activity or an item details activity
     *
     * @param idCat      Category ID
     * @param idAtt      Item ID
     * @param idioma     Language
     * @param nameSubCat Subcategory title
     */
    public void startCategoryListOrCategoryDetail(int idCat, int idAtt, String idioma, String nameSubCat) {
        // Example: a count of 1 opens that single item's detail directly; 0 or 3 results open the
        // related-category screen with the category and item ids.
        AttractionList attList;
        attList = bbdd.getDatosSubAttractionByCategoryList(
                idCat,
                idAtt, idioma);

        if (attList.getCount() == 1) {
            loadAttraction(attList.getAttractionItem(0).getId(), attList.getAttractionItem(0).getTitulo());
        } else {
            Bundle bundleCatDetail = new Bundle();
            bundleCatDetail.putInt("IDCat", idCat);
            bundleCatDetail.putInt("id", idAtt);
            bundleCatDetail.putString("title_actionbar", nameSubCat);
            Intent callCatDetail = new Intent(getActivity(), CategoryRelatedAttractionsDetail.class);
            callCatDetail.putExtras(bundleCatDetail);
            startActivity(callCatDetail);
        }
        // Runs on both paths; the bundles already hold the values they need.
        attList.cleanList();
    }

    public void restoreGallery(Intent data) {
        // Delegates results from the gallery screen to the adapter that owns those rows.
        rowAttDet.restoreGallery(data);
    }

    public void restorePanorama() {
        rowAttDet.restorePanorama();
    }

    /**
     * Launch a popup questioning if you want to add a favorite item
     *
     * @param nameAttraction Title
     * @param nameFavMenu    Name of the menu for a more detailed description
     */
    private void initAddFavouriteAlert(String nameAttraction, String nameFavMenu) {
        AddFavourite add = new AddFavourite();
        NoAddFavourite noAdd = new NoAddFavourite();

        // Not cancelable, so the dialog closes only through Yes or No, and both buttons hide the
        // progress bar.
        Dialog addAlert = new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_favourites)
                .setMessage(getResources().getString(R.string.add_favourite_dialog_title, nameAttraction, nameFavMenu))
                .setCancelable(false).setPositiveButton(R.string.si,
                        add).setNegativeButton(R.string.no,
                        noAdd).setIcon(R.drawable.favourite).create();
        addAlert.show();

    }

    private class AddFavourite implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A true result is reported as the item already being a favourite. The activity is
            // checked before each toast because the dialog can outlive it.
            boolean error = aGuideDatabase.getInstance(getActivity()).addFavouriteItem(attItem.getId());

            if (error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.add_favourite_exist, Toast.LENGTH_LONG).show();
                }
            } else {
                // Confirmacion afirmativa
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.add_favourite_ok, Toast.LENGTH_LONG).show();
                }
            }
            setProgressBarGone();
        }
    }

    private class NoAddFavourite implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            setProgressBarGone();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is cleaned before the next call sets rowAttDet to null.
        rowAttDet.cleanAdapter();
        cleanAttractionDetailFragment();
    }

    public void cleanAttractionDetailFragment() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the task does
        // not use the fields cleared below.
        if (loader != null && !loader.isCancelled()) {
            loader.cancel(true);
            loader = null;
        }
        // Later code that needs prefs or bbdd gets them again (doInBackground, loadDataFromBD).
        prefs = null;
        bbdd = null;
        linRoot = null;
        rowAttDet = null;
    }

    private void setProgressBarVisible() {
        // The fragment can be detached when these run from task or dialog callbacks.
        if (getSherlockActivity() != null) {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    private void setProgressBarGone() {
        if (getSherlockActivity() != null) {
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Writes the item and its timestamp through the cache helper and releases the helper whatever
     * the outcome; the returned flag is true on failure.
     */
    private boolean uploadCache(AttractionJSON datosAtt, long lastUpdated) {
        // Creacion de la CACHE
        AttractionDetailCache attDetailCache = new AttractionDetailCache(getSherlockActivity()
                .getApplicationContext(), idAttraction, datosAtt, lastUpdated);
        boolean error = attDetailCache.uploadAttractionDetailDB();
        attDetailCache.cleanAttractionDetailCache();
        return error;
    }

    private void loadDataFromCache(AttractionJSON datosAtt) {
        if (getSherlockActivity() != null) {
            // The time of the write becomes both the stored timestamp and the refresh label.
            long lastUpdated = System.currentTimeMillis();
            boolean error = uploadCache(datosAtt, lastUpdated);

            // If the write failed, the stored copy is reloaded from the database instead of
            // showing the fetched one.
            if (error) {
                loadDataFromBD(idAttraction, prefs.getDefaultLanguage());
            } else {
                pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
                        lastUpdated, DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                if (linRoot != null) {
                    // This passes the field, not datosAtt. The field holds the same object,
                    // because onPostExecute stored the result in it before this call.
                    loadData(attItem);
                }
            }
        }
    }

    private void loadDataFromBD(int idAtt, String lang) {
        // The order is: show spinners, drop the old item, install an empty adapter, then read the
        // item and build the full adapter. If the database returns null, loadData skips it and the
        // list stays empty.
        setProgressBarVisible();

        ProgressBar pBar = (ProgressBar) linRoot
                .findViewById(R.id.activity_circle_progress_attraction_detail);
        if (pBar != null) {
            pBar.setVisibility(View.VISIBLE);
        }

        // bbdd can be null after cleanAttractionDetailFragment.
        if (bbdd == null) {
            bbdd = aGuideDatabase.getInstance(getActivity());
        }

        if (attItem != null) {
            attItem.cleanJSON();
            attItem = null;
        }

        rowAttDet = new RowAttractionDetailPullToRefreshAdapter(getSherlockActivity(),
                null, idAttraction, pTRlistView);
        setListAdapter(rowAttDet);

        attItem = bbdd.getAttractionJSONDataMacroFromNM(idAtt, lang);
        loadData(attItem);

        // Ends the pull animation with whatever pTRLabel the caller set.
        if (pTRlistView != null) {
            pTRlistView.setVisibility(View.VISIBLE);
            pTRlistView.onRefreshComplete(pTRLabel);
        }

        setProgressBarGone();

        if (pBar != null) {
            pBar.setVisibility(View.GONE);
        }
    }

    private void loadDataFromWS() {
        setProgressBarVisible();

        // execute() runs onPreExecute at once, hiding the list before the empty adapter below is
        // set.
        if (loader != null) {
            loader.cancel(true);
        }
        loader = new GetDataTask(idAttraction, prefs
                .getDefaultLanguage(), linRoot);
        loader.execute();

        rowAttDet = new RowAttractionDetailPullToRefreshAdapter(getSherlockActivity(),
                null, idAttraction, pTRlistView);
        setListAdapter(rowAttDet);

    }

    private void loadData(AttractionJSON datosAtt) {
        // Null data leaves the current adapter in place.
        if (datosAtt != null) {
            rowAttDet = new RowAttractionDetailPullToRefreshAdapter(getSherlockActivity(),
                    datosAtt, idAttraction, pTRlistView);
            setListAdapter(rowAttDet);
        }
    }

    private void initThread(RelativeLayout linRoot) {
        // Same as loadDataFromWS, except the current adapter is kept until the result arrives.
        if (loader != null) {
            loader.cancel(true);
        }
        loader = new GetDataTask(idAttraction, prefs
                .getDefaultLanguage(), linRoot);
        loader.execute();
    }

    /**
     * Keeps the id, language and root it was created with, so a result always belongs to the
     * attraction it asked for.
     */
    private class GetDataTask extends AsyncTask<Void, Void, AttractionJSON> {
        private String lang;
        private int idAtt;
        private RelativeLayout linRoot;
        private ProgressBar pBar;

        public GetDataTask(int idAtt, String lang, RelativeLayout linRoot) {
            super();
            this.idAtt = idAtt;
            this.lang = lang;
            this.linRoot = linRoot;
        }

        @Override
        protected void onPreExecute() {

            setProgressBarVisible();

            if (linRoot != null) {
                // Kept in a field so onPostExecute can hide the same spinner.
                pBar = (ProgressBar) linRoot
                        .findViewById(R.id.activity_circle_progress_attraction_detail);
                if (pBar != null) {
                    pBar.setVisibility(View.VISIBLE);
                }
                if (pTRlistView != null) {
                    pTRlistView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected com.galtetia.api.model.AttractionJSON doInBackground(
                Void... params) {

            // prefs may have been cleared by cleanAttractionDetailFragment.
            if (prefs == null) {
                prefs = Preferences.getInstance(getActivity());
            }
            // With a false status or a cancelled task no request is made and null is returned.
            if (prefs.getStatus() && !isCancelled()) {
                try {
                    // Pedimos el detalle al servicio web y lo parseamos
                    String resp = WSHttp.getAttractionDetailJSON(prefs.getIdGuide(), lang, idAtt);
                    return getAttDetailResponse(resp);
                } catch (UnsupportedEncodingException e) {
                    // Errors are only logged; control falls through to return null, which the UI
                    // reports as an error.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(com.galtetia.api.model.AttractionJSON result) {
            // A cancelled task leaves the screen alone.
            if (!isCancelled()) {
                // Failure path: show an error toast, reset the list and the item, then fall back
                // to the stored record. Example: offline with the id stored shows the saved data;
                // an unknown id leaves the list empty.
                if (result == null) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.notification_list_error,
                                Toast.LENGTH_LONG).show();
                    }
                    rowAttDet = new RowAttractionDetailPullToRefreshAdapter(getSherlockActivity(),
                            null, idAttraction, pTRlistView);
                    setListAdapter(rowAttDet);

                    if (attItem != null) {
                        attItem.cleanJSON();
                        attItem = null;
                    }

                    // Comprobamos si existe en la BD para luego verificar si
                    // tiene
                    // datos si no es asi no le dejamos continuar
                    if (bbdd.existsAttractionID(idAtt)) {
                        attItem = bbdd.getAttractionJSONDataMacroFromNM(idAtt, lang);
                        loadData(attItem);
                    }

                } else {
                    // Success path: the field must be set before loadDataFromCache, which renders
                    // from it.
                    attItem = result;
                    loadDataFromCache(result);
                }

                if (pTRlistView != null) {
                    pTRlistView.setVisibility(View.VISIBLE);
                    // On success the label is the time of the new write; on failure it is whatever
                    // label was set before.
                    pTRlistView.onRefreshComplete(pTRLabel);
                }

                if (pBar != null) {
                    pBar.setVisibility(View.GONE);
                }

                setProgressBarGone();

                super.onPostExecute(result);

            }
        }

        @Override
        protected void onCancelled() {
            // Ends the pull animation without changing its label.
            setProgressBarGone();
            if (pTRlistView != null) {
                pTRlistView.onRefreshComplete();
            }
        }
    }

    private void updateLastUpdatedLabel(long time) {
        // Skipped once the fragment has been cleaned, when these fields are null.
        if (bbdd != null && prefs != null) {
            // Stores the time in the attraction table's lastUpdatedAttDet column for this id,
            // which initData reads on the next start.
            bbdd.updateLastUpdatedPTRFromTable("attraction", "lastUpdatedAttDet", time, idAttraction);
        }
    }

    public AttractionJSON getAttractionJSON() {
        // May be null before a load or after a failure without a stored record.
        return attItem;
    }

}
