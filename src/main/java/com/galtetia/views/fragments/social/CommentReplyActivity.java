/*
 * Shows one comment with its replies in a swipeable list, and lets a user signed in through
 * Facebook or Twitter post a reply to it. onCreate reads the comment from the intent extras, and
 * initData wires the views, a main-thread Handler, the login dialog and the ads; onResume and
 * onShowedFragment refresh the social tokens. A tap on send builds a JSON body from the tokens and
 * the escaped text into commentJSON, and a worker thread runs wsSendComment with it. The result
 * returns to the handler as a Message whose arg1 is a request code, and a successful reply becomes
 * a new row. cleanCommentsFragment in onDestroy nulls the shared fields, so background code checks
 * handler before posting.
 */
package com.galtetia.views.fragments.social;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.android.FacebookInstance;
import com.facebook.android.LoginButton;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.ads.AdView;
import com.galtetia.adapters.NewRowReplyCommentFragmentAdapter;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.model.RowCommentList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.IShowedFragment;
import com.galtetia.webservices.WSHttp;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;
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
 * Implements IShowedFragment so a host can call onShowedFragment, which repeats the token refresh
 * that onResume does.
 */
public class CommentReplyActivity extends SherlockFragmentActivity implements IShowedFragment{
	
	public static final String POSITIVE_VOTE = "1";
	public static final String NEGATIVE_VOTE = "-1";
	public static final String NEUTRAL_VOTE = "0";
	public static final String FLAG_COMMENT = "true";
	public static final String NULL = "null";
	
	/**
	 * Request codes carried in Message.arg1 from the runnables to the handler; the handler's
	 * switch acts only on SEND_COMMENT, so messages with the other codes arrive and have no
	 * effect.
	 */
	private static final int GET_TEXT_LIKES = 0;
	private static final int GET_COMMENTS = 1;
	private static final int SEND_LIKE = 2;
	private static final int SEND_COMMENT = 3;
	
	/**
	 * Filled from the intent extras in onCreate; with no extras the ints stay 0 and the strings
	 * stay null.
	 */
	private int idAttraction;
	private int idComment;
	private String idUser;
	private String userName;
	
	private String commentName;
	private String commentIcon;
	private String commentText;
	private int commentLikes;
	private int commentDislikes;
	private String commentTime;
	
	private Dialog dialogLogin;
	/**
	 * Set by refreshSocialNetworksTokens. A reply may be sent when accessToken is set or when both
	 * Twitter values are set; otherwise the send listener opens the login dialog.
	 */
	private String accessToken;
	private String accessTokenTwitter;
	private String accessTokenTwitterSecret;
	/**
	 * Written on the main thread by SendCommentListener before the thread running wsSendComment is
	 * started, then read by that thread.
	 */
	private String commentJSON;
    private String likeJSON;
	private Preferences prefs;
	
	private LinearLayout linRoot;
	private LinearLayout writeCommentBar;
	private EditText text;
	private String lang;
	private ImageButton sendText;
	
	/**
	 * Created in initData on the main thread, so handleMessage runs there and may touch views;
	 * cleanCommentsFragment sets it to null, which is why each runnable checks it before posting.
	 */
	private Handler handler;
	/**
	 * The older-page task in flight; onPostExecute sets it back to null and cleanCommentsFragment
	 * cancels it.
	 */
	private GetDataTask loader = null;
	
	/**
	 * Rows backing the adapter: showCommentToReply adds the replied comment first, then
	 * getCommentsResponse and addCommentToList append to it.
	 */
	private RowCommentList list;
    private SwipeListView listView;
    
	private NewRowReplyCommentFragmentAdapter rowCommentAdapter;
	
	private ProgressBar pBar;
	
	private TextWatcher textEditorWatcher;
	/**
	 * Position, removed count and added count of the latest edit, saved by beforeTextChanged and
	 * read by afterTextChanged to undo changes to the prefix.
	 */
	private int mStart;
	private int mCount;
	private int mAfter;
    /**
     * Bundle key under which every runnable stores its raw response text.
     */
    private final String TAG_JSON = "json";
	private TextView textCount;
	private int idProfile;
    /**
     * When true, finish() sets result code 10 for the activity that started this one.
     */
    public boolean finishParent = false;
    
	/**
	 * Paging state taken from the "prev" field of a conversation response; GetDataTask requests
	 * previousReview only while isMoreReviews is true.
	 */
	private String previousReview;
	private boolean isMoreReviews;
	private boolean isUserModerator;
	
	/**
	 * Fetches attraction information, without credentials when there is no Facebook token and the
	 * Twitter pair is incomplete, and with all three tokens otherwise. On an I/O failure resp
	 * keeps "{}", so the message still carries parsable JSON text.
	 */
	private Runnable wsLikes = new Runnable() {
     	public void run() {
    	    String resp = "{}";
    	    Message msg = new Message();
    	    Bundle datos = new Bundle();
    	    try{
    	    	if(accessToken==null && (accessTokenTwitter==null || accessTokenTwitterSecret==null)){
    	    		resp = WSHttp.getInfoAttraction(idAttraction);
    	    	}else{
    	    		resp = WSHttp.getInfoAttraction(idAttraction, accessToken, accessTokenTwitter, accessTokenTwitterSecret);
    	    	}
    	    } catch (UnsupportedEncodingException e) {
    	        e.printStackTrace();
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    }
    	    msg.arg1 = GET_TEXT_LIKES;
    	    datos.putString(TAG_JSON, resp);
    	    msg.setData(datos); 
    	    if(handler!=null){
            	handler.sendMessage(msg);
        	}
    	}
    };
    
    /**
     * Requests the replies of idComment with the guide id and language read from prefs, which
     * cleanCommentsFragment sets to null; a failed request leaves "[]".
     */
    private Runnable wsComments = new Runnable() {
    	public void run() {
    		String resp = "[]";
    		Message msg = new Message();
    		Bundle datos = new Bundle();
    	    try{
    	        resp = WSHttp.getCommentsConversation(prefs.getIdGuide(), prefs.getDefaultLanguage(), idAttraction, accessToken, accessTokenTwitter, accessTokenTwitterSecret, idComment);
    	    } catch (UnsupportedEncodingException e) {
    	        e.printStackTrace();
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    }
    	    msg.arg1 = GET_COMMENTS;
    	    datos.putString(TAG_JSON, resp);
    	    msg.setData(datos); 
    	    if(handler!=null){
            	handler.sendMessage(msg);
        	}
    	}
    };
    
    /**
     * Posts likeJSON as a vote and passes on the raw response, or "" when the request throws.
     */
    private Runnable wsSendLike = new Runnable() {
        public void run() {
            String resp = "";
            Message msg = new Message();
            Bundle datos = new Bundle();
            try{
                resp = WSHttp.sendVote(likeJSON);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            msg.arg1 = SEND_LIKE;
            datos.putString(TAG_JSON, resp);
            msg.setData(datos); 
            if(handler!=null){
                handler.sendMessage(msg);
            }
        }
    };
    
    private Runnable wsSendComment = new Runnable() {
    	public void run() {
    		Message msgVotos = new Message();
            Bundle datosRecibidos = new Bundle();
            String jsonResponse = "";
            
            try{
                jsonResponse = WSHttp.replyComments(commentJSON, idComment);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // arg2 = 1 marks a thrown request; when accessToken is null the handler relies on
                // it, because an empty jsonResponse alone does not tell a failure apart.
                msgVotos.arg2 = 1;
            } catch (IOException e) {
                e.printStackTrace();
                msgVotos.arg2 = 1;
            }
            
            msgVotos.arg1 = SEND_COMMENT;
            datosRecibidos.putString(TAG_JSON, jsonResponse);
            msgVotos.setData(datosRecibidos); 
            
            // handler is read once into h, so the null check and sendMessage use the same
            // reference even if cleanCommentsFragment clears the field on the main thread in
            // between.
            final Handler h = handler;
            if(h!=null){
                h.sendMessage(msgVotos);
            }
    	}
    };

    public boolean isNoShowMenu() {
        return noShowMenu;
    }

    public void setNoShowMenu(boolean noShowMenu) {
        this.noShowMenu = noShowMenu;
    }

    /**
     * Defaults to true; onPrepareOptionsMenu reads it to decide whether to hide the slider_options
     * item.
     */
    private boolean noShowMenu = true;

    /**
     * Loads an older page of the conversation. doInBackground calls getCommentsConversation with
     * previousReview only when isMoreReviews is set and returns null otherwise; onPostExecute
     * skips parsing on null but still hides the progress and scrolls.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            setProgressBarVisible();
            if(pBar!=null) pBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(Void... params) {
            String jsonResponse = null;
            
            if (isMoreReviews) {
                try {
                	jsonResponse = WSHttp.getCommentsConversation(previousReview);
                } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                } catch (IOException e) {
                        e.printStackTrace();
                }
            }
                
            return jsonResponse;
        }
        
        @Override 
        protected void onPostExecute(String error) {
        	// A cancelled task skips all view updates; cleanCommentsFragment cancels loader before
        	// it clears list and listView.
        	if (!isCancelled()) {
	            if(error!=null){
	                // The parameter is the response text from doInBackground; getCommentsResponse
	                // appends its rows and hides the progress bar itself.
	                getCommentsResponse(error);
	            }
	            
	            setProgressBarGone();
	            if(pBar!=null) pBar.setVisibility(View.GONE);
	            // Scrolls to the last row, list.getCount()-1; with three rows that is position 2.
	            if(listView!=null) listView.setSelection(list.getCount()-1);
	            
	            super.onPostExecute(error);
	            // Clearing loader lets a new task be assigned later, and keeps
	            // cleanCommentsFragment from cancelling a finished task.
	            loader = null;
        	}
        }
        
        @Override
        protected void onCancelled() {
            setProgressBarGone();
            if(pBar!=null) pBar.setVisibility(View.GONE);
        }
    }
    
    public static CommentReplyActivity newInstance(int idAttraction, String titleAtrac, int idComment) {
        CommentReplyActivity f = new CommentReplyActivity();
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // setTheme comes before super.onCreate and setContentView so that the Sherlock theme
        // applies to the window and to the inflated views.
        setTheme(R.style.Theme_Sherlock);
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            idAttraction = bundle.getInt("idAttraction");
            idComment = bundle.getInt("idComment");
            idUser = bundle.getString("idUser");
            commentName = bundle.getString("commentName");
            commentIcon = bundle.getString("commentIcon");
            commentText = bundle.getString("commentText");
            commentLikes = bundle.getInt("commentLikes");
            commentDislikes= bundle.getInt("commentDislikes");
            commentTime = bundle.getString("commentTime");
            // idProfile defaults to 0 and isUserModerator to false when missing; idProfile goes to
            // every adapter built here and isUserModerator to row 0.
            idProfile = bundle.getInt("idProfile", 0);
            isUserModerator=bundle.getBoolean("isUserModerator", false);
        }
        // The layout must be set before initData, which finds every view under linRoot.
        setContentView(com.galtetia.makeapp.R.layout.new_conversation_fragment);
        linRoot = (LinearLayout) findViewById(com.galtetia.makeapp.R.id.comments_detail2_root);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        setTitle(com.galtetia.makeapp.R.string.conversation);
        initData(linRoot);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The Up button goes through finish(), so finishParent still sets result 10.
                finish();
                break;
            }
            default:{
                itemSelected = super.onOptionsItemSelected(item);
            }
        }
        return itemSelected;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
        // The menu is emptied on every prepare, so this activity shows no option items.
        menu.clear();
        if(noShowMenu && menu.findItem(com.galtetia.makeapp.R.id.slider_options)!=null){
        	menu.findItem(com.galtetia.makeapp.R.id.slider_options).setVisible(false);
        }
        
        //returns true to allow the menu to be displayed
        return true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Order matters here: prefs is set first because the handler, lang, the login dialog and the
	 * ads read it; setButtonSendListener binds text before setTextCounterListener attaches the
	 * watcher to it; setListListener finds listView before showCommentToReply, which sets an
	 * adapter only when listView is non-null.
	 */
	private void initData(LinearLayout linRoot){
		prefs = Preferences.getInstance(this);
		pBar = (ProgressBar) linRoot.findViewById(com.galtetia.makeapp.R.id.comments_progress);
		list = new RowCommentList();
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Bundle datosRecibidos = msg.getData(); 
	   			switch (msg.arg1) {
	   				case SEND_COMMENT:
	   					if(accessToken!=null){
	   						// Only the Facebook path is checked. A Twitter-only post (accessToken
	   						// null) goes to setSendCommentResponse unless the request threw.
	   						int errorCode = Utils.checkIsFacebookSessionValid(datosRecibidos.getString(TAG_JSON));
	   						// -1 is taken as a valid session, and the response is handled as a
	   						// posted comment.
	   						if(errorCode == -1){
	   							setSendCommentResponse(datosRecibidos.getString(TAG_JSON));	
	   						}else if(errorCode == 10000){
	   							// This branch logs out of Facebook, clears the app user id,
	   							// reloads the tokens and reopens the login dialog, then re-enables
	   							// send so the reply can be sent again after signing in.
	   							FacebookInstance.getInstance(CommentReplyActivity.this).logoutFacebook();
	   							if(prefs==null){
	   								prefs = Preferences.getInstance(CommentReplyActivity.this);
	   							}
	   							prefs.setAppUserId(null);
	   							refreshSocialNetworksTokens();
	   							showLoginDialog();
	   							Toast.makeText(CommentReplyActivity.this, com.galtetia.makeapp.R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
	   							setProgressBarGone();
								if(pBar!=null) pBar.setVisibility(View.GONE);
								if(sendText!=null) sendText.setEnabled(true);
	   						}else{
	   							Toast.makeText(CommentReplyActivity.this, com.galtetia.makeapp.R.string.notification_list_error, Toast.LENGTH_LONG).show();
	   							setProgressBarGone();
								if(pBar!=null) pBar.setVisibility(View.GONE);
								if(sendText!=null) sendText.setEnabled(true);
	   						}
	   					}else if(msg.arg2 == 1){
	   						// Reached only when accessToken is null and wsSendComment caught an
	   						// exception.
	   						Toast.makeText(CommentReplyActivity.this, com.galtetia.makeapp.R.string.notification_list_error, Toast.LENGTH_LONG).show();
	   						setProgressBarGone();
							if(pBar!=null) pBar.setVisibility(View.GONE);
							if(sendText!=null) sendText.setEnabled(true);
	   					}else{
	   						setSendCommentResponse(datosRecibidos.getString(TAG_JSON));	
	   					}
						
						removeCallbacks(wsSendComment);
	   					break;
	   			};
			}
		};
		
		lang = prefs.getDefaultLanguage();
		
		setButtonSendListener(linRoot);
		setTextCounterListener(linRoot);
		setListListener(linRoot);
		initLoginDialog();

		writeCommentBar = (LinearLayout) linRoot.findViewById(com.galtetia.makeapp.R.id.search_bar_layout_comments_activity);
		
		showCommentToReply();
		
		loadBackground(com.galtetia.makeapp.R.id.comments_detail2_root);
		
		prepareAds();
	}
	
	/**
	 * Reloads the tokens and closes the login dialog; this runs on every resume, so a login
	 * finished in another screen is picked up when the user comes back.
	 */
	private void show(LinearLayout linRoot){
		refreshSocialNetworksTokens();
		
		hideLoginDialog();
	}
	
	private void showCommentToReply(){
		// The replied comment becomes row 0, carrying the counts and icon passed in the extras.
		if(list!=null) list.insertRowCommentItem(Integer.toString(idComment), commentName, commentText, commentTime, commentLikes, commentDislikes, commentIcon, idUser, isUserModerator);
		if(listView!=null){
			rowCommentAdapter = new NewRowReplyCommentFragmentAdapter(this, this, list, idProfile);
	        listView.setAdapter(rowCommentAdapter);
		}
	}
	
	/**
	 * Takes accessToken from Facebook, then the Twitter pair from the authorized client, then the
	 * stored keys in prefs, which win whenever getTwitterAuthKey is non-null. When Twitter is not
	 * authorized and nothing is stored, the Twitter fields keep their earlier values, and an
	 * IllegalStateException leaves them the same way.
	 */
	public void refreshSocialNetworksTokens(){
		accessToken = FacebookInstance.getInstance(this).getAccessToken();
		try{
			if(TwitterInstance.getInstance(this).isAuthorized()){
				accessTokenTwitter = TwitterInstance.getInstance(this).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(this).getTwitter().getOAuthAccessToken().getTokenSecret();
			}
		}catch(TwitterException twitterException){
			twitterException.printStackTrace();
		} catch(IllegalStateException ignored){
			
		}
		
		if(prefs.getTwitterAuthKey()!=null){
			accessTokenTwitter = prefs.getTwitterAuthKey();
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
	
	private void setButtonSendListener(LinearLayout linRoot){
		CommentReplyActivity.SendCommentListener scl = new CommentReplyActivity.SendCommentListener();
		sendText = (ImageButton) linRoot.findViewById(com.galtetia.makeapp.R.id.send_comment_button);
		sendText.setOnClickListener(scl);
		// text is bound here and not in setTextCounterListener, which depends on it being set
		// first.
		text = (EditText) linRoot.findViewById(com.galtetia.makeapp.R.id.like_comment);
		
	}
	
	/**
	 * Escapes backslashes and double quotes so the text can sit inside the quoted "text" value
	 * built by createJSONComment; for example a"b\c becomes a\"b\\c.
	 */
	public String getCommentText(){
		String texto = text.getText().toString();
		
		// backslashes first, so the quote escapes below stay intact
		texto = texto.replace("\\", "\\\\");
		if(texto.contains("\"")){
			texto = texto.replace("\"", "\\\"");
		}
		
		return texto;
	}
	
	private void setTextCounterListener(LinearLayout linRoot) {
        textEditorWatcher = new TextWatcher() {
    
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                mStart = start;
                mCount = count;
                mAfter = after;
            }
    
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // With 240 characters the counter shows 10; past 250 it keeps showing its last
                // non-negative value.
                int charsRemaining = 250 - s.length();

                if (charsRemaining >= 0) {
                    textCount.setText(String.valueOf(charsRemaining));
                }
            }
    
            // Undoes edits that touch the leading "@name " prefix
            public void afterTextChanged(Editable s) {
                // Works from the positions saved in beforeTextChanged: the characters the edit
                // put in the prefix are removed and the prefix characters it removed are put
                // back. With prefix "@ana " (length 5), deleting index 2 turns "@ana x" into
                // "@aa x", and "n" is inserted at 2 again; clearing the whole box puts "@ana "
                // back; typed insertions inside the prefix (mCount 0, mAfter >= 1) are deleted.
                // Each of these edits fires the watcher again, and the startsWith check is what
                // stops that second pass.
                try {
                	// With no commentName, userName stays null, userName.length() throws, and the
                	// catch lets the edit stand.
                	if(mStart<userName.length() && !s.toString().startsWith(userName)){
                		s.replace(mStart, mStart + mAfter, userName.substring(mStart, Math.min(mStart + mCount, userName.length())));
                	}

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    
        };
        textCount = (TextView) linRoot.findViewById(com.galtetia.makeapp.R.id.count_comment_text);

        text.addTextChangedListener(textEditorWatcher);
        
        if(commentName != null && !commentName.isEmpty()){
        	// getUserName runs before append, so userName is already set when the watcher fires
        	// for this insertion; the new text starts with the prefix, so nothing is undone.
        	text.append(getUserName(commentName));
        }
    }
	
	/**
	 * Called after a successful post: hides the keyboard, empties the box, puts the prefix back
	 * and re-enables the send button.
	 */
	private void resetEditText() {
        if (text != null) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            
            text.setText("");
            if(userName!=null && !userName.isEmpty()) text.append(userName);
            if(sendText!=null) sendText.setEnabled(true);
        }
    }
	
	private void setListListener(LinearLayout linRoot){
		listView = (SwipeListView) linRoot.findViewById(com.galtetia.makeapp.R.id.like_list);
		
		// A layout without the list leaves listView null, and every later use checks for that.
		if(listView!=null){
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setVerticalScrollBarEnabled(false);
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener(){

				@Override
				public void onScroll(AbsListView view, int first, int visible, int total) {
				}
		
				@Override
				public void onScrollStateChanged(AbsListView view, int state) {
					if(listView!=null){
						switch (state) {
						// Open rows are closed and swiping is turned off while the finger drags the
						// list, and any other state turns swiping back on.
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							listView.closeOpenedItems();
				        	listView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);
							break;
						default:
							listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
							break;
						}
					}
				 }
			});
			
			listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			
			@Override
			public void onOpened(int position, boolean toRight) {
				if(listView!=null) listView.closeOpenedItems(position);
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
			}
		
			@Override
			public void onClickBackView(int position) {
			}
		
			// Removes the dismissed rows from list, then refreshes the adapter; when positions
			// come highest first, as with [5, 2], removing 5 first keeps index 2 pointing at the
			// same row.
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				if(list!=null && rowCommentAdapter!=null){
					for (int position : reverseSortedPositions) {
						list.removeCommentAtPosition(position);
					}
					
					rowCommentAdapter.notifyDataSetChanged();
					if(listView!=null) listView.closeOpenedItems();
				}
				
				}
			});
		}
	}
	
	/**
	 * Builds the cancellable login dialog and hands its Facebook and Twitter buttons, this
	 * activity and prefs to the shared FacebookInstance and TwitterInstance; prefs must already be
	 * set, as initData ensures.
	 */
	private void initLoginDialog(){
		dialogLogin = new Dialog(this);
		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLogin.setContentView(com.galtetia.makeapp.R.layout.customized_login_comment);
		dialogLogin.setCancelable(true);
		dialogLogin.setCanceledOnTouchOutside(true);
		
		TextView loginMessage = (TextView) dialogLogin.findViewById(com.galtetia.makeapp.R.id.facebook_or_twitter_login_message);
		loginMessage.setText(com.galtetia.makeapp.R.string.facebook_auth);
		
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
	
	public void resetMaxComments(){
		// Uses & so both null checks are evaluated; the outcome is the same as with &&.
		if(list!=null & listView!=null){
			list.resetRowCommentList();
			
			// Installing an adapter built on a null list clears the rows shown after the list
			// itself was reset.
			rowCommentAdapter = new NewRowReplyCommentFragmentAdapter(this, this, null, idProfile);
			listView.setAdapter(rowCommentAdapter);
		}
	}
	
	public boolean isCommentEmpty(){
		return ( text.getText().length()==0 || text.getText().toString().equals(userName));
	}
	
	/**
	 * Reads a "MM/dd/yyyy HH:mm:ss" timestamp as UTC, re-reads the parsed calendar's fields in the
	 * device time zone and returns a relative string; 23:30 UTC on a UTC+2 device gives 01:30 of
	 * the next day. Any parse failure, including the "No time" and "Time Error" placeholders from
	 * getTime, returns "Time Parse Error".
	 */
	public String setLocalTime(String timeStamp) {
        
        Time time = new Time();
        time.setToNow();
        
        Time after = new Time();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            sdf.parse(timeStamp);
            // The zone is switched after parsing so that the calendar fields read below are in
            // device local time.
            sdf.setTimeZone(TimeZone.getDefault());
            // Time.set takes second, minute, hour, day, month and year in that order;
            // Calendar.MONTH and Time.month both count from 0, so the month passes through
            // unchanged.
            after.set(sdf.getCalendar().get(Calendar.SECOND), sdf.getCalendar().get(Calendar.MINUTE), sdf.getCalendar().get(Calendar.HOUR_OF_DAY), sdf.getCalendar().get(Calendar.DAY_OF_MONTH), sdf.getCalendar().get(Calendar.MONTH), sdf.getCalendar().get(Calendar.YEAR));
            after.normalize(true);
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
     * Branches on the Julian-day gap between otro and hoy: 1 day gives yesterday for a past time,
     * 0 days compares hours and minutes, a larger gap gives numDaysAgo for a past time, and any
     * future time on another day gives justNow.
     */
    private String getRelativeTimeString(Resources r, Time otro, Time hoy) {
         
        long myTime = otro.toMillis(true);
        long nowTime = hoy.toMillis(true);
        
           boolean past = false;
           String result;
           int startDay = Time.getJulianDay(myTime, otro.gmtoff);
           int currentDay = Time.getJulianDay(nowTime, hoy.gmtoff);
           int diffDay = Math.abs(currentDay - startDay);
        
           if ( nowTime > myTime ) {
                  past = true;
           }
           
           if(diffDay == 1){
               if(past){
                    result = r.getString(com.galtetia.makeapp.R.string.yesterday);
               }else{
                result = r.getString(com.galtetia.makeapp.R.string.justNow);                 
               }
           
           }else if(diffDay == 0){
               int startHour = otro.hour;
               int currentHour = hoy.hour;
               int diffHour = currentHour - startHour;
               int diffMinutes = 0;
                
               // The hour gap is taken as absolute, so 9:40 to 12:10 gives 3 and the numHoursAgo
               // text with 3.
               diffHour = Math.abs(diffHour);
               if(diffHour > 1){
                   int numHours = diffHour;
                   int resId = com.galtetia.makeapp.R.plurals.numHoursAgo;
                   String format = r.getQuantityString(resId, numHours);
                   result = String.format(format, numHours);
               }else{
                    int startMinute = otro.minute;
                    int currentMinute = hoy.minute;
                // One hour apart, minutes are counted across the hour boundary as 60 minus
                // startMinute plus currentMinute: 10:50 to 11:20 gives 10 + 20 = 30 minutes, while
                // 10:05 to 11:30 gives 55 + 30 = 85 and falls to the oneHourAgo text.
                if(diffHour == 1){              
                    int ajuste = Math.abs(otro.minute-60);
                    diffMinutes = currentMinute + ajuste;
                }else{
                    // Within the same hour, 9:05 to 9:07 gives 2 minutes, while a gap of 0 or 1
                    // minute falls through to justNow.
                    diffMinutes = currentMinute - startMinute;
                }
                diffMinutes = Math.abs(diffMinutes);
                if(diffMinutes >= 60 ){
                       int numHours = diffHour;
                       int resId = com.galtetia.makeapp.R.plurals.oneHourAgo;
                       String format = r.getQuantityString(resId, numHours);
                       result = String.format(format, numHours);
                }else if(diffMinutes < 60 && diffMinutes > 1){
                    int numMinutes = diffMinutes;
                    int resId = com.galtetia.makeapp.R.plurals.numMinutesAgo;
                    String format = r.getQuantityString(resId, numMinutes);
                    result = String.format(format, numMinutes);
                }else{
                    result = r.getString(com.galtetia.makeapp.R.string.justNow);
                }
               }
           }else if(past) {
               // Three past days give the numDaysAgo text with 3.
               int numDays = diffDay;
               int resId = com.galtetia.makeapp.R.plurals.numDaysAgo;
               String format = r.getQuantityString(resId, numDays);
               result = String.format(format, numDays);
           } else{
             result = r.getString(com.galtetia.makeapp.R.string.justNow);
           }
           
           return result;
        
    }
	
	/**
	 * Returns "[]" when "comments" is missing, null or not an array, so the caller can always
	 * build a JSONArray from the result.
	 */
	private String getArrayComments(JSONObject jsonRoot){
		String arrayComentarios = "[]";
		try{
			if(!jsonRoot.isNull("comments"))	arrayComentarios = jsonRoot.getJSONArray("comments").toString();
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return arrayComentarios;
	}
	
	/**
	 * Parses one conversation page: setMoreReviews records the "prev" cursor, each element of
	 * "comments" is appended to list with its index, and the adapter is rebuilt. An empty array
	 * shows no_comments_single and the empty view, and text that is not a JSON object shows
	 * comment_error; both paths end by hiding the progress bar.
	 */
	private void getCommentsResponse(String jsonResponse){
		try{
			JSONObject objJSON = new JSONObject(jsonResponse);
			setMoreReviews(objJSON);
			JSONArray firstResp = new JSONArray(getArrayComments(objJSON));
			if(firstResp.length()>0){
				for(int i=0;i<firstResp.length();i++){
				    if(list!=null) 
				    	list.insertRowCommentItem(getID(firstResp.getJSONObject(i)), getUser(firstResp.getJSONObject(i)), getComment(firstResp.getJSONObject(i)), setLocalTime(getTime(firstResp.getJSONObject(i))), getFacebookIDUser(firstResp.getJSONObject(i)), getUserVote(firstResp.getJSONObject(i)), getUsersCommentLikes(firstResp.getJSONObject(i)), getUsersCommentDislikes(firstResp.getJSONObject(i)), getUserFlagged(firstResp.getJSONObject(i)), getUserIcon(firstResp.getJSONObject(i)), getIDUser(firstResp.getJSONObject(i)), getIsModeratorUser(firstResp.getJSONObject(i)), i);
				}
				
				if(listView!=null){
					rowCommentAdapter = new NewRowReplyCommentFragmentAdapter(this, this, list, idProfile);
			        listView.setAdapter(rowCommentAdapter);
				}
			}else{
		    	if(this!=null){
		    		Toast.makeText(this, getResources().getString(com.galtetia.makeapp.R.string.no_comments_single), Toast.LENGTH_LONG).show();
		    	}
		    	
		    	if(listView!=null) listView.setEmptyView(linRoot.findViewById(com.galtetia.makeapp.R.id.empty_list_view));
			}
		}catch(JSONException e){
			e.printStackTrace();
			if(this!=null){
	    		Toast.makeText(this, com.galtetia.makeapp.R.string.comment_error, Toast.LENGTH_LONG).show();
	    	}
	    	
	    	if(listView!=null) listView.setEmptyView(linRoot.findViewById(com.galtetia.makeapp.R.id.empty_list_view));
		}
		setProgressBarGone();
		if(pBar!=null) pBar.setVisibility(View.GONE);
	}
	
	private void setMoreReviews(JSONObject objJSON){
		// A missing or JSON-null "prev" sets isMoreReviews false and clears previousReview, so
		// GetDataTask then fetches nothing.
		isMoreReviews = !objJSON.isNull("prev");
		
		if(isMoreReviews && !objJSON.isNull("prev")){
			try{
				previousReview = objJSON.getString("prev");
			}catch(JSONException e){
				e.printStackTrace();
			}
		}else{
			previousReview = null;
		}
	}
	
	private String getID(JSONObject obj){
		String s = null;
		try{
			if(!obj.isNull("id")) s = obj.getString("id");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Prefers the Facebook name, then the Twitter name, then "No User"; a missing "appUser" object
	 * throws and gives "User Error".
	 */
	private String getUser(JSONObject obj){
		String s = null;
		try{
			s = !obj.getJSONObject("appUser").isNull("facebookName") ? obj.getJSONObject("appUser").getString("facebookName"):
				!obj.getJSONObject("appUser").isNull("twitterName") ? obj.getJSONObject("appUser").getString("twitterName"): "No User";
		}catch(JSONException e){
			e.printStackTrace();
			s = "User Error";
		}
		
		return s;
	}
	
	private String getComment(JSONObject obj){
		String s = null;
		try{
			s = !obj.isNull("text") ? obj.getString("text") : "No Text";
		}catch(JSONException e){
			e.printStackTrace();
			s = "Text Error";
		}
		
		return s;
	}
	
	private String getTime(JSONObject obj){
		String s = null;
		try{
			s = !obj.isNull("time") ? obj.getString("time") : "No time";
		}catch(JSONException e){
			e.printStackTrace();
			s = "Time Error";
		}
		
		return s;
	}
	
	/**
	 * Starts a new thread running wsSendComment on each call, so commentJSON must already be set.
	 * When prefs.getStatus() is false no request is made: messageError runs and the send button is
	 * enabled again.
	 */
	private void initSendCommentThread(){
		if(prefs==null){
			prefs = Preferences.getInstance(this);
		}
		if(prefs.getStatus()){
    		Thread t = new Thread(wsSendComment);
    		t.start();
    	}else{
    		prefs.messageError();
        	setProgressBarGone();
        	if(sendText != null) sendText.setEnabled(true);
    	}
	}
	
	/**
	 * Success path: a toast, the box reset and the progress hidden. The response is parsed as the
	 * stored comment, and a row is added only when it has an "id"; empty or malformed text adds
	 * nothing.
	 */
	private void setSendCommentResponse(String resp){
		Toast.makeText(this, com.galtetia.makeapp.R.string.comment_posted, Toast.LENGTH_LONG).show();
    	resetEditText();
    	
    	setProgressBarGone();
    	
    	if(resp!=null){
    		JSONObject objRes;
			try {
				objRes = new JSONObject(resp);
				String idComment = getID(objRes);
	    		if(idComment!=null){
	    			addCommentToList(objRes, idComment);
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}
	
	private void addCommentToList(JSONObject objResp, String id){
		if(list!=null){
			// Uses the insertRowCommentItem overload without an index, unlike getCommentsResponse.
			list.insertRowCommentItem(getID(objResp), getUser(objResp), getComment(objResp), setLocalTime(getTime(objResp)), getFacebookIDUser(objResp), getUserVote(objResp), getUsersCommentLikes(objResp), getUsersCommentDislikes(objResp), getUserFlagged(objResp), getUserIcon(objResp), getIDUser(objResp), getIsModeratorUser(objResp));
			// An existing adapter already wraps list and only needs a refresh; otherwise one is
			// built on list and installed.
			if(rowCommentAdapter!=null){
	        	rowCommentAdapter.notifyDataSetChanged();
	        }else{
	        	rowCommentAdapter = new NewRowReplyCommentFragmentAdapter(this, this, list, idProfile);
	        	if(listView!=null) listView.setAdapter(rowCommentAdapter);
	        }
		}
	}
	
	/**
	 * Builds the request body by string concatenation. With only a Facebook token the result has
	 * the shape {"appUser":{"facebookAccessToken":"…", "facebookShare":true, "udid":"…",
	 * "device":"android", "appVersion":"…",
	 * "fkAttraction":7},"attraction":{"id":7},"language":{"designator":"en"},"text":"…","time":"…"}.
	 */
	private String createJSONComment(String accessToken, String oAuthToken, String oAuthVerifier, int idAttraction, String lang, String comment, String time, boolean facebookShare, boolean twitterShare){
	    String formatComment = "{\"appUser\":{";
		
		if(accessToken!=null){
			formatComment+="\"facebookAccessToken\":\"";
			formatComment+=accessToken;
			formatComment+="\", ";
			
			formatComment+="\"facebookShare\":";
			formatComment+=facebookShare;
			formatComment+=", ";
		}
		
		// The Twitter block is added only when both the token and the secret are non-null; each
		// optional block ends with ", " so the always-present "udid" entry can follow it.
		if(oAuthToken!= null && oAuthVerifier!= null){
			formatComment+="\"twitterOAuthToken\":\"";
			formatComment+=oAuthToken;
			formatComment+="\", ";
			
			formatComment+="\"twitterOAuthTokenSecret\":\"";
			formatComment+=oAuthVerifier;
			formatComment+="\", ";
			
			formatComment+="\"twitterShare\":";
			formatComment+=twitterShare;
			formatComment+=", ";
		}
		
		formatComment+="\"udid\":\"";
		formatComment+=Utils.getUniqueCode();
		formatComment+="\", ";
		
		formatComment+="\"device\":\"";
		formatComment+="android";
		formatComment+="\", ";
		
		formatComment+="\"appVersion\":\"";
		formatComment+=Utils.getVersionCode(this);
		formatComment+="\", ";
		
		formatComment+="\"fkAttraction\":";
		formatComment+= idAttraction;
		formatComment+="}";
		
		
		
		formatComment+=",";
		
		formatComment+="\"attraction\":";
		formatComment+="{\"id\":";
		// The unary plus leaves the int as it is; it is appended just like fkAttraction above.
		formatComment+=+idAttraction;
		formatComment+="}";
		
		formatComment+=",";
		
		formatComment+="\"language\":";
		formatComment+="{\"designator\":\"";
		formatComment+=lang;
		formatComment+="\"}";
		
		formatComment+=",";
		
		// comment must already be escaped, as getCommentText does; SendCommentListener parses the
		// result, so anything that breaks the JSON surfaces there as a JSONException.
		formatComment+="\"text\":\"";
		formatComment+=comment;
		formatComment+="\"";
		
		formatComment+=",";
		
		formatComment+="\"time\":\"";
		formatComment+=time;
		formatComment+="\"";
		
		formatComment+="}";
		
		return formatComment;
	}
	
	private boolean getUserFlagged(JSONObject obj){
		boolean flagged = false;
		
		try{
			if(!obj.isNull("flagged")) flagged = obj.getBoolean("flagged");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return flagged;
	}
	
	/**
	 * Reads "facebookId" from the nested "appUser"; a missing "appUser" is caught and yields null,
	 * as in getUserIcon, getIDUser and getIsModeratorUser.
	 */
	private String getFacebookIDUser(JSONObject obj){
		String s = null;
		
		try{
			if(!obj.getJSONObject("appUser").isNull("facebookId")) s = obj.getJSONObject("appUser").getString("facebookId");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return s;
	}
	
	private String getUserIcon(JSONObject obj){
		String s = null;
		
		try{
			if(!obj.getJSONObject("appUser").isNull("photoUrl")) s = obj.getJSONObject("appUser").getString("photoUrl");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return s;
	}
	
	private String getIDUser(JSONObject obj){
		String s = null;
		
		try{
			if(!obj.getJSONObject("appUser").isNull("id")) s = obj.getJSONObject("appUser").getString("id");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * A missing, null or non-numeric "likes" gives 0; getUsersCommentDislikes handles "dislikes"
	 * the same way.
	 */
	private int getUsersCommentLikes(JSONObject obj){
		int likes = 0;
		
		try{
			if(!obj.isNull("likes")) likes = obj.getInt("likes");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return likes;
	}
	
	private int getUsersCommentDislikes(JSONObject obj){
		int dislikes = 0;
		
		try{
			if(!obj.isNull("dislikes")) dislikes = obj.getInt("dislikes");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return dislikes;
	}
	
	private boolean getIsModeratorUser(JSONObject obj){
		boolean moderator = false;
		
		try{
			if(!obj.getJSONObject("appUser").isNull("moderator")) moderator = obj.getJSONObject("appUser").getBoolean("moderator");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return moderator;
	}
	
	public String getUserVote(JSONObject obj){
		String s = null;
		
		try{
			if(!obj.isNull("vote")) s = obj.getString("vote");
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Host callback that does the same token refresh and dialog dismissal as onResume.
	 */
	public void onShowedFragment() {
		show(linRoot);
	}
	
	public void toogleWriteCommentBar(){
		if(writeCommentBar!=null){
			// isShown is also false when a parent is hidden, and in that case the bar is made
			// visible.
			if(writeCommentBar.isShown()){
				writeCommentBar.setVisibility(View.GONE);
			}else{
				writeCommentBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Android hands the result on as the activity finishes, so the request to close the parent
	 * too is set here.
	 */
	@Override
	public void finish(){
	    if(finishParent){
	    	setResult(10);
	    }
		super.finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
	    // Cleanup runs after super.onDestroy, once the activity is already being torn down.
	    cleanCommentsFragment();
		
	}
	
	/**
	 * Releases the views, dialog, adapter, list and tokens, cancels loader and clears handler. A
	 * send thread that is already running can still finish; wsSendComment then finds handler null
	 * and posts nothing.
	 */
	public void cleanCommentsFragment(){
	    prefs = null;
	    linRoot = null;
	    writeCommentBar = null;
	    sendText = null;
	    text = null;
	    
	    if(dialogLogin!=null){
			dialogLogin.dismiss();
			dialogLogin = null;
		}

	    if(listView!=null){
	    	listView.cleanAdapter();
	    	listView = null;
	    }
	    lang = null;
	    
	    if(loader!=null){
	    	loader.cancel(true);
	    	loader = null;
	    }
	    
	    // Drops any of the four runnables still queued on this handler before the field is
	    // cleared.
	    if(handler!=null){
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
	    
	    if(rowCommentAdapter!=null){
			rowCommentAdapter.cleanAdapter();
			rowCommentAdapter = null;
		}
	    
	    if(list!=null){
			list.cleanRowCommentList();
			list = null;
		}
	    
	    if(loader!=null){
	    	loader.cancel(true);
	    	loader = null;
	    }
	    
	    textCount = null;
	    textEditorWatcher = null;
	}
	
	/**
	 * On tap, an empty or prefix-only box is rejected with a toast, missing credentials open the
	 * login dialog, and otherwise commentJSON is built and the send thread started. Every path
	 * that does not start the thread hides the progress indicator again.
	 */
	public class SendCommentListener implements View.OnClickListener{
	    public void onClick(View arg0) {
	    	setProgressBarVisible();
	    	
	    	try{
		    	if(!isCommentEmpty()){
		    		if(accessToken!=null || (accessTokenTwitter!=null && accessTokenTwitterSecret!=null)){
	                    Time time = new Time();
	                    time.setToNow();
	                    // The current local time is formatted, parsed back in the default zone and
	                    // formatted again in UTC, so a post at 14:00 on a UTC+2 device carries
	                    // 12:00; setLocalTime reverses this for display.
	                    String localTime = (String)DateFormat.format("MM/dd/yyyy kk:mm:ss", time.toMillis(true));
	                    
	                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
	                    sdf.setTimeZone(TimeZone.getDefault());
	                    
	                    Date date = sdf.parse(localTime);
	                    
	                    String FORMAT = "MM/dd/yyyy HH:mm:ss";
						SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT, Locale.US);
	                    
	                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
	                    String localTimeUTC = sdf1.format(date);
			    		
			    		// The share flags from prefs are written only into the blocks whose
			    		// credentials are present.
			    		String formatComment = createJSONComment(accessToken, accessTokenTwitter, accessTokenTwitterSecret, idAttraction, lang, getCommentText(), localTimeUTC, prefs.getShareFacebookMessage(),prefs.getShareTwitterMessage());
			    		// Parsing the hand-built string checks that it is valid JSON before it is
			    		// sent, and toString serializes it again.
			    		JSONObject comment = new JSONObject(formatComment);
			    		
			    		commentJSON = comment.toString();
			    		
			    		// The button stays disabled until resetEditText, one of the error
			    		// branches in the handler or the offline branch of initSendCommentThread
			    		// enables it again.
			    		arg0.setEnabled(false);
			    		initSendCommentThread();
		    		}else{
		    			showLoginDialog();
		    			setProgressBarGone();
		    		}
		    		
		    	}else{
		    		if(this!=null){
		    			Toast.makeText(CommentReplyActivity.this, com.galtetia.makeapp.R.string.coments_empty, Toast.LENGTH_LONG).show();
		    		}
		    		setProgressBarGone();
		    	}
	    	}catch(JSONException e){
                e.printStackTrace();
                setProgressBarGone(); 
            } catch (ParseException e) {
                e.printStackTrace();
                setProgressBarGone();
            } 
	    }
	}
    
    public void setProgressBarVisible(){
		if(this!=null){
			setSupportProgressBarIndeterminateVisibility(true);
		}
	}
    
    public void setProgressBarGone(){
		if(this!=null){
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Runs on every resume: tokens are refreshed and the dialog closed, then the ad is
    	// reloaded.
    	show(linRoot);
    	loadNewAd();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the active Facebook Session so that a login started from the dialog
        // can complete; a result for request code 3 is passed on as this activity's result.
        Session session = Session.getActiveSession();
        if(session!=null){
            session.onActivityResult(this, requestCode, resultCode, data);
        }
        
        if(requestCode == 3){
        	setResult(resultCode);
        }
    }
    
    private String getUserName(String text){
    	userName = ""; 
    	
        if(text!=null){
            // A name that begins with a space splits into an empty first word and gives "@ ".
            String[] items = text.split(" ");
            userName = "@"+items[0].trim()+" ";
        } else {
        	userName = "";
        }
        
        return userName;
    }
    
    private void loadBackground(int resFrameLayoutId){
        
        LinearLayout linRoot = (LinearLayout) this.findViewById(resFrameLayoutId);
        
        AssetsUtils.loadSecondaryBackground(linRoot, this);
    }
    
    private ABSAdManagerListener adListener;
    private LinearLayout adContainer;
    private AdView adView;
    
    //SE EJECUTA EN ONCREATE
    public void prepareAds(){
    	// Ads show only when both getStatus and getADSEnabled are true; the adListener and adView
    	// created here are reused by loadNewAd on each resume.
    	boolean showAds = prefs.getStatus() && prefs.getADSEnabled() ? true : false;
      adListener = new ABSAdManagerListener(getSherlock());
      adContainer = AdManager.enableLinearAd(this, showAds, adContainer, com.galtetia.makeapp.R.id.adView_linear);
      adView = AdManager.onCreateAd(this, showAds, adContainer, adListener, prefs.getADMOBKey());
    }

    //SE EJECUTA EN ONRESUME
    public void loadNewAd(){
    	// The progress indicator is turned on only when ads are to be shown.
    	boolean showAds = prefs.getStatus() && prefs.getADSEnabled() ? true : false;
    	adContainer = AdManager.enableLinearAd(this, showAds, adContainer, com.galtetia.makeapp.R.id.adView_linear);
    	if(showAds){
	  		setProgressBarVisible();
	        adView = AdManager.onResumeAd(this, showAds, adContainer, adView, adListener, ARLocationManager.getInstance(this).getLocation(), prefs.getADMOBKey());
    	}
    }
    
    public SwipeListView getListView() {
		return listView;
	}
    
    public void setListView(SwipeListView listView) {
		this.listView = listView;
	}
    
    public void removeCommentRowIfFlagged(int position){
        // The row leaves list in the onDismiss listener set up in setListListener, not here.
        if(listView!=null) listView.dismiss(position);
    }
}
