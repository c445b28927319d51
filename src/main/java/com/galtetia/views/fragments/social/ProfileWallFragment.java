/*
 * Shows a pull-to-refresh wall of comments for one profile, fetched page by page from
 * WSHttp.getProfileWallJSON with the user's Facebook and Twitter tokens. initData, run from
 * onActivityCreated, wires the list and the login dialog, then starts a plain thread whose JSON
 * reply is posted to a main-thread Handler. Later pages come from a GetDataTask when the list is
 * scrolled to its end. Both paths end in getCommentsResponse, which parses each comment, turns its
 * UTC time into relative local text and appends it to the shared list. The pagina, isMoreReviews,
 * lastLoaded and loader fields coordinate paging, and cleanProfileWallFragment releases everything
 * on destroy.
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
import com.galtetia.adapters.NewRowWallPTRSwipeFragmentAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.maps.UserLocation;
import com.galtetia.model.RowWallCommentList;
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

public class ProfileWallFragment extends SherlockFragment implements IShowedFragment{
    
	/**
	 * Profile whose wall is fetched; onCreate sets it from the "idProfile" argument, or to 1 when
	 * the fragment was built without arguments.
	 */
	private int idProfile;
	
	//FB Variables
	private String accessToken;
	/**
	 * Twitter token pair sent with every wall request; filled by refreshSocialNetworksTokens,
	 * either from TwitterInstance or from the keys saved in Preferences.
	 */
	private String accessTokenTwitter;
	private String accessTokenTwitterSecret;
	
	/**
	 * Page size: the scroll listener multiplies pagina by it to decide whether the end of the
	 * loaded rows has been reached.
	 */
	private static final int MORE_COMMENTS = 20;
	/**
	 * Number of comments asked for per request; initData sets it to MORE_COMMENTS and nothing here
	 * changes it afterwards.
	 */
	private int maxComments;

	private PullToRefreshListView pTRlistView;
	public final static String NULL = "null";
	private RowWallCommentList list;
	private NewRowWallPTRSwipeFragmentAdapter rowCommentAdapter;
	private Preferences prefs;
	/**
	 * Running next-page task, or null; a new page load and a pull-to-refresh only start while it
	 * is null, and onPostExecute clears it.
	 */
	private GetDataTask loader = null;
	private boolean loadingFirstPage = false;
	private String pTRLabel;
	private aGuideDatabase bd;
	private Handler handler;
	/**
	 * True when the last parsed reply had a non-null "next"; GetDataTask sends no request while it
	 * is false.
	 */
	private boolean isMoreReviews;
	private LinearLayout linRoot;
	private LinearLayout writeCommentBar;
	/**
	 * Current page number, starting at 1; GetDataTask advances it before requesting and steps back
	 * when nothing arrives.
	 */
	private int pagina;
	private ProgressBar pBar;
	private Dialog dialogLogin;
	private UserLocation ul;
	private Location loc;
	private Thread background;
	private Handler handlerUL;

	public static final String POSITIVE_VOTE = "1";
	public static final String NEGATIVE_VOTE = "-1";
	public static final String NEUTRAL_VOTE = "0";
	
	public static final String FLAG_COMMENT = "true";
	
	/**
	 * Total row count at which the last next-page load was triggered; it keeps onScroll, which
	 * fires repeatedly, from loading the same boundary twice.
	 */
	private int lastLoaded = 0;
	private static final int GET_COMMENTS = 1;
	
	
	/**
	 * Bundle key under which the raw JSON reply travels from the worker thread to the handler.
	 */
	private final String TAG_JSON = "json"; 
	
	//Comments
	private Runnable wsComments = new Runnable() {
		// Runs on a plain thread started by initCommentsThread. If the request throws, the "[]"
		// default is posted; getCommentsResponse then fails to read it as a JSONObject and shows
		// the comment error toast. The handler null check lets the thread finish quietly once
		// cleanProfileWallFragment has dropped the handler.
		@Override
		public void run() {
			String resp = "[]";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
				resp = WSHttp.getProfileWallJSON(accessToken, accessTokenTwitter,accessTokenTwitterSecret, idProfile, pagina, maxComments,
						prefs.getDefaultLanguage(), bd.getGuideApiID());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}					
			// arg1 selects the case in the handler's switch; GET_COMMENTS is the only case
			// handled.
			msg.arg1 = GET_COMMENTS;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			Handler h = handler;
			if (h != null){
				h.sendMessage(msg);
			}
		}
	};
	
	public static ProfileWallFragment newInstance(){
		ProfileWallFragment f= new ProfileWallFragment();
		return f;
	}
	
	public static ProfileWallFragment newInstance(int idProfile){
		ProfileWallFragment f= new ProfileWallFragment();
		Bundle args = new Bundle();
		//id
	    	args.putInt("idProfile", idProfile);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// newInstance() with no arguments leaves getArguments() null, so such a fragment shows
		// profile 1.
		idProfile = getArguments() != null ? getArguments().getInt("idProfile") : 1;
	}
	
	public ProfileWallFragment(){
		// setRetainInstance(true) keeps this object, with its list and paging fields, across
		// activity re-creation; onActivityCreated still runs again and so does initData.
		setHasOptionsMenu(false);
		setRetainInstance(true);
	}
	public boolean isNoShowMenu() {
    		return noShowMenu;
    	}

    	public void setNoShowMenu(boolean noShowMenu) {
    		this.noShowMenu = noShowMenu;
    	}
    	/**
    	 * Starts as true and is only read and written through its accessors here.
    	 */
    	private boolean noShowMenu = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; this root is also where initData and the empty-view fallback
		// look up child views.
		linRoot  = (LinearLayout ) inflater.inflate(R.layout.new_activity_ptr_swipe_detail_fragment, null);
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
	public void onSaveInstanceState(final Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData needs getActivity(), which is why the setup waits for onActivityCreated instead
		// of running in onCreate.
		initData(linRoot);

	}
	
	private void initData(final LinearLayout linRoot){
		// prefs must be set before initLoginDialog, which hands it to the Facebook and Twitter
		// singletons, and before initCommentsThread, which reads getStatus.
		prefs = Preferences.getInstance(getActivity());
		bd = aGuideDatabase.getInstance(getActivity());
		//Facebook Data
		refreshSocialNetworksTokens();
		
		pBar = (ProgressBar) linRoot.findViewById(R.id.comments_progress);
		list = new RowWallCommentList();
		// Created on the main thread, so replies from the worker thread are handled on it and may
		// touch views.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle datosRecibidos = msg.getData();
				switch (msg.arg1) {
				case GET_COMMENTS:
					loadingFirstPage = false;
					// With a Facebook token present, the reply is first checked for an expired
					// session. -1 means the data is used; 10000 logs out of Facebook, clears the
					// stored app user id and restarts the profile screen. Any other code shows a
					// generic error, hides the progress indicators and ends the pull.
					if (accessToken != null){
						int errorCode = Utils.checkIsFacebookSessionValid(datosRecibidos.getString(TAG_JSON));
						if(errorCode ==-1)
						{
							getCommentsResponse(datosRecibidos.getString(TAG_JSON));
						}
						else
						if(errorCode ==10000)
						{
							FacebookInstance.getInstance(getSherlockActivity()).logoutFacebook();
							if(prefs == null)
							{
								prefs = Preferences.getInstance(getSherlockActivity());
							}
							prefs.setAppUserId(null);
							Toast.makeText(getSherlockActivity(), R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
							setProgressBarGone();
							if(pBar!=null)
							{
								pBar.setVisibility(View.GONE);
							}
							restartActivity();
						}
						else
						{
							Toast.makeText(getSherlockActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
							setProgressBarGone();
							if(pBar!=null)
							{				
								pBar.setVisibility(View.GONE);
							}
							if(pTRlistView!=null)
							{
								pTRlistView.onRefreshComplete();
							}
						}
					}
					else
					{
						// Without a Facebook token the reply is parsed directly, with no session
						// check.
						getCommentsResponse(datosRecibidos.getString(TAG_JSON));
					}
					// Reset on every first-page reply, so the scroll listener can trigger a load
					// again at any boundary.
					lastLoaded = 0;
					removeCallbacks(wsComments);
					break;
				}
			}
		};
		//SET PTRLIST
		setListListener(linRoot);
		//Set Dialog to Log In if necessary
		initLoginDialog();
		//Set Comments
		pagina = 1;
		maxComments = MORE_COMMENTS;

		writeCommentBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_comments_activity);
		// Starts the first-page fetch last, after the list, handler and paging fields it depends
		// on exist.
		getFirstComments(maxComments,pagina);
	}
	
	/**
	 * Runs from onResume and onShowedFragment, so a login finished elsewhere is picked up and the
	 * login dialog is closed when the wall comes back into view.
	 */
	private void show(LinearLayout linRoot){
		
		//Facebook Data
		refreshSocialNetworksTokens();
		
		//Hide the login dialog if it is showing
		hideLoginDialog();
	}

	/**
	 * handlerUL and ul are each made once and reused. With Wi-Fi enabled and prefs.getStatus()
	 * true, the location is looked up on a background thread and read in handlerUL once
	 * UserLocation posts back with GPS on. Otherwise it is read synchronously.
	 */
	private void getUserLocation(){
		if (handlerUL == null){
			handlerUL = new Handler() {
				public void handleMessage(Message msg) {
					if (ul!=null){
						ul.removeTimer();
						if(ul.getGPSOn()){
							loc= ul.getUserLocation();
						}
					}
				}
			};
		}
		if (ul == null){
			ul = new UserLocation(getActivity(),handlerUL);
		}
		if(ul.WIFIEnabled() && prefs.getStatus()){
			initThread(ul);
		}else{
			loc= ul.getUserLocation();
		}
	}
	
	/**
	 * The first call starts a thread on ul. Later calls read the location directly while GPS is
	 * on, and otherwise start a fresh thread.
	 */
	private void initThread(UserLocation ul){
		if (background == null){
			background = new Thread(ul);
			background.start();
		}else{
			if(ul.getGPSOn()){
				loc = ul.getUserLocation();
			}
			else{
				background = new Thread(ul);
				background.start();
			}
		}
	}
	
	/**
	 * A Twitter IllegalStateException is swallowed, leaving the previous token values in place.
	 */
	public void refreshSocialNetworksTokens(){
		accessToken = FacebookInstance.getInstance(getActivity()).getAccessToken();
		
		try{
			if(TwitterInstance.getInstance(getActivity()).isAuthorized()){
				accessTokenTwitter = TwitterInstance.getInstance(getActivity()).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(getActivity()).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
		}catch(TwitterException e){
			e.printStackTrace();
		} catch (java.lang.IllegalStateException e) {
		}
			// Keys stored in Preferences override whatever TwitterInstance returned, even when
			// both exist.
			if(prefs!= null && prefs.getTwitterAuthKey() != null){
				accessTokenTwitter =prefs.getTwitterAuthKey();
				accessTokenTwitterSecret = prefs.getTwitterAuthSecretKey();
			}
	}
	
	public String getAccessToken(){
		return accessToken;
	}
	public String getAccessTokenTwitter(){
		return accessTokenTwitter;
	}
	public String getAccessTokenTwitterSecret(){
		return accessTokenTwitterSecret;
	}
	
	
	private void setListListener(LinearLayout linRoot){
    		pTRlistView = (PullToRefreshListView) linRoot.findViewById(R.id.like_list);
    		if (pTRlistView != null){
    			pTRlistView.setVerticalFadingEdgeEnabled(false);
    			// A cache color hint of 0 makes the list draw a transparent background while
    			// scrolling.
    			pTRlistView.setCacheColorHint(0);
    			pTRlistView.setVerticalScrollBarEnabled(false);
    			
    			pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
	    		pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
	    		pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
	    		pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
	    				    		    		 			   		
	    		pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() 
                    {
                    	// A pull is ignored while a next-page or first-page load is running. Otherwise
                    	// the list restarts at page 1 and is fetched again through the worker thread.
                    	if(loader == null && !loadingFirstPage)
                		{
                			resetMaxComments();
                			getFirstComments(maxComments,pagina);
                		}
                    }
	    		});
	    		
	    		pTRlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view,int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        //what is the bottom item that is visible
                        if(totalItemCount>0){
	                    // Example with pagina 1: the load starts only when the last visible row is
	                    // the last row and there are more than 20 rows, e.g. 21. lastLoaded then
	                    // becomes 21, so further scroll events at 21 are ignored.
	                    int lastInScreen = firstVisibleItem + visibleItemCount;
	                    //is the bottom item visible & not loading more already ? Load more !
	                    if((lastInScreen == totalItemCount) && (lastInScreen>pagina*MORE_COMMENTS) && (lastLoaded != lastInScreen))
	                    {
	                    		lastLoaded = lastInScreen;
	                    		if(loader == null)
	                    		{
	                    			loader = (GetDataTask) new GetDataTask();
	                    			loader.execute();
	                    		}
	                    }
                        }
                    }
	    		});
	    		
	    		pTRlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
						// List positions are shifted down by one to index the comment list, while
						// positions 0 and 1 both map to comment 0.
						int index = arg2-1;
						if(arg2==0)
						{
							index =arg2;
						}
						// Only rows whose comment has an id open the conversation. The id string
						// is converted with Integer.valueOf, so it must be numeric; the result
						// comes back to the activity under request code 3.
						if(list.getRowCommentItemAt(index).getRowCommentItem().getId() != null){
							Intent i =  new Intent(getSherlockActivity(), CommentConversationActivity.class);
							Bundle data = new Bundle();
							data.putString("userName", list.getRowCommentItemAt(index).getRowCommentItem().getItem());
							data.putInt("idAttraction",list.getRowCommentItemAt(index).getRowCommentItem().getIdAttraction());
							data.putInt("idComment",Integer.valueOf(list.getRowCommentItemAt(index).getRowCommentItem().getId()));
							data.putInt("idProfile",idProfile);
							i.putExtras(data);
							getSherlockActivity().startActivityForResult(i, 3);
						}
					}
	    		});
    		}
	}
	
	/**
	 * Builds the untitled, cancelable login dialog and registers its two buttons with the Facebook
	 * and Twitter singletons. Twitter is set to authorize only, without sharing.
	 */
	private void initLoginDialog(){
		dialogLogin = new Dialog(getActivity());

		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLogin.setContentView(R.layout.customized_login_comment);
		
		dialogLogin.setCancelable(true);
		dialogLogin.setCanceledOnTouchOutside(true);
		
		//MODIFY TEXT FB
		TextView text = (TextView) dialogLogin.findViewById(R.id.facebook_or_twitter_login_message);
		text.setText(R.string.facebook_auth);
		
		//initialize Facebook/Twitter share button
		LoginButton loginFb  = (LoginButton) dialogLogin.findViewById(R.id.login_facebook_dialog_comment);
		FacebookInstance.getInstance(getActivity()).setActivity(getActivity());
		FacebookInstance.getInstance(getActivity()).setPrefs(prefs);
		FacebookInstance.getInstance(getActivity()).setLoginButton(loginFb);
			
		ShareOnTwitterButton loginTw = (ShareOnTwitterButton) dialogLogin.findViewById(R.id.login_twitter_dialog_comment);
		TwitterInstance.getInstance(getActivity()).setActivity(getActivity());
		TwitterInstance.getInstance(getActivity()).setPrefs(prefs);
		TwitterInstance.getInstance(getActivity()).setOnlyAuth(true);
		TwitterInstance.getInstance(getActivity()).setShareOnTwitterButton(loginTw);
	}
	public void showLoginDialog(){
		if(dialogLogin!=null){
			dialogLogin.show();
		}
	}
	public void hideLoginDialog(){
		if(dialogLogin!=null && dialogLogin.isShowing()){
			dialogLogin.dismiss();
		}
	}
	
	/**
	 * Goes back to page 1 and empties the shared list. The adapter is replaced with one built on a
	 * null list, so the old rows disappear before the new fetch arrives.
	 */
	public void resetMaxComments(){
    		pagina = 1;
		if(list!=null&pTRlistView!=null)
		{
			list.resetRowCommentList();
			rowCommentAdapter = new NewRowWallPTRSwipeFragmentAdapter(this, getActivity(),null,idProfile);
			pTRlistView.setAdapter(rowCommentAdapter);
		}
	}
	
	/**
	 * Returns "Time Parse Error" for any text that is not "MM/dd/yyyy HH:mm:ss", including the "No
	 * time" and "Time Error" markers from getTime. The current time is taken first and compared
	 * with the comment time at the end.
	 */
	public String setLocalTime(String timeStamp){	
		Time time = new Time();
		time.setToNow(); // get System current time.
		Time after = new Time();

		SimpleDateFormat parse = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		
		//Get comment time as UTC
		parse.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			// The parse result is not kept: the formatter's Calendar holds the parsed instant.
			// Once its zone is switched to the device default, the fields read from it are local,
			// e.g. 10:00 UTC reads as 11:00 in a UTC+1 zone.
			parse.parse(timeStamp);
			//Set comment time as local
	        parse.setTimeZone(TimeZone.getDefault());
	        // Time.set takes the fields in the order second, minute, hour, day of month, month,
	        // year, the reverse of how they are read here.
	        after.set(parse.getCalendar().get(Calendar.SECOND), parse.getCalendar().get(Calendar.MINUTE),
	        		parse.getCalendar().get(Calendar.HOUR_OF_DAY),parse.getCalendar().get(Calendar.DATE),
	        		parse.getCalendar().get(Calendar.MONTH),parse.getCalendar().get(Calendar.YEAR));
	        
	        after.normalize(true /* ignore DST */); 
		} catch (ParseException e) {
			e.printStackTrace();
			return "Time Parse Error";
		} catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}

		return getRelativeTimeString(getResources(),after,time);
	}
	
	/**
	 * after is the comment time and before is now. The result text is chosen from the day gap
	 * between their Julian days, and within one day from their hour and minute fields.
	 */
	private String getRelativeTimeString(Resources r, Time after,Time before){

		long aTime = after.toMillis(true /* ignore DST */);
		long bTime = before.toMillis(true /* ignore DST */);
		String s = "";
		
		int aTimeJulian = Time.getJulianDay(aTime, after.gmtoff);
		int bTimeJulian = Time.getJulianDay(bTime, before.gmtoff);
		
		// The gap is absolute, so past is needed to tell a comment one day old ("yesterday") from
		// one day ahead ("just now").
		int daysDifference = Math.abs(bTimeJulian-aTimeJulian);
		boolean past = (bTime > aTime);
		// Check yesterday or previous days
		
		if (daysDifference==1){
			if(past){
				s = r.getString(R.string.yesterday);
			}else{
				s = r.getString(R.string.justNow);
			}
		// Check the same day
		}else if(daysDifference == 0){
			// Only clock hours are compared. For example 09:50 and 11:10 differ by 2 hours and
			// read "2 hours ago", although 80 minutes passed.
			int aTimeHour = after.hour;
			int bTimeHour = before.hour;
			int hoursDifference = Math.abs(bTimeHour-aTimeHour);
			if(hoursDifference > 1){
				s = String.format(r.getQuantityString(R.plurals.numHoursAgo, hoursDifference), hoursDifference);
			}else{
				int aTimeMinutes = after.minute;
				int bTimeMinutes = before.minute;
				int minutesDifference;
				if(hoursDifference == 1){
					// Across one hour boundary, the minutes left in the comment's hour are added
					// to the current minute. For 10:50 to 11:05 that is 10 + 5 = 15, giving "15
					// minutes ago". A gap of 1 minute or less reads "just now".
					int minutsAfterHora= Math.abs(after.minute-60);
					minutesDifference = Math.abs(bTimeMinutes + minutsAfterHora);
				}else{
					minutesDifference = Math.abs(bTimeMinutes-aTimeMinutes);
				}
				if(minutesDifference>=60){
					s = String.format(r.getQuantityString(R.plurals.oneHourAgo, hoursDifference), hoursDifference);
				}else if(minutesDifference<60 && minutesDifference>1){
					s = String.format(r.getQuantityString(R.plurals.numMinutesAgo, minutesDifference), minutesDifference);
				}else{
					s = r.getString(R.string.justNow);
				}
			}
		// Check last days
		}else if(past){
			// More than one day in the past reads, for example, "3 days ago"; more than one day in
			// the future falls through to "just now".
			s = String.format(r.getQuantityString(R.plurals.numDaysAgo, daysDifference), daysDifference);
		}else{
			s = r.getString(R.string.justNow);
		}
		return s;
	}
	
    //Returns the comments array as a JSON string
	private String getArrayComments(JSONObject jsonRoot) {
		// Yields "[]" when "comments" is missing, null or not an array, so the caller always gets
		// text it can parse as a JSONArray.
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
	 * Comments are appended to the existing list, so next pages add rows under earlier ones. A new
	 * adapter is then built on the whole list and the pull header is stamped with the current
	 * time. An empty page shows a toast and the empty view, whether or not earlier rows exist.
	 */
	private void getCommentsResponse(String jsonResponse){
		try {
			JSONObject objJSON = new JSONObject(jsonResponse);

			// isMoreReviews is updated before the comments are read, so even a reply with no
			// comments can end further paging.
			setMoreReviews(objJSON);
			JSONArray firstResp = new JSONArray(getArrayComments(objJSON));
			if (firstResp.length() > 0) {
				  for (int i = 0; i < firstResp.length(); i++) {
					  if(list!=null){
						// Each getter catches its own JSONException and returns a marker or
						// default value, so one bad field does not drop the comment.
						list.addRowCommentItem(getID(firstResp.getJSONObject(i)),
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
								getActionUserName(firstResp.getJSONObject(i)),
								getActionUserIcon(firstResp.getJSONObject(i)), 
								getIsModeratorUser(firstResp.getJSONObject(i)));
					  }
				  }
				  if(pTRlistView!=null)
				  {
					rowCommentAdapter = new NewRowWallPTRSwipeFragmentAdapter(this, getActivity(),list,idProfile);
					pTRlistView.setAdapter(rowCommentAdapter);
	    				long currentTime = System.currentTimeMillis();
	    				pTRLabel = DateUtils.formatDateTime(getSherlockActivity(), 
	    						currentTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

	    				pTRlistView.onRefreshComplete(pTRLabel);
				  }
			} else {
				// The toast and views are guarded because this can run after the fragment is
				// detached or cleaned.
				if(getActivity()!=null)
				{
					Toast.makeText(getActivity(), getResources().getString(R.string.user_subscription_not_users), Toast.LENGTH_LONG).show();
				}
				if(pTRlistView!=null)
				{
					pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
					pTRlistView.onRefreshComplete();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(getActivity()!=null)
			{
				Toast.makeText(getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
			}
			if(pTRlistView!=null)
			{
				pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
				pTRlistView.onRefreshComplete();
			}
		} 
		// Both progress indicators are hidden on every outcome, success or parse failure.
		setProgressBarGone();
		if(pBar!=null)
		{
			pBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The request reads the pagina and maxComments fields when the thread runs, not the arguments
	 * passed here.
	 */
	private void getFirstComments(int numberOfComments, int page){
		setProgressBarVisible();
		if(pBar!=null)
		{
			pBar.setVisibility(View.VISIBLE);
		}
		initCommentsThread();
		
	}
	
	private void initCommentsThread(){
		if(prefs == null)
		{
			prefs = Preferences.getInstance(getActivity());
		}
		// When prefs.getStatus() is false, no request is made; prefs.messageError() reports it,
		// both progress indicators are hidden and the refresh is completed.
		if(prefs.getStatus())
		{
			loadingFirstPage = true;
			Thread t =  new Thread(wsComments);
			t.start();
		}
		else
		{
			prefs.messageError();
			setProgressBarGone();
			if(pTRlistView!=null)
			{
				pTRlistView.onRefreshComplete();
			}
			if(pBar!=null)
			{
				pBar.setVisibility(View.GONE);
			}
		}
	}
	
	private void setMoreReviews(JSONObject objJSON){
		isMoreReviews= !objJSON.isNull("next");
	}
	
	//COMMENTS PARSER
	private String getID(JSONObject obj){
		
		// Returns null when "id" is absent. Such rows cannot be opened from the list, because the
		// click listener checks this id.
		String s = null;	
	    try {
	    	if(!obj.isNull("id"))
			s = obj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}
	
	private String getUser(JSONObject obj){
	    String s = null;
	    
	    try {
			// The Facebook name wins over the Twitter name. A missing "appUser" object throws and
			// gives "User Error", while an appUser with neither name gives "No User".
			if(!obj.getJSONObject("appUser").isNull("facebookName"))
			{
				s = obj.getJSONObject("appUser").getString("facebookName");
			}
			else if(!obj.getJSONObject("appUser").isNull("twitterName"))
			{
				s = obj.getJSONObject("appUser").getString("twitterName");
			}
			else
			{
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
	    	if(!obj.getJSONObject("appUser").isNull("id"))
			s = obj.getJSONObject("appUser").getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}

	/**
	 * 0 means the attraction id is missing, null or unreadable.
	 */
	private int getIDAttraction(JSONObject obj) {
		int s = 0;
		try {
	    	if(!obj.getJSONObject("attraction").isNull("id"))
			s = obj.getJSONObject("attraction").getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}
	
	private String getItemName(JSONObject obj) {
		String s = null;
		try {
			// Takes the first localized entry that has a name, in array order, with no check of
			// its language; null when none has one.
			if (!obj.getJSONObject("attraction").isNull("localizedAttractions")) {

				JSONArray langsArray = obj.getJSONObject("attraction").getJSONArray("localizedAttractions");
				for (int i = 0; i < langsArray.length(); i++) {
					if (!langsArray.getJSONObject(i).isNull("name")) {
						s = langsArray.getJSONObject(i).getString("name");
						break;
					}
				}
			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}
	
	private String getComment(JSONObject obj){	
	    String s;
	    
	    try {
			if(!obj.isNull("text"))
			{
				s = obj.getString("text");
			}
			else
			{
				s = "No Text";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			s = "Text Error";
		}	    
	    return s;
	}

	private String getTime(JSONObject obj){
	    String s;
	    
	    try {
			if(!obj.isNull("time")){
				s = obj.getString("time");
			}
			else
			{
				s = "No time";
			}
		} catch (JSONException e) {
			e.printStackTrace();
			s = "Time Error";
		}	    
	    return s;
	}
	
	private String getFacebookIDUser(JSONObject obj) {
		String s = null;
		try {
	    	if(!obj.getJSONObject("appUser").isNull("facebookId"))
			s = obj.getJSONObject("appUser").getString("facebookId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}
	

	
	private String getUserIcon(JSONObject obj) {
		String s = null;
		try {
	    	if(!obj.getJSONObject("appUser").isNull("photoUrl"))
			s = obj.getJSONObject("appUser").getString("photoUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}

	private boolean getUserFlagged(JSONObject obj) {
		boolean s = false;
		try {
	    	if(!obj.isNull("flagged"))
			s = obj.getBoolean("flagged");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}
	
	private int getUsersCommentLikes(JSONObject obj) {
		int s = 0;
		try {
			if(!obj.isNull("likes"))
				s = obj.getInt("likes");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s;
	}

	private int getUsersCommentDislikes(JSONObject obj) {
		int s = 0;
		try {
			if(!obj.isNull("dislikes"))
				s = obj.getInt("dislikes");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}
	
	/**
	 * Returns the raw "vote" string, or null when the field is absent or unreadable.
	 */
	public String getUserVote(JSONObject obj) {
		String s = null;
		try {
			if(!obj.isNull("vote"))
				s = obj.getString("vote");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}

	private boolean getInConversation(JSONObject obj){
	    boolean s = false;	
	    try {
			if(!obj.isNull("inConversation"))
			{
				s = obj.getBoolean("inConversation");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}

	private boolean getIsModeratorUser(JSONObject obj){
	    boolean s = false;
	    
	    try {
			// false when "moderator" or the "appUser" object is missing.
			if(!obj.getJSONObject("appUser").isNull("moderator"))
			{
				s = obj.getJSONObject("appUser").getBoolean("moderator");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return s;
	}
	
	@Override
	public void onShowedFragment() {
		show(linRoot);
	}
	/**
	 * isShown also requires every ancestor to be visible, so a bar hidden by its parent is made
	 * VISIBLE rather than hidden.
	 */
	public void toogleWriteCommentBar() {
		if(writeCommentBar != null){
			if(writeCommentBar.isShown()){
				writeCommentBar.setVisibility(View.GONE);
			}else{
				writeCommentBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanProfileWallFragment();
	}
	
	/**
	 * Drops every reference the fragment holds. Cancelling the loader makes onCancelled stop the
	 * pull-to-refresh animation. Nulling the handler makes a still-running worker thread skip its
	 * post.
	 */
	public void cleanProfileWallFragment(){
		prefs=null;
		bd=null;
		linRoot=null;
		writeCommentBar=null;
		if(dialogLogin!=null){
			dialogLogin.dismiss();
			dialogLogin=null;
		}
		if(pTRlistView!=null){
			// The adapter is detached from the list view before its own cleanAdapter runs further
			// down.
			pTRlistView.setAdapter(null);
			pTRlistView=null;
		}
		if(loader != null){
			loader.cancel(true);
			loader=null;
		}
    		if(handler!=null)
    		{
    			handler.removeCallbacks(wsComments);
    			handler=null;
    		}
		accessToken=null;
		accessTokenTwitter=null;
		accessTokenTwitterSecret=null;
		if(rowCommentAdapter!=null)
		{
			rowCommentAdapter.cleanAdapter();
			rowCommentAdapter=null;
		}
		if(list!=null)
		{
			list.cleanRowCommentList();
			list=null;
		}
		if(loader!=null)
		{
			loader.cancel(true);
			loader=null;
		}
		if(handlerUL!=null)
		{
			handlerUL.removeCallbacks(ul);
			handlerUL=null;
		}
		background=null;
		loc=null;
	}
	
	public void setProgressBarVisible(){
		if(getSherlockActivity()!=null)
		{
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	public void setProgressBarGone(){
		if(getSherlockActivity()!=null)
		{
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	@Override
    public void onResume() {
    		super.onResume();
    		
    		// linRoot is the root kept from onCreateView; show only refreshes tokens and hides the
    		// dialog.
    		show(linRoot);
    		
    }
    /**
     * Loads the next page from the scroll listener and appends it through getCommentsResponse; it
     * must be started on the main thread because its callbacks touch views.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
			if(pBar!=null)
			{
				pBar.setVisibility(View.VISIBLE);
			}
		}
    	
        @Override
        protected String doInBackground(Void... params) {
     	   String resp=null;
			// pagina is advanced before the request so it names the next page. When isMoreReviews
			// is false nothing is sent and null is returned, which onPostExecute treats as no more
			// comments.
			pagina++;
			if(isMoreReviews && !isCancelled()){
			 try {
				resp = WSHttp.getProfileWallJSON(accessToken, accessTokenTwitter,accessTokenTwitterSecret, idProfile, pagina, maxComments,
					 prefs.getDefaultLanguage(), bd.getGuideApiID());
			 } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			 } catch (IOException e) {
				e.printStackTrace();
			 }
			}				
			return resp;
        }

        @Override
        protected void onPostExecute(String nResp) {
        	// A cancelled task skips all of this, including clearing loader;
        	// cleanProfileWallFragment clears it itself.
        	if(!isCancelled()){
                if(nResp!=null)
                {
    				getCommentsResponse(nResp);
                }
                else
                {
                	if(getActivity()!=null)
    				{  		
	                	Toast.makeText(getActivity(), R.string.no_more_comments, Toast.LENGTH_LONG).show();
	    			}
                	// Undoes the increment from doInBackground, so the next attempt asks for the
                	// same page again.
                	pagina--;
                }
    			
                setProgressBarGone();
        		if(pBar!=null)
        		{
        			pBar.setVisibility(View.GONE);
        		}
    			if(pTRlistView!=null)
    			{
    				pTRlistView.onRefreshComplete();
    				// Example: after page 2 loads, pagina is 2 and lastLoaded 21, so 21 - 20 = 1 > 0
    				// and row 20, the first new comment, is selected, since the new adapter would
    				// otherwise reset the position.
    				if(nResp!=null && (lastLoaded-((pagina-1)*MORE_COMMENTS))>0)
    				{
    					pTRlistView.setSelection((pagina-1)*MORE_COMMENTS);
    				}
    			}
    			super.onPostExecute(nResp);
    			// Clearing loader lets the scroll listener and pull-to-refresh start another load.
    			loader=null;
        	}
        }
        
        @Override
        protected void onCancelled()
        {
        		// Also stops the pull-to-refresh animation and progress indicators when the task
        		// is cancelled during cleanup.
        		if(pTRlistView!=null)
    			{
    				pTRlistView.onRefreshComplete();
    			}
        		setProgressBarGone();
        		if(pBar!=null)
        		{
        			pBar.setVisibility(View.GONE);
        		}
        }
    }
    
    private void runFadeInAnimationOn(Context ctx, final View target) {
    		Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {    
            @Override
            public void onAnimationStart(Animation animation) {
            		// The target is made visible when the fade starts, so a view that was GONE or
            		// INVISIBLE appears as the animation begins.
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
     * Full reload: picks up new tokens, closes the login dialog, empties the list and fetches page
     * 1 again.
     */
    public void onReload(){
    		refreshSocialNetworksTokens();
		hideLoginDialog();
		resetMaxComments();
    		getFirstComments(maxComments,pagina);
    }
	/**
	 * null when "actionAppUser" is missing or null. Otherwise the name rules are the same as
	 * getUser: Facebook name first, then Twitter name, then "No User".
	 */
	private String getActionUserName(JSONObject obj){
	    String s = null;
	    
	    try {
	    		if(!obj.isNull("actionAppUser")){
				if(!obj.getJSONObject("actionAppUser").isNull("facebookName"))
				{
					s = obj.getJSONObject("actionAppUser").getString("facebookName");
				}
				else if(!obj.getJSONObject("actionAppUser").isNull("twitterName"))
				{
					s = obj.getJSONObject("actionAppUser").getString("twitterName");
				}
				else
				{
					s = "No User";
				}
	    		}
		} catch (JSONException e) {
			e.printStackTrace();
			s = "User Error";
		}
	    return s;
	}
    
	private String getActionUserIcon(JSONObject obj) {
		try {
			if(!obj.isNull("actionAppUser")){
		    	if(!obj.getJSONObject("actionAppUser").isNull("photoUrl"))
		    		return obj.getJSONObject("actionAppUser").getString("photoUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return null;
	}

	/**
	 * Opens the user's own profile screen (idProfile 0, myProfile true). CLEAR_TOP removes
	 * activities above an existing instance, and nothing happens when the fragment is detached.
	 */
	public void restartActivity(){
		if (getSherlockActivity() != null){
			Bundle profileBundle = new Bundle();
			profileBundle.putInt("idProfile", 0);
			profileBundle.putBoolean("myProfile", true);
			Intent profileIntent = Utils.createIntent(getSherlockActivity(), UserProfileActivity.class);
			profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			profileIntent.putExtras(profileBundle);
			getSherlockActivity().startActivity(profileIntent);
		}
	}
    
}
