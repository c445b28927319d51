package com.galtetia.views.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.FacebookInstance;
import com.facebook.android.LoginButton;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.PTRSwipeListView;
import com.galtetia.adapters.NewRowCommentPTRSwipeTopFragmentAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.RowCommentTopList;
import com.galtetia.store.Preferences;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;
import com.twitter.android.ShareOnTwitterButton;
import com.twitter.android.TwitterInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * Fragment with the top comments of the current guide
 *
 */
public class PullToRefreshSwipeCommentsTopFragment extends SherlockFragment implements IShowedFragment {

	//Vote values of a comment
	public final static String NEGATIVE_VOTE = "-1";
	public final static String NEUTRAL_VOTE = "0";
	public final static String POSITIVE_VOTE = "1";
	
	public final static String FLAG_COMMENT = "true";
	
	public final static String NULL = "null";
	
	private final static int GET_COMMENTS = 1;

	
	/**
	 * This is the page size sent to the server. The paging trigger and the scroll position after a
	 * load also count pages by it.
	 */
	private final static int MORE_COMMENTS = 20;

	private final String TAG_JSON = "json";

	private PTRSwipeListView pTRlistView;
	
	private LinearLayout linRoot;
	private LinearLayout writeCommentBar;
	
	private NewRowCommentPTRSwipeTopFragmentAdapter rowCommentAdapter;

	//Guides and main info
	private Preferences prefs;
	private aGuideDatabase bd;

	//Task to load comments
	private GetDataTask loader = null;
	//True while a first-page comments request runs; pull-to-refresh checks it too
	private boolean firstPageLoading = false;
	
	//All data init to get more comments from a reduced number of informaction
	private int maxComments;
	private int lastLoaded = 0;
	private int pagina;
	private RowCommentTopList list;
	
	//Label for scrolling
	private String pTRLabel;

	//If there are more reviews to get from webservice
	private boolean isMoreReviews;

	private Handler handler;

	private String title;

	private ProgressBar pBar;
	
	private Dialog dialogLogin;
	
	private String accessToken;

	private String accessTokenTwitter;

	private String accessTokenTwitterSecret;
	
	public PullToRefreshSwipeCommentsTopFragment(){}
	
	public static PullToRefreshSwipeCommentsTopFragment newInstance() {
		PullToRefreshSwipeCommentsTopFragment f = new PullToRefreshSwipeCommentsTopFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		linRoot = (LinearLayout) inflater.inflate(R.layout.new_comments_top_ptr_swipe_detail_fragment, null);

		return linRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initData(linRoot);
	}

	private boolean noShowMenu = true;

	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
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
	public void onPrepareOptionsMenu (Menu menu) {
		// The menu is rebuilt on each prepare so this fragment's title and drawer icon are set
		// again whenever it is shown.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_info, menu);
    	getActivity().setTitle(title);
    	getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_drawer);
	}

	/**
	 * @return prefs
	 */
	private Preferences getPreferences() {
		if (prefs == null) {
			prefs = Preferences.getInstance(getSherlockActivity());	
		}
		return prefs;
	}

	/**
	 * @return Connection to database
	 */
	private aGuideDatabase getDatabase() {
		if (bd == null)
			bd = aGuideDatabase.getInstance(getSherlockActivity());
		return bd;
	}
	
	private void initData(LinearLayout linRoot) {

		prefs = Preferences.getInstance(getSherlockActivity());
		
		pBar = (ProgressBar) linRoot.findViewById(R.id.comments_progress);

		title = getDatabase().getTitleFromMenuItem("top_comments",
				prefs.getDefaultLanguage());
		
		if (title == null) {
			title = getResources().getString(R.string.menu_top_comments);
		}

		getActivity().setTitle(title);

		list = new RowCommentTopList();
	
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle datosRecibidos;
				datosRecibidos = msg.getData();
				switch (msg.arg1) {
				case GET_COMMENTS:
					firstPageLoading = false;
					// A first-page response is applied only while no next-page task is running, so
					// both cannot append to the list at once.
					if (loader == null)
						getCommentsResponse(datosRecibidos.getString(TAG_JSON));
					// Clearing lastLoaded lets the scroll trigger fire again once the new first
					// page is in place.
					lastLoaded = 0;
					removeCallbacks(wsComments);
					break;
				}
			}
		};

		refreshSocialNetworksTokens();
		setListListener(linRoot);

		initLoginDialog();
		pagina = 1;
		maxComments = MORE_COMMENTS;
		writeCommentBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_comments_activity);
		show(linRoot);
	
	}

	private void show(LinearLayout linRoot) {
		if (loader != null) {
			loader.cancel(true);
			loader = null;
		}


		resetMaxComments();

		getFirstComments(maxComments, pagina);

	}

	public void refreshSocialNetworksTokens() {
		accessToken = FacebookInstance.getInstance(getSherlockActivity()).getAccessToken();
		try {
			if (TwitterInstance.getInstance(getSherlockActivity()).isAuthorized()) {
				accessTokenTwitter = TwitterInstance.getInstance(getSherlockActivity()).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(getSherlockActivity()).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		catch (IllegalStateException te) {
		}

		// Keys stored in preferences take the place of the tokens read from the Twitter session.
		if (prefs != null && prefs.getTwitterAuthKey() != null) {
			accessTokenTwitter = prefs.getTwitterAuthKey();
			accessTokenTwitterSecret = prefs.getTwitterAuthSecretKey();
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getAccessTokenTwitter() {
		return accessTokenTwitter;
	}

	public String getAccessTokenTwitterSecret() {
		return accessTokenTwitterSecret;
	}

	private void setListListener(LinearLayout linRoot) {
		pTRlistView = (PTRSwipeListView) linRoot.findViewById(R.id.like_list);
		if (pTRlistView != null) {
			// Set a listener to be invoked when the list should be refreshed.

			pTRlistView.setVerticalFadingEdgeEnabled(false);
			
			pTRlistView.setCacheColorHint(Color.TRANSPARENT);
			
			pTRlistView.setVerticalScrollBarEnabled(false);

			//Change the messages
			pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
			pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
			pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
			pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
			
			pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Do work to refresh the list here.
					if (loader == null && !firstPageLoading) {
						resetMaxComments();

						getFirstComments(maxComments, pagina);
					}
				}
			});

			pTRlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if(totalItemCount>0){
						int lastVisibleElement = (firstVisibleItem + visibleItemCount);
						// A next page loads only when the last row is on screen, the list holds
						// more rows than the pages fetched so far (for example more than 20 on
						// page 1), and this row count has not already triggered a load. A first
						// page shorter than MORE_COMMENTS therefore never asks for more.
						if (lastVisibleElement == totalItemCount && lastVisibleElement > pagina * MORE_COMMENTS && lastLoaded != lastVisibleElement) {
							// Recording the count before starting the task stops the repeated
							// onScroll calls at the same bottom position from starting more loads.
							lastLoaded = lastVisibleElement;
							if (loader == null) {
								loader = new GetDataTask();
								loader.execute();
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					//Close opened items and disable swiping while scrolling
					if (pTRlistView != null) {
						// While the finger drags, open rows close and swiping is off. Every other
						// state turns swiping back on.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
							pTRlistView.closeOpenedItems();
							pTRlistView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
						}
						else {
							pTRlistView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
						}
					}
				}
			});
			pTRlistView.setSwipeListViewListener(new BaseSwipeListViewListener() {
				@Override
				public void onOpened(int position, boolean toRight) {
					if (pTRlistView != null) {
						//Always close others when one was opened
						pTRlistView.closeOpenedItems(position);
					}	
				}

				@Override
				public void onClosed(int position, boolean fromRight) {
				}

				@Override
				public void onListChanged() {
				}

				@Override
				public void onMove(int position, float x) {
				}

				@Override
				public void onStartOpen(int position, int action, boolean right) {
				}

				@Override
				public void onStartClose(int position, boolean right) {
				}

				@Override
				public void onClickFrontView(int position) {
					//Skip the pull to refresh header
					int index = position-1;
					//TODO: Be careful, position > 0
					if (position == 0)
						index = position;
					// -1 is the getItemId value for a comment without an attraction id. No detail
					// screen opens for it.
					if (list.getRowCommentItemAt(index).getItemId() != -1)
						loadAttraction(list.getRowCommentItemAt(index).getItemId(), 
								list.getRowCommentItemAt(index).getName());
				}

				@Override
				public void onClickBackView(int position) {
				}

				@Override
				public void onDismiss(int[] reverseSortedPositions) {
				}
			});
		}
	}

	public void loadAttraction(int id, String name) {

		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putString("titulo", name);

		Intent intent = new Intent(getSherlockActivity(), AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void initLoginDialog() {

		dialogLogin = new Dialog(getSherlockActivity());

		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLogin.setContentView(R.layout.customized_login_comment);
		dialogLogin.setCancelable(true);
		dialogLogin.setCanceledOnTouchOutside(true);
		TextView message = (TextView) dialogLogin.findViewById(R.id.facebook_or_twitter_login_message);

		message.setText(R.string.facebook_auth);
		LoginButton loginFb = (LoginButton) dialogLogin.findViewById(R.id.login_facebook_dialog_comment);		
		// The Facebook and Twitter singletons are bound to this activity and to the dialog's
		// buttons. Twitter is set to only authorize, not to post.
		FacebookInstance.getInstance(getSherlockActivity()).setActivity(getSherlockActivity());
		FacebookInstance.getInstance(getSherlockActivity()).setPrefs(prefs);
		FacebookInstance.getInstance(getSherlockActivity()).setLoginButton(loginFb);
		ShareOnTwitterButton loginTw = (ShareOnTwitterButton) dialogLogin.findViewById(R.id.login_twitter_dialog_comment);
		TwitterInstance.getInstance(getSherlockActivity()).setActivity(getSherlockActivity());
		TwitterInstance.getInstance(getSherlockActivity()).setPrefs(prefs);
		TwitterInstance.getInstance(getSherlockActivity()).setOnlyAuth(true);
		TwitterInstance.getInstance(getSherlockActivity()).setShareOnTwitterButton(loginTw);
	}
	
	public void showLoginDialog() {
		if (dialogLogin != null) {
			dialogLogin.show();
		}
	}
	
	public void hideLoginDialog() {
		if (dialogLogin != null && dialogLogin.isShowing()) {
			dialogLogin.dismiss();
		}
	}

	//Gets the first page of top comments and passes the response to the handler
	private Runnable wsComments = new Runnable() {
		public void run() {
			// "[]" stays when prefs is null or the request throws. new JSONObject("[]") then
			// throws JSONException, so the error toast and the empty view are shown.
			String datos="[]";
			Message msg = new Message();
			Bundle datosEnviados = new Bundle();
			try {
				if(prefs!=null){
					datos = WSHttp.getCommentsTop(getDatabase().getGuideApiID(),
							prefs.getDefaultLanguage(),
							String.valueOf(maxComments), String.valueOf(pagina), accessToken, accessTokenTwitter, accessTokenTwitterSecret);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg.arg1=GET_COMMENTS;
			//The JSON response is sent to the handler
			datosEnviados.putString(TAG_JSON, datos);
			msg.setData(datosEnviados);
			// handler is nulled in cleanCommentsTopFragment, so a thread that finishes after the
			// fragment is destroyed drops its result.
			final Handler h = handler;
			if (h != null)
				h.sendMessage(msg);
		}
	};


	/**
	 * Reset All data
	 */
	public void resetMaxComments(){
		pagina = 1;
		// Page 1 and an empty adapter are installed before the new first page arrives, so old rows
		// are not shown next to new ones. Nothing is reset before the list view exists.
		if (list != null & pTRlistView != null) {
			list.resetRowCommentList();
			rowCommentAdapter = new NewRowCommentPTRSwipeTopFragmentAdapter(this, getSherlockActivity(), null);
			pTRlistView.setAdapter(rowCommentAdapter);
		}
	}

	/**
	 * Get the time formated correctly as the user time
	 * @param timeStamp
	 * @return string
	 */
	public String setLocalTime(String timeStamp) {

		String relative = "";

		// The current time and time zone
		Time tiempoAcual = new Time();
		tiempoAcual.setToNow();

		// The event time and time zone
		Time tiempoEvento = new Time();
		// Server times are read as UTC in the form "MM/dd/yyyy HH:mm:ss".
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			//Parse the time to look exactly the way that is displayed
			sdf.parse(timeStamp);
			// Switching the zone after parsing makes the calendar fields come out in local time.
			// For example, 10:00:00 UTC reads as 12:00 in a UTC+2 zone. Calendar.MONTH and
			// Time.month are both zero-based.
			sdf.setTimeZone(TimeZone.getDefault());
			tiempoEvento.set(sdf.getCalendar().get(Calendar.SECOND),
					sdf.getCalendar().get(Calendar.MINUTE), 
					sdf.getCalendar().get(Calendar.HOUR_OF_DAY), 
					sdf.getCalendar().get(Calendar.DAY_OF_MONTH), 
					sdf.getCalendar().get(Calendar.MONTH),
					sdf.getCalendar().get(Calendar.YEAR));
			tiempoEvento.normalize(true);

		} catch (ParseException e) {
			e.printStackTrace();
			// Placeholder values from getTime, such as "No time", end up here and are shown as
			// this text.
			return "Time Parse Error";
		}
		catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}

		relative = getRelativeTimeString(getResources(), tiempoEvento, tiempoAcual);

		return relative;
	}

	/**
	 * Get a relative time between both times
	 * @param resources
	 * @param otro
	 * @param hoy
	 * @return string
	 */
	private String getRelativeTimeString(Resources resources, Time otro,
			Time hoy) {

		final long INICIO = otro.toMillis(true);

		final long HOY = hoy.toMillis(true);

		String string = "";
		// set the date to be displayed in the return string

		int diaInicial = Time.getJulianDay(INICIO, otro.gmtoff);
		int diaActual = Time.getJulianDay(HOY, hoy.gmtoff);
		// This counts calendar days, not 24-hour spans. An event at 23:50 seen at 00:10 the next
		// day gives 1, which shows as "yesterday".
		int numDias = Math.abs(diaActual - diaInicial);//If next day by seconds will only rest one by the julian equivalence

		// An event later than now, for example from a clock ahead of this device, is shown as
		// "just now" when it falls on another day.
		boolean esPasado = HOY > INICIO;

		if (numDias == 1) {
			if (esPasado)
				string = resources.getString(R.string.yesterday);
			else{
				string = resources.getString(R.string.justNow);
			}
		} else if (numDias == 0) {
			// The other must be today, so figure out how many minutes rest

			int horaInicial = otro.hour;
			int horaActual = hoy.hour;
			//TODO: Next day minutes count if next hour, only rest minutes and hour
			int numHoras = Math.abs(horaActual - horaInicial);

			if (numHoras > 1) {
				int id = R.plurals.numHoursAgo;
				String format = resources.getQuantityString(id, numHoras);
				string = String.format(format, numHoras);
			}
			else {
				int minutoInicial = otro.minute;
				int minutoActual = hoy.minute;

				int numMinutos = 0;
				// With one hour field apart, the minutes are those left in the start hour plus
				// those past in the current hour. 10:50 to 11:05 gives 10 + 5 = 15 minutes. 10:10
				// to 11:20 gives 70, which shows as one hour.
				if (numHoras == 1) {
					int aux = Math.abs(otro.minute - 60);
					numMinutos = Math.abs(minutoActual  + aux);//Add the minutes remaining for the start minute
				}
				else
					numMinutos = Math.abs(minutoActual - minutoInicial);

				//Be careful with numerical rounding if otro compared to now executed instructions that take 1 minute
				if (numMinutos >= 60) {
					int id = R.plurals.oneHourAgo;
					String format = resources.getQuantityString(id, numHoras);
					string = String.format(format, numHoras);
				}
				else if (numMinutos < 60 && numMinutos > 1) {
					int id = R.plurals.numMinutesAgo;
					String format = resources.getQuantityString(id, numMinutos);
					string = String.format(format, numMinutos);
				}
				else
					string = resources.getString(R.string.justNow);
			}
		} else {
			if (esPasado){
				int id = R.plurals.numDaysAgo;
				String format = resources.getQuantityString(id, numDias);
				string = String.format(format, numDias);
			}
			else{
				string = resources.getString(R.string.justNow);
			}
		}

		return string;

	}

	/**
	 * A missing or null "comments" key gives "[]", which is treated as a response with no
	 * comments.
	 */
	private String getArrayComments(JSONObject jsonRoot) {
		String arrayComentarios = "[]";

		try {
			if (!jsonRoot.isNull("comments"))
				arrayComentarios = jsonRoot.getJSONArray("comments").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return arrayComentarios;
	}

	/**
	 * Set the result of the webservice into the view elements
	 * @param jsonResponse
	 */
	private void getCommentsResponse(String jsonResponse) {

		try {
			JSONObject objJSON = new JSONObject(jsonResponse);

			// isMoreReviews must be set from this response before any next-page task reads it. A
			// missing or null "next" key ends paging.
			setMoreReviews(objJSON);

			JSONArray firstResp = new JSONArray(getArrayComments(objJSON));

			// Each response is appended to the same list, and a new adapter is built over the
			// whole list. An empty array, even on a later page, shows the no-top-comments toast
			// and the empty view.
			if ((Boolean)(firstResp.length() > 0)) {					
				for (int i=0; i<firstResp.length(); i++) {
					if ( list != null ) {
						list.addRowCommentItem(getID(firstResp.getJSONObject(i)), getUser(firstResp.getJSONObject(i)), 
								getComment(firstResp.getJSONObject(i)), setLocalTime(getTime(firstResp.getJSONObject(i))), 
								getFacebookIDUser(firstResp.getJSONObject(i)), getUserVote(firstResp.getJSONObject(i)),
								getUsersCommentLikes(firstResp.getJSONObject(i)), getUsersCommentDislikes(firstResp.getJSONObject(i)),
								getUserFlagged(firstResp.getJSONObject(i)), getUserIcon(firstResp.getJSONObject(i)),
								getItemName(firstResp.getJSONObject(i)), getItemId(firstResp.getJSONObject(i)),
								getInConversation(firstResp.getJSONObject(i)), getIDUser(firstResp.getJSONObject(i)), 
								isKing(firstResp.getJSONObject(i)), getIsModeratorUser(firstResp.getJSONObject(i)));
					}
				}
				if (pTRlistView != null) {
					rowCommentAdapter = new NewRowCommentPTRSwipeTopFragmentAdapter(this, getSherlockActivity(), list);
				
					pTRlistView.setAdapter(rowCommentAdapter);
					
					// Update the LastUpdatedLabel
					long currentTime = System.currentTimeMillis();
					pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), currentTime, DateUtils.FORMAT_SHOW_TIME 
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
					pTRlistView.onRefreshComplete(pTRLabel);
				}
			}
			else {
				if (this != null) {
					Toast.makeText(getSherlockActivity(), String.format(getSherlockActivity().getResources().getString(R.string.no_top_comments)), 
							Toast.LENGTH_LONG).show();
				}
				if (pTRlistView != null)
					pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (this != null) {
				Toast.makeText(getSherlockActivity(), 
						R.string.comment_error, Toast.LENGTH_LONG).show();
			}
			if ( pTRlistView != null )
				pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
		}

		setProgressBarGone();
		if (pBar != null)
			pBar.setVisibility(View.GONE);
	}

	/**
	 * Get the initial comments depending if it is the first time or it is refreshing
	 * @param numberOfComments
	 * @param page
	 */
	private void getFirstComments(int numberOfComments, int page) {
		
		setProgressBarVisible();
		if (pBar != null) {
			pBar.setVisibility(View.VISIBLE);
		}
		
		initCommentsThread();
	}

	private void initCommentsThread() {
		// With getStatus false, no request is made. The error message is shown and both progress
		// indicators are hidden.
		if (getPreferences().getStatus()) {
			Thread t = new Thread(wsComments);
			firstPageLoading = true;
			t.start();
		}	
		else {
			getPreferences().messageError();
			setProgressBarGone();
			if (pBar != null) {
				pBar.setVisibility(View.GONE);
			}
		}
	}

	private void setMoreReviews(JSONObject objJSON) {
		boolean moreReviews = false;
		//There are more reviews when "next" is present
		if (!objJSON.isNull("next"))
			moreReviews = true;

		isMoreReviews = moreReviews;		
	}

	/**
	 * Get the comment id from the JSON object
	 * @param obj
	 * @return comment id
	 */
	private String getID(JSONObject obj) {

		String commentID = null;
		try {
			if (!obj.isNull("id"))
				commentID = obj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return commentID;
	}

	/**
	 * Get the name of the user singed in the comment in the JSON object
	 * @param obj
	 * @return name of the user
	 */
	private String getUser(JSONObject obj) {

		String userName;
		try {
			// facebookName is preferred over twitterName. A missing "appUser" object gives "User
			// Error".
			if (!obj.getJSONObject("appUser").isNull("facebookName")) {
				userName = obj.getJSONObject("appUser").getString("facebookName");
			}
			else if (!obj.getJSONObject("appUser").isNull("twitterName")) {
				userName = obj.getJSONObject("appUser").getString("twitterName");
			}
			else
				userName = "No User";
		} catch (JSONException e) {
			e.printStackTrace();
			userName = "User Error";
		}

		return userName;
	}

	/**
	 * Get the content of the comment from the JSON object
	 * @param obj
	 * @return content of the comment
	 */
	private String getComment(JSONObject obj) {

		String text;
		try {
			if (!obj.isNull("text"))
				text = obj.getString("text");
			else
				text = "No Text";
		} catch (JSONException e) {
			e.printStackTrace();
			text = "Text Error";
		}

		return text;
	}

	/**
	 * Get the time in JSON format
	 * @param obj
	 * @return time of comment
	 */
	private String getTime(JSONObject obj) {

		String time;
		try {
			if (!obj.isNull("time"))
				time = obj.getString("time");
			else
				time = "No time";
		} catch (JSONException e) {
			e.printStackTrace();
			time = "Time Error";
		}

		return time;
	}

	/**
	 * Return the id of the user who singed the comment
	 * @param obj
	 * @return String with the user facebook id
	 */
	private String getFacebookIDUser(JSONObject obj) {

		String idFacebook = null;
		try {
			if (!obj.getJSONObject("appUser").isNull("facebookId")) {
				idFacebook = obj.getJSONObject("appUser").getString("facebookId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return idFacebook;
	}

	/**
	 * Get the user icon
	 * @param obj
	 * @return URL of the user photo
	 */
	private String getUserIcon(JSONObject obj) {

		String urlIcon = null;
		try {
			if (!obj.getJSONObject("appUser").isNull("photoUrl")) {
				urlIcon = obj.getJSONObject("appUser").getString("photoUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return urlIcon;
	}

	/**
	 * Get the item Name
	 * @param obj
	 * @return Item name
	 */
	private String getItemName(JSONObject obj) {

		String name = null;
		try {
			if (!obj.isNull("name")) {
				name = obj.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return name;
	}

	/**
	 * Get the item id
	 * @param obj
	 * @return Item id
	 */
	private int getItemId(JSONObject obj) {

		// -1 stays when "attraction" or its id is missing. onClickFrontView treats -1 as "no
		// attraction".
		int id = -1;
		try {
			if (!obj.getJSONObject("attraction").isNull("id")) {
				id = Integer.valueOf(obj.getJSONObject("attraction").getString("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Get if the comment is marked as king
	 * @param obj
	 * @return King flag
	 */
	private boolean isKing(JSONObject obj) {

		try {
			if (!obj.isNull("king")) {
				return obj.getBoolean("king");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Get if the user has flagged the comment as inappropriate
	 * @param obj
	 * @return boolean flagged true or false
	 */
	private boolean getUserFlagged(JSONObject obj) {

		boolean userFlagged = false;
		try {
			if (!obj.isNull("flagged")) {
				userFlagged = obj.getBoolean("flagged");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userFlagged;
	}

	/**
	 * Number of likes to this comment
	 * @param obj
	 * @return Likes of the comment
	 */
	private int getUsersCommentLikes(JSONObject obj) {

		int likes = 0;
		try {
			if (!obj.isNull("likes")) {
				likes = obj.getInt("likes");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return likes;
	}

	/**
	 * Number of dislikes to this comment 
	 * @param obj
	 * @return Dislikes of the comment
	 */
	private int getUsersCommentDislikes(JSONObject obj) {

		int dislikes = 0;
		try {
			if (!obj.isNull("dislikes")) {
				dislikes = obj.getInt("dislikes");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return dislikes;
	}

	/**
	 * User vote (null if not vote yet)
	 * @param obj
	 * @return Vote
	 */
	public String getUserVote(JSONObject obj) {

		String vote = null;
		try {
			if (!obj.isNull("vote")) {
				vote = obj.getString("vote");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vote;
	}

	/**
	 * In conversation 
	 * @param obj
	 * @return True if comment in conversation
	 */
	private boolean getInConversation(JSONObject obj) {

		boolean inConversation = false;
		try {
			if (!obj.isNull("inConversation")) {
				inConversation = obj.getBoolean("inConversation");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return inConversation;
	}

	/**
	 * Get the user ID
	 * @param obj
	 * @return String User ID
	 */
	private String getIDUser(JSONObject obj) {

		String id = null;
		try {
			if (!obj.getJSONObject("appUser").isNull("id")) {
				id = obj.getJSONObject("appUser").getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return id;
	}
	
	/**
	 * Get if the comment is from a moderator
	 * @param obj
	 * @return True if the user is a moderator
	 */
	private boolean getIsModeratorUser(JSONObject obj) {

		boolean isModerator = false;
		try {
			if (!obj.getJSONObject("appUser").isNull("moderator")) {
				isModerator = obj.getJSONObject("appUser").getBoolean("moderator");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isModerator;
	}
	
	/**
	 * Loads the next page of top comments
	 *
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
			if (pBar != null)
				pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			
			// The page number goes up before the request, so the request asks for the next page. A
			// null result below undoes this step.
			pagina++;
			
			// null means "stop paging" to onPostExecute. "[]" is kept only when a request was
			// attempted, and it goes on to the JSON error path.
			String datos = null;
			if (isMoreReviews && !isCancelled()) {
				datos = "[]";
				try {
					if(prefs != null)
						datos = WSHttp.getCommentsTop(getDatabase().getGuideApiID(),
								prefs.getDefaultLanguage(),
								String.valueOf(maxComments), String.valueOf(pagina), accessToken, accessTokenTwitter, accessTokenTwitterSecret);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					datos = null;
				} catch (IOException e) {
					e.printStackTrace();
					datos = null;
				}
			}
			return datos;
		}

		@Override
		protected void onPostExecute(String error) {

			if (!isCancelled()) {
				if (error == null) {
					if (getSherlockActivity() != null)
						Toast.makeText(getSherlockActivity(), 
								R.string.no_more_comments, Toast.LENGTH_LONG).show();
					// A null result means the server sent no "next" key or the request failed.
					// Stepping pagina back makes the next scroll ask for the same page again.
					pagina--;
				}
				else {
					getCommentsResponse(error);
				}
				setProgressBarGone();
				if (pBar != null)
					pBar.setVisibility(View.GONE);

				if (pTRlistView != null) {
					// Call onRefreshComplete when the list has been refreshed.
					pTRlistView.onRefreshComplete();

					// getCommentsResponse installs a new adapter, which resets the scroll. This
					// jumps to the first row of the page just added. For example, with lastLoaded
					// 21 and pagina 2, 21 - 20 = 1 > 0, so the list jumps to position 20.
					if (error != null && (lastLoaded-(pagina-1)*MORE_COMMENTS) > 0)
						pTRlistView.setSelection((pagina-1)*MORE_COMMENTS);
				}

				super.onPostExecute(error); 
				// The loader is cleared only on a normal finish. Pull-to-refresh and the scroll
				// trigger both wait for it to be null.
				loader = null;
			}
		}

		@Override
		protected void onCancelled() {
			if (pTRlistView != null) {
				// Call onRefreshComplete when the list has been refreshed.
				pTRlistView.onRefreshComplete();
			}
			setProgressBarGone();
			if (pBar != null)
				pBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the progress bar visible
	 */
	public void setProgressBarVisible() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
		}
	}

	/**
	 * Set the progress bar gone
	 */
	public void setProgressBarGone() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Tokens are read again on resume, so a login made from the dialog is used by the next
		// request.
		refreshSocialNetworksTokens();
		
		hideLoginDialog();
	}

	@Override
	public void onShowedFragment() {

		// Each time the fragment is shown, the list reloads from page 1.
		show(linRoot);
	}

	/**
	 * Toggle the visibility of the write comment bar
	 */
	public void toogleWriteCommentBar() {	
		if (writeCommentBar != null) {
			if (writeCommentBar.isShown()) {
				writeCommentBar.setVisibility(View.GONE);
			}
			else {
				writeCommentBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDestroy() {
		//Clean all singletons and listeners
		super.onDestroy();

		cleanCommentsTopFragment();
	}

	public void cleanCommentsTopFragment() {

		prefs = null;
		bd = null;
		linRoot = null;
		writeCommentBar = null;

		if (dialogLogin != null){
			dialogLogin.dismiss();
			dialogLogin = null;
		}

		if (pTRlistView != null) {
			pTRlistView.cleanAdapter();
			pTRlistView = null;
		}

		if(loader != null) {
			// A cancelled task runs onCancelled instead of onPostExecute, so it never appends to
			// the list that is cleaned below.
			loader.cancel(true);
			loader = null;
		}
		
		if (handler != null) {
			// handler is cleared so a wsComments thread that is still running cannot deliver its
			// result afterwards.
			handler.removeCallbacks(wsComments);
			handler = null;
		}

		accessToken = null;
		accessTokenTwitter = null;
		accessTokenTwitterSecret = null;

		if (rowCommentAdapter != null) {
			rowCommentAdapter.cleanAdapter();
			rowCommentAdapter = null;
		}

		if (list != null) {
			list.cleanRowCommentList();
			list = null;
		}

		if(loader != null) {
			loader.cancel(true);
			loader = null;
		}

		title = null;

	}

	public PTRSwipeListView getpTRlistView() {
		return pTRlistView;
	}

	public void setpTRlistView(PTRSwipeListView pTRlistView) {
		this.pTRlistView = pTRlistView;
	}

	public void removeCommentRowIfFlagged(int positionComment) {
		if (list != null && rowCommentAdapter != null) {
			// The adapter reads this same list, so removing the row and notifying is enough
			// without building a new adapter.
			list.removeTopCommentAtPosition(positionComment);
			rowCommentAdapter.notifyDataSetChanged();
			if (pTRlistView != null)
				pTRlistView.closeOpenedItems();
		}
	}
}
