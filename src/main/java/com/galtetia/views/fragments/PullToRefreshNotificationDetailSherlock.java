/*
 * Shows the guide's push notifications in a pull-to-refresh list, with an optional linear ad
 * below. onCreate sets up the list, reads the guide ID from the database and the ad, then fills
 * the list either from the web service or from the stored list, depending on the preferences
 * status flag. The web path runs GetDataTask: it fetches JSON off the UI thread, parses it into a
 * NotificationList, then replaces the adapter and resets the unread notification counter. Only one
 * task is held in loader, and starting a new one cancels the previous one. onDestroy releases
 * tasks, adapters, ads and view references before unbinding drawables.
 */
package com.galtetia.views.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.ads.AdView;
import com.galtetia.adapters.RowNotificationAdapter;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.model.NotificationList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.webservices.WSHttp;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.markupartist.android.widget.PullToRefreshListView;
import com.slidingmenu.lib.R;
import com.urbanairship.push.letitguide.NotificationsCounter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullToRefreshNotificationDetailSherlock extends
		SherlockListActivity {

	/**
	 * The three arrays are parallel, so index i in each belongs to the same notification;
	 * tratarJSONResp sizes and fills them together.
	 */
	private String[] fechas; // Array-description time
	private String[] titulos; // Array-description title
	private String[] descs; // Array-description content
	private PullToRefreshListView pTRlistView;

	private aGuideDatabase bd;
	/**
	 * Guide ID read from the database in onCreate and sent to the web service on every fetch.
	 */
	private int ID;
	private Preferences prefs;
	private NotificationList notificationList;
	public static final int GET_NOTIFICATIONS = 0;
	/**
	 * The single task that may be running, shared by the pull listener and initThread.
	 */
	private GetDataTask loader;
	private RowNotificationAdapter rowNotifAdapter;

	// AdMob
	private ABSAdManagerListener adListener;
	private AdView adView;
	private LinearLayout adContainer;
	private LinearLayout linRoot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme and window feature must be set before the content view, or the action bar spinner
		// used by the progress helpers cannot be shown.
		setTheme(R.style.Theme_Sherlock);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminate(true);
		super.onCreate(savedInstanceState);
		setContentView(com.galtetia.makeapp.R.layout.new_pull_to_refresh_notification_detail);
		setTitle(getResources().getString(
				com.galtetia.makeapp.R.string.settings_notification_title_news));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// PullToRefresh
		pTRlistView = (PullToRefreshListView) getListView();
		pTRlistView.setVerticalFadingEdgeEnabled(false);
		pTRlistView.setCacheColorHint(0);
		pTRlistView.setVerticalScrollBarEnabled(false);
		pTRlistView.setPullLabel(com.galtetia.makeapp.R.string.pulltorefresh_pull_label);
		pTRlistView.setReleaseLabel(com.galtetia.makeapp.R.string.pulltorefresh_release_label);
		pTRlistView.setRefreshingLabel(com.galtetia.makeapp.R.string.pulltorefresh_refreshing_label);
		pTRlistView.setTapLabel(com.galtetia.makeapp.R.string.pulltorefresh_tap_label);
		// Each pull cancels the previous GetDataTask before starting a new one in loader.
		pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Execute a Async task to refresh the data
				if (loader != null) {
					loader.cancel(true);
				}
				loader = new GetDataTask();
				loader.execute();
			}
		});

		// bd must be set before loadDataFromBD or GetDataTask can read from it.
		bd = aGuideDatabase.getInstance(this);
		ID = bd.getGuideID();
		// Also assigns linRoot, which onPostExecute needs to find the empty-list text.
		loadBackgroundOrientation();

		prefs = Preferences.getInstance(this);

		// cargar la vista de AD
		boolean status = prefs.getStatus() && prefs.getADSEnabled();
		adListener = new ABSAdManagerListener(getSherlock());
		adContainer = AdManager.enableLinearAd(this, status, adContainer,
				com.galtetia.makeapp.R.id.adView_linear);
		adView = AdManager.onCreateAd(this, status, adContainer, adListener,
				prefs.getADMOBKey());
		// A true status takes the network path; otherwise the stored list is shown with no
		// request.
		if (prefs.getStatus())
			loadDataFromWS();
		else
			loadDataFromBD();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs only when the activity handles the change itself, so the background for the new
		// orientation is reloaded here rather than through recreation.
		loadBackgroundOrientation();
	}

	private void loadBackgroundOrientation() {
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Any orientation other than portrait, including undefined, loads the landscape
		// background.
		if (isPortrait)
			loadBackground(false);
		else
			loadBackground(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on each resume, so a change to either flag since onCreate shows or hides the
		// ad container.
		boolean status = prefs.getStatus() && prefs.getADSEnabled();
		adContainer = AdManager.enableLinearAd(this, status, adContainer,
				com.galtetia.makeapp.R.id.adView_linear);
		if (status) {
			setProgressBarVisible();
			adView = AdManager.onResumeAd(this, status, adContainer, adView,
					adListener, ARLocationManager.getInstance(this)
							.getLocation(), prefs.getADMOBKey());

		}
	}

	@Override
	public void onDestroy() {
		// Cleanup runs first so a running task is cancelled and references are released before the
		// views are torn down.
		cleanPullToRefresh();
		super.onDestroy();
		unbindDrawables(findViewById(com.galtetia.makeapp.R.id.pull_to_refresh_notification_detail_root));
	}

	/**
	 * Walks the tree depth first, detaching each background drawable's callback so the drawable no
	 * longer refers to its view.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {

			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				// AdapterView does not support removeAllViews and throws, so its children are only
				// unbound, not removed.
				if (!(view instanceof AdapterView)) {
					((ViewGroup) view).removeAllViews();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(com.galtetia.makeapp.R.menu.menupreferences3, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {

		// Both the action bar home icon and this menu item close the screen; returning true marks
		// the item as handled.
		case android.R.id.home:
			// app icon in action bar clicked; go home
			finish();
			break;
		case com.galtetia.makeapp.R.id.atras_menupref3:
			finish();
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}

	private void loadDataFromBD() {
		setProgressBarVisible();
		// The unread count is read before the reset below, so the adapter gets the count from
		// before this screen opened.
		notificationList = bd.getDatosNotificationList();
		rowNotifAdapter = new RowNotificationAdapter(this,
				notificationList.getNotificationItemTitulos(),
				notificationList.getNotificationItemDescriptions(),
				notificationList.getNotificationItemfechas(),
				NotificationsCounter.getNotificationsCount());
		setListAdapter(rowNotifAdapter);
		NotificationsCounter.resetNotificationsCount();
		setProgressBarGone();
	}

	private void loadDataFromWS() {
		setProgressBarVisible();
		// execute runs onPreExecute at once, but onPostExecute is posted later, so this empty
		// adapter is shown first and replaced when data arrives.
		initThread();
		rowNotifAdapter = new RowNotificationAdapter(this, new String[] {},
				new String[] {}, new String[] {},
				NotificationsCounter.getNotificationsCount());
		setListAdapter(rowNotifAdapter);
	}

	/**
	 * The parsed data goes straight to the adapter inside tratarJSONResp, and a parse failure
	 * shows an error toast and hides the spinner.
	 */
	private NotificationList getNotificationsResponse(String resp) {
		NotificationList notificationList = null;
		try {
			JSONObject json;
			json = new JSONObject(resp);
			tratarJSONResp(json);

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, com.galtetia.makeapp.R.string.notification_list_error,
					Toast.LENGTH_LONG).show();
			setProgressBarGone();
		} catch (Exception e) {
			Toast.makeText(this, com.galtetia.makeapp.R.string.notification_list_error,
					Toast.LENGTH_LONG).show();
			setProgressBarGone();
		}
		return notificationList;
	}

	/**
	 * Returns null when the text is not valid JSON; onPostExecute treats null as a failed load.
	 */
	private NotificationList getNotificationsResponsePull(String resp) {
		NotificationList notificationList = null;
		try {
			JSONObject json;
			try {
				json = new JSONObject(resp);
				notificationList = tratarJSONRespPull(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		return notificationList;
	}

	private void tratarJSONResp(JSONObject json) {
		try {
			JSONArray resp = json.getJSONArray("notifications");

			// The arrays are sized to the JSON array, so each index from 0 to length minus one is
			// filled exactly once.
			initArrays(resp.length());

			for (int i = 0; i < resp.length(); i++) {
				addTime(i, resp.getJSONObject(i));
				addTitle(i, resp.getJSONObject(i));
				addDescription(i, resp.getJSONObject(i));
			}
			rowNotifAdapter = new RowNotificationAdapter(this, titulos, descs,
					fechas, NotificationsCounter.getNotificationsCount());
			setListAdapter(rowNotifAdapter);
			NotificationsCounter.resetNotificationsCount();
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, com.galtetia.makeapp.R.string.notification_list_error,
					Toast.LENGTH_SHORT).show();
		}
		setProgressBarGone();
	}

	private NotificationList tratarJSONRespPull(JSONObject json) {
		NotificationList notificationList = new NotificationList();
		try {
			// optJSONArray yields null when the key is missing or not an array, which leaves the
			// list empty, and the screen then shows the no-results text.
			JSONArray resp = json.optJSONArray("notifications");

			if (resp != null && resp.length() != 0) {
				for (int i = 0; i < resp.length(); i++)
					notificationList.addNotificationItem(
							getTime(resp.getJSONObject(i)),
							getTitle(resp.getJSONObject(i)),
							getDescription(resp.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, com.galtetia.makeapp.R.string.notification_list_error,
					Toast.LENGTH_SHORT).show();
		}
		return notificationList;
	}

	private void initArrays(int length) {
		fechas = new String[length];
		titulos = new String[length];
		descs = new String[length];

	}

	private void addTime(int i, JSONObject jsonObject) {
		fechas[i] = getTime(jsonObject);
	}

	private String getTime(JSONObject jsonObject) {
		String time = null;
		try {
			// A missing key and a JSON null both leave time null, so the finally block turns them
			// into "No Date"; a failed read gives "Date Error".
			if (!jsonObject.isNull("time"))
				time = dateFormat(jsonObject.getString("time"));
		} catch (JSONException e) {
			e.printStackTrace();
			time = "Date Error";
		} finally {
			if (time == null)
				time = "No Date";
		}
		return time;
	}

	private void addTitle(int i, JSONObject jsonObject) {
		titulos[i] = getTitle(jsonObject);
	}

	/**
	 * Same fallback pattern as getTime, reading the "alert" key: absent or null gives "No Title".
	 */
	private String getTitle(JSONObject jsonObject) {
		String title = null;
		try {
			if (!jsonObject.isNull("alert"))
				title = jsonObject.getString("alert");
		} catch (JSONException e) {
			e.printStackTrace();
			title = "Title Error";
		} finally {
			if (title == null)
				title = "No Title";
		}
		return title;
	}

	private void addDescription(int i, JSONObject jsonObject) {
		descs[i] = getDescription(jsonObject);
	}

	/**
	 * Reads the "text" key; absent or null gives "No Description", a failed read gives
	 * "Description Error".
	 */
	private String getDescription(JSONObject jsonObject) {
		String description = null;
		try {
			if (!jsonObject.isNull("text"))
				description = jsonObject.getString("text");
		} catch (JSONException e) {
			e.printStackTrace();
			description = "Description Error";
		} finally {
			if (description == null)
				description = "No Description";
		}
		return description;
	}


	/**
	 * Cancelling with interruption makes the old task end in onCancelled, which finishes the pull
	 * animation and hides the spinner.
	 */
	private void initThread() {
		// Create and run a new task to download the list of notifications
		if (loader != null) {
			loader.cancel(true);
		}
		loader = new GetDataTask();
		loader.execute();
	}

	/**
	 * Parses month/day/year in UTC and prints day/month/year in the device zone; on a device one
	 * hour ahead of UTC, 14:30:00 becomes 15:30:00. Text that does not parse gives "Date Error".
	 */
	private String dateFormat(String fecha) {
		String fecha_formateada = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
					Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date;

			date = sdf.parse(fecha);

			sdf.setTimeZone(TimeZone.getDefault());
			SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
					Locale.getDefault());
			fecha_formateada = sdf2.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			fecha_formateada = "Date Error";
		}
		return fecha_formateada;
	}

	private void loadBackground(boolean isLandscape) {
		linRoot = (LinearLayout) findViewById(com.galtetia.makeapp.R.id.pull_to_refresh_notification_detail_root);
		AssetsUtils.loadBackground(isLandscape, linRoot,
				PullToRefreshNotificationDetailSherlock.this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Loads a NotificationList in the background and applies it to the list on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, NotificationList> {

		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
		}

		@Override
		protected NotificationList doInBackground(Void... params) {
			NotificationList datos = null;
			// prefs is nulled by cleanPullToRefresh on destroy, so the singleton is fetched again
			// if the task is still running.
			Preferences localPrefs = prefs;
			if (localPrefs == null) {
				localPrefs = Preferences.getInstance(PullToRefreshNotificationDetailSherlock.this);
			}

			if (localPrefs.getStatus() && !this.isCancelled()) {
				String resp;
				try {
					// Network or encoding failures are only logged, leaving datos null, which
					// onPostExecute reports as an error.
					resp = WSHttp.getNotifications(ID);
					datos = getNotificationsResponsePull(resp);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else
				datos = bd.getDatosNotificationList();
			return datos;
		}

		@Override
		protected void onPostExecute(NotificationList result) {

			if (!this.isCancelled()) {
				if (result != null) {
					// An empty result keeps the current adapter and only sets the text of the
					// list's empty view.
					if (result.getCount() == 0 && linRoot != null) {
						TextView empty = (TextView) linRoot
								.findViewById(android.R.id.empty);
						empty.setText(com.galtetia.makeapp.R.string.no_results);
					} else {
						// A new adapter with the current unread count, then a reset, matches what
						// loadDataFromBD does.
						rowNotifAdapter = new RowNotificationAdapter(
								PullToRefreshNotificationDetailSherlock.this,
								result.getNotificationItemTitulos(),
								result.getNotificationItemDescriptions(),
								result.getNotificationItemfechas(),
								NotificationsCounter.getNotificationsCount());
						setListAdapter(rowNotifAdapter);
						NotificationsCounter.resetNotificationsCount();
					}
				} else if (linRoot != null) {
					TextView empty = (TextView) linRoot
							.findViewById(android.R.id.empty);
					empty.setText(com.galtetia.makeapp.R.string.no_results);
					Toast.makeText(
							PullToRefreshNotificationDetailSherlock.this,
							com.galtetia.makeapp.R.string.notification_list_error, Toast.LENGTH_LONG)
							.show();
				}

				setProgressBarGone();

				// Call onRefreshComplete when the list has been refreshed.
				if (pTRlistView != null)
					pTRlistView.onRefreshComplete();

				super.onPostExecute(result);
			}

		}

		@Override
		protected void onCancelled() {
			if (pTRlistView != null)
				pTRlistView.onRefreshComplete();
			setProgressBarGone();
		}

	}

	private void cleanPullToRefresh() {
		// Clearing loader here stops a later callback from reaching the released fields below.
		if (loader != null && !loader.isCancelled()) {
			loader.cancel(true);
			loader = null;
		}

		if (notificationList != null) {
			notificationList.cleanList();
			notificationList = null;
		}
		prefs = null;
		// No null check, so this relies on onCreate having already set an adapter on either load
		// path.
		rowNotifAdapter.cleanAdapter();
		rowNotifAdapter = null;
		bd = null;
		if (pTRlistView != null) {
			pTRlistView.setAdapter(null);
			pTRlistView = null;
		}
		fechas = null;
		titulos = null;
		descs = null;
		linRoot = null;
		// The ad is destroyed before its listener is cleared and the container reference dropped.
		if (adView != null)
			adView.destroy();
		adView = null;
		if (adListener != null) {
			adListener.clearAdListener();
			adListener = null;
		}
		adContainer = null;

	}
	
	/**
	 * Both helpers depend on the indeterminate progress feature requested in onCreate.
	 */
	private void setProgressBarVisible() {
		setSupportProgressBarIndeterminateVisibility(true);
	}

	private void setProgressBarGone() {
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
}
