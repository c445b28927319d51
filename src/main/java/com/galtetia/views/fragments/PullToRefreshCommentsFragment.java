/*
 * Shows an attraction's like and dislike totals and a paged, pull-to-refresh list of user
 * comments, and lets a user signed in through Facebook or Twitter vote and post comments. Each
 * request runs on a worker thread: a plain Thread for totals, the first page, votes and comments,
 * and an AsyncTask for later pages. The plain threads hand their raw response back as a Message
 * whose arg1 picks a case in the handler built in initData, so parsing and view updates run on the
 * thread that created the handler. show, run from onResume and onShowedFragment, refreshes the
 * tokens, resets paging to page 1 and requests the totals and the first page. Scrolling to the end
 * fetches later pages into the same list. The token fields, pagina, list and the two payload
 * fields are shared between the UI code and those worker threads, and cleanCommentsFragment, run
 * from onDestroy, cancels the page task, drops the handler and nulls views and data.
 */
package com.galtetia.views.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.FacebookInstance;
import com.facebook.android.LoginButton;
import com.galtetia.adapters.NewRowCommentFragmentAdapter;
import com.galtetia.makeapp.R;
import com.galtetia.model.RowCommentItem;
import com.galtetia.model.RowCommentList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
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

public class PullToRefreshCommentsFragment extends SherlockFragment implements IShowedFragment{
	
	/**
	 * Codes placed in Message.arg1 by each worker Runnable; the handler in initData switches on
	 * them to pick the response method.
	 */
	private static final int GET_TEXT_LIKES = 0;
	private static final int GET_COMMENTS = 1;
	private static final int SEND_LIKE = 2;
	private static final int SEND_COMMENT = 3;	
	
	/**
	 * Vote values are compared as strings with the server's userVote in selectLikeOrDislikeButton
	 * and are written unquoted into the vote payload by createJSONVote. NULL matches a vote sent
	 * back as the text null.
	 */
	public static final String POSITIVE_VOTE = "1";
	public static final String NEUTRAL_VOTE = "0";
	public static final String NEGATIVE_VOTE = "-1";
	public static final String FLAG_COMMENT = "true";
	public static final String NULL = "null";
	
	private String lang;
	private int idAttraction;
	private String titleAtrac;
	private boolean isMoreReviews;
	
	/**
	 * Static, so every instance of this class shares them. They record whether the current user's
	 * stored vote is a like or a dislike, so the next click on that button sends the neutral vote
	 * instead.
	 */
	private static boolean likePressed;
	private static boolean dislikePressed;
	/**
	 * A null Facebook token together with an incomplete Twitter pair counts as not signed in.
	 * Voting and commenting then open the login dialog, and wsLikes uses the anonymous info call.
	 */
	private String accessToken;
	private String accessTokenTwitter;
	private String accessTokenTwitterSecret;
	
	private Dialog dialogLogin;	
	
	private TextView tvLikes;
	private TextView tvDislikes;
	
	private LinearLayout writeCommentBar;
	private ImageButton buttonLike;
	private ImageButton buttonDislike;
	private ImageButton sendText;
	private EditText text;
	private RowCommentList list;
	private RowCommentItem topComment;
	
	/**
	 * Payloads written on the UI thread just before the send thread starts, then read by
	 * wsSendComment or wsSendLike.
	 */
	private String commentJSON;
	private String likeJSON;
		
	private PullToRefreshListView pTRlistView;
	private NewRowCommentFragmentAdapter rowCommentAdapter;
	private String pTRLabel;
	/**
	 * Set once a top comment arrives with page 1, and passed to each new adapter. resetMaxComments
	 * clears it.
	 */
	private boolean topComments = false;

	/**
	 * Non-null while a next-page task runs. That blocks both pull-to-refresh and the start of a
	 * second page task.
	 */
	private GetDataTask loader = null;	
	/**
	 * Row count at which the last page fetch was triggered, so the same end of list does not
	 * trigger repeated calls. It is reset to 0 whenever a first-page response is handled.
	 */
	private int lastLoaded = 0;
	private boolean commentsLoading = false;
	
	/**
	 * Page size of each comments request. pagina * MORE_COMMENTS is the row count the scroll check
	 * expects before it fetches the next page.
	 */
	private static final int MORE_COMMENTS = 20;
	private int maxComments;
	private int pagina;
	
	private ProgressBar pBar;
	private Preferences prefs;
	private Handler handler;
	
	private final String TAG_JSON = "json";
	
	private LinearLayout linRoot;
	
	/**
	 * setRetainInstance keeps this instance and its fields when the activity is recreated.
	 * setHasOptionsMenu makes the framework call onPrepareOptionsMenu and onOptionsItemSelected
	 * here.
	 */
	public PullToRefreshCommentsFragment(){
		super();
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}
	
	public static PullToRefreshCommentsFragment newInstance(int idAttraction, String titleAtrac){
		// Values go into the arguments Bundle so they survive re-creation; onCreate reads them
		// back.
		PullToRefreshCommentsFragment f = new PullToRefreshCommentsFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("idAttraction", idAttraction);
        args.putString("titleAtrac", titleAtrac);
        f.setArguments(args);

        return f;
	}
	
	public static PullToRefreshCommentsFragment newInstance(int idAttraction){
        PullToRefreshCommentsFragment f = new PullToRefreshCommentsFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("idAttraction", idAttraction);
        args.putString("titleAtrac", "");
        f.setArguments(args);

        return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the id defaults to 1 and the title to an empty string.
		idAttraction = getArguments() != null ? getArguments().getInt("idAttraction") : 1;
		titleAtrac = getArguments() != null ? getArguments().getString("titleAtrac") : "";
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
		// The root is inflated with no parent and kept in linRoot; initData and the response
		// methods look up every child view through it.
		linRoot = (LinearLayout) inflater.inflate(R.layout.new_comments_detail_fragment, null);
		return linRoot;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.write_comment:
			toogleWriteCommentBar();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared before inflating so repeated prepare calls do not stack duplicate
		// items.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.abs_menu_attraction_comments, menu);
		// slider_options is hidden unless setNoShowMenu(false) was called first.
		if (noShowMenu && menu.findItem(R.id.slider_options) != null)
			menu.findItem(R.id.slider_options).setVisible(false);
	}
	
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	// Listeners, the handler and the login dialog are set up here once the view exists.
    	// Loading itself starts later, from onResume through show.
    	initData(linRoot);
    }   
	
	private void initData(LinearLayout linRoot) {
		prefs = Preferences.getInstance(getActivity());
		pBar = (ProgressBar)linRoot.findViewById(R.id.comments_progress);
		list = new RowCommentList();

		// Built on the UI thread, so sendMessage from any worker thread runs handleMessage on that
		// thread, where views may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle datosRecibidos = msg.getData();
				switch (msg.arg1) {
				case GET_TEXT_LIKES:
					getTextLikesResponse(datosRecibidos.getString(TAG_JSON));
					removeCallbacks(wsLikes);
					break;
				case GET_COMMENTS:
					// Clears the flag set in initCommentsThread and resets lastLoaded, so reaching
					// the end of the new list can trigger a page fetch again.
					commentsLoading = false;
					getCommentsResponse(datosRecibidos.getString(TAG_JSON));
					lastLoaded = 0;
					removeCallbacks(wsComments);
					break;
				case SEND_LIKE:
					// arg2 is 0 on a fresh Message and is set to 1 only when the send threw, so 0
					// means the request completed.
					if (msg.arg2 == 0)
						setSendLikeResponse();
					else
						setSendLikeError();
					removeCallbacks(wsSendLike);
					break;
				case SEND_COMMENT:
					if (msg.arg2 == 0)
						setSendCommentResponse();
					else
						setSendCommentError();
					removeCallbacks(wsSendComment);
					break;
				default:
					break;
				}
			}
		};

		lang = prefs.getDefaultLanguage();
		prefs = Preferences.getInstance(getActivity());
		setButtonLikesListeners(linRoot);
		setButtonSendListener(linRoot);
		setListListener(linRoot);

		initLoginDialog();

		// Paging always starts at page 1 with a page of MORE_COMMENTS rows.
		pagina = 1;
		maxComments = MORE_COMMENTS;

		
		writeCommentBar = (LinearLayout)linRoot.findViewById(R.id.search_bar_layout_comments_activity);
	}
	
	private void show(LinearLayout linRoot){
		// Tokens are refreshed first because both requests read the token fields when their
		// threads run.
		refreshSocialNetworksTokens();
		hideLoginDialog();
		// Clears the list and resets pagina, so page 1 replaces the rows instead of being
		// appended.
		resetMaxComments();
		getTextLikes(linRoot);
		getFirstComments(maxComments, pagina);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		show(linRoot);
	}	
	
	public void refreshSocialNetworksTokens() {
		accessToken = FacebookInstance.getInstance(getActivity())
				.getAccessToken();
		accessTokenTwitter = null;
		accessTokenTwitterSecret = null;
		try {
			if (TwitterInstance.getInstance(getActivity()).isAuthorized()) {
				accessTokenTwitter = TwitterInstance.getInstance(getActivity())
						.getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance
						.getInstance(getActivity()).getTwitter()
						.getOAuthAccessToken().getTokenSecret();

			}
		} catch (TwitterException e) {
			e.printStackTrace();
		}catch(IllegalStateException e){
			accessTokenTwitter = null;
			accessTokenTwitterSecret = null;
		}
		// stored Twitter keys take precedence over the current session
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
	
	public void setButtonLikesListeners(LinearLayout linRoot){
		LikeButtonListener lbl = new LikeButtonListener();
		DislikeButtonListener dbl = new DislikeButtonListener();
		
		buttonLike = (ImageButton)linRoot.findViewById(R.id.image_button_like);
		buttonLike.setOnClickListener(lbl);
		
		buttonDislike = (ImageButton)linRoot.findViewById(R.id.image_button_dislike);
		buttonDislike.setOnClickListener(dbl);
		
		likePressed = false;
		dislikePressed = false;
	}	
	
	private void getTextLikesResponse(String resp) {
		JSONObject firstResp;
		try {
			try {
				firstResp = new JSONObject(resp);
				setNewTextLikes(getPositiveVotes(firstResp), getNegativeVotes(firstResp));
				selectLikeOrDislikeButton(buttonLike, buttonDislike, firstResp);
			} catch (JSONException e) {
				e.printStackTrace();
				if (getActivity() != null)
					Toast.makeText(getActivity(), R.string.comment_error,
							Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			if (getActivity() != null)
				Toast.makeText(getActivity(), R.string.comment_error,
						Toast.LENGTH_LONG).show();
		}
		setProgressBarGone();
	}	
	
	private void getTextLikes(LinearLayout linRoot){		
		tvLikes = (TextView)linRoot.findViewById(R.id.likes_attraction);
		tvDislikes = (TextView)linRoot.findViewById(R.id.dislikes_attractions);
		// Dashes stand in for the counts until the response arrives.
		setNewTextLikes("-", "-");
		setProgressBarVisible();
		initTextLikesThread();
	}
	
	private void initTextLikesThread() {
		if (prefs == null)
			prefs = Preferences.getInstance(getActivity());
		// When getStatus is false no request is made: prefs shows its error and the progress
		// indicator is hidden.
		if (prefs.getStatus()) {
			Thread t = new Thread(wsLikes);
			t.start();
		} else {
			prefs.messageError();
			setProgressBarGone();
		}
	}
	
	private Runnable wsLikes = new Runnable() {
		@Override
		public void run() {
			// On a failed request "{}" is sent on. It parses to an empty object, so both counts
			// read "0" and both buttons show their neutral images.
			String resp = "{}";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
				// The authenticated call is used when a Facebook token exists or both Twitter
				// values exist. For example, a null Facebook token with a Twitter token but a null
				// secret takes the anonymous call.
				if(accessToken == null && (accessTokenTwitter == null || accessTokenTwitterSecret == null))
					resp = WSHttp.getInfoAttraction(idAttraction);
				else
					resp = WSHttp.getInfoAttraction(idAttraction, accessToken ,accessTokenTwitter ,accessTokenTwitterSecret);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg.arg1 = GET_TEXT_LIKES;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			// The field is read once into a local variable, because cleanCommentsFragment can null
			// it between the check and the send. After destroy the result is dropped.
			final Handler h = handler;
			if (h != null)
				h.sendMessage(msg);
		}
	};
	
	private String getPositiveVotes(JSONObject obj){
		String s;
		try{
			// A missing or JSON-null count gives "0"; "-" appears only when the value cannot be
			// read.
			s = !obj.isNull("positiveVotes") ? obj.getString("positiveVotes") : "0" ;
		}catch(JSONException e){
			e.printStackTrace();
			s = "-";
		}
		return s;
	}
	
	private String getNegativeVotes(JSONObject obj){
		String s;
		try{
			s = !obj.isNull("negativeVotes") ? obj.getString("negativeVotes") : "0";
		}catch(JSONException e){
			e.printStackTrace();
			s = "-";
		}
		return s;
	}
	
	public void setNewTextLikes(String numLike, String numDislike){
		// tvLikes and tvDislikes must already be set by getTextLikes, or this throws
		// NullPointerException.
		tvLikes.setText(numLike + " likes");
		tvDislikes.setText(numDislike + " dislikes");
	}	
	
	/**
	 * A vote of "null" or "0" shows both neutral images, "1" marks like, and any other value marks
	 * dislike. The pressed flags are set to match the stored vote.
	 */
	private void selectLikeOrDislikeButton(ImageButton likes, ImageButton dislikes, JSONObject obj){
		JSONObject appUser;
		String voto;
		try {
			likePressed = false;
			dislikePressed = false;
			// Flags are cleared first. A JSONException further down, for example a userVote object
			// without a vote key, leaves both flags false and the images unchanged.
			if(!obj.isNull("appUserAttractions")){
				appUser = obj.getJSONObject("appUserAttractions");
				if(!appUser.isNull("userVote")){
					voto = appUser.getJSONObject("userVote").getString("vote");
					if((voto.equals(NULL)) || voto.equals(NEUTRAL_VOTE)){
						likes.setImageResource(R.drawable.like_button);
						dislikes.setImageResource(R.drawable.dislike_button);
					}
					else if(voto.equals(POSITIVE_VOTE)){
						likePressed = true;
						likes.setImageResource(R.drawable.rating_good);
						dislikes.setImageResource(R.drawable.dislike_button);
					}else{
						dislikePressed = true;
						dislikes.setImageResource(R.drawable.rating_bad);
						likes.setImageResource(R.drawable.like_button);
					}
				}else{
					likes.setImageResource(R.drawable.like_button);
					dislikes.setImageResource(R.drawable.dislike_button);
				}	
			}else{
				likes.setImageResource(R.drawable.like_button);
				dislikes.setImageResource(R.drawable.dislike_button);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setButtonSendListener(LinearLayout linRoot){
		SendCommentListener scl = new SendCommentListener();
		sendText = (ImageButton)linRoot.findViewById(R.id.send_comment_button);
		sendText.setOnClickListener(scl);
		text = (EditText)linRoot.findViewById(R.id.like_comment);
	}
	
	private void resetEditText() {
		if (text != null) {
			// Hides the soft keyboard before clearing the field after a successful post.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
			text.setText("");
		}
	}	
	
	public String getCommentText() {
		String texto = text.getText().toString();
		// escaped for embedding into the hand-built JSON string
		texto = texto.replace("\\", "\\\\");
		if (texto.contains("\"")) {
			texto = texto.replace("\"", "\\\"");
		}
		return texto;
	}	
	
	private void setListListener(LinearLayout linRoot){		
		pTRlistView = (PullToRefreshListView) linRoot
				.findViewById(R.id.like_list);
		// Without the list view no refresh or scroll listener is set, and resetMaxComments and
		// getCommentsResponse skip their list work.
		if (pTRlistView != null) {			
			pTRlistView.setVerticalFadingEdgeEnabled(false);
			pTRlistView.setCacheColorHint(Color.TRANSPARENT);
			pTRlistView.setVerticalScrollBarEnabled(false);
			pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
			pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
			pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
			pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
			
			pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				public void onRefresh() {
					// A pull is ignored while a next-page task or a first-page load is running.
					// Otherwise both would write into the same list and pagina.
					if (loader == null && !commentsLoading) {
						resetMaxComments();
						getFirstComments(maxComments, pagina);
					}
				}
			});
			
			pTRlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}

				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					if(totalItemCount > 0){
						// Example: pagina 1, 21 rows counted, and the last visible row is 21. Then
						// 21 > 20 and lastLoaded is 0, so a page task starts; later scroll events
						// at 21 rows are skipped.
						int lastVisibleElement = firstVisibleItem + visibleItemCount;
						// make sure that our last item is visible and that we have not loaded it yet
						// loading the same item numerous times will cause numerous service calls
						if (lastVisibleElement == totalItemCount 
								&& lastVisibleElement > (pagina * MORE_COMMENTS) 
								&& lastLoaded != lastVisibleElement) {
							lastLoaded = lastVisibleElement;
							if(loader == null){
								loader = new GetDataTask(); 
								loader.execute();
							}
						}
					}
				}
			});
		}
		
	}
	
	private void initLoginDialog(){
		// A new dialog is built on each initData. The Facebook and Twitter singletons are given
		// this activity, prefs and the dialog's login buttons, and Twitter is set to authorize
		// only.
		dialogLogin = new Dialog(getActivity());
		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLogin.setContentView(R.layout.customized_login_comment);
		dialogLogin.setCancelable(true);
		dialogLogin.setCanceledOnTouchOutside(true);
		
		((TextView)dialogLogin.findViewById(R.id.facebook_or_twitter_login_message)).setText(R.string.facebook_auth);
		
		LoginButton loginFb = (LoginButton)dialogLogin.findViewById(R.id.login_facebook_dialog_comment);
		FacebookInstance.getInstance(getActivity()).setActivity(getActivity());
		FacebookInstance.getInstance(getActivity()).setPrefs(prefs);
		FacebookInstance.getInstance(getActivity()).setLoginButton(loginFb);
		
		ShareOnTwitterButton loginTw = (ShareOnTwitterButton)dialogLogin.findViewById(R.id.login_twitter_dialog_comment);
		TwitterInstance.getInstance(getActivity()).setActivity(getActivity());
		TwitterInstance.getInstance(getActivity()).setPrefs(prefs);
		TwitterInstance.getInstance(getActivity()).setOnlyAuth(true);
		TwitterInstance.getInstance(getActivity()).setShareOnTwitterButton(loginTw);		
	}
	
	public void showLoginDialog(){
		if(dialogLogin != null)
			dialogLogin.show();
	}
	
	public void hideLoginDialog(){
		if(dialogLogin != null && dialogLogin.isShowing())
			dialogLogin.dismiss();
	}	
	
	public void resetMaxComments() {
		// pagina is reset even when the list or the list view is missing. When both exist, the
		// rows and the top comment are cleared and an adapter with no list replaces the old one.
		pagina = 1;
		if ((list != null) & (pTRlistView != null)) {
			list.resetRowCommentList();
			if(topComment != null)
				topComment.clearItem();
			topComments = false;
			rowCommentAdapter = new NewRowCommentFragmentAdapter(this, 
					getActivity(), null, false);
			pTRlistView.setAdapter(rowCommentAdapter);
		}
	}		
	
	public boolean isLikeOrDislikeChoosed(){
		// True when at least one of the two vote buttons is disabled.
		return !(buttonLike.isEnabled() & buttonDislike.isEnabled()); 
	}
	
	public boolean isCommentEmpty(){
		return text.getText().length() == 0;
	}
	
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
			// pagina is advanced on the background thread before the request, so the request asks
			// for the next page. onPostExecute undoes this when nothing comes back.
			pagina++;
			String comments = null;
			// When the last response had no next link, or the task was cancelled, no request is
			// made and null is returned, the same as a failed request.
			if(isMoreReviews && !isCancelled()){
				try {
					comments = WSHttp.getComments(prefs.getIdGuide(),
							prefs.getDefaultLanguage(), idAttraction,
							String.valueOf(maxComments), String.valueOf(pagina),
							accessToken, accessTokenTwitter,
							accessTokenTwitterSecret);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return comments;
		}

		@Override
		protected void onPostExecute(String error) {
			// A cancelled task skips all of this; onCancelled hides the indicators instead.
			if(!isCancelled()){
				if (error == null) {
					if(getActivity() != null)
						Toast.makeText(getActivity(), R.string.no_more_comments, Toast.LENGTH_LONG).show();
					// A null result shows the no-more-comments toast and steps pagina back. For
					// example, 2 returns to 1, so the next fetch asks for page 2 again.
					pagina--;
				} else
					getCommentsResponse(error);
				
				setProgressBarGone();
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
				}				

				if (pTRlistView != null) {
					pTRlistView.onRefreshComplete();
					
					// scroll to the first item of the newly loaded page
					if(error != null && (lastLoaded - ((pagina - 1) * MORE_COMMENTS)) > 0){
						// Example: after page 2 loads, pagina is 2, and lastLoaded 21 gives 21 -
						// 20 > 0, so the list jumps to row 20.
						pTRlistView.setSelection((pagina - 1)* MORE_COMMENTS);
					}
				}
				
				super.onPostExecute(error);

				// Clearing loader lets the next scroll start another page task and lets
				// pull-to-refresh run again.
				loader = null;
			}
		}
		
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
	
	public String setLocalTime(String timeStamp){
		// Builds a relative label such as hours ago from a UTC timestamp. The placeholder texts
		// from getTime, or any unparsable value, return "Time Parse Error".
		Time time = new Time();
		time.setToNow();
		Time after = new Time();
		SimpleDateFormat parse = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		parse.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			parse.parse(timeStamp);
			// After parsing in UTC, the formatter's zone is switched to the default zone, so the
			// calendar fields below read the same instant in local time. For example, 12:00:00 UTC
			// at UTC+2 gives hour 14.
			parse.setTimeZone(TimeZone.getDefault());
			// Time.set takes second, minute, hour, day of month, month and year. Both Calendar and
			// Time count months from 0.
			after.set(parse.getCalendar().get(Calendar.SECOND), 
					   parse.getCalendar().get(Calendar.MINUTE), 
					   parse.getCalendar().get(Calendar.HOUR_OF_DAY), 
					   parse.getCalendar().get(Calendar.DAY_OF_MONTH), 
					   parse.getCalendar().get(Calendar.MONTH), 
					   parse.getCalendar().get(Calendar.YEAR));
			after.normalize(true);
		} catch (ParseException e) {
			e.printStackTrace();
			return "Time Parse Error";
		}catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}
		
		return getRelativeTimeString(getResources(), after, time);
	}
	
	private String getRelativeTimeString(Resources r, Time otro, Time hoy){
        String s;
        
        long day;
        long today;
        day = otro.toMillis(true);
        today = hoy.toMillis(true);


        // Julian day numbers compare calendar days, each in its own Time's offset, and days holds
        // the absolute difference.
        int startDay = Time.getJulianDay(day, otro.gmtoff);
        int currentDay = Time.getJulianDay(today, hoy.gmtoff);
        int days = Math.abs(currentDay - startDay);

        boolean past = today > day ? true : false;

        // One day apart gives yesterday when the timestamp is earlier, and justNow when it lies in
        // the future.
        if (days == 1 ) {
            s = past ? r.getString(R.string.yesterday) : r.getString(R.string.justNow); 
        }else if(days == 0){
        	int startHour = otro.hour;
        	int currentHour = hoy.hour;
        	int startMinute = otro.minute;
        	int currentMinute = hoy.minute;
        	// On the same day only hour and minute fields are compared. For example, 09:10 then
        	// 13:00 gives 4 hours, shown with numHoursAgo.
        	int hours = Math.abs(currentHour - startHour);
        	if(hours > 1){
        		int resId = R.plurals.numHoursAgo;
        		s = r.getQuantityString(resId, hours);
        		s = String.format(s, hours);
        	}else{
            	if(hours == 1){
                	// One hour apart: the minutes left to the top of the start hour are added to
                	// the current minute. For example, 10:50 then 11:20 gives 10 + 20 = 30
                	// minutes, while 10:15 then 11:30 gives 45 + 30 = 75, which shows oneHourAgo.
                	int ajuste = Math.abs(otro.minute - 60); 
                	currentMinute = Math.abs(currentMinute + ajuste);
                }else{
                	currentMinute = Math.abs(currentMinute - startMinute);
                }
                if(currentMinute >= 60){
                	int resId = R.plurals.oneHourAgo;
                	s = r.getQuantityString(resId, hours);
                	s = String.format(s, hours);
                }else if (currentMinute < 60 && currentMinute > 1) {
                	int resId = R.plurals.numMinutesAgo;
                	s = r.getQuantityString(resId, currentMinute);
                	s = String.format(s, currentMinute);
				}else{
                    s = r.getString(R.string.justNow);	
                }            	
        	}
        }else {
            // Two or more days: an earlier timestamp gives numDaysAgo, a later one gives justNow.
            if (past) {
                final int resId = R.plurals.numDaysAgo;
                s = r.getQuantityString(resId, days);
                s = String.format(s, days);
            } else {
                s = r.getString(R.string.justNow);
            }
        }

        return s;		
	}

	private String getArrayComments(JSONObject jsonRoot) {
		// A missing or null comments key yields "[]", so the page counts as empty.
		String arrayComentarios = "[]";
		try {
			if (!jsonRoot.isNull("comments"))
				arrayComentarios = jsonRoot.getJSONArray("comments").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arrayComentarios;
	}
	
	private JSONObject getJSONTopComments(JSONObject jsonRoot){
		JSONObject topComment = null;
		try {
			if (!jsonRoot.isNull("topComment"))
				topComment = jsonRoot.getJSONObject("topComment");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return topComment;
	}

	private void getCommentsResponse(String jsonResponse) {
		JSONArray firstResp;
		JSONObject objJSON, topResp;
		try {
			objJSON = new JSONObject(jsonResponse);
			// Updated from every response, so the next GetDataTask only requests a page when this
			// response carried a next link.
			setMoreReviews(objJSON);
			firstResp = new JSONArray(getArrayComments(objJSON));
			topResp = getJSONTopComments(objJSON);
			
			// A top comment is used only with page 1. It is held until the page has comments to
			// add.
			if(topResp != null && pagina == 1){
				topComment = new RowCommentItem(getID(topResp), getUser(topResp), getComment(topResp),
						setLocalTime(getTime(topResp)), 
						getFacebookIDUser(topResp),
						getUserVote(topResp),
						getUsersCommentLikes(topResp),
						getUsersCommentDislikes(topResp),
						getUserFlagged(topResp),
						getUserIcon(topResp));
				
				topComments = true;
			}
			
			if (firstResp.length() > 0) {
				// The top comment becomes the first row and the held item is dropped. topComments
				// stays true and is passed to the adapter.
				if(topComments && pagina == 1){
					list.addRowCommentItem(topComment);
					topComment = null;
				}
				
				for (int i = 0; i < firstResp.length(); i++) {
					if (list != null)
						list.addRowCommentItem(getID(firstResp.getJSONObject(i)), 
												getUser(firstResp.getJSONObject(i)),
												getComment(firstResp.getJSONObject(i)),
												setLocalTime(getTime(firstResp.getJSONObject(i))), 
												getFacebookIDUser(firstResp.getJSONObject(i)),
												getUserVote(firstResp.getJSONObject(i)),
												getUsersCommentLikes(firstResp.getJSONObject(i)),
												getUsersCommentDislikes(firstResp.getJSONObject(i)),
												getUserFlagged(firstResp.getJSONObject(i)),
												getUserIcon(firstResp.getJSONObject(i)));
				}
				// A new adapter over the whole list is set after each page, and the refresh label
				// shows the time of this load.
				if (pTRlistView != null) {
					rowCommentAdapter = new NewRowCommentFragmentAdapter(this,
							getActivity(), list, topComments);
					pTRlistView.setAdapter(rowCommentAdapter);
					long currentTime = System.currentTimeMillis();
					pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
							currentTime, DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);

					pTRlistView.onRefreshComplete(pTRLabel);
				}
			} else {
				// An empty page shows the no-comments toast with the attraction title and switches
				// the list to its empty view.
				if (getActivity() != null)
					Toast.makeText(
							getActivity(),
							String.format(
									getResources().getString(
											R.string.no_comments), titleAtrac),
							Toast.LENGTH_LONG).show();
				if (pTRlistView != null) {
					pTRlistView.setEmptyView(linRoot
							.findViewById(R.id.empty_list_view));
					pTRlistView.onRefreshComplete();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (getActivity() != null)
				Toast.makeText(getActivity(), R.string.comment_error,
						Toast.LENGTH_LONG).show();
			if (pTRlistView != null) {
				pTRlistView
						.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
				pTRlistView.onRefreshComplete();
			}
		}
		setProgressBarGone();
		if (pBar != null) {
			pBar.setVisibility(View.GONE);
		}
	}
	

	private void getFirstComments(int numberOfComments, int page) {		
		// The request itself reads the maxComments and pagina fields when its thread runs.
		setProgressBarVisible();
		if (pBar != null) {
			pBar.setVisibility(View.VISIBLE);
		}		
		initCommentsThread();
	}
	
	private void initCommentsThread() {
		if (prefs == null)
			prefs = Preferences.getInstance(getActivity());
		if (prefs.getStatus()) {
			Thread t = new Thread(wsComments);
			// The flag is set only when the thread actually starts; the handler clears it when the
			// response arrives.
			commentsLoading = true;
			t.start();
		} else {
			prefs.messageError();
			setProgressBarGone();
			if (pBar != null) {
				pBar.setVisibility(View.GONE);
			}
		}
	}
	
	private Runnable wsComments = new Runnable() {
		@Override
		public void run() {
			// "[]" is sent on when the request fails, and getCommentsResponse then reports an
			// error.
			String resp = "[]";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
				resp = WSHttp.getComments(prefs.getIdGuide(),
						prefs.getDefaultLanguage(), idAttraction,
						String.valueOf(maxComments), String.valueOf(pagina),
						accessToken, accessTokenTwitter,
						accessTokenTwitterSecret);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg.arg1 = GET_COMMENTS;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			final Handler h = handler;
			if (h != null)
				h.sendMessage(msg);
		}
	};
	
	private void setMoreReviews(JSONObject objJSON) {
		// A non-null next link means more pages exist; GetDataTask checks this before each
		// request.
		isMoreReviews = !objJSON.isNull("next");
	}
	
	private String getID(JSONObject obj){
		String s = null;
		try{
			if(!obj.isNull("id"))
				s = obj.getString("id");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return s;
	}
	
	private String getUser(JSONObject obj){
		String s;
		try{
			// Prefers facebookName, then twitterName, else "No User". A comment with no appUser
			// object gives "User Error".
			s = !obj.getJSONObject("appUser").isNull("facebookName") ? obj.getJSONObject("appUser").getString("facebookName") :
				!obj.getJSONObject("appUser").isNull("twitterName") ? obj.getJSONObject("appUser").getString("twitterName") : "No User";
		}catch(JSONException e){
			e.printStackTrace();
			s = "User Error";
		}
		return s;
	}	
	
	private String getComment(JSONObject obj){
		String s;
		try{
			s = !obj.isNull("text") ? obj.getString("text") : "No Text";
		}catch(JSONException e){
			e.printStackTrace();
			s = "Text Error";
		}
		return s;
	}
	
	private String getTime(JSONObject obj){
		String s;
		try{
			// "No time" and "Time Error" pass on to setLocalTime, which cannot parse them.
			s = !obj.isNull("time") ? obj.getString("time") : "No time";
		}catch(JSONException e){
			e.printStackTrace();
			s = "Time Error";
		}
		return s;		
	}
	
	public class LikeButtonListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			onLikeClick();
		}
		
	}
	
	public class DislikeButtonListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			onDislikeClick();
		}
		
	}	
	
	private void onLikeClick(){
		// Signed-out users get the login dialog. Otherwise the flag flips right after the request
		// is issued, not on its reply; the reload that follows any reply resets both flags from
		// the server.
		if((accessToken == null) && (accessTokenTwitter == null || accessTokenTwitterSecret == null))
			showLoginDialog();
		else{
			// Example: with like already set, a like click sends "0". A dislike click then sees
			// dislikePressed false and sends "-1".
			if(likePressed)
				postVote(NEUTRAL_VOTE);
			else
				postVote(POSITIVE_VOTE);
			likePressed = !likePressed;
		}
	}
	
	private void onDislikeClick(){
		if((accessToken == null) && (accessTokenTwitter == null || accessTokenTwitterSecret == null))
			showLoginDialog();
		else{
			if(dislikePressed)
				postVote(NEUTRAL_VOTE);
			else
				postVote(NEGATIVE_VOTE);
			dislikePressed = !dislikePressed;
		}
	}
	
	private void postVote(String vote){
		setProgressBarVisible();
		JSONObject json;
		String formatComment;
		try {
			formatComment = createJSONVote(accessToken,
					accessTokenTwitter, accessTokenTwitterSecret,
					idAttraction, vote, 
					prefs.getShareFacebookMessage(), prefs.getShareTwitterMessage());
			// Parsing the hand-built text checks that it is well-formed JSON. On JSONException
			// nothing is sent.
			json = new JSONObject(formatComment);
			likeJSON = json.toString();
			initSendLikeThread();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	private void initSendLikeThread() {
		if (prefs == null)
			prefs = Preferences.getInstance(getActivity());
		if (prefs.getStatus()) {
			Thread t = new Thread(wsSendLike);
			t.start();
		} else {
			prefs.messageError();
			setProgressBarGone();
		}
	}
	
	private Runnable wsSendLike = new Runnable() {
		@Override
		public void run() {
			// The handler reads only arg2 for this case, and arg2 becomes 1 when the request
			// threw.
			String resp = "";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
				resp = WSHttp.sendVote(likeJSON);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				msg.arg2 = 1;
			} catch (IOException e) {
				e.printStackTrace();
				msg.arg2 = 1;
			}
			msg.arg1 = SEND_LIKE;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			final Handler h = handler;
			if (h != null)
				h.sendMessage(msg);
		}
	};
	
	private void setSendLikeResponse() {
		if (getActivity() != null)
			Toast.makeText(getActivity(), R.string.send_vote, Toast.LENGTH_LONG)
					.show();
		setProgressBarGone();
		// After a vote the counts and button states are reloaded from the server.
		getTextLikes(linRoot);
	}
	
	private void setSendLikeError() {
		// After a failed vote the error toast is shown, and the counts are reloaded so the buttons
		// match the stored vote again.
		setSendCommentError();
		getTextLikes(linRoot);
	}
	
	private void setSendCommentError() {
		if (getActivity() != null)
			Toast.makeText(getActivity(), R.string.comment_error,
					Toast.LENGTH_LONG).show();
		setProgressBarGone();
	}
	
	public class SendCommentListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			JSONObject json;
			String formatComment;
			setProgressBarVisible();
			try {				
				if(!isCommentEmpty()){
					// An empty comment gets the toast without checking sign-in; only non-empty
					// text reaches the login check.
					if((accessToken == null) && (accessTokenTwitter == null || accessTokenTwitterSecret == null)){
						showLoginDialog();
						setProgressBarGone();
					}
					else{
						// The current time is formatted as local text, parsed back in the default
						// zone and re-formatted in UTC with Locale.US. For example, 14:30 at UTC+2
						// is sent as 12:30.
						Time time = new Time();
						time.setToNow();
						String localTime = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss", time.toMillis(true));
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
						sdf.setTimeZone(TimeZone.getDefault());
						Date date = sdf.parse(localTime);
						sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	
						String localTimeUTC = sdf.format(date);
						
						formatComment = createJSONComment(accessToken,
								accessTokenTwitter, accessTokenTwitterSecret,
								idAttraction, lang, getCommentText(), localTimeUTC, 
								prefs.getShareFacebookMessage(), prefs.getShareTwitterMessage());
						json = new JSONObject(formatComment);
						commentJSON = json.toString();
						
						initSendCommentThread();
					}				
				}else {
					if (getActivity() != null)
						Toast.makeText(getActivity(), R.string.coments_empty,
								Toast.LENGTH_LONG).show();
					setProgressBarGone();
				}	
			} catch (JSONException e) {
				e.printStackTrace();
				setProgressBarGone();
			} catch (ParseException e) {
				e.printStackTrace();
				setProgressBarGone();
			}
		}
		
	}
	
	private void initSendCommentThread() {
		if (prefs == null)
			prefs = Preferences.getInstance(getActivity());
		if (prefs.getStatus()) {
			Thread t = new Thread(wsSendComment);
			t.start();
		} else {
			prefs.messageError();
			setProgressBarGone();
		}
	}
	
	private Runnable wsSendComment = new Runnable() {
		@Override
		public void run() {
			String resp = "";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
				resp = WSHttp.sendComments(commentJSON);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				msg.arg2 = 1;
			} catch (IOException e) {
				e.printStackTrace();
				msg.arg2 = 1;
			}
			msg.arg1 = SEND_COMMENT;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			final Handler h = handler;
			if (h != null)
				h.sendMessage(msg);
		}
	};
	
	private void setSendCommentResponse() {
		if (getActivity() != null)
			Toast.makeText(getActivity(), R.string.comment_posted,
					Toast.LENGTH_LONG).show();
		// After posting, the field is cleared and paging restarts at page 1, so the reload can
		// show the new comment.
		resetEditText();
		setProgressBarGone();
		resetMaxComments();
		getFirstComments(maxComments, pagina);
	}
	
	private String createJSONComment(String accessToken, String oAuthToken, String oAuthSecret, 
			int id, String idioma, String texto, String hora, boolean shareWithFacebook, boolean shareWithTwitter){
		String formatComment;
		// Facebook fields are added only with a token, and Twitter fields only with both token and
		// secret. Share flags go in as unquoted booleans, and fkAttraction closes the appUser
		// object. The text must already be escaped by getCommentText.
		formatComment = "{\"appUser\":{";
		if(accessToken != null){
			formatComment += "\"facebookAccessToken\":\"" + accessToken + "\", ";
			formatComment += "\"facebookShare\":" + shareWithFacebook + ", ";
		}
		if(oAuthToken != null && oAuthSecret != null){
			formatComment += "\"twitterOAuthToken\":\"" + oAuthToken + "\", ";
			formatComment += "\"twitterOAuthTokenSecret\":\"" + oAuthSecret + "\", ";
			formatComment += "\"twitterShare\":" + shareWithTwitter + ", ";
		}
		formatComment += "\"udid\":\"" + Utils.getUniqueCode() + "\", ";
		formatComment += "\"device\":\"" + "android" + "\", ";
		formatComment += "\"appVersion\":\"" + Utils.getVersionCode(getActivity()) + "\", ";
		formatComment += "\"fkAttraction\":" + id + "}," + "\"attraction\":{\"id\":" + id + "}," + "\"language\":{\"designator\":\"" + idioma + "\"}," + "\"text\":\"" + texto + "\"," + "\"time\":\"" + hora + "\"}";
		return formatComment;
	}
	
	private String createJSONVote(String accessToken, String oAuthToken, String oAuthSecret, 
			int id, String vote, boolean shareWithFacebook, boolean shareWithTwitter){
		String formatComment;
		formatComment = "{\"appUser\":{";
		if(accessToken != null){
			formatComment += "\"facebookAccessToken\":\"" + accessToken + "\", ";
			formatComment += "\"facebookShare\":" + shareWithFacebook + ", ";
		}
		if(oAuthToken != null && oAuthSecret != null){
			formatComment += "\"twitterOAuthToken\":\"" + oAuthToken + "\", ";
			formatComment += "\"twitterOAuthTokenSecret\":\"" + oAuthSecret + "\", ";
			formatComment += "\"twitterShare\":" + shareWithTwitter + ", ";
		}
		formatComment += "\"udid\":\"" + Utils.getUniqueCode() + "\", ";
		formatComment += "\"device\":\"" + "android" + "\", ";
		formatComment += "\"appVersion\":\"" + Utils.getVersionCode(getActivity()) + "\", ";
		// The vote is appended without quotes, so "-1" becomes the JSON number -1.
		formatComment += "\"fkAttraction\":" + id + "}," + "\"attraction\":{\"id\":" + id + "}," + "\"vote\":" + vote + "}";
		return formatComment;
	}
	
	private String getFacebookIDUser(JSONObject obj){
		String s = null;
		try{
			if(!obj.getJSONObject("appUser").isNull("facebookId"))
				s = obj.getJSONObject("appUser").getString("facebookId");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return s;
	}
	
	private String getUserIcon(JSONObject obj){
		String s = null;
		try{
			if(!obj.getJSONObject("appUser").isNull("photoUrl"))
				s = obj.getJSONObject("appUser").getString("photoUrl");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return s;		
	}
	
	private boolean getUserFlagged(JSONObject obj){
		// Missing or null values give false here, 0 for the like counts below, and null for the
		// vote.
		boolean s = false;
		try{
			if(!obj.isNull("flagged"))
				s = obj.getBoolean("flagged");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return s;		
	}
	
	private int getUsersCommentLikes(JSONObject obj){
		int s = 0;
		try{
			if(!obj.isNull("likes"))
				s = obj.getInt("likes");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return s;		
	}	
	
	private int getUsersCommentDislikes(JSONObject obj){
		int s = 0;
		try{
			if(!obj.isNull("dislikes"))
				s = obj.getInt("dislikes");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return s;		
	}	
	
	public String getUserVote(JSONObject obj){
		String s = null;
		try{
			if(!obj.isNull("vote"))
				s = obj.getString("vote");
		}catch(JSONException e){
			e.printStackTrace();
		}
		return s;		
	}	

	@Override
	public void onShowedFragment() {
		show(linRoot);
	}
	
	public void toogleWriteCommentBar(){
		// isShown is also false when an ancestor is hidden, and in that case the bar is made
		// visible.
		if(writeCommentBar != null)
			if(writeCommentBar.isShown())
				writeCommentBar.setVisibility(View.GONE);
			else
				writeCommentBar.setVisibility(View.VISIBLE);
	}
	
	public void onDestroy() {
		super.onDestroy();
		cleanCommentsFragment();
	}	
	
	public void cleanCommentsFragment(){
		
		// References are nulled so views, dialog and data can be released. The handler is nulled
		// as well, so results from threads still running are dropped by their local null check.
		prefs = null;
		linRoot = null;
		
		writeCommentBar = null;
		buttonLike = null;
		buttonDislike = null;
		sendText = null;
		text = null;
		
		if(dialogLogin != null){
			dialogLogin.dismiss();
			dialogLogin = null;
		}
		
		if(pTRlistView != null){
			pTRlistView.setAdapter(null);
			pTRlistView = null;
		}		
		
		tvLikes = null;
		tvDislikes = null;	
		
		lang = null;
		titleAtrac = null;
		
		// Cancelling the page task runs onCancelled instead of onPostExecute, which keeps a late
		// result from touching the cleared list.
		if(loader != null){
			loader.cancel(true);
			loader = null;
		}
		
		if(handler != null){
			handler.removeCallbacks(wsLikes);
			handler.removeCallbacks(wsComments);
			handler.removeCallbacks(wsSendComment);
			handler.removeCallbacks(wsSendLike);
			
			handler = null;
		}		
		
		accessToken = null;
		accessTokenTwitter = null;
		accessTokenTwitterSecret = null;	
		
		commentJSON = null;
		likeJSON = null;		
		
		if(rowCommentAdapter != null){
			rowCommentAdapter.cleanAdapter();
			rowCommentAdapter = null;
		}
		
		if(list != null){
			list.cleanRowCommentList();
			list = null;
		}
		
		if(topComment != null){
			topComment.clearItem();
			topComment = null;
		}
		if(loader != null){
			loader.cancel(true);
			loader = null;
		}
	}	

	public void setProgressBarVisible(){
		// Uses the activity's indeterminate progress indicator. When the fragment is detached,
		// this does nothing.
		if(getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
	}
	
	public void setProgressBarGone(){
		if(getSherlockActivity() != null)
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}	
}
