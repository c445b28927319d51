/*
 * Shows a profile's mentions as a paged pull-to-refresh list filled from a web service, and opens
 * a conversation screen when a row with an id is tapped. The first page is fetched by the
 * wsComments runnable on a plain thread and sent back as a Message to a main-thread Handler. That
 * handler checks the Facebook session and passes the JSON to getCommentsResponse, which appends
 * every entry to the shared RowCommentList and rebuilds the adapter. Later pages come from
 * GetDataTask when the list is scrolled to its end and the last response had a "next" entry. The
 * fields pagina, lastLoaded, loader and isMoreReviews coordinate these loads, and onDestroy nulls
 * every field so late callbacks find nothing to update.
 */
package com.galtetia.views.fragments.social;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.galtetia.adapters.NewRowMentionsPTRSwipeFragmentAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.maps.UserLocation;
import com.galtetia.model.RowCommentList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.IShowedFragment;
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

public class ProfileMentionsFragment extends SherlockFragment implements IShowedFragment {

	private ProgressBar pBar;

	private PullToRefreshListView pTRlistView;

	private String pTRLabel;

	private NewRowMentionsPTRSwipeFragmentAdapter rowCommentAdapter;

	private Preferences prefs;

	private aGuideDatabase bd;

	private UserLocation ul;

	private Location loc;

	private Dialog dialogLogin;

	private RowCommentList list;

	private String accessToken, accessTokenTwitter, accessTokenTwitterSecret;

	/**
	 * Non-null only while a load-more GetDataTask runs. Both the scroll and pull-to-refresh
	 * listeners check it, so at most one such task is in flight, and onPostExecute clears it.
	 */
	private GetDataTask loader = null;

	/**
	 * True while a wsComments first-page request runs; the handler clears it on its result.
	 */
	private boolean loadingFirst = false;

	private Runnable wsComments;

	private Handler handler, handlerUL;
	
	private LinearLayout writeCommentBar, linRoot;	

	private Thread background;

	/**
	 * pagina is the 1-based page number sent to the service; GetDataTask raises it and rolls it
	 * back when no page arrives. lastLoaded holds the row count that last triggered a load-more,
	 * so one scroll position fires only once; it is reset to 0 after each first-page response.
	 */
	private int pagina, idProfile, lastLoaded = 0;

	/**
	 * Page size passed to the service. initData sets it to MORE_COMMENTS, the page size of the
	 * scroll and selection arithmetic.
	 */
	private int maxComments;

	
	/**
	 * Set by setMoreReviews from whether the last parsed response had a non-null "next" key.
	 * GetDataTask returns without making a request when it is false.
	 */
	private boolean isMoreReviews;
	


	/**
	 * Value of Message.arg1 that marks a first-page result for handler; any other value is ignored
	 * there.
	 */
	private static final int GET_COMMENTS = 1;

	private static final int MORE_COMMENTS = 20;

	public static final String POSITIVE_VOTE = "1",
			NEUTRAL_VOTE = "0", NEGATIVE_VOTE = "-1",
			NULL = "null", FLAG_COMMENT = "true";

	private final String TAG_JSON = "json";

	/**
	 * Builds the first-page request runnable. It reads accessToken, idProfile, pagina,
	 * maxComments, prefs and bd when it runs, so initData must have set them before the thread
	 * starts. setRetainInstance keeps this object across activity re-creation; onCreate is then
	 * skipped, but onCreateView and onActivityCreated still run, so initData and the first-page
	 * fetch repeat each time.
	 */
	public ProfileMentionsFragment() {
		wsComments = new Runnable() {
			public void run() {
				// If the request throws, "[]" is sent on. When that reaches getCommentsResponse,
				// new JSONObject rejects an array text, so the comment error toast and the empty
				// view are shown.
				String resp = "[]";
				Message msg = new Message();
				Bundle datos = new Bundle();
				
				try {
					resp = WSHttp.getProfileMentionsJSON(accessToken,
							accessTokenTwitter, accessTokenTwitterSecret,
							idProfile, pagina, maxComments,
							prefs.getDefaultLanguage(), bd.getGuideApiID());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				msg.arg1 = GET_COMMENTS;
				datos.putString(TAG_JSON, resp);
				msg.setData(datos);
				// cleanProfileMentionsFragment sets handler to null, so a response arriving after
				// onDestroy is dropped rather than touching released views.
				Handler h = handler;
				if (h != null) {
					h.sendMessage(msg);
				}
			}
		};
		noShowMenu = true;
		setHasOptionsMenu(false);
		setRetainInstance(true);
	}

	public static ProfileMentionsFragment newInstance() {
		ProfileMentionsFragment f = new ProfileMentionsFragment();
		return f;
	}

	public static ProfileMentionsFragment newInstance(int idProfile) {
		ProfileMentionsFragment f = new ProfileMentionsFragment();
		Bundle args = new Bundle();
		args.putInt("idProfile", idProfile);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, as from the no-argument newInstance, the profile id defaults to 1.
		idProfile = getArguments() != null ? getArguments().getInt("idProfile") : 1;

	}
	
private boolean noShowMenu;
	
	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_activity_ptr_swipe_detail_fragment, null);
	    
	    return linRoot; 
	}
	
	  @Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		   	return super.onOptionsItemSelected(item);
	   }


	  @Override
	  public void onPrepareOptionsMenu(Menu menu) {
		  super.onPrepareOptionsMenu(menu);
	  }
	 
	  @Override
	  public void onSaveInstanceState(Bundle outState) {
		   super.onSaveInstanceState(outState);
	  }
	  	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData looks up views inside linRoot, so it runs here, after onCreateView has inflated
		// the layout.
		initData(linRoot);
	}

	private void initData(LinearLayout linRoot) {
		// prefs must be assigned before refreshSocialNetworksTokens, which reads the stored
		// Twitter keys from it.
		prefs = Preferences.getInstance(getActivity());
		bd = aGuideDatabase.getInstance(getActivity());
		
		refreshSocialNetworksTokens();
		
		pBar = (ProgressBar) linRoot.findViewById(R.id.comments_progress);
		
		list = new RowCommentList();
		
		// Created on the main thread during onActivityCreated, so handleMessage runs there and may
		// update views with the worker thread's result.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle datosRecibidos = msg.getData();
				switch (msg.arg1) {
				case GET_COMMENTS:					
					// With a Facebook token, the response is first checked for a session error. A
					// code of -1 parses it normally. 10000 logs out, clears the app user id and
					// restarts the profile screen. Any other code only shows the list error.
					// Without a token, the JSON is parsed directly.
					if (accessToken != null) {
						int errorCode = Utils.checkIsFacebookSessionValid(datosRecibidos.getString(TAG_JSON));
						if (errorCode == -1) {
							getCommentsResponse(datosRecibidos
									.getString(TAG_JSON));
						} else if (errorCode == 10000) {
							// invalid facebook session
							FacebookInstance.getInstance(getSherlockActivity()).logoutFacebook();
							if (prefs == null) {
								prefs = Preferences.getInstance(getSherlockActivity());
							}
							prefs.setAppUserId(null);
							Toast.makeText(
									getSherlockActivity(),
									R.string.facebook_token_expired,
									Toast.LENGTH_LONG).show();
							setProgressBarGone();
							if (pBar != null) {
								pBar.setVisibility(View.GONE);
							}
							restartActivity();
						} else {
							Toast.makeText(
									getSherlockActivity(),
									R.string.notification_list_error,
									Toast.LENGTH_LONG).show();
							setProgressBarGone();
							if (pBar != null) {
								pBar.setVisibility(View.GONE);
							}
						}
					} else {
						getCommentsResponse(datosRecibidos
								.getString(TAG_JSON));
					}		
					loadingFirst = false;
					if (pTRlistView != null) {
						pTRlistView.onRefreshComplete();
					}
					// Clearing lastLoaded lets the scroll listener fire a load-more again at a row
					// count it has already seen, for example after a refresh.
					lastLoaded = 0;
					removeCallbacks(wsComments);							
					break;
				default:
					break;
				}
			}
		};	
		setListListener(linRoot);						
		initLoginDialog();		
		// Both fields are set before getFirstComments because the wsComments thread reads them
		// when it runs; the arguments passed to getFirstComments are not used for the request.
		pagina = 1;
		maxComments = MORE_COMMENTS;
		writeCommentBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_comments_activity);
		
		getFirstComments(maxComments, pagina);
	}

	private void show(LinearLayout linRoot) {
		refreshSocialNetworksTokens();	
		hideLoginDialog();
	}

	// big method to get user location
	private void getUserLocation() {

		// The handler and the UserLocation are created once and reused. A message from
		// UserLocation stops its timer, and the location is taken only when GPS is on.
		if (handlerUL == null) {
			handlerUL = new Handler() {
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

		// With Wi-Fi enabled and prefs reporting a connection, UserLocation runs on a background
		// thread; otherwise its current location is read at once.
		if (ul.WIFIEnabled() && prefs.getStatus()) {
			initThread(ul);

		} else {
			loc = ul.getUserLocation();
		}
	}

	private void initThread(UserLocation ul) {
		// The first call always starts a thread. Later calls read the location directly if GPS is
		// on; otherwise they start a fresh Thread, because a finished Thread cannot be started
		// again.
		if (background == null) {
			background = new Thread(ul);
			background.start();
		} else {
			if (ul.getGPSOn()) {
				loc = ul.getUserLocation();
			} else {
				background = new Thread(ul);
				background.start();
			}
		}
	}
	
	/**
	 * Reads the Facebook token, then the Twitter token pair from an authorized session. Stored
	 * Twitter keys in prefs, when present, replace those session values. An IllegalStateException
	 * from the Twitter calls is ignored, leaving the previous Twitter values. prefs must be
	 * non-null here.
	 */
	public void refreshSocialNetworksTokens() {
		// ****************** Facebook Auth ******************
		accessToken = FacebookInstance.getInstance(getActivity()).getAccessToken();
		// ***************** Twitter Auth ********************
	
		try {
			if (TwitterInstance.getInstance(getActivity()).isAuthorized()) {
				accessTokenTwitter = TwitterInstance.getInstance(getActivity()).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(getActivity()).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			
		}

		if (prefs.getTwitterAuthKey() != null) {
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
		if (pTRlistView != null) {
			// Added to disable the fading Edges
			pTRlistView.setVerticalFadingEdgeEnabled(false);
			pTRlistView.setCacheColorHint(0);
			pTRlistView.setVerticalScrollBarEnabled(false);	
			
			// Set the pull-to-refresh labels
			pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
			pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
			pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
			pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
			
			pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {				
				@Override
				public void onRefresh() {		
					// A refresh is skipped while a load-more task or a first-page request runs.
					// Otherwise the list and adapter are cleared, pagina goes back to 1 and the
					// first page is fetched again.
					if (loader == null && !loadingFirst) {
						resetMaxComments();
						getFirstComments(maxComments, pagina);
					}
				}
			});	
			pTRlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}
	
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// A load-more starts only when the last row is visible and the row count
					// exceeds pagina times 20. With pagina 1 and 21 rows scrolled to the bottom,
					// 21 > 20 starts one GetDataTask. Setting lastLoaded to 21 stops later
					// onScroll calls at the same count from starting another.
					if (totalItemCount > 0) {
						int lastVisibleElement = firstVisibleItem + visibleItemCount;
						if (lastVisibleElement == totalItemCount) {
							
							if (lastVisibleElement > pagina
									* MORE_COMMENTS) {
								if (lastLoaded != lastVisibleElement) {
									lastLoaded = lastVisibleElement;
									if (loader == null) {
										loader = new GetDataTask();
										loader.execute();
									}
								}
							}
						}
					}
				}
			});
			
			pTRlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {			
					// Positions are shifted down by one to match the list index, and position 0
					// also maps to 0; tapping position 3 reads list item 2.
					int index = position - 1;
					if (position == 0) {
						index = position;
					}

						
					// Only rows with an id open the conversation screen; the id string goes into
					// the extras through Integer.valueOf.
					if (list.getRowCommentItemAt(index).getId() != null) { // if there's an id
							Intent i = new Intent(
									getSherlockActivity(),
									CommentConversationActivity.class);
							Bundle data = new Bundle();
							data.putString(
									"userName",
									list
									.getRowCommentItemAt(index).getItem());
							data.putInt("idAttraction", list
									.getRowCommentItemAt(index).getIdAttraction());
							data.putInt("idComment", Integer.valueOf(list
									.getRowCommentItemAt(index).getId()));
							data.putInt("idProfile", idProfile);
							i.putExtras(data);
							getSherlockActivity().startActivityForResult(
									i,
									3
									);
						
					}
				}
			});
		}
	}
	
	// Login Dialog for In-Conversation comment
		private void initLoginDialog() {			
			// Wires the shared Facebook and Twitter singletons to this activity, to prefs and to
			// the dialog's two buttons, with Twitter set to authorize only. prefs is passed in
			// here, so initData calls this after assigning it.
			dialogLogin = new Dialog(getActivity());
			dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLogin.setContentView(R.layout.customized_login_comment);
			dialogLogin.setCancelable(true);
			dialogLogin.setCanceledOnTouchOutside(true);
			
			TextView login_message = (TextView) dialogLogin.findViewById(R.id.facebook_or_twitter_login_message);
			login_message.setText(R.string.facebook_auth);
			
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
			if (dialogLogin != null) {
				dialogLogin.show();
			}
		}

		public void hideLoginDialog() {
			if (dialogLogin != null) {
				if (dialogLogin.isShowing()) {
					dialogLogin.dismiss();
				}				
			}			
		}

	/**
	 * pagina is reset even when the views are missing. Otherwise the shared list is emptied and an
	 * adapter with no list is shown, so the old rows disappear before the new first page arrives.
	 */
	public void resetMaxComments() {
		pagina = 1;
		if (list != null & pTRlistView != null) {
			list.resetRowCommentList();
			rowCommentAdapter = new NewRowMentionsPTRSwipeFragmentAdapter(this, getActivity(), null);
			pTRlistView.setAdapter(rowCommentAdapter);
		}
	}
	/**
	 * Parses a server time stamp such as 06/15/2012 09:00:00 as UTC and returns relative text.
	 * Input that does not parse, like the "No time" placeholder from getTime, returns "Time Parse
	 * Error".
	 */
	public String setLocalTime(String timeStamp) {
		Time time = new Time();
		time.setToNow();
		Time after = new Time();

		// e.g. 06/15/2012 09:00:00
		SimpleDateFormat parse = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",
				Locale.getDefault());

		// Set Server to UTC Time
		parse.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			parse.parse(timeStamp);

			// Set date of Server to Local Time
			parse.setTimeZone(TimeZone.getDefault());

			// The calendar already holds the parsed instant. After its zone was switched above,
			// these field reads return local-zone values, which fill the Time object.
			after.set(parse.getCalendar().get(Calendar.SECOND),
					parse.getCalendar().get(Calendar.MINUTE), parse
					.getCalendar().get(Calendar.HOUR_OF_DAY), parse
					.getCalendar().get(Calendar.DAY_OF_MONTH),
					parse.getCalendar().get(Calendar.MONTH), parse
					.getCalendar().get(Calendar.YEAR));

			after.normalize(true);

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
	 * Compares an earlier time otro with now hoy by local Julian day. A one-day gap in the past
	 * reads "yesterday", and the same day picks an hour or minute text. Larger past gaps show a
	 * number of days ago. Any future gap of a day or more reads "just now".
	 */
	private String getRelativeTimeString(Resources r, Time otro, Time hoy) {
		String now = null;
		String format;
		int resId, hours, minutes;
		// get the current time in milliseconds
		long day = otro.toMillis(true);
		long today = hoy.toMillis(true);

		// calculate the startDay of the given date.
		int startDay = Time.getJulianDay(day, otro.gmtoff);
		// calculate the current startDay.
		int currentDay = Time.getJulianDay(today, hoy.gmtoff);

		// calculate the difference in days between the two times, in local
		// timzezone.
		int days = Math.abs(currentDay - startDay);

		boolean past = today > day ? true : false;
		if (days == 1) {
			if (past)
				now = r.getString(R.string.yesterday);
			else
				now = r.getString(R.string.justNow);
		} else if (days == 0) { // get hours first, if there is no hours get
			// minutes (if there are no minutes, "just now"
			int startHour = otro.hour;
			int currentHour = hoy.hour;
			hours = Math.abs(currentHour - startHour);
			if (hours > 1) {
				resId = R.plurals.numHoursAgo;
				format = r.getQuantityString(resId, hours);
				now = String.format(format, hours);
			} else {
				int startMinute = otro.minute;
				int currentMinute = hoy.minute;
				// With an hour-of-day gap of exactly 1, the minutes count the rest of the start
				// hour plus the minutes into the current one. From 10:50 to 11:15 that gives 10 +
				// 15 = 25 minutes ago, while 10:50 to 11:55 gives 65, which falls into the
				// one-hour text. With a gap of 0 it is the plain minute difference, and 1 minute
				// or less reads "just now".
				if (hours == 1) {
					// get how many minutes has last hour
					int ajuste = Math.abs(otro.minute - 60);
					minutes = Math.abs(currentMinute + ajuste);
				} else {
					// hours = 0
					minutes = Math.abs(currentMinute - startMinute);
				}
				if (minutes >= 60) {
					resId = R.plurals.oneHourAgo;
					format = r.getQuantityString(resId, hours);
					now = String.format(format, hours);
				} else if (minutes < 60 && minutes > 1) {
					resId = R.plurals.numMinutesAgo;
					format = r.getQuantityString(resId, minutes);
					now = String.format(format, minutes);
				} else {
					now = r.getString(R.string.justNow);
				}
			}

		} else if (past) {
			resId = R.plurals.numDaysAgo;
			format = r.getQuantityString(resId, days);
			now = String.format(format, days);
		} else {
			now = r.getString(R.string.justNow);
		}
		return now;
	}

	/**
	 * Returns the "comments" array as text, or "[]" when the key is missing or null, so the caller
	 * sees an empty page.
	 */
	private String getArrayComments(JSONObject jsonRoot) {
		String arrayComentarios = "[]";
		try {
			if (!jsonRoot.isNull("comments")) {
				arrayComentarios = jsonRoot.getJSONArray("comments").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arrayComentarios;
	}

	/**
	 * Appends every parsed entry to the shared list, so a refresh must clear it first through
	 * resetMaxComments. A non-empty page installs a new adapter over the whole list and stamps the
	 * refresh label with the current time. An empty page or unparsable JSON shows a toast and the
	 * empty view. The progress indicators are hidden on every path.
	 */
	private void getCommentsResponse(String jsonResponse) {
		JSONObject objJSON;
		try {
			objJSON = new JSONObject(jsonResponse);
			// Runs before the comments are read, so even a response with no comments updates
			// whether GetDataTask may ask for another page.
			setMoreReviews(objJSON);
			JSONArray firstResp = new JSONArray(getArrayComments(objJSON));
			
			if (firstResp.length() > 0) {
				for (int i = 0; i < firstResp.length(); i++) {
					if (list != null) {
						list.addRowCommentItem(
								getID(firstResp.getJSONObject(i)), 
								getUser(firstResp.getJSONObject(i)),
								getComment(firstResp.getJSONObject(i)), 
								setLocalTime(getTime(firstResp.getJSONObject(i))), 
								getFacebookIDUser(firstResp.getJSONObject(i)), 
								getUserVote(firstResp.getJSONObject(i)), 
								getUsersCommentLikes(firstResp.getJSONObject(i)), 
								getUsersCommentDislikes(firstResp.getJSONObject(i)), 
								getUserFlagged(firstResp.getJSONObject(i)), 
								getUserIcon(firstResp.getJSONObject(i)), 								
								getInConversation(firstResp.getJSONObject(i)), 
								getIDUser(firstResp.getJSONObject(i)), 
								getIDAttraction(firstResp.getJSONObject(i)), 
								getItemName(firstResp.getJSONObject(i)),
								getIsModeratorUser(firstResp.getJSONObject(i)));	
					}	
				}

				if (pTRlistView != null) {
					rowCommentAdapter = new NewRowMentionsPTRSwipeFragmentAdapter(this, getActivity(), list);
					pTRlistView.setAdapter(rowCommentAdapter);
					long currentTime = System.currentTimeMillis();
					pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), currentTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					pTRlistView.onRefreshComplete(pTRLabel);
				}
			} else {
				// no comments					
				if (getActivity() != null) {
					Toast.makeText(getActivity(), getResources().getString( R.string.no_mentions), Toast.LENGTH_LONG).show();
				}				
				if (pTRlistView != null) {
					pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (getActivity() != null) {
				Toast.makeText(getActivity(),R.string.comment_error, Toast.LENGTH_LONG).show();	
			}			
			if (pTRlistView != null) {
				pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
			}
		}
		setProgressBarGone();
		if (pBar != null) {
			pBar.setVisibility(View.GONE);
		}
	}

	private void getFirstComments(int numberOfComments, int page) {
		setProgressBarVisible();
		if (pBar != null) {
			pBar.setVisibility(View.VISIBLE);	
		}				
		initCommentsThread();
	}

	private void initCommentsThread() {
		if (prefs == null) {
			prefs = Preferences.getInstance(getActivity());
		}
		// Fetches only when prefs reports a connection. Otherwise it shows prefs' error message
		// and hides the progress indicators, leaving the list as it is.
		if (prefs.getStatus()) { // if exist internet connection
			loadingFirst = true;
			Thread t = new Thread(wsComments);
			t.start();
		} else {
			// there isnt internet connection
			prefs.messageError();
			setProgressBarGone();
			if (pTRlistView != null) {
				pTRlistView.onRefreshComplete();
			}
			if (pBar != null) {
				pBar.setVisibility(View.GONE);
			}
					
		}
	}
	
	// method to set if there are more reviews
	private void setMoreReviews(JSONObject objJSON) {
		isMoreReviews = objJSON.isNull("next") ? false : true;
	}

	// get comments ID
	private String getID(JSONObject obj) {
		String id = null;
		try {
			if (!obj.isNull("id")) {
				id = obj.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	// get username
	private String getUser(JSONObject obj) {
		// Prefers the Facebook name, then the Twitter name, else "No User". A missing appUser
		// object makes getJSONObject throw and yields "User Error".
		String user = null;

		try {
			if (!obj.getJSONObject("appUser").isNull("facebookName")) {
				user = obj.getJSONObject("appUser").getString("facebookName");
			} else {
				if (!obj.getJSONObject("appUser").isNull("twitterName")) {
					user = obj.getJSONObject("appUser").getString("twitterName");
				} else {
					user = "No User";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			user = "User Error";
		}
		return user;
	}

	/**
	 * This and the other appUser and attraction readers return null, 0 or false when the field is
	 * null, and the same when the parent object is missing, because the JSONException is caught.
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

	private int getIDAttraction(JSONObject obj) {
		int id = 0;
		try {
			if (!obj.getJSONObject("attraction").isNull("id")) {
				id = obj.getJSONObject("attraction").getInt("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Takes the name of the first localized entry that has one; the result is null when none do or
	 * the array is absent.
	 */
	private String getItemName(JSONObject obj) {
		String attractionName = null;
		try {
			if (!obj.getJSONObject("attraction").isNull("localizedAttractions")) {
				JSONArray langsArray = obj.getJSONObject("attraction").getJSONArray("localizedAttractions");

				for (int i = 0; i < langsArray.length(); i++) {
					if (!langsArray.getJSONObject(i).isNull("name")) {
						attractionName = langsArray.getJSONObject(i).getString("name");
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return attractionName;
	}

	// get text from Comment
	private String getComment(JSONObject obj) {
		// A null text gives "No Text", and a read failure gives "Text Error".
		String comment;
		try {
			if (!obj.isNull("text")) {
				comment = obj.getString("text");
			} else {
				comment = "No Text";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			comment = "Text Error";
		}
		return comment;
	}

	// get the time when the comment was posted
	private String getTime(JSONObject obj) {
		// The "No time" and "Time Error" placeholders do not match the setLocalTime pattern and
		// become "Time Parse Error".
		String time;
		try {
			if (!obj.isNull("time")) {
				time = obj.getString("time");
			} else {
				time = "No time";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			time = "Time Error";
		}
		return time;
	}

	// get users facebook id
	private String getFacebookIDUser(JSONObject obj) {
		String idFB = null;
		try {
			if (!obj.getJSONObject("appUser").isNull("facebookId")) {
				idFB = obj.getJSONObject("appUser").getString("facebookId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return idFB;
	}

	private String getUserIcon(JSONObject obj) {
		String url = null;
		try {
			if (!obj.getJSONObject("appUser").isNull("photoUrl")) {
				url = obj.getJSONObject("appUser").getString("photoUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}

	private boolean getUserFlagged(JSONObject obj) {
		boolean flagged = false;
		try {
			if (!obj.isNull("flagged")) {
				flagged = obj.getBoolean("flagged");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flagged;
	}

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
	
	private boolean getInConversation(JSONObject obj) {
		boolean isInConversation = false;
		try {
			if (!obj.isNull("inConversation")) {
				isInConversation = obj.getBoolean("inConversation");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isInConversation;
	}
	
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
	 * Called when this page becomes visible. It re-reads the social tokens so tokens obtained
	 * through the login dialog are used by the next request, and it closes that dialog.
	 */
	@Override
	public void onShowedFragment() {
		show(linRoot);	
	}
	
	/**
	 * isShown is false when any ancestor is hidden, so in that case the bar is set visible as
	 * well.
	 */
	public void toogleWriteCommentBar() {
		if (writeCommentBar != null) {
			if (writeCommentBar.isShown()) {
				writeCommentBar.setVisibility(View.GONE);
			} else {
				writeCommentBar.setVisibility(View.VISIBLE);
			}			
		}		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanProfileMentionsFragment();
	}
			
	/**
	 * Releases views, data and tokens so callbacks that arrive later find null fields. With
	 * handler null, the wsComments result is dropped, and the cancelled loader goes to onCancelled
	 * instead of onPostExecute.
	 */
	public void cleanProfileMentionsFragment() {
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
		accessTokenTwitter= null;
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
	
	public void setProgressBarVisible() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}		
	}

	public void setProgressBarGone() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}		
	}

	@Override
	public void onResume() {
		super.onResume();		
    	// onResume runs after onActivityCreated, so prefs is already set when show refreshes the
    	// tokens.
    	show(linRoot);
	}
	 
	/**
	 * The listener makes the target visible as the fade starts, so a GONE view can fade in.
	 */
	private void runFadeInAnimationOn(Context ctx, final View target) {
	    final Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
	    animation.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {
	            target.setVisibility(View.VISIBLE);
	        }

	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }

	        @Override
	        public void onAnimationEnd(Animation animation) {
	        }

	    });
	    target.startAnimation(animation);
	}
	
	/**
	 * Opens the user's own profile screen, with idProfile 0 and myProfile true, using CLEAR_TOP
	 * and NEW_TASK, which clear activities above an existing instance. It is called after an
	 * expired Facebook session.
	 */
	public void restartActivity() {
		if (getSherlockActivity() != null) {
			Bundle profileBundle = new Bundle();
			profileBundle.putInt("idProfile", 0);
			profileBundle.putBoolean("myProfile", true);
			Intent profileIntent = Utils.createIntent(getSherlockActivity(), UserProfileActivity.class);
			profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			profileIntent.putExtras(profileBundle);
			getSherlockActivity().startActivity(profileIntent);		
		}		
	}
	
	// get Data from internet task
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
			String result = null;
			// pagina is raised on the worker thread before any check, and onPostExecute lowers it
			// again when no page arrives. With no "next" key or a cancelled task, it returns null
			// without a request. A failed request also returns null, and both cases show the
			// no-more-comments toast.
			pagina++;
			if (isMoreReviews == false || isCancelled()) {
				return result;
			}
			try {
				result = WSHttp.getProfileMentionsJSON(accessToken,
						accessTokenTwitter, accessTokenTwitterSecret,
						idProfile, pagina, maxComments,
						prefs.getDefaultLanguage(), bd.getGuideApiID());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			return result;
		}

		@Override
		protected void onPostExecute(String error) {
			if (!isCancelled()) {
				if (error == null) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), R.string.no_more_comments, Toast.LENGTH_LONG).show();
					}
					pagina--;
				} else {	
					getCommentsResponse(error);			
				}
				setProgressBarGone();
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
				}
				if (pTRlistView != null) {
					pTRlistView.onRefreshComplete();
					// Scrolls to the first row of the page just loaded. With pagina 2 and
					// lastLoaded 21, lastItem is 1 and the selection goes to row 20. After a null
					// result the list stays where it is.
					int lastItem = lastLoaded - ((pagina - 1) * MORE_COMMENTS);
					if (error != null && lastItem > 0) {
						pTRlistView.setSelection(((pagina - 1) * MORE_COMMENTS));						
					}
				}			
				super.onPostExecute(error);
				// Cleared here so the next load-more or refresh may start; after a cancel, cleanup
				// clears it instead.
				loader = null;			
			}
		}		
		/**
		 * Runs instead of onPostExecute after cancel(true), ending the refresh animation and
		 * hiding the progress indicators.
		 */
		@Override
		protected void onCancelled() {			
			if (pTRlistView != null) {
				pTRlistView.onRefreshComplete();
			}
			setProgressBarGone();
			if (pBar != null) {
				pBar.setVisibility(View.GONE);
			}				
		}
	}
}
