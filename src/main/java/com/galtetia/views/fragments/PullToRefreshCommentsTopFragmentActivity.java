/*
 * Shows a paged, pull-to-refresh list of top comments fetched as JSON from a web service, where
 * tapping a row opens the attraction it belongs to. The first page is fetched on a plain thread by
 * the wsComments runnable, and its result reaches the UI thread through handler. Later pages come
 * from GetDataTask when the list is scrolled to its end. Both paths end in getCommentsResponse,
 * which parses each comment, appends it to list, rebuilds the adapter and ends the refresh.
 * pagina, isMoreReviews, lastLoaded and loader form the shared paging state, and
 * cleanCommentsTopFragment releases it all on destroy.
 */
package com.galtetia.views.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.android.FacebookInstance;
import com.facebook.android.LoginButton;
import com.galtetia.adapters.NewRowCommentTopFragmentAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.model.RowCommentTopList;
import com.galtetia.store.Preferences;
import com.galtetia.webservices.WSHttp;
import com.markupartist.android.widget.PullToRefreshListView;
import com.slidingmenu.lib.R;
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
 * Through IShowedFragment a host can call onShowedFragment, which reloads the list from page one.
 */
public class PullToRefreshCommentsTopFragmentActivity extends SherlockFragmentActivity implements IShowedFragment {
	
	private String pTRLabel;
	
	/**
	 * Current page number, starting at 1. GetDataTask raises it before each request and lowers it
	 * again when no page came back.
	 */
	private int pagina;
	
	/**
	 * Page size sent to the web service; initData sets it to MORE_COMMENTS.
	 */
	private int maxComments;
	
	/**
	 * True when the last parsed response had a non-null "next" field. GetDataTask skips the
	 * request when it is false.
	 */
	private boolean isMoreReviews;
	
	 /**
	  * Rows per page; the scroll listener and the selection restore in GetDataTask also use it to
	  * compute page boundaries.
	  */
	 private static final int MORE_COMMENTS = 20;
	 
	 /**
	  * Value placed in Message.arg1 so handler can tell a comments result from other messages.
	  */
	 private static final int GET_COMMENTS = 1;
	 
	 public static final String FLAG_COMMENT = "true";
	 
	 public static final String POSITIVE_VOTE = "1";
	 
	 public static final String NEGATIVE_VOTE = "-1";
	 
	 public static final String NEUTRAL_VOTE = "0";
	 
	 public static final String NULL = "null";
	 
	 /**
	  * Bundle key under which wsComments passes the raw JSON response to handler.
	  */
	 private final String TAG_JSON = "json";
	
	 private PullToRefreshListView pTRlistView;
	 
	 private ProgressBar pBar;
	
	 private RowCommentTopList list;
	 
	 private LinearLayout linRoot;
		
	 private aGuideDatabase bd;

	 private Preferences prefs;
	 
	 /**
	  * The running page loader, or null when none is running. Both the scroll and refresh
	  * listeners check it, so only one page request is in flight and a pull-to-refresh is ignored
	  * while a page loads.
	  */
	 private GetDataTask loader = null;
	 
	 private LinearLayout writeCommentBar;
	 
	 /**
	  * Item count at which the last page load was triggered, so repeated scroll callbacks at the
	  * same end position start no second load. handler sets it back to 0 after a first-page
	  * result.
	  */
	 private int lastLoaded = 0;
	 
	 private Dialog dialogLogin;
	 
	 /**
	  * The three tokens are volatile because wsComments and GetDataTask read them on background
	  * threads while refreshSocialNetworksTokens writes them on the UI thread.
	  */
	 private volatile String accessToken;
	 
	 private volatile String accessTokenTwitter;
	 
	 private volatile String accessTokenTwitterSecret;
	 
	 private NewRowCommentTopFragmentAdapter rowCommentAdapter;
	 
	 private Handler handler;
	 
	 /**
	  * Fetches the page given by pagina and maxComments on a worker thread. It never touches
	  * views; it hands the JSON to handler instead. On an I/O failure resp stays "[]", which
	  * getCommentsResponse cannot parse as an object, so the user sees the comment error toast.
	  */
	 private Runnable wsComments = new Runnable(){
			public void run() {
				String resp = "[]";
				Message msg = new Message();
				Bundle datos = new Bundle();
				try {
					resp = WSHttp.getCommentsTop(bd.getGuideApiID(), prefs.getDefaultLanguage(), String.valueOf(maxComments), String.valueOf(pagina), accessToken, accessTokenTwitter, accessTokenTwitterSecret);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				msg.arg1 = GET_COMMENTS;
				datos.putString(TAG_JSON, resp);
				msg.setData(datos);
				// Reads handler once into a local, because cleanCommentsTopFragment may set the
				// field to null on the UI thread while this runs. Once that happens the result is
				// dropped.
				final Handler h = handler;
				if(h != null)
					h.sendMessage(msg);
			}
		};
		
	 private boolean noShowMenu = true;
	 
	 public PullToRefreshCommentsTopFragmentActivity() {
	 }
	 
	 public static PullToRefreshCommentsTopFragmentActivity newInstance() {
		 
		 PullToRefreshCommentsTopFragmentActivity f = new PullToRefreshCommentsTopFragmentActivity();

	     return f;
	 }
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
         super.onCreate(savedInstanceState);
         // The theme is applied before setContentView so the inflated views pick it up.
         setTheme(R.style.Theme_Sherlock);
         setContentView(com.galtetia.makeapp.R.layout.new_comments_top_detail_fragment);
         linRoot = (LinearLayout)findViewById(com.galtetia.makeapp.R.id.comments_detail2_root);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         // initData needs linRoot from the inflated layout, so it must run after setContentView.
         initData(linRoot);
         
     }
	 
	 public boolean isNoShowMenu() {
			return noShowMenu;
		}

		public void setNoShowMenu(boolean noShowMenu) {
			this.noShowMenu = noShowMenu;
		}
	 
	 
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean value;
			switch (item.getItemId()) {

			case android.R.id.home:
			    // app icon in action bar clicked; close this screen
			    this.finish();
			    
				value = true;
				break;

			default:
				value = super.onOptionsItemSelected(item);
				break;
			}
			return value;
		}
	 
	 @Override
		public boolean onPrepareOptionsMenu(Menu menu) {
		 // Clears the menu on every preparation, so the action bar shows no items apart from the
		 // home-as-up arrow.
		 menu.clear();
		 setTitle("Top Comments");
		 return true;
		}
	 
	 @Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}
	 
	 /**
	  * Fixed order: preferences and database first (wsComments needs both), then handler, so a
	  * result can be delivered before the first fetch starts. Then the list listeners, the login
	  * dialog and the tokens, and finally show starts the first request.
	  */
	 private void initData(LinearLayout linRoot) {
		 prefs = Preferences.getInstance(this);
		 bd = aGuideDatabase.getInstance(this);
		 pBar = (ProgressBar) linRoot.findViewById(com.galtetia.makeapp.R.id.comments_progress);
		 list = new RowCommentTopList();
		 
		 // Created on the UI thread, so handleMessage runs there and may update views with the
		 // response from wsComments.
		 handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					Bundle datosRecibidos = msg.getData();
					switch(msg.arg1){
					case GET_COMMENTS:
						getCommentsResponse(datosRecibidos.getString(TAG_JSON));
						// After a fresh first page, lastLoaded goes back to 0 so that scrolling to
						// the end can trigger the next page again.
						lastLoaded = 0;
						removeCallbacks(wsComments);
						break;
					default:
						break;
					}
				}
	        };
	     prefs = Preferences.getInstance(this);
		 setListListener(linRoot);
		 initLoginDialog();
		 pagina = 1;
		 maxComments = MORE_COMMENTS;
		 writeCommentBar = (LinearLayout)linRoot.findViewById(com.galtetia.makeapp.R.id.search_bar_layout_comments_activity);
		 refreshSocialNetworksTokens();
		 show(linRoot);
	 }
	 
	 /**
	  * Resets paging to page one with an empty adapter, then starts the first-page fetch.
	  */
	 private void show(LinearLayout linRoot) {
		 resetMaxComments();
		 getFirstComments(maxComments, pagina);
	 }
	 
	 /**
	  * Reads the Facebook token and, if Twitter is authorized, the OAuth token and secret from the
	  * Twitter session. An IllegalStateException leaves both Twitter values null. Called from
	  * initData and again from onResume, so a login finished in another screen is used by the next
	  * request.
	  */
	 public void refreshSocialNetworksTokens() {
		 accessToken = FacebookInstance.getInstance(this).getAccessToken();
		 accessTokenTwitter = null;
		 accessTokenTwitterSecret = null;
		 try {
			if(TwitterInstance.getInstance(this).isAuthorized()) {
				accessTokenTwitter = TwitterInstance.getInstance(this).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(this).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			accessTokenTwitter = null;
			accessTokenTwitterSecret = null;
		}
		// Stored Twitter keys take precedence over the session tokens
		if(prefs.getTwitterAuthKey() != null) {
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
	
	/**
	 * Wires the pull-to-refresh list: labels, row taps, refresh and scroll-based paging. Nothing
	 * is wired when the layout has no such list.
	 */
	private void setListListener(LinearLayout linRoot) {
		 pTRlistView = (PullToRefreshListView)linRoot.findViewById(com.galtetia.makeapp.R.id.like_list);
		 if(pTRlistView != null) {
			 pTRlistView.setVerticalFadingEdgeEnabled(false);
			 pTRlistView.setCacheColorHint(0);
			 pTRlistView.setVerticalScrollBarEnabled(false);
			 pTRlistView.setPullLabel(com.galtetia.makeapp.R.string.pulltorefresh_pull_label);
			 pTRlistView.setReleaseLabel(com.galtetia.makeapp.R.string.pulltorefresh_release_label);
			 pTRlistView.setRefreshingLabel(com.galtetia.makeapp.R.string.pulltorefresh_refreshing_label);
			 pTRlistView.setTapLabel(com.galtetia.makeapp.R.string.pulltorefresh_tap_label);
			 pTRlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 0 is the pull-to-refresh header
						int index = position - 1;
						// Position 0 maps to index 0 rather than -1, so a tap on the header reads
						// the first row instead of failing on a negative index.
						if(position == 0)
							index = position;
						// Rows whose attraction id is -1, meaning the JSON had no attraction id,
						// open nothing.
						if (list.getRowCommentItemAt(index).getItemId() != -1 )
							loadAttraction(list.getRowCommentItemAt(index).getItemId(), list.getRowCommentItemAt(index).getName());
						
					}
		        });
			 pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// A pull-to-refresh while a page load runs is ignored. Otherwise paging
					// restarts at page one with an emptied list.
					if (loader == null) {
						resetMaxComments();
				        getFirstComments(maxComments, pagina);
			        }
				}
		        });
			 pTRlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
			      @Override
			      public void onScroll(AbsListView view, int firstVisibleItem,
			          int visibleItemCount, int totalItemCount) {
			          if (totalItemCount > 0) {
			              final int lastVisibleElement = firstVisibleItem + visibleItemCount;
			              // A load starts only when the last item is visible, the end lies past
			              // the pages already requested, and that end has not triggered a load
			              // yet. Example: at pagina 1 the visible end must be past item 20;
			              // reaching the same end twice triggers once.
			              if ((lastVisibleElement == totalItemCount )
			                      && lastVisibleElement > (pagina * MORE_COMMENTS) && lastLoaded != lastVisibleElement) {
			                      lastLoaded = lastVisibleElement;
			                      if (loader == null) {
			                          loader = new GetDataTask();
			                          loader.execute();
			                      }
			              }
			          }
			      }
			      @Override
			      public void onScrollStateChanged(AbsListView view, int scrollState) {}
			  });
		 }
	 }
	 
	 /**
	  * Starts the attraction detail screen, passing the attraction id under "id" and the row name
	  * under "titulo".
	  */
	 public void loadAttraction(int id, String name) {
			Bundle bundle = new Bundle();
            bundle.putInt("id", id);
            bundle.putString("titulo", name);
            Intent intent = new Intent(this, AttractionDetailFragmentActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
		}
	 
	 /**
	  * Builds the Facebook/Twitter login dialog once and hands this activity, the preferences and
	  * each dialog button to the Facebook and Twitter singletons. Twitter is set to authorize
	  * only. The dialog is shown only when showLoginDialog is called.
	  */
	 private void initLoginDialog() {
		 dialogLogin = new Dialog(this);
		 dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialogLogin.setContentView(com.galtetia.makeapp.R.layout.customized_login_comment);
		 dialogLogin.setCancelable(true);
		 dialogLogin.setCanceledOnTouchOutside(true);
		 TextView message = (TextView) dialogLogin.findViewById(com.galtetia.makeapp.R.id.facebook_or_twitter_login_message);
		 message.setText(com.galtetia.makeapp.R.string.facebook_auth);
		 LoginButton loginFb = (LoginButton) dialogLogin.findViewById(com.galtetia.makeapp.R.id.login_facebook_dialog_comment);
		 FacebookInstance.getInstance(this).setActivity(this);
		 FacebookInstance.getInstance(this).setPrefs(prefs);
		 FacebookInstance.getInstance(this).setLoginButton(loginFb);
		 ShareOnTwitterButton loginTw = (ShareOnTwitterButton) dialogLogin.findViewById(com.galtetia.makeapp.R.id.login_twitter_dialog_comment);
		 TwitterInstance.getInstance(this).setActivity(this);
		TwitterInstance.getInstance(this).setPrefs(prefs);
		TwitterInstance.getInstance(this).setOnlyAuth(true);
		TwitterInstance.getInstance(this).setShareOnTwitterButton(loginTw);
	 }
	 
	 public void showLoginDialog() {
		 if(dialogLogin != null) {
			 dialogLogin.show();
		 }
	 }
	 
	 public void hideLoginDialog() {
		 if(dialogLogin != null && dialogLogin.isShowing()) {
			 dialogLogin.dismiss();
		 }
	 }
	 
	 /**
	  * Despite its name, this resets paging: pagina goes back to 1, list is emptied and an adapter
	  * without data is set, so the next response starts a fresh list.
	  */
	 public void resetMaxComments() {
		pagina = 1;
		if(list!=null & pTRlistView != null) {
			list.resetRowCommentList();
			rowCommentAdapter = new NewRowCommentTopFragmentAdapter(null, this, null);
	    	pTRlistView.setAdapter(rowCommentAdapter);
		}
	}
	 
	 /**
	  * Parses a "MM/dd/yyyy HH:mm:ss" stamp as UTC and converts it to a relative text such as
	  * hours or days ago. Input that does not parse, such as the "No time" placeholder from
	  * getTime, yields "Time Parse Error".
	  */
	 public String setLocalTime(String timeStamp){
	        Time time = new Time();
	        time.setToNow();
	        Time after = new Time();
	        //parsear timeStamp
	        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
	        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				formatter.parse(timeStamp);
				// Changing the formatter's zone after parsing makes its calendar report the same
				// instant in fields of the device's zone, so after holds local time. Time and
				// Calendar both count months from 0, so the month is passed as is.
				formatter.setTimeZone(TimeZone.getDefault());
	        	after.set(formatter.getCalendar().get(GregorianCalendar.SECOND), formatter.getCalendar().get(GregorianCalendar.MINUTE), formatter.getCalendar().get(GregorianCalendar.HOUR_OF_DAY), formatter.getCalendar().get(GregorianCalendar.DAY_OF_MONTH), formatter.getCalendar().get(GregorianCalendar.MONTH), formatter.getCalendar().get(GregorianCalendar.YEAR));
	            after.normalize(true);
			} catch (ParseException e) {
				e.printStackTrace();
				return "Time Parse Error";
			} catch (Exception e) {
				e.printStackTrace();
				return "Time Parse Error";
			}
	        return getRelativeTimeString(getResources(),after, time);
	    }
	 
	 /**
	  * Chooses the wording from the day difference p between the Julian days of otro and hoy. p of
	  * 1 gives yesterday when otro is earlier, and just now otherwise. p of 0 is resolved from
	  * hours and minutes, and larger p gives days ago or in days.
	  */
	 private String getRelativeTimeString(Resources r, Time otro, Time hoy) {
	        long when = otro.toMillis(true);
	        long now = hoy.toMillis(true);

	        int p;
	        String s;
	        String str = "%d";

	        // compute the difference in days
	        int startDay  = Time.getJulianDay(when, otro.gmtoff);
	        int currentDay = Time.getJulianDay(now, hoy.gmtoff);

	        p = Math.abs(currentDay - startDay);
	        boolean past = (now > when);

	        if (p == 1) {
	            if (past) {
	                s = r.getString(com.galtetia.makeapp.R.string.yesterday);
	            } else {
	                s = r.getString(com.galtetia.makeapp.R.string.justNow);
	            }
	        } else if (p == 0) {
	        	int hour1 = otro.hour;
	        	int hour2 = hoy.hour;
	        	int hourDiff = Math.abs(hour2 - hour1);
	        	
	        	// Within the same day, a gap of more than one clock hour is shown in hours.
	        	// Example: 09:50 to 11:05 has hourDiff 2, so the text is 2 hours ago.
	        	if(hourDiff > 1) {
	        		str = r.getQuantityString(com.galtetia.makeapp.R.plurals.numHoursAgo, hourDiff);
	        		s = String.format(str, hourDiff);
	        	} else {
	        		int minute1 = otro.minute;
	        		int minute2 = hoy.minute;
	        		int minutesDiff;
	        		// When the hours differ by exactly one, the minutes are counted across the
	        		// hour: 60 minus otro's minute plus hoy's minute. Example: 10:50 to 11:05
	        		// gives 10 + 5 = 15, so 15 minutes ago; 10:10 to 11:30 gives 80, which takes
	        		// the one-hour wording.
	        		if(hourDiff == 1) {
	        			int aux = Math.abs(otro.minute - 60);
	        			minutesDiff = Math.abs(minute2 + aux);
	        		} else {
	        			minutesDiff = Math.abs(minute2 - minute1);
	        		}
		        	if(minutesDiff >= 60) {
		        		str = r.getQuantityString(com.galtetia.makeapp.R.plurals.oneHourAgo, hourDiff);
		        		s = String.format(str, hourDiff);
		        	} else if(minutesDiff < 60 && minutesDiff > 1) {
		        		str = r.getQuantityString(com.galtetia.makeapp.R.plurals.numMinutesAgo, minutesDiff);
		        		s = String.format(str, minutesDiff);
		        	} else {
		        		s = r.getString(com.galtetia.makeapp.R.string.justNow);
		        	}
	        	}
	            
	        } else {
	            if (past) {
	                str = r.getQuantityString(com.galtetia.makeapp.R.plurals.numDaysAgo, p);
	            } else {
	                str = r.getQuantityString(com.galtetia.makeapp.R.plurals.inDays, p);
	            }
	            s  = String.format(str, p);
	        }
	        return s;
	    }
	 
	 /**
	  * Returns the "comments" array re-serialized as a string, or "[]" when the field is null or
	  * absent, so the caller always has an array to parse.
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
	  * Runs on the UI thread for both the first page and later pages. It appends to list rather
	  * than replacing it, so the caller decides whether list was emptied first by
	  * resetMaxComments. Any JSONException shows the comment error toast and ends the refresh. The
	  * progress indicators are hidden on every path.
	  */
	 private void getCommentsResponse(String jsonResponse) {
			try{
				JSONObject objJSON = new JSONObject(jsonResponse);
				// Must run before the rows are read, so that GetDataTask sees whether a further
				// page exists.
				setMoreReviews(objJSON);
				JSONArray comments = new JSONArray(getArrayComments(objJSON));
				if(comments.length() > 0){
					for(int i = 0; i < comments.length(); i++){
						if(list != null) 
							list.addRowCommentItem(
	    							getID(comments.getJSONObject(i)), 
	    							getUser(comments.getJSONObject(i)), 
	    							getComment(comments.getJSONObject(i)), 
	    							setLocalTime(getTime(comments.getJSONObject(i))),
	    							getFacebookIDUser(comments.getJSONObject(i)), 
	    							getUserVote(comments.getJSONObject(i)),
	    							getUsersCommentLikes(comments.getJSONObject(i)),
	    							getUsersCommentDislikes(comments.getJSONObject(i)),
	    							getUserFlagged(comments.getJSONObject(i)),
	    							getUserIcon(comments.getJSONObject(i)),
	    							getItemName(comments.getJSONObject(i)),
	    							getItemId(comments.getJSONObject(i)),
	    							isKing(comments.getJSONObject(i)),
	    							false
	    					);
					}
					if(pTRlistView != null) {
						// A new adapter is built over the whole list on each page, and the
						// last-updated label is set to the current date and time.
						rowCommentAdapter = new NewRowCommentTopFragmentAdapter(null, this, list);
				    	pTRlistView.setAdapter(rowCommentAdapter);
				    	long currentTime = System.currentTimeMillis();
				        
				    	pTRLabel = DateUtils.formatDateTime(this, currentTime,
				                 DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				         
				         // Update the LastUpdatedLabel
				    	pTRlistView.onRefreshComplete(pTRLabel);
					}
				}
				else {
					// An empty page leaves already loaded rows in place, shows the toast and
					// empty view, and ends the refresh.
					if(this != null) {
						Toast.makeText(this, String.format(getResources().getString(com.galtetia.makeapp.R.string.no_top_comments)), Toast.LENGTH_LONG).show();
					}
					if(pTRlistView != null) {
						pTRlistView.setEmptyView(linRoot.findViewById(com.galtetia.makeapp.R.id.empty_list_view));
						pTRlistView.onRefreshComplete();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(this != null) {
					Toast.makeText(this, com.galtetia.makeapp.R.string.comment_error, Toast.LENGTH_LONG).show();
				}
				if(pTRlistView != null) {
					pTRlistView.setEmptyView(linRoot.findViewById(com.galtetia.makeapp.R.id.empty_list_view));
					pTRlistView.onRefreshComplete();
				}
			}
			setProgressBarGone();
			if(pBar != null) {
				pBar.setVisibility(View.GONE);
			}
		}
	 
	 /**
	  * Neither argument is read; the fetch uses the fields pagina and maxComments. It shows the
	  * progress indicators, then starts the background fetch.
	  */
	 private void getFirstComments(int numberOfComments, int page) {
			setProgressBarVisible();
			if(pBar != null) {
				pBar.setVisibility(View.VISIBLE);
			}
			initCommentsThread();
		}
	 
	 private void initCommentsThread() {
		 if(prefs == null) {
				prefs = Preferences.getInstance(this);
			}
			// When the preferences status is false, preferences show their error message and the
			// progress indicators are hidden. No request is made.
			if (prefs.getStatus()){
		        Thread t = new Thread(wsComments);
		        t.start();
	        }else {
	        	prefs.messageError();
	        	setProgressBarGone();
	        	if(pBar != null) {
	        		pBar.setVisibility(View.GONE);
	        	}
				
			}
		}
	 
	 private void setMoreReviews(JSONObject objJSON) {
			// A non-null "next" field means the service has another page; a missing or JSON-null
			// one ends paging.
			isMoreReviews = (!objJSON.isNull("next")) ? true : false;
		}
	 
	 private String getID(JSONObject obj) {
			String id = null;
			try {
				id = (!obj.isNull("id")) ? obj.getString("id") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return id;
		}
	 
	 private String getUser(JSONObject obj) {
			String user;
			try {
				// Prefers the Facebook name, then the Twitter name, then "No User". A missing
				// "appUser" object throws and gives "User Error".
				user = (!obj.getJSONObject("appUser").isNull("facebookName")) ? obj.getJSONObject("appUser").getString("facebookName") : (!obj.getJSONObject("appUser").isNull("twitterName")) ? obj.getJSONObject("appUser").getString("twitterName") : "No User";
			} catch (JSONException e) {
				user = "User Error";
				e.printStackTrace();
			}
			return user;
		}

		private String getComment(JSONObject obj) {
			String comment;
			try {
				comment = (!obj.isNull("text")) ? obj.getString("text") : "No Text";
			} catch (JSONException e) {
				comment = "Text Error";
				e.printStackTrace();
			}
			return comment;
		}

		private String getTime(JSONObject obj) {
			String time;
			try {
				time = (!obj.isNull("time")) ? obj.getString("time") : "No time";
			} catch (JSONException e) {
				time = "Time Error";
				e.printStackTrace();
			}
			return time;
		}
		
		private String getFacebookIDUser(JSONObject obj) {
			String facebook_id_user = null;
			try {
				facebook_id_user = (!obj.getJSONObject("appUser").isNull("facebookId")) ? obj.getJSONObject("appUser").getString("facebookId") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return facebook_id_user;
		}
		
		private String getUserIcon(JSONObject obj) {
			String user_icon = null;
			try {
				user_icon = (!obj.getJSONObject("appUser").isNull("photoUrl")) ? obj.getJSONObject("appUser").getString("photoUrl") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return user_icon;
		}
		
		private String getItemName(JSONObject obj) {
			String name = null;
			try {
				name = (!obj.isNull("name")) ? obj.getString("name") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return name;
		}
		
		private int getItemId(JSONObject obj) {
			int id = -1;
			try {
				// The attraction id is read as a string and converted to an int. A missing
				// attraction object or a null id leaves -1, which the row tap handler treats as
				// not openable.
				id = (!obj.getJSONObject("attraction").isNull("id")) ? Integer.valueOf(obj.getJSONObject("attraction").getString("id")) : -1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return id;
		}
		
		private boolean isKing(JSONObject obj) {
			boolean bExist = false;
			try {
				bExist = (!obj.isNull("king")) ? obj.getBoolean("king") : false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return bExist;
		}
		
		private boolean getUserFlagged(JSONObject obj) {
			boolean flagged = false;
			try {
				flagged = (!obj.isNull("flagged")) ? obj.getBoolean("flagged") : false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return flagged;
		}
		
		private int getUsersCommentLikes(JSONObject obj) {
			int likes = 0;
			try {
				likes = (!obj.isNull("likes")) ? obj.getInt("likes") : 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return likes;
		}
		
		private int getUsersCommentDislikes(JSONObject obj) {
			int dislikes = 0;
			try {
				dislikes = (!obj.isNull("dislikes")) ? obj.getInt("dislikes") : 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return dislikes;
		}
	 
	 public String getUserVote(JSONObject obj) {
			String user_vote = null;
			try {
				user_vote = (!obj.isNull("vote")) ? obj.getString("vote") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return user_vote;
		}
	 
	 /**
	  * Loads the page after pagina off the UI thread and appends it. The loader field is set back
	  * to null only at the end of a non-cancelled run, so it blocks further loads until then.
	  */
	 private class GetDataTask extends AsyncTask<Void, Void, String> {
		 
		 @Override
			protected void onPreExecute() {
				setProgressBarVisible();
		    	if(pBar != null) {
		        	pBar.setVisibility(View.VISIBLE);
		        }
			}

         @Override
		    protected String doInBackground(Void... params) {
        	 	// Raises the page before deciding whether to fetch. onPostExecute lowers it again
        	 	// when no response came back, so pagina stays the last page actually loaded.
        	 	pagina++;
		    	String response = null;
		    	// When the last response had no "next", no request is made and the null result
		    	// shows the no-more-comments toast.
		    	if (!isMoreReviews) {
		    		response = null;
		    	} else {
			    	 if(!this.isCancelled()) {
			    		 try {
							response = WSHttp.getCommentsTop(bd.getGuideApiID(), prefs.getDefaultLanguage(), String.valueOf(maxComments), String.valueOf(pagina), accessToken, accessTokenTwitter, accessTokenTwitterSecret);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							response = null;
						} catch (IOException e) {
							e.printStackTrace();
							response = null;
						}
			    	 }
		    	}
			    return response;
		    }

		    @Override
		    protected void onPostExecute(String response) {
		    	if(!this.isCancelled()) {
			    	if(response != null) {
			    		getCommentsResponse(response);
			    	} else {
			    		if(PullToRefreshCommentsTopFragmentActivity.this != null) {
			    			Toast.makeText(PullToRefreshCommentsTopFragmentActivity.this, com.galtetia.makeapp.R.string.no_more_comments, Toast.LENGTH_LONG).show();
			    		}
			    		pagina--;
			    	}
			    	setProgressBarGone();
			    	if(pBar != null) {
			    		pBar.setVisibility(View.GONE);
			    	}
			    	if(pTRlistView != null) {
			    		// Call onRefreshComplete when the list has been refreshed.
			    		pTRlistView.onRefreshComplete();
			    		// Setting a new adapter moves the list back to the top, so the selection
			    		// moves to the first row of the page just appended. Example: after loading
			    		// page 2 the selection is row 20, provided lastLoaded lies beyond it.
			    		if(response != null && (lastLoaded-(pagina - 1) * MORE_COMMENTS) > 0) {
			        		pTRlistView.setSelection((pagina - 1) * MORE_COMMENTS);
			        	}
			    	}
			    	super.onPostExecute(response);
			    	loader = null;
		    	}
		    }

		    /**
		     * A cancelled task skips onPostExecute, so the refresh state and progress indicators
		     * are reset here.
		     */
		    @Override
	        protected void onCancelled() {
	        	if(pTRlistView != null) {
		    		// Call onRefreshComplete when the list has been refreshed.
		    		pTRlistView.onRefreshComplete();
		    	}
	        	setProgressBarGone();
		    	if(pBar != null) {
		    		pBar.setVisibility(View.GONE);
		    	}
	        }
		 }
	 
	 @Override
	 public void onShowedFragment() {
		 show(linRoot);
	 }
	 
	 public void toogleWriteCommentBar() {
		 if(writeCommentBar != null) {
			 // isShown also checks the parent views, so a bar hidden with its parent is made
			 // visible.
			 if(writeCommentBar.isShown()) {
				 writeCommentBar.setVisibility(View.GONE);
			 } else {
				 writeCommentBar.setVisibility(View.VISIBLE);
			 }
		 }
	 }
		
		public void setProgressBarVisible() {
			if(this != null) {
				setSupportProgressBarIndeterminateVisibility(true);
			}
		}
		
		public void setProgressBarGone() {
			if(this != null) {
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
		
		@Override
		public void onDestroy () {
			super.onDestroy();
			cleanCommentsTopFragment();
		}
		
		/**
		 * Called from onDestroy. Cancelling loader makes its onPostExecute do nothing, and nulling
		 * handler makes wsComments drop a result that arrives later. The adapter and list are
		 * cleaned before their references are dropped.
		 */
		public void cleanCommentsTopFragment() {
			prefs = null;
			bd = null;
			linRoot = null;
			writeCommentBar = null;
			if(dialogLogin != null) {
				dialogLogin.dismiss();
				dialogLogin = null;
			}
			if(pTRlistView != null) {
				pTRlistView.setAdapter(null);
				pTRlistView = null;
			}
			if(loader != null) {
				loader.cancel(true);
				loader = null;
			}
			if(handler != null) {
				handler.removeCallbacks(wsComments);
				handler = null;
			}
			accessToken = null;
			accessTokenTwitter = null;
			accessTokenTwitterSecret = null;
			if(rowCommentAdapter != null) {
				rowCommentAdapter.cleanAdapter();
				rowCommentAdapter = null;
			}
			if(list != null) {
				list.cleanRowCommentList();
				list = null;
			}
			if(loader != null) {
				loader.cancel(true);
				loader = null;
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Tokens are reread after returning from a login flow, and the login dialog is closed
			// when the activity comes back to the front.
			refreshSocialNetworksTokens();
			hideLoginDialog();
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Passes the result on to the active Facebook session, so a Facebook login started
			// from the dialog can finish.
			Session session = Session.getActiveSession();
			if (session != null) {
				session.onActivityResult(this, requestCode, resultCode, data);
			}
		}
}
