/*
 * Shows a profile's activity comments as a paged pull-to-refresh list filled from a web service,
 * plus a login dialog for Facebook and Twitter. Once the activity exists, initData builds the
 * state and calls getFirstComments, which starts a worker thread running wsComments. That thread
 * sends the JSON back through handler to the UI thread, where getCommentsResponse parses each
 * comment into the shared RowCommentList and rebinds the adapter. Scrolling to the bottom starts a
 * GetDataTask for the next page, and pull-to-refresh resets to page one. The fields pagina,
 * lastLoaded, loader and loadingFirstPage keep these loads from overlapping.
 */
package com.galtetia.views.fragments.social;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.FacebookInstance;
import com.facebook.android.LoginButton;
import com.galtetia.adapters.NewRowActivityPTRSwipeFragmentAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.maps.UserLocation;
import com.galtetia.model.RowCommentList;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.IShowedFragment;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;
import com.twitter.android.ShareOnTwitterButton;
import com.twitter.android.TwitterInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * Holds the page counters and in-flight markers shared by the first-page thread, the scroll
 * listener and the next-page task. All view and list updates happen on the UI thread.
 */
public class ProfileActivityFragment extends SherlockFragment implements IShowedFragment {
	public static final String NEUTRAL_VOTE = "0";
	public static final String POSITIVE_VOTE = "1";
	public static final String NEGATIVE_VOTE = "-1";
	public static final String NULL = "null";
	public static final String FLAG_COMMENT = "true";
	/**
	 * Code placed in msg.arg1 by wsComments and matched in handler to route the first-page
	 * response.
	 */
	private static final int GET_COMMENTS = 1;
	private Preferences prefs;
	private aGuideDatabase bd;
	private PullToRefreshListView pTRlistView;
	private RowCommentList list;
	private NewRowActivityPTRSwipeFragmentAdapter rowCommentAdapter;
	/**
	 * Visible-item count at which a next page was last requested, so onScroll fires only once per
	 * bottom position. It is reset to 0 after each first-page response.
	 */
	private int lastLoaded = 0;
	/**
	 * Page size, also used to decide when the list has reached the end of the pages loaded so far.
	 */
	private static final int MORE_COMMENTS = 20;
	private int maxComments;
	/**
	 * One-based number of the page last requested. GetDataTask raises it before fetching and
	 * lowers it back when nothing came, and resetMaxComments sets it to 1.
	 */
	private int pagina;
	private Dialog dialogLogin;
	/**
	 * True only when the last response had a non-null "next" field. GetDataTask fetches nothing
	 * while it is false.
	 */
	private boolean isMoreReviews;
	private LinearLayout writeCommentBar;
	private String accessToken;
	private String accessTokenTwitter;
	private String accessTokenTwitterSecret;
	private ProgressBar pBar;
	private Handler handler;
	private String pTRLabel;
	private LinearLayout linRoot;
	private int idProfile;
	/**
	 * Non-null while a next-page task is running. Pull-to-refresh and onScroll check it so no
	 * second page load starts.
	 */
	private GetDataTask loader = null;
	/**
	 * True from the start of the first-page thread until handler receives its response, which
	 * blocks pull-to-refresh in between.
	 */
	private boolean loadingFirstPage = false;
	private final String TAG_JSON = "json";
	private Thread background;
	private Handler handlerUL;
	private UserLocation ul;
	private Location loc;

	
	/**
	 * Without arguments, onCreate falls back to profile id 1.
	 */
	public static ProfileActivityFragment newInstance() {
		ProfileActivityFragment fragment = new ProfileActivityFragment();
		return fragment;
	}
	
	/**
	 * The id goes into the arguments bundle so it is still there when the fragment is recreated,
	 * and onCreate reads it back.
	 */
	public static ProfileActivityFragment newInstance(int idProfile) {
		ProfileActivityFragment fragment = new ProfileActivityFragment();
		Bundle args = new Bundle();
		args.putInt("idProfile", idProfile);
		fragment.setArguments(args);
		return fragment;
	}

	public ProfileActivityFragment() {
		// Options menu participation makes the framework call onPrepareOptionsMenu. Retaining the
		// instance keeps these fields across configuration changes.
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idProfile = (getArguments() != null) ? getArguments().getInt("idProfile") : 1;
	}

	private boolean noShowMenu = true;
	
	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept in linRoot because child views are looked up later, in initData, once
		// the activity is created.
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_activity_ptr_swipe_detail_fragment, null);
		return linRoot;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps repeated prepare calls from stacking duplicate items.
		menu.clear();

		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.profile_activity_menu_fragment, menu);
		
		if (menu.findItem(R.id.logout_profile_option) != null) {
			String idUser = Preferences.getInstance(getSherlockActivity()).getAppUserId();
			String idUserTwitter = Preferences.getInstance(getSherlockActivity()).getAppUserTwitterId();

			// Logout is shown only on the user's own profile, where the profile id as text equals
			// the app user id or the Twitter user id. For example, idProfile 42 with app user id
			// "42" makes it visible.
			if ((idUser != null && idUser.equals(Integer.toString(idProfile))) ||
					(idUserTwitter != null && idUserTwitter.equals(Integer.toString(idProfile)))) { 
			menu.findItem(R.id.logout_profile_option).setVisible(true);
			} else {
				menu.findItem(R.id.logout_profile_option).setVisible(false);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup waits for onActivityCreated because preferences, database and dialog all need
		// getActivity().
		initData(linRoot);
	}
	
	/**
	 * The order matters: prefs and bd are read by wsComments, and handler must exist before
	 * getFirstComments starts the thread that posts to it.
	 */
	private void initData(LinearLayout linRoot) {
		prefs = Preferences.getInstance(getActivity());
		bd = aGuideDatabase.getInstance(getActivity());

		pBar = (ProgressBar) linRoot.findViewById(R.id.comments_progress);

		list = new RowCommentList();

		// Created on the main thread, so handleMessage runs where views and the list may be
		// changed.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle datosRecibidos = msg.getData();
				switch (msg.arg1) {
				case GET_COMMENTS:
					// The flag is cleared before parsing so pull-to-refresh is allowed again.
					// lastLoaded goes back to 0 so scrolling can request page two afresh.
					loadingFirstPage = false;
					getCommentsResponse(datosRecibidos.getString(TAG_JSON));
					lastLoaded = 0;
					removeCallbacks(wsComments);
					break;
				default:
					break;
				}
			}
		};
		
		//set included listeners
		setListListener(linRoot);
		
		initLoginDialog();
		pagina = 1;
		maxComments = MORE_COMMENTS;
		writeCommentBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_comments_activity);
		// get first 20 comments from WebService
		getFirstComments(maxComments, pagina);
	}
	
	/**
	 * Runs on every resume and every time the fragment is shown, so tokens gained through the
	 * login dialog are picked up and the dialog is closed.
	 */
	private void show(LinearLayout linRoot) {
		refreshSocialNetworksTokens();
		hideLoginDialog();
	}
	
	/**
	 * Creates its handler and UserLocation on first use. With Wi-Fi enabled and a true preferences
	 * status it runs the locator on a thread that reports back to handlerUL; otherwise it reads
	 * the location at once.
	 */
	private void getUserLocation() {
		if (handlerUL == null) {
			handlerUL = new Handler() {
				// Any message stops the locator's timer. The location is taken only when GPS is
				// on.
				public void handleMessage(Message msg) {
					if (ul != null) {
						ul.removeTimer();
						
						if (ul.getGPSOn()) {
							loc = ul.getUserLocation();
						} 
					}
				}
			};		
		}
		
		if (ul == null) {
			ul = new UserLocation(getActivity(), handlerUL);
		}
		
		if (ul.WIFIEnabled() && prefs.getStatus()) {
			initThread(ul);
		} else {
			loc = ul.getUserLocation();
		}
	}
	
	/**
	 * The first call starts a thread. Later calls reuse the current location when GPS is on, and
	 * otherwise start a new thread with the same locator.
	 */
	private void initThread(UserLocation ul) {
		if (background == null) {
			background = new Thread(ul);
			background.start();
		} else if (ul.getGPSOn()) {
			loc = ul.getUserLocation();
		} else {
			background = new Thread(ul);
			background.start();
		}
	}
	
	
	/**
	 * The Facebook token comes from its singleton. Both Twitter values are cleared, then filled
	 * from an authorized client, and keys stored in preferences override them when present.
	 */
	public void refreshSocialNetworksTokens() {
		accessToken = FacebookInstance.getInstance(getActivity()).getAccessToken();
		
		accessTokenTwitter = null;
		accessTokenTwitterSecret = null;
		
		try {
			if (TwitterInstance.getInstance(getActivity()).isAuthorized()) {
				accessTokenTwitter = TwitterInstance.getInstance(getActivity()).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(getActivity()).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			// An IllegalStateException from the Twitter client leaves both Twitter values null.
			accessTokenTwitter = null;
			accessTokenTwitterSecret = null;
		}
		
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
		pTRlistView = (PullToRefreshListView) linRoot.findViewById(R.id.like_list);

		// Every list setup below depends on the list view existing in the layout.
		if (pTRlistView != null) {
		pTRlistView.setHeaderSelector(R.layout.list_selector2);

		pTRlistView.setVerticalFadingEdgeEnabled(false);
		pTRlistView.setCacheColorHint(Color.TRANSPARENT);
		pTRlistView.setVerticalScrollBarEnabled(false);

		pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
		pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
		pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
		pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);

		pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Ignored while a next-page task or the first-page load is running; otherwise the
				// list restarts from page one.
				if (loader == null && !loadingFirstPage) {
					resetMaxComments();
					getFirstComments(maxComments, pagina);
				}
			} 
		});

		pTRlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// leer nueva pagina
					int lastVisibleElement = firstVisibleItem + visibleItemCount;

					// The header row counts as an item, so 20 comments give 21 items. With pagina
					// 1, seeing item 21 of 21 gives 21 == 21, 21 > 20 and lastLoaded 0 ≠ 21, so
					// page two is requested. A first page of 11 items never passes 11 > 20.
					if (lastVisibleElement == totalItemCount && lastVisibleElement > (pagina * MORE_COMMENTS)
							&& lastLoaded != lastVisibleElement) {
						// update last item loaded
						lastLoaded = lastVisibleElement;

						// new page that should be added to the list
						if (loader == null) {
							loader = new GetDataTask();
							loader.execute();
						}
					}
				}
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		
		pTRlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// pTRListView counts listHeader
				int index = position - 1;
				if (position==0) {
					index = position;
				}
				// Only rows whose comment has an id open the conversation screen, and that id must
				// parse as an integer.
				if (list.getRowCommentItemAt(index).getId()!=null) {
				
					Intent i = new Intent(getSherlockActivity(), CommentConversationActivity.class);
					Bundle data = new Bundle();
					data.putString("userName", list.getRowCommentItemAt(index).getItem());
					data.putInt("idAttraction", list.getRowCommentItemAt(index).getIdAttraction());
					data.putInt("idComment", Integer.valueOf(list.getRowCommentItemAt(index).getId()));
					data.putInt("idProfile", idProfile);
					i.putExtras(data);
					
					// Started through the activity with request code 3, so the result reaches the
					// activity, not this fragment.
					getSherlockActivity().startActivityForResult(i, 3);
				}
			}
		});
		}

	}

	/**
	 * Builds the dialog and hands its Facebook and Twitter buttons to the shared singletons
	 * together with the current activity and preferences. Twitter is set to authorize only.
	 */
	private void initLoginDialog() {
		dialogLogin = new Dialog(getActivity());
		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLogin.setContentView(R.layout.customized_login_comment);
		dialogLogin.setCancelable(true);
		dialogLogin.setCanceledOnTouchOutside(true);
		TextView mensaje = (TextView) dialogLogin.findViewById(R.id.facebook_or_twitter_login_message);
		mensaje.setText(R.string.facebook_auth);
		LoginButton loginFb = (LoginButton) dialogLogin.findViewById(R.id.login_facebook_dialog_comment);
	
		FacebookInstance.getInstance(getActivity()).setActivity(getActivity());
		FacebookInstance.getInstance(getActivity()).setPrefs(prefs);
		FacebookInstance.getInstance(getActivity()).setLoginButton(loginFb);

		ShareOnTwitterButton loginTw = (ShareOnTwitterButton) dialogLogin.findViewById(R.id.login_twitter_dialog_comment);
		
		TwitterInstance.getInstance(getActivity()).setActivity(getActivity());
		TwitterInstance.getInstance(getActivity()).setPrefs(prefs);
		TwitterInstance.getInstance(getActivity()).setOnlyAuth(true);
		TwitterInstance.getInstance(getActivity()).setShareOnTwitterButton(loginTw);
	}
	
	public void showLoginDialog() {
		if (dialogLogin != null)
			dialogLogin.show();
	}

	public void hideLoginDialog() {
		if (dialogLogin != null && dialogLogin.isShowing()) {
			dialogLogin.dismiss(); // hide dialogLogin
		}
	}


	/**
	 * Goes back to page one and empties the list. An adapter with a null list is bound so the view
	 * clears until the next response arrives.
	 */
	public void resetMaxComments() {
		pagina = 1;
		if (list != null & pTRlistView != null) {
			list.resetRowCommentList();
			rowCommentAdapter = new NewRowActivityPTRSwipeFragmentAdapter(this, getActivity(), null, idProfile);
			pTRlistView.setAdapter(rowCommentAdapter);
		}
	}

	/**
	 * Reads the server's "MM/dd/yyyy HH:mm:ss" text as UTC, then switches the formatter's calendar
	 * to the device zone to read local fields. For example, a time part of 12:00:00 becomes
	 * 14:00:00 on a device at UTC+2. Text such as "No time" fails to parse and yields "Time Parse
	 * Error".
	 */
	public String setLocalTime(String timeStamp) {
		// get day time
		Time time = new Time();
		time.setToNow();
		// convert toString time to date
		Time after = new Time();
		SimpleDateFormat parse = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		parse.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			parse.parse(timeStamp);
			// get local device time zone
			parse.setTimeZone(TimeZone.getDefault());
			// get seconds, minutes, hours, day, month and year
			after.set(parse.getCalendar().get(GregorianCalendar.SECOND), parse.getCalendar().get(GregorianCalendar.MINUTE),
				parse.getCalendar().get(GregorianCalendar.HOUR_OF_DAY), parse.getCalendar().get(GregorianCalendar.DATE),
				parse.getCalendar().get(GregorianCalendar.MONTH), parse.getCalendar().get(GregorianCalendar.YEAR));
			// normalize recomputes the derived fields so toMillis in getRelativeTimeString matches
			// the set fields.
			after.normalize(true); // update time after to match milis
		} catch (ParseException e) {
			e.printStackTrace();
			return "Time Parse Error";
		} catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}

		return getRelativeTimeString(getResources(), after, time);
	}

	/**
	 * Compares Julian day numbers. One day gives yesterday, or justNow when the time is in the
	 * future, and more days give "n days ago". On the same day a gap of more than one hour gives
	 * hours. Otherwise minutes are counted: 10:50 to 11:20 gives a correction of 10 and 30
	 * minutes, while 10:10 to 11:40 gives 90, which is reported as one hour.
	 */
	private String getRelativeTimeString(Resources r, Time otro, Time hoy) {
		// set before and current time
		String s = "";
		long day = otro.toMillis(true);
		long today = hoy.toMillis(true);
		int startDay = Time.getJulianDay(day, otro.gmtoff);
		int currentDay = Time.getJulianDay(today, hoy.gmtoff);

		int days = Math.abs(currentDay - startDay);
		boolean past;
		if (today > day) {
			past = true;
		} else {
			past = false;
		}
		if (days == 1) {
			if (past) {
				s = r.getString(R.string.yesterday);
			} else {
				s = r.getString(R.string.justNow);
			}
		} else if (days == 0) {
			int startHour = otro.hour;
			int currentHour = hoy.hour;
			int hours = Math.abs(currentHour - startHour);
			if (hours > 1) {
				int resId = R.plurals.numHoursAgo;
				String format = r.getQuantityString(resId, hours);
				s = String.format(format, hours);
			} else {
				int startMinute = otro.minute;
				int currentMinute = hoy.minute;
				int minutes;
				if (hours == 1) {
					int ajuste = Math.abs(otro.minute - 60);
					minutes = Math.abs(currentMinute + ajuste);
				} else {
					minutes = Math.abs(currentMinute - startMinute);
				}
				if (minutes >= 60) {
					int resId = R.plurals.oneHourAgo;
					String format = r.getQuantityString(resId, hours);
					s = String.format(format, hours);
				} else {
					if (minutes < 60 && minutes > 1) {
						int resId = R.plurals.numMinutesAgo;
						String format = r.getQuantityString(resId, minutes);
						s = String.format(format, minutes);
					} else {
						// A difference of 0 or 1 minute reads as just now.
						s = r.getString(R.string.justNow);
					}
				}
			}
		} else {
			if (past) {
				int resId = R.plurals.numDaysAgo;
				String format = r.getQuantityString(resId, days);
				s = String.format(format, days);
			} else {
				s = r.getString(R.string.justNow);
			}
		}
		return s;
	}

	/**
	 * Returns "[]" when "comments" is missing or null or fails to read, so the caller always
	 * parses an array and takes the empty branch.
	 */
	private String getArrayComments(JSONObject jsonRoot) {
		String arrayComentarios = "[]";

		try {
			if ( jsonRoot.isNull("comments") == false ) {
				arrayComentarios = jsonRoot.getJSONArray("comments").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return arrayComentarios;
	}

	/**
	 * Shared by the first-page handler and GetDataTask. Rows are appended to the list, which only
	 * resetMaxComments empties, and the adapter is rebuilt over the whole list. Each field helper
	 * returns a default rather than throwing, so one bad field does not drop the row.
	 */
	private void getCommentsResponse(String jsonResponse) {
		try {
			JSONObject objJSON = new JSONObject(jsonResponse);
			setMoreReviews(objJSON);
			JSONArray firstResp = new JSONArray(getArrayComments(objJSON));
			
			if (firstResp.length() > 0) {
				// add comments to the list
				for (int i = 0; i < firstResp.length(); i++) {
					if (list != null)
					list.addRowCommentItem(getID(firstResp.getJSONObject(i)), getUser(firstResp.getJSONObject(i)),
							getComment(firstResp.getJSONObject(i)), setLocalTime(getTime(firstResp.getJSONObject(i))),
							getFacebookIDUser(firstResp.getJSONObject(i)), getUserVote(firstResp.getJSONObject(i)),
							getUsersCommentLikes(firstResp.getJSONObject(i)), getUsersCommentDislikes(firstResp.getJSONObject(i)),
							getUserFlagged(firstResp.getJSONObject(i)), getUserIcon(firstResp.getJSONObject(i)),
							getInConversation(firstResp.getJSONObject(i)), getIDUser(firstResp.getJSONObject(i)),
							getIDAttraction(firstResp.getJSONObject(i)), getItemName(firstResp.getJSONObject(i)),
							getIsModeratorUser(firstResp.getJSONObject(i)));
				}

				if (pTRlistView != null) {
				rowCommentAdapter = new NewRowActivityPTRSwipeFragmentAdapter(this, getActivity(), list, idProfile);
				pTRlistView.setAdapter(rowCommentAdapter);
				
				long currentTime = System.currentTimeMillis();
				// The pull-to-refresh header shows when the list was last updated.
				pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), currentTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				
				pTRlistView.onRefreshComplete(pTRLabel);
				}
			} else {
				// An empty comments array shows the no-activity message and the empty view.
				if (getActivity() != null)
				Toast.makeText(getActivity(), getResources().getString(R.string.no_activity), Toast.LENGTH_LONG).show();			
				if (pTRlistView != null) {
				pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
				pTRlistView.onRefreshComplete();
				}
			}
		} catch (JSONException e) {
			// A body that is not a JSON object, such as the "[]" wsComments sends after a network
			// failure, ends here with the comment error message.
			e.printStackTrace();
			if (getActivity() != null)
			Toast.makeText(getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
			if (pTRlistView != null) {
			pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
			pTRlistView.onRefreshComplete();
			}
		}
		
		// Both progress indicators are hidden whatever the outcome.
		setProgressBarGone();
		if (pBar != null) {
			pBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the activity and inline progress indicators, then starts the load. wsComments reads
	 * pagina and maxComments from the fields.
	 */
	private void getFirstComments(int maxComments, int pagina) {
		setProgressBarVisible();
		if (pBar != null) {
			pBar.setVisibility(View.VISIBLE);
		}
		initCommentsThread();
	}
	
	/**
	 * Runs on a worker thread. resp starts as "[]" so a failed request still sends a reply that
	 * handler turns into an error message.
	 */
	private Runnable wsComments = new Runnable() {
		
		@Override
		public void run() {
			String resp = "[]";
			Message msg = new Message();
			Bundle datos = new Bundle();
			
			try {
				resp = WSHttp.getProfileActivityJSON(idProfile, pagina, maxComments, prefs.getDefaultLanguage(), bd.getGuideApiID());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			msg.arg1 = GET_COMMENTS;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			
			// Copied to a local first, so a cleanup that nulls handler after the check cannot
			// cause a NullPointerException. Once cleaned up, the reply is dropped.
			Handler h = handler;
			if (h != null) {
				h.sendMessage(msg);
			}
		}
	};
	
	private void initCommentsThread() {
		
		// prefs may have been nulled by cleanProfileActivityFragment.
		if (prefs == null) {
			prefs = Preferences.getInstance(getActivity());
		}
		
	   // With a false status no thread starts. Only the error message is shown, both progress
	   // indicators are hidden and the refresh is completed.
	   if (prefs.getStatus()) {
		   loadingFirstPage = true;
		   Thread t = new Thread(wsComments);
		   t.start();
	   } else {
		   prefs.messageError();
		   setProgressBarGone();
		   if (pTRlistView != null) {
			   pTRlistView.onRefreshComplete();
		   }
		   if(pBar != null) {
			   pBar.setVisibility(View.GONE);
		   }
	   }
	}

	private void setMoreReviews(JSONObject objJSON) {
		isMoreReviews = (objJSON.isNull("next")) ? false : true;
	}
	
	/**
	 * Returns null when "id" is absent or null. onItemClick skips such rows.
	 */
	private String getID(JSONObject obj) {
		String s = null;
		
		try {
			if ( obj.isNull("id") == false) {
				s = obj.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}

	/**
	 * Uses the Facebook name, then the Twitter name, then "No User". A missing appUser object
	 * gives "User Error".
	 */
	private String getUser(JSONObject obj) {
		String s;
		
		try {
			if ( obj.getJSONObject("appUser").isNull("facebookName") == false) {
				s = obj.getJSONObject("appUser").getString("facebookName");
			} else if (obj.getJSONObject("appUser").isNull("twitterName") == false){
				s = obj.getJSONObject("appUser").getString("twitterName");
			} else {
				s = "No User";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			s = "User Error";
		}
		
		return s;
	}
	
	private String getIDUser(JSONObject obj) {
		String s = null;
		
		try {
			if ( obj.getJSONObject("appUser").isNull("id") == false) {
				s = obj.getJSONObject("appUser").getString("id");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}

	/**
	 * Returns 0 when the attraction or its id is missing or null.
	 */
	private int getIDAttraction(JSONObject obj) {
		int i = 0;
		
		try {
			if (obj.getJSONObject("attraction").isNull("id") == false) {
				i = obj.getJSONObject("attraction").getInt("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return i;
	}
	
	/**
	 * Returns the first localized entry that has a name, whatever its language, or null.
	 */
	private String getItemName(JSONObject obj) {
		String s = null;
		
		try {
			if (obj.getJSONObject("attraction").isNull("localizedAttractions") == false) {
				JSONArray langsArray = obj.getJSONObject("attraction").getJSONArray("localizedAttractions");
				for (int i = 0; i < langsArray.length(); i++) {
					if (langsArray.getJSONObject(i).isNull("name") == false) {
						return langsArray.getJSONObject(i).getString("name");
					} 
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	private String getComment(JSONObject obj) {
		String s;
		
		try {
			if ( obj.isNull("text") == false) {
				s = obj.getString("text");
			} else {
				s = "No Text";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			s = "Text Error";
		}
		
		return s;
	}

	/**
	 * A missing time gives "No time", which setLocalTime later turns into "Time Parse Error".
	 */
	private String getTime(JSONObject obj) {
		String s;
		
		try {
			if ( obj.isNull("time") == false) {
				s = obj.getString("time");
			} else {
				s = "No time";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			s = "Time Error";
		}
		
		return s;
	}

	/**
	 * This helper and those below fall back to null, false or 0, including when appUser is absent.
	 */
	private String getFacebookIDUser(JSONObject obj) {
		String s = null;
		
		try {
			if ( obj.getJSONObject("appUser").isNull("facebookId") == false) {
				s = obj.getJSONObject("appUser").getString("facebookId");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	private String getUserIcon(JSONObject obj) {
		String s = null;
		
		try {
			if ( obj.getJSONObject("appUser").isNull("photoUrl") == false) {
				s = obj.getJSONObject("appUser").getString("photoUrl");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	private boolean getUserFlagged(JSONObject obj) {
		boolean z = false;
		
		try {
			if ( obj.isNull("flagged") == false) {
				z = obj.getBoolean("flagged");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return z;
	}
	
	private int getUsersCommentLikes(JSONObject obj) {
		int z = 0;
		
		try {
			if ( obj.isNull("likes") == false) {
				z = obj.getInt("likes");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return z;
	}
	
	private int getUsersCommentDislikes(JSONObject obj) {
		int z = 0;
		
		try {
			if ( obj.isNull("dislikes") == false) {
				z = obj.getInt("dislikes");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return z;
	}
	
	public String getUserVote(JSONObject obj) {
		String s = null;
		
		try {
			if ( obj.isNull("vote") == false) {
				s = obj.getString("vote");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	private boolean getInConversation(JSONObject obj) {
		boolean z = false;
		
		try {
			if ( obj.isNull("inConversation") == false) {
				z = obj.getBoolean("inConversation");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return z;
	}
	
	private boolean getIsModeratorUser(JSONObject obj) {
		boolean z = false;
		
		try {
			if (obj.getJSONObject("appUser").isNull("moderator") == false) {
				z = obj.getJSONObject("appUser").getBoolean("moderator");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return z;
	}
	
	@Override
	public void onShowedFragment() {
		show(linRoot);
	}

	public void toogleWriteCommentBar() {
		if (writeCommentBar != null) {
			// isShown is also false when an ancestor is hidden, and in that case the bar is set
			// VISIBLE.
			if (writeCommentBar.isShown() == true) {
				writeCommentBar.setVisibility(View.GONE);
			} else {
		        writeCommentBar.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanProfileActivityFragment();
	}
	
	/**
	 * Drops view, dialog, adapter and list references, cancels a running page task and removes
	 * pending callbacks. Clearing handler makes a late wsComments reply be discarded.
	 */
	public void cleanProfileActivityFragment() {
		prefs = null;
		bd = null;
		linRoot = null;
		writeCommentBar = null;
		
		if (dialogLogin != null) {
			dialogLogin.dismiss();
			dialogLogin = null;
		}
		
		if (pTRlistView != null) {
			pTRlistView.setAdapter(null);
			pTRlistView = null;
		}
		
		if (loader != null) {
			loader.cancel(true);
			loader = null;
		}
		
		if (handler != null) {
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
		
		if (loader != null) {
			loader.cancel(true);
			loader = null;
		}

		if (handlerUL != null) {
			handlerUL.removeCallbacks(ul);
			handlerUL = null;
		}
		
		background = null;
		loc = null;
	}
	
	/**
	 * Loads the next page. A null result means no further page or a failed request; otherwise the
	 * JSON is appended through getCommentsResponse.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
			
			if (pBar != null) {
				pBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			
			String profileActivityResult = null;
			
			// Raised before the request so the service is asked for the following page.
			pagina = pagina + 1;

			if (isMoreReviews && !isCancelled()) {
				// adds 20 new elements
				try {
					profileActivityResult = WSHttp.getProfileActivityJSON(idProfile, pagina, maxComments, prefs.getDefaultLanguage(), bd.getGuideApiID());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}

			return profileActivityResult;
		}

		@Override
		protected void onPostExecute(String error) {
			
			if (!isCancelled()) {
				if (error == null) {
					if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.no_more_comments, Toast.LENGTH_LONG).show();
					// No data was added, so the page counter returns to the last page loaded.
					pagina = pagina - 1;
				} else {
					getCommentsResponse(error);
				}
				
				setProgressBarGone();
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
				}
				
				if (pTRlistView != null) {
				pTRlistView.onRefreshComplete();

	            // After page two loads, pagina is 2. With lastLoaded 21, 21 - 20 > 0, so the list
	            // jumps to position 20.
	            if (error != null && lastLoaded - (pagina - 1) * MORE_COMMENTS > 0) {
					// scroll to last element on previous page
					pTRlistView.setSelection((pagina - 1) * MORE_COMMENTS);
				}
	            }
				
				super.onPostExecute(error);
				// Cleared only in the not-cancelled path. This lets onScroll and onRefresh start
				// loads again.
				loader = null;
			}
		}

		@Override
		protected void onCancelled() {
			
			if (pTRlistView != null)
			pTRlistView.onRefreshComplete();
			
			setProgressBarGone();
			
			if (pBar != null)
			pBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Activity-level indicator; skipped while detached from an activity.
	 */
	public void setProgressBarVisible() {
		if (getSherlockActivity() != null){
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	public void setProgressBarGone() {
		if (getSherlockActivity() != null){
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		show(linRoot);
	}

	private void runFadeInAnimationOn(Context ctx, final View target) {
	    Animation animFadeIn = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
	    Animation.AnimationListener animListener = new Animation.AnimationListener() {
	        // The target is made visible when the fade begins, so it appears only through the
	        // animation.
	        public void onAnimationStart(Animation animation) {target.setVisibility(View.VISIBLE);}
	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationEnd(Animation animation) {}
	    };
	    animFadeIn.setAnimationListener(animListener);
	    target.startAnimation(animFadeIn);
	}
	
	/**
	 * Repeats pull-to-refresh without the in-flight checks, after first refreshing tokens and
	 * closing the login dialog.
	 */
	public void onReload() {
		refreshSocialNetworksTokens();
		hideLoginDialog();
		resetMaxComments();
		getFirstComments(maxComments, pagina);
	}

}
