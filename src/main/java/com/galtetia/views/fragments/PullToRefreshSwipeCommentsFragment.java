/*
 * Shows the like and dislike counts and the comment list for one attraction, and lets a user who
 * is logged in with Facebook or Twitter vote or post a comment. Four Runnables call WSHttp on
 * plain background threads and pass the raw JSON reply to a main-thread Handler. The Handler
 * switches on msg.arg1 and hands the reply to the matching response method. Pages after the first
 * are loaded by the GetDataTask AsyncTask when the list is scrolled to its end. Worker threads
 * read shared fields (pagina, maxComments, the social tokens, commentJSON, likeJSON), so each must
 * be set before its thread starts. initData, run from onActivityCreated, must finish before any
 * click, refresh or scroll callback, since it creates the handler, views and preferences they all
 * use.
 */
package com.galtetia.views.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.PTRSwipeListView;
import com.galtetia.adapters.NewRowCommentPTRSwipeFragmentAdapter;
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

/**
 * onShowedFragment and onResume both route to show(), so tokens are re-read and the login dialog
 * is closed whenever the fragment becomes visible again.
 */
public class PullToRefreshSwipeCommentsFragment extends SherlockFragment implements IShowedFragment {
	
	/**
	 * Codes put in Message.arg1 by the Runnables and switched on by the handler; the four values
	 * must stay distinct.
	 */
	private static final int GET_TEXT_LIKES = 0;
	private static final int GET_COMMENTS = 1;
	private static final int SEND_LIKE = 2;
	private static final int SEND_COMMENT = 3;
	/**
	 * Page size assumed by the scroll trigger and by the scroll position restored after a page
	 * load; it matches the maxComments value set in initData, and the two must change together.
	 */
	private static final int MORE_COMMENTS = 20;
	public static final String FLAG_COMMENT = "true";
	private Preferences prefs;
	private NewRowCommentPTRSwipeFragmentAdapter rowCommentAdapter;
	private PTRSwipeListView pTRlistView;
	/**
	 * Backing list shared with the adapter; pages are appended to it, resetMaxComments empties it,
	 * and new comments are inserted near its top.
	 */
	private RowCommentList list;
	private Dialog dialogLogin;

	private String lang;
	
	private String titleAtrac;
	/**
	 * A user counts as logged in when this Facebook token is set or when both Twitter values below
	 * are set; every request and click path applies that same test.
	 */
	private String accessToken;
	private String accessTokenTwitter;
	private String accessTokenTwitterSecret;
	/**
	 * Payloads are handed to wsSendComment and wsSendLike through these fields, so they are
	 * written just before the matching thread is started.
	 */
	private String commentJSON;
	private String likeJSON;

	/**
	 * Created on the main thread in initData; the Runnables skip sending when it is null, so
	 * replies that arrive after cleanCommentsFragment are dropped.
	 */
	private Handler handler;

	private LinearLayout writeCommentBar; 
	private ImageButton buttonLike;
	private ImageButton buttonDislike;
	private ImageButton sendText;
	private EditText text;
	private TextView tvLikes;
	private TextView tvDislikes;
	private LinearLayout linRoot;
	/**
	 * Refresh time text handed to the pull-to-refresh header after each successful load.
	 */
	private String pTRLabel;
	/**
	 * True once a top comment has been placed at index 0 of the list; it shifts where new comments
	 * are inserted and is passed to the adapter.
	 */
	private boolean topComments = false;
	/**
	 * Set from the "next" key of the latest comments reply; GetDataTask only fetches while it is
	 * true.
	 */
	private boolean isMoreReviews;
	private int idAttraction;
	/**
	 * Non-null while a page load runs; both the scroll trigger and pull-to-refresh check it, so
	 * two loads never overlap.
	 */
	private GetDataTask loader = null;
	/**
	 * True while a first-page comments request runs; pull-to-refresh checks it too.
	 */
	private boolean firstPageLoading = false;
	private int maxComments;
	/**
	 * One-based page number sent with every comments request; GetDataTask raises it before
	 * fetching and lowers it again when nothing was fetched.
	 */
	private int pagina;
	/**
	 * The lastVisibleElement value that started the last page load, so the same scroll position
	 * does not start another; a first-page reply resets it to 0.
	 */
	private int lastLoaded = 0;
	private ProgressBar pBar;

	private TextView textCount;
	private TextWatcher textEditorWatcher;
	/**
	 * Static, so every instance of this fragment shares the current user's like and dislike state;
	 * selectLikeOrDislikeButton sets them from the server.
	 */
	private static boolean likePressed = false;
	private static boolean dislikePressed = false;
	/**
	 * Compared with the server's "vote" string; a JSON null read with getString arrives as the
	 * text "null". The vote values are written unquoted into the vote payload.
	 */
	public static final String NULL = "null";
	public static final String NEUTRAL_VOTE = "0";
	public static final String POSITIVE_VOTE = "1";
	public static final String NEGATIVE_VOTE = "-1";
	private final String TAG_JSON = "json";
	/**
	 * Built from the "topComment" object of a first-page reply and set back to null once added to
	 * the list.
	 */
	private RowCommentItem topComment;
	
	//ahora los web services
	private Runnable wsLikes = new Runnable(){
		// Uses the anonymous request only when there is no Facebook token and the Twitter pair is
		// incomplete; otherwise all three tokens go with it so the reply can include the user's
		// own vote.
		public void run() {
			// Left as "{}" when the request throws; getTextLikesResponse then finds no vote keys
			// and shows "0 likes" and "0 dislikes".
			String resp = "{}";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
				if (accessToken == null && ( accessTokenTwitter == null || accessTokenTwitterSecret == null) )
					resp = WSHttp.getInfoAttraction(idAttraction);
				else
					resp = WSHttp.getInfoAttraction(idAttraction, accessToken, accessTokenTwitter, accessTokenTwitterSecret);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg.arg1 = GET_TEXT_LIKES;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			final Handler h = handler;
			if(h != null)h.sendMessage(msg);
		}
	};
	
	private Runnable wsComments = new Runnable(){
		public void run() {
			// Left as "[]" when the request throws or prefs is null; getCommentsResponse cannot
			// parse that as an object, so it shows the comment error toast and the empty view.
			String resp = "[]";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
				if(prefs != null){
					// pagina and maxComments are read here on the worker thread at the moment the
					// request is built.
					resp = WSHttp.getComments(prefs.getIdGuide(), prefs.getDefaultLanguage(), idAttraction, String.valueOf(maxComments), String.valueOf(pagina), accessToken, accessTokenTwitter, accessTokenTwitterSecret);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg.arg1 = GET_COMMENTS;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			final Handler h = handler;
			if(h != null)h.sendMessage(msg);
		}
	};
	
	private Runnable wsSendComment = new Runnable(){
		public void run() {
			// An empty reply that is not stopped by the Facebook session check fails to parse in
			// isLIGError, which shows the error toast and treats it as an error, so the send
			// button is enabled again.
			String resp = "";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
					resp = WSHttp.sendComments(commentJSON);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg.arg1 = SEND_COMMENT;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			final Handler h = handler;
			if(h != null)h.sendMessage(msg);
		}
	};
	
	private Runnable wsSendLike = new Runnable(){
		public void run() {
			String resp = "";
			Message msg = new Message();
			Bundle datos = new Bundle();
			try {
					// Sends the body prepared by postVote; a failed request leaves resp empty and
					// takes the same path as a failed comment.
					resp = WSHttp.sendVote(likeJSON);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			msg.arg1 = SEND_LIKE;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);
			final Handler h = handler;
			if(h != null)h.sendMessage(msg);
		}
	};

	/**
	 * Values go into the arguments Bundle so they survive the fragment being recreated; onCreate
	 * reads them back.
	 */
	public static PullToRefreshSwipeCommentsFragment newInstance(int idAttraction, String titleAtrac)
	{
		final PullToRefreshSwipeCommentsFragment f = new PullToRefreshSwipeCommentsFragment();
		final Bundle args = new Bundle();
		args.putInt("idAttraction", idAttraction);
		args.putString("titleAtrac",titleAtrac);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * The empty title only shows up in the "no comments" toast text.
	 */
	public static PullToRefreshSwipeCommentsFragment newInstance(int idAttraction)
	{
		final PullToRefreshSwipeCommentsFragment f = new PullToRefreshSwipeCommentsFragment();
		final Bundle args = new Bundle();
		args.putInt("idAttraction", idAttraction);
		args.putString("titleAtrac","");
		f.setArguments(args);
		return f;
	}
	
	/**
	 * setHasOptionsMenu makes onPrepareOptionsMenu run; setRetainInstance keeps this object and
	 * its fields across configuration changes, though the views are created again and initData
	 * runs again.
	 */
	public PullToRefreshSwipeCommentsFragment(){
		super();
		this.setHasOptionsMenu(true);
		this.setRetainInstance(true);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without arguments the attraction id falls back to 1 and the title to an empty string.
		this.idAttraction = ( this.getArguments() != null ) ? this.getArguments().getInt("idAttraction") : 1;
		this.titleAtrac = ( this.getArguments() != null ) ? this.getArguments().getString("titleAtrac") : "";
	}
	
	/**
	 * When true, the slider_options entry is hidden each time the menu is prepared.
	 */
	private boolean noShowMenu = true;
	
	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState){
		//inflate views
		this.linRoot = (LinearLayout) inflater.inflate(R.layout.new_comments_ptr_swipe_detail_fragment, null);
		
		return this.linRoot;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		// Only write_comment is handled here; it shows or hides the comment bar.
		switch (item.getItemId()) {
			case R.id.write_comment:
				toogleWriteCommentBar();
				return true;
		    default:
		        return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu){

		// Clearing first means the menu holds only this fragment's items each time it is prepared;
		// without it, inflating again would add duplicate entries.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_attraction_comments, menu);
		
		if(noShowMenu && (menu.findItem(R.id.slider_options) != null)){
			menu.findItem(R.id.slider_options).setVisible(false);
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// initData needs the activity for preferences, the dialog and the singletons, so it runs
		// here rather than in onCreateView.
		this.initData(this.linRoot);
	}

	/**
	 * Order matters: prefs is needed by the listeners and the login dialog, the handler must exist
	 * before any thread starts, setButtonSendListener finds the text field that
	 * setTextCounterListener watches, and pagina and maxComments are set before the first comments
	 * thread reads them.
	 */
	private void initData(LinearLayout linRoot){
       
		this.prefs = Preferences.getInstance(this.getActivity());
		this.pBar = (ProgressBar) linRoot.findViewById(R.id.comments_progress);
		
		this.list = new RowCommentList();
		
		// Built on the main thread, so the response methods it calls may touch views; each case
		// passes the JSON string stored under TAG_JSON.
		this.handler = new Handler() { 
			public void handleMessage(Message msg) { 
				Bundle datosRecibidos = msg.getData(); 
				switch(msg.arg1){
					case GET_TEXT_LIKES:
						getTextLikesResponse(datosRecibidos.getString(TAG_JSON));
						this.removeCallbacks(wsLikes);
				    	break; 
					case GET_COMMENTS:
						firstPageLoading = false;
						getCommentsResponse(datosRecibidos.getString(TAG_JSON));
						// After a first-page load the scroll trigger is re-armed, so reaching the
						// end of the new list can start a page load.
						lastLoaded = 0;
						this.removeCallbacks(wsComments);
				    	break;
					case SEND_LIKE:
						// The Facebook session check applies only while a Facebook token is held.
						// A result of -1 is handled as a normal reply. 10000 logs out of Facebook,
						// clears the stored app user id, reloads the tokens and asks for a new
						// login. Any other result shows a generic error.
						if(accessToken != null){
							int errorCode = Utils.checkIsFacebookSessionValid( datosRecibidos.getString(TAG_JSON));
							if(errorCode == -1){
								setSendLikeResponse(datosRecibidos.getString(TAG_JSON));
							}else{
								if(errorCode == 10000){
									//Facebook expiration error	
									FacebookInstance.getInstance(getSherlockActivity()).logoutFacebook();
									if(prefs == null){
										prefs = Preferences.getInstance(getSherlockActivity());
									}
									prefs.setAppUserId(null);
									// Tokens are re-read from the login singletons after the
									// logout, so the next click tests the logged-out state.
									refreshSocialNetworksTokens();
									showLoginDialog();
									Toast.makeText(getSherlockActivity(), R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
									setProgressBarGone();
									if(pBar!=null) pBar.setVisibility(View.GONE);
								}else{
									//generic error
									Toast.makeText(getSherlockActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
									setProgressBarGone();
									if(pBar!=null) pBar.setVisibility(View.GONE);
								}
								
							}
						}else{
							setSendLikeResponse(datosRecibidos.getString(TAG_JSON));
						}
						this.removeCallbacks(wsSendLike);
				    	break;
					case SEND_COMMENT:
						if(accessToken != null){
							int errorCodeComment = Utils.checkIsFacebookSessionValid( datosRecibidos.getString(TAG_JSON));
							if(errorCodeComment == -1){
								setSendCommentResponse(datosRecibidos.getString(TAG_JSON));
							}else{
								if(errorCodeComment == 10000){
									//Facebook expiration error	
									FacebookInstance.getInstance(getSherlockActivity()).logoutFacebook();
									if(prefs == null){
										prefs = Preferences.getInstance(getSherlockActivity());
									}
									prefs.setAppUserId(null);
									refreshSocialNetworksTokens();
									showLoginDialog();
									Toast.makeText(getSherlockActivity(), R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
									setProgressBarGone();
									if(pBar!=null) pBar.setVisibility(View.GONE);
									// SendCommentListener disabled the send button when the send
									// started, so every failure path turns it back on.
									if(sendText != null) sendText.setEnabled(true);
								}else{
									//generic error
									Toast.makeText(getSherlockActivity(), R.string.notification_list_error, Toast.LENGTH_LONG).show();
									setProgressBarGone();
									if(pBar!=null) pBar.setVisibility(View.GONE);
									if(sendText != null) sendText.setEnabled(true);
								}
							}
						}else{
							setSendCommentResponse(datosRecibidos.getString(TAG_JSON));
						}
						this.removeCallbacks(wsSendComment);
				    	break;
				}
			} 
		};

		// The language is read once here and sent with every comment built by this instance.
		this.lang = this.prefs.getDefaultLanguage();
		this.setButtonLikesListeners(linRoot);
		this.setButtonSendListener(linRoot);
		this.setTextCounterListener(linRoot);
		this.setListListener(linRoot);
		this.initLoginDialog();
		this.pagina = 1;
		// The scroll arithmetic relies on each page being this size.
		this.maxComments = MORE_COMMENTS;
		this.writeCommentBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_comments_activity);

		// wsLikes and wsComments read the tokens, so they are loaded before either request starts.
		this.refreshSocialNetworksTokens();
		this.getTextLikes(linRoot);
		this.getFirstComments(this.maxComments, this.pagina);
		
	}

	/**
	 * Re-reads tokens so a login finished in the dialog takes effect, then closes the dialog.
	 */
	private void show(LinearLayout linRoot){
		this.refreshSocialNetworksTokens();
		this.hideLoginDialog();
	}

	/**
	 * The Facebook token is always overwritten. The Twitter pair comes from TwitterInstance when
	 * authorized and then from stored preference keys when present. Those keys win because they
	 * are assigned last. The Twitter fields are never cleared here, so they keep earlier values
	 * when neither source supplies new ones.
	 */
	public void refreshSocialNetworksTokens(){
		this.accessToken = FacebookInstance.getInstance(this.getActivity()).getAccessToken();
		try {
			if (TwitterInstance.getInstance(this.getActivity()).isAuthorized())
			{
				this.accessTokenTwitter = TwitterInstance.getInstance(this.getActivity()).getTwitter().getOAuthAccessToken().getToken();
				this.accessTokenTwitterSecret = TwitterInstance.getInstance(this.getActivity()).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
		} catch (TwitterException e) {
			e.printStackTrace();
		} catch (IllegalStateException e){
			
		}
		
		if ((this.prefs != null) && (this.prefs.getTwitterAuthKey() != null))
		{
			this.accessTokenTwitter = this.prefs.getTwitterAuthKey();
			this.accessTokenTwitterSecret = this.prefs.getTwitterAuthSecretKey();
		}
	}
	
	public String getAccessToken(){
		return this.accessToken;
	}
	
	public String getAccessTokenTwitter(){
		return this.accessTokenTwitter;
	}
	
	public String getAccessTokenTwitterSecret(){
		return this.accessTokenTwitterSecret;
	}
	
	/**
	 * Both vote flags start false here; selectLikeOrDislikeButton may set one of them from the
	 * server reply.
	 */
	public void setButtonLikesListeners(LinearLayout linRoot){
		LikeButtonListener lbl = new LikeButtonListener();
		DislikeButtonListener dbl = new DislikeButtonListener();
		this.buttonLike = (ImageButton) linRoot.findViewById(R.id.image_button_like);
		this.buttonLike.setOnClickListener(lbl);
		this.buttonDislike = (ImageButton) linRoot.findViewById(R.id.image_button_dislike);
		this.buttonDislike.setOnClickListener(dbl);
		likePressed = false;
		dislikePressed = false;
	}
	
	/**
	 * The inner catch handles bad JSON and the outer catch handles any other exception; both show
	 * the comment error, and the progress indicator is hidden either way.
	 */
	private void getTextLikesResponse(String resp){
		try{
			try{
				JSONObject firstResp = new JSONObject(resp);
				this.setNewTextLikes(this.getPositiveVotes(firstResp), this.getNegativeVotes(firstResp));
				this.selectLikeOrDislikeButton(this.buttonLike,this.buttonDislike,firstResp);
			} catch (JSONException e) { 
				e.printStackTrace();
				if(this.getActivity() != null) Toast.makeText(this.getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
			}
		} catch(Exception e){
			if(this.getActivity() != null) Toast.makeText(this.getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
		}
		this.setProgressBarGone();
	}

	/**
	 * Shows "-" placeholders until the reply arrives; also called after a successful vote so the
	 * counts are fetched again.
	 */
	private void getTextLikes(LinearLayout linRoot){
		this.tvLikes = (TextView) linRoot.findViewById(R.id.likes_attraction);
		this.tvDislikes = (TextView) linRoot.findViewById(R.id.dislikes_attractions);
		this.setNewTextLikes("-","-");
		this.setProgressBarVisible();
		this.initTextLikesThread();
	}
	
	/**
	 * When getStatus() is false no request is made; messageError is shown and the progress
	 * indicator is hidden.
	 */
	private void initTextLikesThread(){
		if(this.getPreferences().getStatus()){
			final Thread t = new Thread(this.wsLikes);
			t.start();
		}else{
			this.getPreferences().messageError();
			this.setProgressBarGone();
		}
	}
	
	/**
	 * A missing or null key gives "0" and a JSON error gives "-", so the counter text always has a
	 * value.
	 */
	private String getPositiveVotes(JSONObject obj){
		String s = "";
		try {
			s = (!obj.isNull("positiveVotes")) ? obj.getString("positiveVotes") : "0";
		} catch (JSONException e) {
			s = "-"; e.printStackTrace();
		}
		return s;
	}
	
	private String getNegativeVotes(JSONObject obj){
		String s = "";
		try {
			s = (!obj.isNull("negativeVotes")) ? obj.getString("negativeVotes") : "0";
		} catch (JSONException e) {
			s = "-"; e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * For example "12" and "3" give "12 likes" and "3 dislikes"; tvLikes and tvDislikes must
	 * already have been found by getTextLikes.
	 */
	public void setNewTextLikes(final String numLike, final String numDislike){
		this.tvLikes.setText(numLike+" likes");
		this.tvDislikes.setText(numDislike+" dislikes");
	}

	/**
	 * Reads appUserAttractions.userVote.vote. "null" or "0" shows both neutral images, "1" shows
	 * the like image, and any other value shows the dislike image. This method clears both static
	 * flags and then sets the one matching the server's vote.
	 */
	private void selectLikeOrDislikeButton(ImageButton likes, ImageButton dislikes, JSONObject obj){
		likePressed = false;
		dislikePressed = false;
		try{
			if(!obj.isNull("appUserAttractions")){
				JSONObject appUser = obj.getJSONObject("appUserAttractions");
				if(!appUser.isNull("userVote")){
					String voto = appUser.getJSONObject("userVote").getString("vote");
					if(voto.equals(NULL)||voto.equals(NEUTRAL_VOTE)){
						likes.setImageResource(R.drawable.like_button);
						dislikes.setImageResource(R.drawable.dislike_button);
					}else if(voto.equals(POSITIVE_VOTE)){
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
	
	/**
	 * The EditText is looked up here, so this must run before setTextCounterListener attaches its
	 * watcher.
	 */
	private void setButtonSendListener(LinearLayout linRoot){
		SendCommentListener scl = new SendCommentListener();
		this.sendText = (ImageButton) linRoot.findViewById(R.id.send_comment_button);
		this.sendText.setOnClickListener(scl);
		
		this.text = (EditText) linRoot.findViewById(R.id.like_comment);
	}
	
	private void setTextCounterListener(LinearLayout linRoot){
		
		this.textEditorWatcher = new TextWatcher() {
			
			public void afterTextChanged(Editable s) {}
			
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// a comment may hold up to 250 characters
				int charsRemaining = 250 - s.length();
				// Once the text passes 250 characters the counter stays at its last value, 0; this
				// watcher does not limit the field's length.
				if (charsRemaining >= 0)
					textCount.setText(String.valueOf(charsRemaining));
			}
			
		};
		
		this.textCount = (TextView) linRoot.findViewById(R.id.count_comment_text);
		
		this.text.addTextChangedListener(this.textEditorWatcher);
	}
	
	/**
	 * Needs an attached activity for the input method service; hides the keyboard, clears the text
	 * and re-enables the send button after a comment is posted.
	 */
	private void resetEditText(){
		if(text!=null){

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(text.getWindowToken(),0);
			this.text.setText("");
			
			if(sendText!=null){
				this.sendText.setEnabled(true);
			}
			
		}
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
	 * again; a"b\c becomes a\"b\\c. Only these two characters are escaped.
	 */
	public String getCommentText(){
		String texto = text.getText().toString();
		// escape for embedding inside a JSON string literal
		if(texto.contains("\\")) texto = texto.replace("\\", "\\\\");
		if(texto.contains("\"")) texto = texto.replace("\"", "\\\"");
		return texto;
	}
	
	/**
	 * Sets the pull, refresh and scroll behaviour of the comment list; the page-load trigger lives
	 * in the scroll listener.
	 */
	private void setListListener(LinearLayout linRoot){
		this.pTRlistView = (PTRSwipeListView) linRoot.findViewById(R.id.like_list);
		if(this.pTRlistView != null){
			this.pTRlistView.setVerticalFadingEdgeEnabled(false);
			this.pTRlistView.setCacheColorHint(0);
			this.pTRlistView.setVerticalScrollBarEnabled(false);
			
			this.pTRlistView.setPullLabel(R.string.pulltorefresh_pull_label);
            this.pTRlistView.setReleaseLabel(R.string.pulltorefresh_release_label);
            this.pTRlistView.setRefreshingLabel(R.string.pulltorefresh_refreshing_label);
            this.pTRlistView.setTapLabel(R.string.pulltorefresh_tap_label);
			this.pTRlistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
                @Override
                public void onRefresh() {
            		// A pull is ignored while a page load or first-page request runs; otherwise the
            		// list goes back to page 1 and the first page is requested again.
            		if(loader == null && !firstPageLoading){
            			resetMaxComments();
            			getFirstComments(maxComments,pagina);
            		}
                }
            });
			
			this.pTRlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				    if (totalItemCount > 0) {
				        
				        // Example: firstVisibleItem 10, visibleItemCount 11 and totalItemCount 21
				        // give 21, which equals the total; with pagina 1 it is above 20 and
				        // differs from lastLoaded 0, so a load starts and lastLoaded becomes 21.
				        int lastVisibleElement = firstVisibleItem + visibleItemCount;
				         
				        // load the next page once the end of the list is reached
				        if (lastVisibleElement == totalItemCount
				            && lastVisibleElement > (MORE_COMMENTS * pagina)
				            && lastLoaded != lastVisibleElement) {
				        	lastLoaded = lastVisibleElement;
				            
				            if(loader == null){
			    				loader = new GetDataTask();
				    			loader.execute();
			    			}
				            
				        } 
				    }

				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) 
				{
					if(pTRlistView != null)
					{
						if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
						{
							// no swiping while the list is being scrolled
							pTRlistView.closeOpenedItems();
							pTRlistView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
						}
						else
						{
							pTRlistView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
						}
					}													
				}
				
			});
		}
		
		this.pTRlistView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) 
			{												
			}			
	       
			@Override
			public void onStartOpen(int position, int action, boolean right) 
			{				
			}
			
			@Override
			public void onStartClose(int position, boolean right) 
			{				
			}
			
			@Override
			public void onOpened(int position, boolean toRight) {
				if(pTRlistView != null)pTRlistView.closeOpenedItems(position);
			}

			@Override
			public void onMove(int position, float x) {
				
			}

			@Override
			public void onListChanged() {
				
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				
			}
		});
	
	}
	
	/**
	 * Hands the dialog's Facebook and Twitter buttons to the shared login singletons, along with
	 * the activity and prefs; the Twitter one is set to authorize only. prefs must already be set.
	 */
	private void initLoginDialog(){
		this.dialogLogin = new Dialog(this.getActivity());
		this.dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialogLogin.setContentView(R.layout.customized_login_comment);
		this.dialogLogin.setCancelable(true);
		this.dialogLogin.setCanceledOnTouchOutside(true); 
		TextView text = (TextView) this.dialogLogin.findViewById(R.id.facebook_or_twitter_login_message);
		text.setText(R.string.facebook_auth);
		LoginButton loginFb = (LoginButton) this.dialogLogin.findViewById(R.id.login_facebook_dialog_comment);

		FacebookInstance.getInstance(this.getActivity()).setActivity(this.getActivity());
		FacebookInstance.getInstance(this.getActivity()).setPrefs( this.prefs);
		FacebookInstance.getInstance(this.getActivity()).setLoginButton(loginFb);
		ShareOnTwitterButton loginTw = (ShareOnTwitterButton) this.dialogLogin.findViewById(R.id.login_twitter_dialog_comment);
		TwitterInstance.getInstance(this.getActivity()).setActivity(this.getActivity());
		TwitterInstance.getInstance(this.getActivity()).setPrefs(this.prefs);
		TwitterInstance.getInstance(this.getActivity()).setOnlyAuth(true);
		TwitterInstance.getInstance(this.getActivity()).setShareOnTwitterButton(loginTw);
	}
	
	public void showLoginDialog(){
		if(this.dialogLogin != null) this.dialogLogin.show();
	}

	public void hideLoginDialog(){
		if(this.dialogLogin != null) {
			if(this.dialogLogin.isShowing()) this.dialogLogin.dismiss();
		}
	}
	
	/**
	 * Goes back to page 1, empties the list and top comment, and installs an adapter on the emptied
	 * list until the next reply builds a full one, so a comment posted meanwhile is shown.
	 */
	public void resetMaxComments(){
		this.pagina = 1;
		if((this.list != null) & (this.pTRlistView != null)){
			this.list.resetRowCommentList();
			
			if(topComment != null)topComment.clearItem();
			this.topComments = false;
			this.rowCommentAdapter = new NewRowCommentPTRSwipeFragmentAdapter(this, this.getActivity(), this.list, false, this.idAttraction);
			this.pTRlistView.setAdapter(this.rowCommentAdapter);
		}
	}

	/**
	 * True when either vote button is disabled.
	 */
	public boolean isLikeOrDislikeChoosed(){
		return (this.buttonLike.isEnabled()&this.buttonDislike.isEnabled()) ? false:true;
	}
	
	public boolean isCommentEmpty(){
		return(this.text.getText().length() == 0) ? true:false;
	}
	
	/**
	 * Parses a "MM/dd/yyyy HH:mm:ss" server time as UTC, then reads the calendar fields after
	 * switching the formatter's zone to the device zone. For example, 22:30 UTC read in a zone two
	 * hours ahead gives hour 0 of the next day. Time.set takes a zero-based month, the same as
	 * Calendar.MONTH.
	 */
	public String setLocalTime(final String timeStamp)
	{
		Time time = new Time();
		time.setToNow();
		
		Time after = new Time();
		
		// the server sends UTC times; convert them to the local zone
		SimpleDateFormat parse = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		parse.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try 
		{
			parse.parse(timeStamp);
			parse.setTimeZone(TimeZone.getDefault());
			after.set(parse.getCalendar().get(Calendar.SECOND), parse.getCalendar().get(Calendar.MINUTE), 
					  parse.getCalendar().get(Calendar.HOUR_OF_DAY), parse.getCalendar().get(Calendar.DAY_OF_MONTH), 
					  parse.getCalendar().get(Calendar.MONTH), parse.getCalendar().get(Calendar.YEAR)
					);
					
			after.normalize(true);
			
		} catch (ParseException e) {
			e.printStackTrace();
			// Any failure, such as the "No time" placeholder from getTime, returns this literal
			// text in place of a relative time.
			return "Time Parse Error";
		}catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}
		
		return getRelativeTimeString(this.getResources(), after, time);
		
	}
	
	/**
	 * Compares Julian days first: a difference of 1 gives "yesterday" when past, otherwise "just
	 * now". A difference of 0 is split by hour and minute. Larger differences give "N days ago"
	 * when past and "just now" when in the future.
	 */
	private String getRelativeTimeString(Resources r, Time otro, Time hoy) {
		
		long day = otro.toMillis(true);
		long today = hoy.toMillis(true);
		
		int startDay = Time.getJulianDay(day, otro.gmtoff);
		int currentDay = Time.getJulianDay(today, hoy.gmtoff);
		
		int days = Math.abs(currentDay - startDay);
	
		boolean past = (today > day);
		
		String s = "";
		
		if(days == 1){
			
			s = past ? r.getString(R.string.yesterday) : r.getString(R.string.justNow) ;
			
		}else if(days == 0){
			
			int startHour = otro.hour;
			int currentHour = hoy.hour;
			
			int hours = Math.abs(currentHour - startHour);
			
			// The hour difference is an absolute value, so more than one hour apart on the same
			// day always uses the "hours ago" text.
			if(hours > 1){
				
				String format = r.getQuantityString(R.plurals.numHoursAgo, hours);
				s = String.format(format, hours);
				
			}else{
				int startMinute = otro.minute;
				int currentMinute = hoy.minute;
				int minutes = 0;
				
				// One hour apart adds the minutes left in the start hour. 10:50 to 11:20 gives 10
				// + 20 = 30, so "30 minutes ago". 10:10 to 11:20 gives 50 + 20 = 70, so the
				// one-hour text.
				if (hours == 1){
					
					int ajuste = Math.abs(otro.minute-60);
					minutes = Math.abs(currentMinute+ajuste);
					
				}else{
					minutes = Math.abs(currentMinute-startMinute);
				}
				
				if(minutes >= 60){
					
					String format = r.getQuantityString(R.plurals.oneHourAgo, hours);
					s = String.format(format, hours);
					
				}else if((minutes < 60)&&(minutes > 1)){
					
					String format = r.getQuantityString(R.plurals.numMinutesAgo, minutes);
					s = String.format(format, minutes);
					
				}else{
					
					// Differences of 0 or 1 minute both show "just now".
					s = r.getString(R.string.justNow);
					
				}
				
			}
										
		}else{
		
			if (past){
				
				String format = r.getQuantityString(R.plurals.numDaysAgo, days);
				s = String.format(format, days);
				
			}else{
				
				s = r.getString(R.string.justNow) ;
				
			}
		
		}
		
		return s;
	
	}
	
	/**
	 * A missing or null "comments" key yields "[]", so the caller's loop simply runs zero times.
	 */
	private String getArrayComments(JSONObject jsonRoot){
		String arrayComentarios = "[]";
		try {
			if(!jsonRoot.isNull("comments"))arrayComentarios = jsonRoot.getJSONArray("comments").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arrayComentarios;
	}
	
	private JSONObject getJSONTopComments(JSONObject jsonRoot){
		JSONObject topComment = null;
		try {
			if(!jsonRoot.isNull("topComment")) topComment = jsonRoot.getJSONObject("topComment");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topComment;
	}
	
	/**
	 * Used for both the first page (from the handler) and later pages (from GetDataTask), so rows
	 * are always appended to list. The top comment is used only while pagina is 1 and goes in
	 * first. The adapter is rebuilt and set again after every page, and the pull header gets a new
	 * refresh time.
	 */
	private void getCommentsResponse(String jsonResponse){
		try {
			JSONObject objJSON = new JSONObject(jsonResponse);
			this.setMoreReviews(objJSON);
			JSONArray firstResp = new JSONArray(this.getArrayComments(objJSON));
			JSONObject topResp = this.getJSONTopComments(objJSON);
			
			if((topResp != null)&&(pagina == 1)){
				topComment = new RowCommentItem
					(this.getID(topResp), this.getUser(topResp), this.getComment(topResp), this.setLocalTime(this.getTime(topResp)), 
					 this.getFacebookIDUser(topResp), this.getUserVote(topResp),this.getUsersCommentLikes(topResp),this.getUsersCommentDislikes(topResp), 
					 this.getUserFlagged(topResp),this.getUserIcon(topResp), this.getInConversation(topResp), this.getIDUser(topResp), this.getIsModeratorUser(topResp));
				topComments = true;
			}
				
			// When a page brings no comments and no top comment is pending, a "no comments" toast
			// naming the attraction is shown and the empty view is set.
			if((firstResp.length() > 0)|(topComment != null)){
				if((topComments)&&(pagina == 1)){
					if(list != null)list.addRowCommentItem(topComment);
					topComment = null;
				}
				for(int i = 0 ; i < firstResp.length(); i ++){
					if(list != null)list.addRowCommentItem
					(this.getID(firstResp.getJSONObject(i)), this.getUser(firstResp.getJSONObject(i)), this.getComment(firstResp.getJSONObject(i)), this.setLocalTime(this.getTime(firstResp.getJSONObject(i))), 
					  this.getFacebookIDUser(firstResp.getJSONObject(i)), this.getUserVote(firstResp.getJSONObject(i)), this.getUsersCommentLikes(firstResp.getJSONObject(i)),this.getUsersCommentDislikes(firstResp.getJSONObject(i)), 
					  this.getUserFlagged(firstResp.getJSONObject(i)), this.getUserIcon(firstResp.getJSONObject(i)), this.getInConversation(firstResp.getJSONObject(i)), this.getIDUser(firstResp.getJSONObject(i)), this.getIsModeratorUser(firstResp.getJSONObject(i)));
				}
				
				if(pTRlistView != null){
					
					rowCommentAdapter = new NewRowCommentPTRSwipeFragmentAdapter(this, this.getActivity(), list, topComments, this.idAttraction);
					this.pTRlistView.setAdapter(rowCommentAdapter);
					long currentTime = System.currentTimeMillis();
					pTRLabel = DateUtils.formatDateTime(getSherlockActivity(),
							currentTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					this.pTRlistView.onRefreshComplete(pTRLabel);
				}
				
			}else{
				if(this.getActivity() != null) Toast.makeText(this.getActivity(), String.format(getResources().getString(R.string.no_comments), this.titleAtrac), Toast.LENGTH_LONG).show();
				if(this.pTRlistView != null){
					this.pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
					this.pTRlistView.onRefreshComplete();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if(this.getActivity() != null)Toast.makeText(this.getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
			if(this.pTRlistView != null){
				this.pTRlistView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
				this.pTRlistView.onRefreshComplete();
			}
		}
		
		this.setProgressBarGone();
		if(this.pBar!=null)
			this.pBar.setVisibility(View.GONE);
	}
	
	/**
	 * The request thread reads the maxComments and pagina fields, not these arguments; both
	 * indicators are shown until the reply.
	 */
	private void getFirstComments(int numberOfComments, int page){
		this.setProgressBarVisible();
		if(this.pBar!=null)this.pBar.setVisibility(View.VISIBLE);
		this.initCommentsThread();
	}
	
	private void initCommentsThread(){
		if(this.getPreferences().getStatus()){
			final Thread t = new Thread(this.wsComments);
			this.firstPageLoading = true;
			t.start();
		}else{
			this.getPreferences().messageError();
			this.setProgressBarGone();
			if(this.pBar != null)this.pBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A present, non-null "next" key means the server has another page.
	 */
	private void setMoreReviews(JSONObject objJSON){
		this.isMoreReviews = (objJSON.isNull("next")) ? false : true;
	}
	
	private String getID(JSONObject obj){
		String s = null;
		try {
			s = (!obj.isNull("id")) ? obj.getString("id") : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s; 
	}
	
	/**
	 * Prefers facebookName, then twitterName; a missing appUser object or both names null gives
	 * "No User".
	 */
	private String getUser(JSONObject obj){
		try {
			if(!obj.getJSONObject("appUser").isNull("facebookName")) return obj.getJSONObject("appUser").getString("facebookName");
			if(!obj.getJSONObject("appUser").isNull("twitterName")) return obj.getJSONObject("appUser").getString("twitterName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "No User";
	}
	
	private String getIDUser(JSONObject obj){
		String s = null;
		try {
			if(!obj.getJSONObject("appUser").isNull("id")) s = obj.getJSONObject("appUser").getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s; 
	}
	
	/**
	 * A null text shows "No Text" and a JSON error shows "Text Error", so a row always has display
	 * text.
	 */
	private String getComment(JSONObject obj){
		String s = "";
		try {
			s = (!obj.isNull("text")) ? obj.getString("text") : "No Text";
		} catch (JSONException e) {
			s = "Text Error"; e.printStackTrace();
		}
		return s;
	}
	
	private String getTime(JSONObject obj){
		String s = "";
		try {
			s = (!obj.isNull("time")) ? obj.getString("time") : "No time";
		} catch (JSONException e) {
			s = "Time Error"; e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Not logged in opens the login dialog. Otherwise a second tap sends the neutral vote and a
	 * first tap sends a like. The flag is set from the server state fetched after a successful vote.
	 */
	private void onLikeClick() {
		if ((this.accessToken == null)&&(this.accessTokenTwitter == null || this.accessTokenTwitterSecret == null))showLoginDialog();
		else{

				if(likePressed) postVote(NEUTRAL_VOTE);
				else postVote(POSITIVE_VOTE);
				
		}
	}
	
	/**
	 * Mirrors onLikeClick with the negative vote and its own flag.
	 */
	private void onDislikeClick() {
		if ((this.accessToken == null)&&(this.accessTokenTwitter == null || this.accessTokenTwitterSecret == null)) showLoginDialog();
		else{
					if(dislikePressed) postVote(NEUTRAL_VOTE);
					else postVote(NEGATIVE_VOTE);
		}
	}
	
	/**
	 * The hand-built JSON is parsed and serialized again, so a body that is not valid JSON throws
	 * and nothing is sent; nothing is sent either when prefs is null.
	 */
	private void postVote(final String vote){
		this.setProgressBarVisible();
		String formatComment;
		try {
			if(prefs != null){
				formatComment = this.createJSONVote(accessToken, accessTokenTwitter, accessTokenTwitterSecret, this.idAttraction, vote, prefs.getShareFacebookMessage(), prefs.getShareTwitterMessage());
				JSONObject json = new JSONObject(formatComment);
				this.likeJSON = json.toString();
				this.initSendLikeThread();
			}
		} catch (final JSONException ex) {
			ex.printStackTrace();
		} 
	}
	
	private void initSendLikeThread(){
		if(this.getPreferences().getStatus()){
			final Thread t = new Thread(this.wsSendLike);
			t.start();
		}else{
			this.getPreferences().messageError();
			this.setProgressBarGone();
		}
	}
	
	/**
	 * A successful vote shows a toast and fetches the counts and button state again through
	 * getTextLikes.
	 */
	private void setSendLikeResponse(String resp){
		this.setProgressBarGone();
		if(resp == null) {
			if(this.getActivity() != null)Toast.makeText(this.getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
		}else if(!this.isLIGError(resp)){
			if(this.getActivity() != null)Toast.makeText(this.getActivity(), R.string.send_vote, Toast.LENGTH_LONG).show();
			this.getTextLikes(linRoot);
		}
	}
	
	/**
	 * Returns true unless the reply parses and has no error.message. {"error":{"message":"X"}}
	 * shows X and returns true; {"error":{}} returns false, because a missing message counts as no
	 * error.
	 */
	private boolean isLIGError(String resp){
		boolean r = true;
		try {
			JSONObject response = new JSONObject(resp);
			String messageError = this.getError(response);
			if(messageError != null) {
				if(this.getActivity() != null)Toast.makeText(this.getActivity(), messageError, Toast.LENGTH_LONG).show();
			}else{
				r = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(this.getActivity() != null)Toast.makeText(this.getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
		}
		return r;
	}
	
	private String getError(JSONObject obj){
		try {
			if(!obj.isNull("error")){
				return (!obj.getJSONObject("error").isNull("message")) ? obj.getJSONObject("error").getString("message") : null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void initSendCommentThread(){
		if(this.getPreferences().getStatus()){
			final Thread t = new Thread(this.wsSendComment);
			t.start();
		}else{
			this.getPreferences().messageError();
			this.setProgressBarGone();
			if(sendText != null) sendText.setEnabled(true);
		}
	}

	/**
	 * A null reply or an error re-enables the send button. On success the box is cleared, and the
	 * returned comment is inserted when the reply carries an "id".
	 */
	private void setSendCommentResponse(String resp){
		if(resp == null) {
			if(this.getActivity() != null)Toast.makeText(this.getActivity(), R.string.comment_error, Toast.LENGTH_LONG).show();
			this.setProgressBarGone();
			if(sendText != null) sendText.setEnabled(true);
		}else if(!this.isLIGError(resp)){
			if(this.getActivity() != null)Toast.makeText(this.getActivity(), R.string.comment_posted, Toast.LENGTH_LONG).show();
			this.resetEditText();
			this.setProgressBarGone();
			if(resp != null){
				try {
					JSONObject objRes = new JSONObject(resp);
					String idComment = this.getID(objRes);
					if(idComment != null) addCommentToList(objRes, idComment);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			this.setProgressBarGone();
			if(sendText != null) sendText.setEnabled(true);
		}
	}
	
	/**
	 * Inserts the new comment right after the top comment, if there is one. It refreshes an
	 * existing adapter, or builds one when none has been set yet.
	 */
	private void addCommentToList(JSONObject objResp, String id){
		if(list != null){
			
			// the new comment goes right after the top comment, if there is one
			int position = 0;
			if(topComments) position = 1;
			
			list.addRowCommentItem(position, id, this.getUser(objResp), this.getComment(objResp), this.setLocalTime(this.getTime(objResp)), 
									this.getFacebookIDUser(objResp), this.getUserVote(objResp), 
									this.getUsersCommentLikes(objResp),  this.getUsersCommentDislikes(objResp), 
									this.getUserFlagged(objResp),this.getUserIcon(objResp));
			if(this.rowCommentAdapter != null){
				this.rowCommentAdapter.notifyDataSetChanged();
			}else{
				this.rowCommentAdapter = new NewRowCommentPTRSwipeFragmentAdapter(this, this.getActivity(), list, topComments, this.idAttraction);
				if(pTRlistView != null)pTRlistView.setAdapter(this.rowCommentAdapter);
			}
			
		}
	}
	
	/**
	 * Builds the request by string concatenation. The Facebook fields appear only with a token,
	 * and the Twitter fields only when both values are present. Only the comment text is escaped,
	 * by getCommentText; tokens, language and time go in as given. The appUser object always ends
	 * with fkAttraction, so its trailing ", " is always followed by a key.
	 */
	private String createJSONComment(String accessToken, String oAuthToken, String oAuthSecret, int id, String idioma, String texto, String hora, boolean shareWithFacebook, boolean shareWithTwitter){
		String formatComment = "{\"appUser\":{";
		if(accessToken != null){
			formatComment += "\"facebookAccessToken\":\""+accessToken+"\", ";
			formatComment += "\"facebookShare\":"+shareWithFacebook+", ";
		}
		if((oAuthToken != null)&&(oAuthSecret != null)){
			formatComment += "\"twitterOAuthToken\":\""+oAuthToken+"\", ";
			formatComment += "\"twitterOAuthTokenSecret\":\""+oAuthSecret+"\", ";
			formatComment += "\"twitterShare\":"+shareWithTwitter+", ";
		}
		formatComment += "\"udid\":\""+Utils.getUniqueCode()+"\", ";
		formatComment += "\"device\":\"android\", \"appVersion\":\""+Utils.getVersionCode(this.getActivity())+"\", ";
		formatComment += "\"fkAttraction\":"+id+"}";
		formatComment += ","+"\"attraction\":";
		formatComment += "{\"id\":"+id+"}";
		formatComment += ","+"\"language\":";
		formatComment += "{\"designator\":\""+idioma+"\"}";
		formatComment += ","+"\"text\":\""+texto+"\"";
		formatComment += ","+"\"time\":\""+hora+"\"";
		formatComment += "}";
		return formatComment;
	}
	
	/**
	 * Same appUser block as createJSONComment, but the vote is appended unquoted, so "-1" becomes
	 * the JSON number -1.
	 */
	private String createJSONVote(String accessToken, String oAuthToken, String oAuthSecret, int id, String vote, boolean shareWithFacebook, boolean shareWithTwitter){
		String formatComment = "{\"appUser\":{";
		if(accessToken != null){
			formatComment += "\"facebookAccessToken\":\""+accessToken+"\", ";
			formatComment += "\"facebookShare\":"+shareWithFacebook+", ";
		}
		if((oAuthToken != null)&&(oAuthSecret != null)){
			formatComment += "\"twitterOAuthToken\":\""+oAuthToken+"\", ";
			formatComment += "\"twitterOAuthTokenSecret\":\""+oAuthSecret+"\", ";
			formatComment += "\"twitterShare\":"+shareWithTwitter+", ";
		}
		formatComment += "\"udid\":\""+Utils.getUniqueCode()+"\", ";
		formatComment += "\"device\":\"android\", \"appVersion\":\""+Utils.getVersionCode(this.getActivity())+"\", ";
		formatComment += "\"fkAttraction\":"+id+"}";
		formatComment += ","+"\"attraction\":";
		formatComment += "{\"id\":"+id+"}";
		formatComment += ","+"\"vote\":"+vote;
		formatComment += "}";
		return formatComment;
	}

	/**
	 * Each of the readers below returns a default (null, false or 0) when the key is missing or
	 * null, or when appUser is absent.
	 */
	private String getFacebookIDUser(JSONObject obj){
		String s = null;
		try {
			if(!obj.getJSONObject("appUser").isNull("facebookId")) s = obj.getJSONObject("appUser").getString("facebookId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s; 
	}
	
	private String getUserIcon(JSONObject obj){
		String s = null;
		try {
			if(!obj.getJSONObject("appUser").isNull("photoUrl")) s = obj.getJSONObject("appUser").getString("photoUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s; 
	}
	
	private boolean getUserFlagged(JSONObject obj){
		boolean flag = false;
		try {
			if(!obj.isNull("flagged")) flag = obj.getBoolean("flagged");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flag; 
	}
	
	private int getUsersCommentLikes(JSONObject obj){
		int s = 0;
		try {
			if(!obj.isNull("likes")) s = obj.getInt("likes");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s; 
	}
	
	private int getUsersCommentDislikes(JSONObject obj){
		int s = 0;
		try {
			if(!obj.isNull("dislikes")) s = obj.getInt("dislikes");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s; 
	}

	/**
	 * Returns null when the comment carries no vote.
	 */
	public String getUserVote(JSONObject obj){
		String s = null;
		try {
			if(!obj.isNull("vote")) s = obj.getString("vote");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s; 
	}
	
	private boolean getInConversation(JSONObject obj){
		boolean flag = false;
		try {
			if(!obj.isNull("inConversation")) flag = obj.getBoolean("inConversation");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flag; 
	}
	
	private boolean getIsModeratorUser(JSONObject obj){
		boolean b = false;
		try {
			if(!obj.getJSONObject("appUser").isNull("moderator")) b = obj.getJSONObject("appUser").getBoolean("moderator");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return b; 
	}

	@Override
	public void onShowedFragment() {
		this.show(this.linRoot);
	}
	
	/**
	 * The like and dislike listeners simply forward the click to the fragment's handlers.
	 */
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
	
	public class SendCommentListener implements View.OnClickListener{

		/**
		 * The progress indicator is shown first. Every exit path hides it except a started send,
		 * which leaves it and the disabled button until the reply arrives.
		 */
		public void onClick(View arg0) {
			setProgressBarVisible();
			try {
				if(!isCommentEmpty()){
					if ((accessToken == null)&&(accessTokenTwitter == null || accessTokenTwitterSecret == null))
					{
						showLoginDialog();
						setProgressBarGone();
					}
					else
					{
						Time time = new Time();
						time.setToNow();
						
						// the comment time is sent in UTC
						String localTime = (String)DateFormat.format("MM/dd/yyyy kk:mm:ss", time.toMillis(true));
						
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.getDefault());
						sdf.setTimeZone(TimeZone.getDefault());
						Date myDate = sdf.parse(localTime);
						
						sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.US);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						String localTimeUTC = sdf.format(myDate);
						
						String formatComment = createJSONComment(accessToken, accessTokenTwitter, accessTokenTwitterSecret, idAttraction, lang, getCommentText(), localTimeUTC,getPreferences().getShareFacebookMessage(), getPreferences().getShareTwitterMessage());
						JSONObject comment = new JSONObject(formatComment);
						commentJSON = comment.toString();
						
						arg0.setEnabled(false);
						initSendCommentThread();
					}
				}else{
					if(getActivity() != null)Toast.makeText(getActivity(), R.string.coments_empty, Toast.LENGTH_LONG).show();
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
		
	/*Task for loading more comments*/
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
			if(pBar!=null)pBar.setVisibility(View.VISIBLE);
		}

		@Override
	   	protected String doInBackground(Void... params) {
			
			String s = null;
			
			// pagina is raised on the worker thread before the request, so the request asks for
			// the next page.
			pagina++;
			
			 // Returns null when there are no more pages, when cancelled, or when the request
			 // throws; onPostExecute treats null as "no more comments".
			 if(isMoreReviews&!isCancelled()){
				s = "[]";
				try {
					if(prefs != null){
						s = WSHttp.getComments(prefs.getIdGuide(), prefs.getDefaultLanguage(), idAttraction, String.valueOf(maxComments), String.valueOf(pagina), accessToken, accessTokenTwitter, accessTokenTwitterSecret);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					s = null;
				} catch (IOException e) {
					e.printStackTrace();
					s = null;
				}
			}
			return s;
		}
		 	

	   	@Override
		protected void onPostExecute(String error) {
	   		if(!this.isCancelled()){
   	   			if(error == null){
   	   				if(getActivity() != null) Toast.makeText(getActivity(), R.string.no_more_comments, Toast.LENGTH_LONG).show();
   	   				// Nothing was fetched, so the page number goes back to the last page actually
   	   				// shown.
   	   				pagina--;
   	   			}else{
   	   				getCommentsResponse(error);
   	   			}
   	   	   
   	   			setProgressBarGone();
   	   			if(pBar!=null)pBar.setVisibility(View.GONE);
   	   			if(pTRlistView != null){
   	   				pTRlistView.onRefreshComplete();
   	   				// Example: after page 2 loads, lastLoaded 21 minus (2 - 1) * 20 is 1, so the
   	   				// list scrolls to row 20, the old end of the list.
   	   				if(error != null && (lastLoaded - ((pagina-1)*MORE_COMMENTS)) > 0)
   	   					pTRlistView.setSelection((pagina-1)*MORE_COMMENTS);
   	   			}
   	   			super.onPostExecute(error);
   	   			loader = null;
   	   		}
	   	}

	   	@Override
		protected void onCancelled() {
	   		if(pTRlistView != null)pTRlistView.onRefreshComplete();
   			setProgressBarGone();
   			if(pBar!=null)pBar.setVisibility(View.GONE);
	   	}
	}
	
	/**
	 * isShown is also false when an ancestor view is hidden; in that case the bar is made visible.
	 */
	public void toogleWriteCommentBar()
	{
		if(this.writeCommentBar != null){
			if(this.writeCommentBar.isShown()) this.writeCommentBar.setVisibility(View.GONE);
			else this.writeCommentBar.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void onDestroy(){
		super.onDestroy();
		this.cleanCommentsFragment();
	}
	
		/**
		 * Drops views, tokens, payloads and data; cancels a running page load; and nulls the
		 * handler so late replies from worker threads are discarded. Later calls to getPreferences
		 * create prefs again.
		 */
		public void cleanCommentsFragment(){
			this.prefs = null;
			this.linRoot = null;
			this.writeCommentBar = null;
			this.buttonLike = null;
			this.buttonDislike = null;
			this.sendText = null;
			this.text = null;
			if(this.dialogLogin != null){
				this.dialogLogin.dismiss();
				this.dialogLogin = null;
			}
			
			if(this.pTRlistView != null){
				this.pTRlistView.cleanAdapter();
				this.pTRlistView = null;
			}
			
			this.tvLikes = null;
			this.tvDislikes = null;
			this.lang = null;
			this.titleAtrac = null;
			
			if(this.loader != null){
				this.loader.cancel(true);
				this.loader = null;
			} 
			
			if(this.handler != null){
				this.handler.removeCallbacks(wsLikes);
				this.handler.removeCallbacks(wsComments);
				this.handler.removeCallbacks(wsSendComment);
				this.handler.removeCallbacks(wsSendLike);
				this.handler = null;
			} 
			this.accessToken = null;
			this.accessTokenTwitter = null;
			this.accessTokenTwitterSecret = null;
			this.commentJSON = null;
			this.likeJSON = null;
			
			if(this.rowCommentAdapter != null){
				this.rowCommentAdapter.cleanAdapter();
				this.rowCommentAdapter = null;
			} 
			
			if(this.list != null){
				this.list.cleanRowCommentList();
				this.list = null;
			} 
			
			if(this.topComment != null){
				this.topComment.clearItem();
				this.topComment = null;
			} 
			
			if(this.loader != null){
				this.loader.cancel(true);
				this.loader = null;
			} 
			
			this.textCount = null;
			this.textEditorWatcher = null;
		}
		
		/**
		 * Drives the action bar's indeterminate progress; the null check covers replies that
		 * arrive after the fragment has left its activity.
		 */
		public void setProgressBarVisible(){
			if(this.getSherlockActivity() != null)this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}

		public void setProgressBarGone(){
			if(this.getSherlockActivity() != null)this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
		
	@Override
	public void onResume(){
		super.onResume();
		this.show(this.linRoot);
	}
	
	public PTRSwipeListView getpTRlistView() {
		return pTRlistView;
	}

	public void setpTRlistView(PTRSwipeListView pTRlistView) {
		this.pTRlistView = pTRlistView;
	}
	
	/**
	 * Creates prefs again on demand, for example after cleanCommentsFragment has nulled it.
	 */
	private Preferences getPreferences(){
		if(this.prefs == null) this.prefs = Preferences.getInstance(this.getActivity());
		return this.prefs;
	}
	

	/**
	 * Removes the row at that list position, refreshes the adapter and closes any swiped-open
	 * rows.
	 */
	public void removeCommentRowIfFlagged(int position)
	{
		if((this.list != null) && (this.rowCommentAdapter != null)){
			
			this.list.removeCommentAtPosition(position);
			// Row 0 is the top comment while there is one; without it new comments go first.
			if(position == 0) this.topComments = false;
			this.rowCommentAdapter.notifyDataSetChanged();
			
			if(this.pTRlistView != null)this.pTRlistView.closeOpenedItems();
			
		}
	}
	}
