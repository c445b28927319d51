/*
 * Shows a paged, pull-to-refresh list of top comments fetched from a web service, with taps
 * opening the related attraction. initData wires the handler, list listeners, login dialog and
 * social tokens, then show resets to page 1 and starts wsComments on a worker thread. That thread
 * posts the JSON to the handler, and getCommentsResponse parses it on the UI thread into the
 * shared RowCommentTopList and rebuilds the adapter. Scrolling to the bottom starts GetDataTask,
 * which fetches the next page while the last response had a "next" field. The fields pagina,
 * lastLoaded, loader, isMoreReviews and list are shared between these paths, and
 * cleanCommentsTopFragment releases them on destroy.
 */
package com.galtetia.views.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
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
import com.galtetia.adapters.NewRowCommentTopFragmentAdapter;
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
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * Class which displays the comments.
 * */

public class PullToRefreshCommentsTopFragment extends SherlockFragment implements IShowedFragment {
	
	
	/**
	 * Set in setListListener; stays null if the layout has no such view, and is nulled by
	 * cleanCommentsTopFragment, so every use is guarded.
	 */
	private PullToRefreshListView pTRlistView;
	/**
	 * Rows collected across all loaded pages; resetMaxComments empties it, and each parsed page is
	 * appended to it.
	 */
	private RowCommentTopList list;
	private NewRowCommentTopFragmentAdapter rowCommentAdapter;
	private aGuideDatabase bd;
	private Preferences prefs;
	
	/**
	 * Facebook and Twitter credentials sent with every comments request; filled by
	 * refreshSocialNetworksTokens.
	 */
	private String accessToken;
	private String accessTokenTwitter;
	private String accessTokenTwitterSecret;
	
	private LinearLayout writeCommentBar;
	
	private final static String TAG_JSON = "json";
	/**
	 * Stored in Message.arg1 so the handler can tell this response apart.
	 */
	private final static int GET_COMMENTS = 1;
	private Handler handler;
	
	private LinearLayout linRoot;
	
	private Dialog dialogLogin;
	
	private String title;
	
	/**
	 * Row count at which the scroll listener last started a page load, so the same bottom position
	 * does not start another one; reset to 0 when a first page arrives through the handler.
	 */
	private int lastLoaded;
	/**
	 * Non-null while a GetDataTask is running; both scroll loading and pull-to-refresh check it so
	 * only one page load runs at a time.
	 */
	private GetDataTask loader = null;
	private String pTRLabel;
	
	/**
	 * Current page number, starting at 1; GetDataTask increments it before fetching and decrements
	 * it again when nothing comes back.
	 */
	private int pagina;
	private int maxComments;
	
	/**
	 * Page size; the scroll and selection arithmetic assumes each loaded page holds this many
	 * rows.
	 */
	private static final int MORE_COMMENTS = 20;
	
	/**
	 * True when the last parsed response had a non-null "next" field; GetDataTask fetches nothing
	 * while it is false.
	 */
	private boolean isMoreReviews;
	
	private ProgressBar pBar;
	
	public static final String POSITIVE_VOTE = "1";
	public static final String NEGATIVE_VOTE = "-1";
	public static final String NEUTRAL_VOTE = "0";
	public static final String FLAG_COMMENT = "true";
	public static final String NULL = "null";
	
	public static PullToRefreshCommentsTopFragment newInstance() {

		PullToRefreshCommentsTopFragment f = new PullToRefreshCommentsTopFragment();

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root is kept because initData and the empty-view lookups search it for child views
		// later.
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_comments_top_detail_fragment, null);
		return linRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here rather than in onCreateView because initData needs the attached activity for
		// preferences, database and dialogs.
		initData(linRoot);
	}
	
	/**
	 * Only read and written through the two accessors below.
	 */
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
	public void onPrepareOptionsMenu(Menu menu) {
		// Cleared first so items inflated earlier are not duplicated; the title is set again
		// because other screens may have changed it.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_info, menu);
		getActivity().setTitle(title);

	}

	/**
	 * Lazily fetched; cleanCommentsTopFragment nulls the field, so a later call fetches the
	 * instance again.
	 */
	private Preferences getPreferences() {
		
		if (prefs == null) {
			prefs = Preferences.getInstance(getSherlockActivity());
		}
		
		return prefs;
	}
	
	private aGuideDatabase getDatabase() {
		
		if (bd == null) {
			bd = aGuideDatabase.getInstance(getSherlockActivity());
		}
		
		return bd;
	}
		
	/**
	 * Order matters: the handler must exist before show starts wsComments, which posts to it. The
	 * list view must be found before show so resetMaxComments can attach an adapter. prefs must be
	 * set before initLoginDialog hands it to the social singletons.
	 */
	private void initData(LinearLayout linRoot) {
		
		pBar = (ProgressBar) linRoot.findViewById(R.id.comments_progress);
		
		// The localized title comes from the database menu entry for the default language; a null
		// result falls back to the string resource.
		title = getDatabase().getTitleFromMenuItem("top_comments", getPreferences().getDefaultLanguage());
		
		if (title == null) {
			title = getResources().getString(R.string.menu_top_comments);
		}
		
		getActivity().setTitle(title);
		
		list = new RowCommentTopList();
		
		// Created on the UI thread, so handleMessage runs there and getCommentsResponse may touch
		// views.
		handler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {

				Bundle datosRecibidos = msg.getData();

				switch (msg.arg1) {

				case GET_COMMENTS:
					getCommentsResponse(datosRecibidos.getString(TAG_JSON));
					// Reset so that reaching the bottom of a freshly loaded first page can start
					// the page 2 load.
					lastLoaded = 0;
					// Drops any pending posts of wsComments on this handler.
					removeCallbacks(wsComments);
					break;

				}
			}
		};

		prefs = Preferences.getInstance(getSherlockActivity());
		
		setListListener(linRoot);
		initLoginDialog();
		
		pagina = 1;
		
		maxComments = MORE_COMMENTS;
		
		writeCommentBar  = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_comments_activity);
		
		// Tokens are read before show so the first request already carries them.
		refreshSocialNetworksTokens();
		show(linRoot);
	}
	
	/**
	 * Called on first setup and from onShowedFragment, so each display clears the list and reloads
	 * from page 1.
	 */
	private void show(LinearLayout linRoot) {
		resetMaxComments();
		getFirstComments(maxComments, pagina);
	}
	
	/**
	 * Reads the Facebook token, then the Twitter token pair if the Twitter client is authorized.
	 * An IllegalStateException clears the Twitter pair, and a TwitterException leaves whatever was
	 * set before the throw.
	 */
	public void refreshSocialNetworksTokens() {
		
		accessToken = FacebookInstance.getInstance(getSherlockActivity()).getAccessToken();
		
		accessTokenTwitter = null;
		accessTokenTwitterSecret = null;
		
		try {
			if (TwitterInstance.getInstance(getSherlockActivity()).isAuthorized()) {
				accessTokenTwitter = TwitterInstance.getInstance(getSherlockActivity()).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(getSherlockActivity()).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
			
		} catch (TwitterException e) {
			e.printStackTrace();			
		} catch (IllegalStateException e) {
			accessTokenTwitter = null;
			accessTokenTwitterSecret = null;
		}
		
		// A Twitter key stored in preferences takes precedence over the pair read from the Twitter
		// client.
		if (getPreferences().getTwitterAuthKey() != null) {
			accessTokenTwitter = getPreferences().getTwitterAuthKey();
			accessTokenTwitterSecret =  getPreferences().getTwitterAuthSecretKey();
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
	
	//Private class used to get more results
    private class GetDataTask extends AsyncTask<Void, Void, String> {
    	
        /**
         * Runs on the UI thread before the fetch and shows both the action bar spinner and the
         * in-layout progress bar.
         */
        @Override
        protected void onPreExecute() {
            
        	//Set progress bar infinite
			setProgressBarVisible();
			if (pBar != null) {
				pBar.setVisibility(View.VISIBLE);
			}
			
        }

        @Override
        protected String doInBackground(Void... params) { 
        	
        	String result = null;
        	// The page is advanced before the request. If nothing is fetched, onPostExecute rolls
        	// it back: from page 1 it becomes 2, and a null result returns it to 1.
        	pagina++;
        	
            try {
            	// When no further page was announced, or the task was cancelled, the result stays
            	// null and is handled as "no more comments".
            	if (isMoreReviews && !isCancelled()) {
					result = WSHttp.getCommentsTop(getDatabase().getGuideApiID(), getPreferences().getDefaultLanguage(), String.valueOf(maxComments), String.valueOf(pagina), accessToken, accessTokenTwitter, accessTokenTwitterSecret);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            
			return result;
        }

        @Override
        protected void onPostExecute(String result) {
        	
        	//Clear the task if it isn't cancelled
        	if (!isCancelled()) {

				// Null covers both the no-more-pages case and a caught IOException, so each shows
				// the same toast.
				if (result == null) {
					
					if (getSherlockActivity() != null) {
						Toast.makeText(getSherlockActivity(), R.string.no_more_comments, Toast.LENGTH_LONG).show(); 
					}
					
					pagina--;
				} else {
					// Appends the new page to list and replaces the adapter, which returns the
					// list to the top; the selection below scrolls back down.
					getCommentsResponse(result);
				}
            	
            	//Set progress bar gone
				setProgressBarGone();
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
				}
				
				if (pTRlistView != null) {
					// Call onRefreshComplete when the list has been refreshed.
					pTRlistView.onRefreshComplete();
					// Jumps to the first row of the newly loaded page. With the header counted,
					// the page 2 load starts at lastLoaded 21 and pagina becomes 2, so 21 - 20 = 1
					// > 0 and row 20 is selected.
					if (result != null && (lastLoaded - ((pagina-1) * MORE_COMMENTS)) > 0) {
						pTRlistView.setSelection((pagina-1) * MORE_COMMENTS);
					}
				}
		        
                super.onPostExecute(result);
                
                //set loader to null
                loader = null;
        	}
        	
        	
        }
        
        /**
         * Runs instead of onPostExecute after cancel, so it stops the refresh animation and hides
         * both progress indicators here.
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
    	
	private void setListListener(LinearLayout linRoot) {
		
		pTRlistView = (PullToRefreshListView) linRoot.findViewById(R.id.like_list);
		
		if (pTRlistView != null) {
			//hide vertical scroll bar
			pTRlistView.setVerticalFadingEdgeEnabled(false);
			// A cache color hint of 0 is transparent, which lets the list background show through
			// while scrolling.
			pTRlistView.setCacheColorHint(0);
			pTRlistView.setVerticalScrollBarEnabled(false);
			pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
			pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
			pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
			pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
			
			pTRlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		 		@Override
		 		public void onItemClick(AdapterView<?> parent, View view, int position,
		 				long id) {
		 			//Skip the list header
		 			int posicion = position - 1;
		 		 	if (position == 0) {
		 		 		posicion = position;
		 		 	}

		 			// Rows whose JSON had no attraction id carry -1 and do not open a detail
		 			// screen.
		 			if (list.getRowCommentItemAt(posicion).getItemId() != -1) {
		 				loadAttraction(list.getRowCommentItemAt(posicion).getItemId(), list.getRowCommentItemAt(posicion).getName());
		 			}
		 		}        	
		 	});
			
			pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	
				public void onRefresh() {
					 // A pull while a page load is running does nothing; otherwise the list resets
					 // to page 1 and is fetched again through wsComments.
					 if (loader == null) {
						 resetMaxComments();
						 getFirstComments(maxComments, pagina);
					 }
				}
			});
			
			pTRlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // don't care about that event
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                	
                	if (totalItemCount > 0) {
    	                int lastInScreen = firstVisibleItem + visibleItemCount;
    	                // Loads when the last row is on screen, more rows exist than full pages so
    	                // far, and this position has not triggered yet. With 20 rows plus the
    	                // header, 21 > 1 * 20 triggers. A short first page of 15 rows gives 16 >
    	                // 20, so nothing more loads.
    	                if((lastInScreen == totalItemCount) && (lastInScreen > (pagina * MORE_COMMENTS)) && (lastLoaded != lastInScreen)){
    	                	lastLoaded = lastInScreen;
    	                    // lastLoaded is recorded even when a task is already running, so that
    	                    // bottom position does not trigger again later.
    	                    if (loader == null) {
    	                    	loader = new GetDataTask();
    	                    	loader.execute();
    	                    }
    	                }
                	}
                }
            });
		}
	}
	
	/**
	 * Passes the attraction id under "id" and its name under "titulo" to the detail activity.
	 */
	public void loadAttraction(int id, String name) {
		
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putString("titulo", name);
		
		Intent intent = new Intent(getSherlockActivity(), AttractionDetailFragmentActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	
	/**
	 * Builds the login dialog once and binds the Facebook and Twitter singletons to this activity,
	 * the preferences and the dialog's buttons. Twitter is set to authorize only.
	 */
	private void initLoginDialog() {
		
		dialogLogin = new Dialog(getSherlockActivity());

		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLogin.setContentView(R.layout.customized_login_comment);
		dialogLogin.setCancelable(true);
		dialogLogin.setCanceledOnTouchOutside(true);
		
		TextView tw = (TextView) dialogLogin.findViewById(R.id.facebook_or_twitter_login_message);
		tw.setText(R.string.facebook_auth);
		
		LoginButton loginFb = (LoginButton) dialogLogin.findViewById(R.id.login_facebook_dialog_comment);
		FacebookInstance.getInstance(getSherlockActivity()).setActivity(getSherlockActivity());
		FacebookInstance.getInstance(getSherlockActivity()).setPrefs(prefs);
		FacebookInstance.getInstance(getSherlockActivity()).setLoginButton(loginFb);
		
		ShareOnTwitterButton loginTw = (ShareOnTwitterButton) dialogLogin.findViewById(R.id.login_twitter_dialog_comment);
		TwitterInstance.getInstance(getSherlockActivity()).setActivity(getSherlockActivity());
		TwitterInstance.getInstance(getSherlockActivity()).setPrefs(prefs);
		TwitterInstance.getInstance(getSherlockActivity()).setOnlyAuth(true);
		
		TwitterInstance.getInstance(getSherlockActivity()).setShareOnTwitterButton(loginTw);
	}

    /**
     * Does nothing if initLoginDialog has not run or cleanup has released the dialog.
     */
    public void showLoginDialog() {
    	
    	if (dialogLogin != null) {
    		dialogLogin.show();
    	}
	    
	}
	
	public void hideLoginDialog() {
		
		if ((dialogLogin != null) && (dialogLogin.isShowing())) {
			dialogLogin.dismiss();
		}
        
    }
	
	/**
	 * Returns to page 1 and swaps in an adapter with null data, so the old rows disappear before
	 * the new fetch arrives.
	 */
	public void resetMaxComments() {
		pagina = 1;
		
		if ((list != null) & (pTRlistView != null)) {
			list.resetRowCommentList();
			rowCommentAdapter = new NewRowCommentTopFragmentAdapter(this, getSherlockActivity(), null);
			pTRlistView.setAdapter(rowCommentAdapter);
		}
	}
	
	///////PARSE RESPONSES///////
	
	private Runnable wsComments = new Runnable() {

        // Runs on a worker thread. If the request throws, resp keeps "[]", which new JSONObject
        // rejects in getCommentsResponse, so the handler shows the error toast.
        public void run() {
        	
        	String resp = "[]";
        	
            Message msg = new Message();
            Bundle datos = new Bundle();
            
            try {
            	// maxComments and pagina are read from the fields when the thread runs, not when
            	// it is created.
            	resp = WSHttp.getCommentsTop(getDatabase().getGuideApiID(), getPreferences().getDefaultLanguage(), String.valueOf(maxComments), String.valueOf(pagina ), accessToken, accessTokenTwitter, accessTokenTwitterSecret);
            } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            
            msg.arg1 = GET_COMMENTS;
            
            datos.putString(TAG_JSON, resp);
            msg.setData(datos);
            
            // Read once into a local so the null check and the send use the same reference even if
            // cleanup nulls the field meanwhile.
            final Handler h = handler;
            if (h != null) {
            	h.sendMessage(msg);
            }
        }
    };
	
    ////COMMENTS////
    
    @SuppressLint("SimpleDateFormat")
	public String setLocalTime(String timeStamp ){

        Time t = new Time();
        t.setToNow();

        Time nueva = new Time();

        SimpleDateFormat ISODate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.getDefault());
        ISODate.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
			@SuppressWarnings("unused")
			Date date = ISODate.parse(timeStamp);
			
	        // The formatter's calendar already holds the parsed instant, so switching its zone
	        // makes the field reads below return local values. For example, 12:00:00 UTC in a
	        // UTC+2 zone reads as hour 14.
	        ISODate.setTimeZone(TimeZone.getDefault());
	        
	        // Time.set takes second, minute, hour, day, month, year in that order; both
	        // Calendar.MONTH and Time.month count from 0.
	        nueva.set(ISODate.getCalendar().get(Calendar.SECOND), ISODate.getCalendar().get(Calendar.MINUTE), ISODate.getCalendar().get(Calendar.HOUR_OF_DAY), ISODate.getCalendar().get(Calendar.DATE), ISODate.getCalendar().get(Calendar.MONTH), ISODate.getCalendar().get(Calendar.YEAR));
	        nueva.normalize(true);
			
        } catch (ParseException e) {
			e.printStackTrace();
			return "Time Parse Error";
        } catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}
        
        return getRelativeTimeString(getResources(), nueva, t);

    }

    // Builds a relative time text ("yesterday", "n hours ago", ...) between two times
    private String getRelativeTimeString(Resources r, Time otro, Time hoy) {
        
        // Both times become millis and then Julian day numbers using each one's own UTC offset, so
        // the day difference counts local calendar days.
        long millisStart= otro.toMillis(true);
        long millisHoy = hoy.toMillis(true);
        
        int julianStart = Time.getJulianDay( millisStart, otro.gmtoff);
        int julianHoy = Time.getJulianDay(millisHoy, hoy.gmtoff);
        // The absolute difference handles past and future alike; before records the direction.
        int diasEntreDias = Math.abs(julianHoy - julianStart);
        int minutosEntreMinutos;
        boolean before = (millisHoy > millisStart);
        String resultado = "";

        // One calendar day apart gives "yesterday" for a past time and "just now" for a future
        // one.
        if (diasEntreDias == 1){

            if(before){
                resultado= r.getString(R.string.yesterday);
            } else{
                resultado = r.getString(R.string.justNow);
            }

        } else if (diasEntreDias == 0){

            // Same local day: compare the hour fields first.
            int horaStart = otro.hour;
            int horaHoy = hoy.hour;
            int horasEntreHoras = Math.abs(horaHoy - horaStart);

            if (horasEntreHoras > 1){

                resultado = String.format(r.getQuantityString(R.plurals.numHoursAgo, horasEntreHoras), horasEntreHoras);

            } else if(horasEntreHoras == 1){

                int minutoHoy = hoy.minute;
                // Adjacent hours add the minutes left in the earlier hour to the minutes into the
                // current one. 10:50 to 11:05 gives 10 + 5 = 15 minutes ago, and 10:10 to 11:20
                // gives 50 + 20 = 70, which shows as one hour.
                minutosEntreMinutos = Math.abs(otro.minute-60);
                int ajuste = Math.abs(minutoHoy + minutosEntreMinutos);

                if (ajuste >= 60){

                    resultado = String.format(r.getQuantityString(R.plurals.oneHourAgo, horasEntreHoras), horasEntreHoras);

                } else if (ajuste < 60 && ajuste > 1) {
                	resultado = String.format (r.getQuantityString(R.plurals.numMinutesAgo, ajuste), ajuste);
                } else {

                    resultado = r.getString(R.string.justNow);
                }

            } else{

                int minutoStart = otro.minute;
                int minutoHoy = hoy.minute;
                // Same hour: a minute difference of 0 or 1 shows "just now".
                minutosEntreMinutos = Math.abs(minutoHoy - minutoStart);

                if (minutosEntreMinutos > 1){
                	resultado = String.format(r.getQuantityString(R.plurals.numMinutesAgo, minutosEntreMinutos), minutosEntreMinutos);                	
                } else {
                    resultado = r.getString(R.string.justNow);
                }

            }

        } else if (before){

        	// Two or more days in the past show a day count; any more distant future time shows
        	// "just now".
        	resultado = String.format(r.getQuantityString(R.plurals.numDaysAgo, diasEntreDias), diasEntreDias);

        } else{

            resultado = r.getString(R.string.justNow);
        }

        return resultado;
    }
    
    /**
     * Returns the "comments" array as text, or "[]" when the key is missing, null or not an array,
     * so the caller's JSONArray parse succeeds.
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
     * Runs on the UI thread, from the handler or from GetDataTask. It appends rows to list and
     * never clears it; clearing is done beforehand by resetMaxComments.
     */
    private void getCommentsResponse(String jsonResponse) {
    	
    	try {
        	
			JSONObject objJSON = new JSONObject(jsonResponse);

			// Set before the array is read, so even an empty page with a "next" field keeps paging
			// enabled.
			setMoreReviews(objJSON);
			
        	JSONArray firstResp = new JSONArray(getArrayComments(objJSON));
        	
        	if (firstResp.length() > 0) {

				for (int i = 0; i < firstResp.length(); i++) {
					if (list != null) {
						// Each field is read through a helper with its own default, and the raw
						// time is turned into relative text.
						list.addRowCommentItem(getID(firstResp.getJSONObject(i)), getUser(firstResp.getJSONObject(i)), 
								   			   getComment(firstResp.getJSONObject(i)), setLocalTime(getTime(firstResp.getJSONObject(i))), 
								   			   getFacebookIDUser(firstResp.getJSONObject(i)),
								   			   getUserVote(firstResp.getJSONObject(i)),getUsersCommentLikes(firstResp.getJSONObject(i)),getUsersCommentDislikes(firstResp.getJSONObject(i)),
								   			   getUserFlagged(firstResp.getJSONObject(i)), 
								   			   getUserIcon(firstResp.getJSONObject(i)),getItemName(firstResp.getJSONObject(i)), getItemId(firstResp.getJSONObject(i)), isKing(firstResp.getJSONObject(i)), false);
					}
				}

				if (pTRlistView != null) {
					
					// A new adapter over the whole accumulated list is attached for every page.
					rowCommentAdapter = new NewRowCommentTopFragmentAdapter(this, getSherlockActivity(),list);
					pTRlistView.setAdapter(rowCommentAdapter);
					
	    			//Update the LastUpdatedLabel
					long time = System.currentTimeMillis();
			        // The formatted time becomes the "last updated" label of the pull header.
			        pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL); 
	    			pTRlistView.onRefreshComplete(pTRLabel);
				}
				
        	} else {
        		if (this != null) {
     			   // An empty comments array, on the first page or a later one, shows this toast
     			   // instead of adding rows.
     			   Toast.makeText(getSherlockActivity(), String.format(getSherlockActivity().getResources().getString(R.string.no_top_comments)), Toast.LENGTH_LONG).show();
     			}
        		
        		if (pTRlistView != null) {
					// The empty view appears only while the adapter has no rows.
					pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
					pTRlistView.onRefreshComplete();
				}
        	}
			
		} catch (JSONException e) {
			// Malformed JSON, including the "[]" fallback from wsComments, shows the error toast
			// and the empty view.
			e.printStackTrace();
			if (this != null) {
			   Toast.makeText(getSherlockActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
			}
			
			if (pTRlistView != null) {
				pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
				pTRlistView.onRefreshComplete();
			}
		}
    	
    	//Set progress bar gone
    	setProgressBarGone();
    	if (pBar != null) {
			pBar.setVisibility(View.GONE);
		}
    	
    }
    
    /**
     * Shows progress and starts the fetch; wsComments reads the page size and number from the
     * fields.
     */
    private void getFirstComments(int numberOfComments, int page) {
		
    	//Set progress bar infinite
		setProgressBarVisible();
		if (pBar != null) {
			pBar.setVisibility(View.VISIBLE);
		}
		
		initCommentsThread();
	}
	
    private void initCommentsThread(){
    	
    	if (prefs == null) {
			prefs = Preferences.getInstance(getSherlockActivity());
		}
    	
		// A new worker thread is started only when the preference status is true. Otherwise the
		// preferences' error message is shown and the progress indicators are hidden.
		if (getPreferences().getStatus()) {

            Thread t = new Thread(wsComments);
            t.start();
        } else {
        	
        	getPreferences().messageError();
        	
        	//Set progress bar gone
        	setProgressBarGone();
        	if (pBar != null) {
    			pBar.setVisibility(View.GONE);
    		}
        }
    }
    
    private void setMoreReviews(JSONObject objJSON) {
		// A missing or JSON-null "next" ends paging.
		isMoreReviews = !objJSON.isNull("next");
	}
	
	/**
	 * Null when "id" is missing or null.
	 */
	private String getID(JSONObject obj) {
		
		String s = null;
		
		try {
			if (!obj.isNull("id")) {
			   s = obj.getString("id"); 
			} 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * The Facebook name is preferred over the Twitter name, with "No User" if neither exists. A
	 * missing "appUser" object throws and yields "User Error".
	 */
	private String getUser(JSONObject obj) {
		
		String s;
		
		try {
			
			if (!obj.getJSONObject("appUser").isNull("facebookName")) {
				s = obj.getJSONObject("appUser").getString("facebookName");
			} else if (!obj.getJSONObject("appUser").isNull("twitterName")) {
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
	
	private String getComment(JSONObject obj) {
		
		String s;
		
		try {
			
			if (!obj.isNull("text")) {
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
	 * The placeholders returned here fail parsing in setLocalTime, which turns them into "Time
	 * Parse Error".
	 */
	private String getTime(JSONObject obj) {
		
		String s;
		
		try {
			
			if (!obj.isNull("time")) {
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
	 * Null when the id is absent or the "appUser" object is missing.
	 */
	private String getFacebookIDUser(JSONObject obj) {
		
		String s = null;
		
		try {
			
			if (!obj.getJSONObject("appUser").isNull("facebookId")) {
				s = obj.getJSONObject("appUser").getString("facebookId"); 
			} 
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Null when the photo URL is absent or the "appUser" object is missing.
	 */
	private String getUserIcon(JSONObject obj) {
		
		String s = null;
		
		try {
			
			if (!obj.getJSONObject("appUser").isNull("photoUrl")) {
				s = obj.getJSONObject("appUser").getString("photoUrl"); 
			} 
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	private String getItemName(JSONObject obj) {
		
		String s = null;
		
		try {
			if (!obj.isNull("name")) {
			   s = obj.getString("name"); 
			} 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * The attraction id is read as a string and converted. It is -1 when absent or when
	 * "attraction" is missing, which disables tap navigation for that row.
	 */
	private int getItemId(JSONObject obj) {
		
		int i = -1;
		
		try {
			if (!obj.getJSONObject("attraction").isNull("id")) {
			   i = Integer.valueOf(obj.getJSONObject("attraction").getString("id"));
			} 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return i;
	}
	
	/**
	 * False when "king" is absent, null or not a boolean.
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
	
	private boolean getUserFlagged(JSONObject obj) {
		
		boolean b = false;
		
		try {
			if (!obj.isNull("flagged")) {
			   b = obj.getBoolean("flagged"); 
			} 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return b;	
	}
	
	/**
	 * Both counters default to 0 when absent or not numeric.
	 */
	private int getUsersCommentLikes(JSONObject obj) {
		
		int s = 0;
		
		try {
			if (!obj.isNull("likes")) {
			   s = obj.getInt("likes"); 
			} 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	private int getUsersCommentDislikes(JSONObject obj) {
		
		int s = 0;
		
		try {
			if (!obj.isNull("dislikes")) {
			   s = obj.getInt("dislikes"); 
			} 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Null when the user has no "vote" recorded.
	 */
	public String getUserVote(JSONObject obj) {
		
		String s = null;
		
		try {
			if (!obj.isNull("vote")) {
			   s = obj.getString("vote"); 
			} 
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}

	@Override
	public void onShowedFragment() {
		// Each time the fragment is shown, the list reloads from page 1.
		show(linRoot);
	}
	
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
		
		cleanCommentsTopFragment();
	}
	
	/**
	 * Drops views, dialog, adapter, list and tokens, and cancels a running GetDataTask. Removing
	 * all handler messages and nulling the handler means a late wsComments result is never
	 * delivered, since its null check then skips the send.
	 */
	public void cleanCommentsTopFragment() {
		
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
			handler.removeCallbacksAndMessages(null);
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
		
		title = null;
	}
	
	/**
	 * Both progress helpers check the activity because they can run after the fragment has
	 * detached.
	 */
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
		// Tokens are read again on resume so a login finished in another screen takes effect, and
		// any open login dialog is closed.
		refreshSocialNetworksTokens();
		hideLoginDialog();
	}
}
