/*
 * Shows the replies to one comment as a swipe list and lets a signed-in user post a reply.
 * onResume runs show, which re-reads the Facebook and Twitter tokens, empties the list and starts
 * a worker thread for wsComments. None of the worker runnables touches a view: each sends its JSON
 * in a Message to handler, and handler's switch on arg1 handles it on the main thread. Scrolling
 * to the first row starts GetDataTask, which fetches the page named by the last "prev" value and
 * passes it through the same getCommentsResponse. The send button builds a JSON body, disables
 * itself and runs wsSendComment, and cleanCommentsFragment, called from onDestroy, drops the
 * shared state so late results are discarded.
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.android.FacebookInstance;
import com.facebook.android.LoginButton;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.ads.AdView;
import com.galtetia.adapters.NewRowConversationFragmentAdapter;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.makeapp.R;
import com.galtetia.model.RowCommentList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.IShowedFragment;
import com.galtetia.webservices.WSHttp;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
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

public class CommentConversationActivity extends SherlockFragmentActivity implements IShowedFragment {

	public static final String FLAG_COMMENT = "true";
	public static final String NEGATIVE_VOTE = "-1";
	public static final String NEUTRAL_VOTE = "0";
	public static final String POSITIVE_VOTE = "1";
	public static final String NULL = "null";
	private final static int MORE_COMMENTS = 20;
	private SwipeListView listView;
	private RowCommentList list;
	private LinearLayout linRoot;
	private int idAttraction;
	private String lang;
	private String accessToken;
	private String accessTokenTwitter;
	private String accessTokenTwitterSecret;
	private ImageButton sendText;
	/**
	 * Non-null while a GetDataTask page load is running. The scroll listener starts a task only
	 * when this is null, and onPostExecute clears it again.
	 */
	private GetDataTask loader = null;
	/**
	 * Page counter. resetMaxComments sets it to 1, each GetDataTask run raises it, and a run that
	 * gets no response lowers it back.
	 */
	private int pagina;
	private int maxComments;
	/**
	 * The last response's "prev" value, which GetDataTask uses to request the older page. It is
	 * null when the response had none, and then isMoreReviews is false too.
	 */
	private String previousReview;
	private int idComment;
	private boolean isMoreReviews;
	private LinearLayout writeCommentBar;
	private String userName;
	private ProgressBar pBar;

	private ABSAdManagerListener adListener;
	private LinearLayout adContainer;
	private AdView adView;

	/**
	 * Main-thread handler built in initData. The worker runnables send their results here, and
	 * cleanCommentsFragment sets it to null so that results arriving after destroy are dropped.
	 */
	private Handler handler;
	/**
	 * Values of Message.arg1 that tell handleMessage which request finished. The switch has cases
	 * only for GET_COMMENTS and SEND_COMMENT, so other codes change nothing.
	 */
	private static final int GET_TEXT_LIKES = 0;
	private static final int GET_COMMENTS = 1;
	private static final int SEND_LIKE = 2;
	private static final int SEND_COMMENT = 3;
	/**
	 * Request body for wsSendComment. SendCommentListener writes it on the main thread before it
	 * starts the thread that reads it.
	 */
	private String commentJSON;
	private String likeJSON;

	private final String TAG_JSON = "json";
	private EditText text;
	private TextWatcher textEditorWatcher;
	private TextView textCount;
	private NewRowConversationFragmentAdapter rowCommentAdapter;
	private Preferences prefs;
	private Dialog dialogLogin;

	public boolean finishParent = false;

	/**
	 * Position and lengths of the latest edit, saved by beforeTextChanged because afterTextChanged
	 * receives only the resulting text.
	 */
	private int mStart;
	private int mCount;
	private int mAfter;

	/**
	 * Passed to every adapter built here; it is 0 when the intent has no idProfile extra.
	 */
	private int idProfile;

	public static CommentConversationActivity newInstance(int idAttraction, String titleAtrac, int idComment) {
		CommentConversationActivity f = new CommentConversationActivity();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(com.slidingmenu.lib.R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);

		// The extras are optional. Without them the ids stay 0 and userName stays null, so no
		// @-prefix is put in the reply box.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			idAttraction = bundle.getInt("idAttraction");
			userName = bundle.getString("userName");
			idComment = bundle.getInt("idComment");
			idProfile = bundle.getInt("idProfile", 0);
		}

		setContentView(R.layout.new_conversation_fragment);
		linRoot = (LinearLayout) findViewById(R.id.comments_detail2_root);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.conversation);

		// initData needs the linRoot found in the layout just set. Comments are not loaded here;
		// onResume loads them.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first means the menu has no items after each prepare, whatever was inflated
		// earlier.
		menu.clear();

		if (noShowMenu && menu.findItem(R.id.slider_options) != null)
			menu.findItem(R.id.slider_options).setVisible(false);

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Wires views, the handler and the login dialog once per activity. prefs is fetched first
	 * because the handler branches, lang and the ads all read it.
	 */
	private void initData(LinearLayout linRoot) {
		prefs = Preferences.getInstance(this);
		pBar = (ProgressBar) linRoot.findViewById(R.id.comments_progress);

		list = new RowCommentList();

		// Handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle datosRecibidos = msg.getData();
				// The Handler was built on the main thread, so every branch may touch views and
				// list. arg1 holds the request code the worker set, and the JSON text arrives in
				// the Bundle under TAG_JSON.
				switch (msg.arg1) {
				case GET_COMMENTS:
					getCommentsResponse(datosRecibidos.getString(TAG_JSON));
					if (listView != null && list.getCount() > 0) {
						// After a full load the last row is selected; with 20 rows that is index
						// 19.
						listView.setSelection(list.getCount() - 1);
					}
					removeCallbacks(wsComments);
					break;

				case SEND_COMMENT:
					// When a Facebook token is present, the reply is checked for a Facebook
					// session error. -1 is handled as success, 10000 by the branch below, and any
					// other code as a failed post.
					if (accessToken != null) {
						int errorCode = Utils.checkIsFacebookSessionValid(datosRecibidos.getString(TAG_JSON));
						if (errorCode == -1) {
							setSendCommentResponse(datosRecibidos.getString(TAG_JSON));
							removeCallbacks(wsSendComment);

						} else if (errorCode == 10000) {
							// Facebook token expired
							FacebookInstance.getInstance(CommentConversationActivity.this).logoutFacebook();
							if (prefs == null) {
								prefs = Preferences.getInstance(CommentConversationActivity.this);
							}
							// Clearing the app user id and re-reading the tokens before the dialog
							// opens leaves the send listener with the state left by
							// logoutFacebook.
							prefs.setAppUserId(null);
							refreshSocialNetworksTokens();
							showLoginDialog();

							Toast.makeText(CommentConversationActivity.this, R.string.facebook_token_expired,
									Toast.LENGTH_LONG).show();

							// Every failure branch undoes what the send listener set up: the
							// spinner goes off and the send button is enabled again, so the text
							// can be resent.
							setProgressBarGone();
							if (pBar != null) {
								pBar.setVisibility(View.GONE);
							}
							if (sendText != null) {
								sendText.setEnabled(true);
							}

						} else {
							Toast.makeText(CommentConversationActivity.this, R.string.notification_list_error, Toast.LENGTH_LONG).show();

							setProgressBarGone();
							if (pBar != null) {
								pBar.setVisibility(View.GONE);
							}
							if (sendText != null) {
								sendText.setEnabled(true);
							}
						}
					} else if (msg.arg2 == 1) {
						// Without a Facebook token no session check is made. arg2 == 1 is set by
						// wsSendComment when its request threw; any other value counts as posted.
						Toast.makeText(CommentConversationActivity.this, R.string.notification_list_error, Toast.LENGTH_LONG).show();

						setProgressBarGone();
						if (pBar != null) {
							pBar.setVisibility(View.GONE);
						}
						if (sendText != null) {
							sendText.setEnabled(true);
						}
					} else {
						setSendCommentResponse(datosRecibidos.getString(TAG_JSON));
						removeCallbacks(wsSendComment);
					}
					break;
				}
			}
		};

		// Language code that the send listener writes into each reply's "language" field.
		lang = prefs.getDefaultLanguage();
		setButtonSendListener(linRoot);
		setTextCounterListener(linRoot);
		setListListener(linRoot);
		initLoginDialog();

		// Starting values only. show calls resetMaxComments, which sets pagina back to 1 on every
		// resume.
		pagina = 1;
		maxComments = MORE_COMMENTS;

		writeCommentBar = (LinearLayout) linRoot.findViewById(R.id.search_bar_layout_comments_activity);

		loadBackground(R.id.comments_detail2_root);
		prepareAds();
	}

	/**
	 * Each call restarts from an empty list. The tokens are re-read so that a login finished
	 * elsewhere is used, the login dialog is closed, and the first page is requested again.
	 */
	private void show(LinearLayout linRoot) {

		refreshSocialNetworksTokens();
		hideLoginDialog();
		resetMaxComments();

		getFirstComments(maxComments, pagina);
	}

	/**
	 * The Facebook token is always overwritten and may become null. The Twitter pair comes from
	 * TwitterInstance when it reports authorization, and a key saved in prefs then takes
	 * precedence. If neither source has a key, the previous Twitter values stay.
	 */
	public void refreshSocialNetworksTokens() {
		accessToken = FacebookInstance.getInstance(this).getAccessToken();
		try {
			if (TwitterInstance.getInstance(this).isAuthorized()) {
				accessTokenTwitter = TwitterInstance.getInstance(this).getTwitter().getOAuthAccessToken().getToken();
				accessTokenTwitterSecret = TwitterInstance.getInstance(this).getTwitter().getOAuthAccessToken().getTokenSecret();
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

	/**
	 * Also finds the reply box, which setTextCounterListener, called next in initData, needs.
	 */
	private void setButtonSendListener(LinearLayout linRoot) {
		SendCommentListener scl = new SendCommentListener();
		sendText = (ImageButton) linRoot.findViewById(R.id.send_comment_button);

		sendText.setOnClickListener(scl);

		text = (EditText) linRoot.findViewById(R.id.like_comment);
	}

	private void setTextCounterListener(LinearLayout linRoot) {
		textEditorWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				mStart = start;
				mCount = count;
				mAfter = after;
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The counter shows 250 minus the current length; 240 characters show 10. Past 250
				// it stops updating, so the last value shown stays.
				int NbCaractères = 250;
				String Nb = String.valueOf(NbCaractères);
				int l = s.length();
				NbCaractères = NbCaractères - l;
				Nb = String.valueOf(NbCaractères);
				if (NbCaractères >= 0) {
					textCount.setText(Nb);
				}
			}

			public void afterTextChanged(Editable s) {
				// When userName is null, its length() call throws and the catch below swallows the
				// exception, so with no prefix any edit is allowed.
				try {
					// Limit starting in userName.
					if (mStart < userName.length() && !s.toString().startsWith(userName)) {
						// The characters the edit put in the prefix go and the prefix characters it
						// removed come back. With userName "@Ana " and the "n" at index 2 deleted,
						// "n" is inserted at 2 again; clearing the box puts "@Ana " back; typing "x"
						// at index 1 deletes range 1..2. Changing s here fires this watcher again
						// with new positions.
						s.replace(mStart, mStart + mAfter, userName.substring(mStart, Math.min(mStart + mCount, userName.length())));
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		};
		// textCount must be set before the listener is added, because the append below already
		// fires onTextChanged.
		textCount = (TextView) linRoot.findViewById(R.id.count_comment_text);
		text.addTextChangedListener(textEditorWatcher);
		if (userName != null && !userName.isEmpty()) {
			// getUserName rewrites the userName field into its prefix form before the append runs;
			// for example, "Ana Lopez" becomes "@Ana ". afterTextChanged therefore compares
			// against exactly what was appended.
			text.append(getUserName(userName));
		}
	}

	/**
	 * Called after a successful post, and the step that re-enables the send button on that path.
	 */
	private void resetEditText() {
		if (text != null) {
			// Hide Keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
			// End hide Keyboard
			text.setText("");
			if (userName != null && !userName.isEmpty()) {
				text.append(userName);
			}
			if (sendText != null) {
				sendText.setEnabled(true);
			}
		}
	}

	public String getCommentText() {

		String texto = text.getText().toString();
		// Escape backslashes first so the text cannot break out of the JSON string
		if (texto.contains("\\")) {
			texto = texto.replace("\\", "\\\\");
		}
		// Quotes are escaped next. Typed a"b\ becomes a\"b\\, which the JSONObject parse in the
		// send listener reads back as the typed text.
		if (texto.contains("\"")) {
			texto = texto.replace("\"", "\\\"");
		}
		return texto;
	}

	/** Funciones del Slider */
	private void setListListener(LinearLayout linRoot) {
		// A layout without like_list leaves listView null, and every later use checks for that.
		listView = (SwipeListView) linRoot.findViewById(R.id.like_list);

		// Comprobamos que el listView no sea nulo
		if (listView != null) {
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setVerticalScrollBarEnabled(false);

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Loads the previous page once the first row is on screen, but only when the
					// last response had a "prev" value and no page load is running. loader stays
					// set until onPostExecute, so repeated onScroll calls start only one task.
					if (totalItemCount > 0) {
						int lastInScreen = firstVisibleItem + visibleItemCount;
						if (firstVisibleItem == 0 && isMoreReviews && loader == null) {
							loader = new GetDataTask();
							loader.execute();
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (listView != null) {
						// While a finger scrolls the list, open rows are closed and swiping is
						// turned off, so a vertical drag does not open a row. When the list is at
						// rest, rows can be swiped left again.
						if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
							listView.closeOpenedItems();// cerramos opciones que
														// estén activadas
							listView.setSwipeMode(SwipeListView.SWIPE_MODE_NONE);

						} else {
							listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);

						}
					}
				}
			});

			// Eventos de los elementos del listView con swipe
			listView.setSwipeListViewListener(new BaseSwipeListViewListener() {

				@Override
				public void onOpened(int position, boolean toRight) {
					if (listView != null) {
						listView.closeOpenedItems(position);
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
				}

				@Override
				public void onClickBackView(int position) {
				}

				@Override
				public void onDismiss(int[] reverseSortedPositions) {
					if (list != null && rowCommentAdapter != null) {
						// Removing from the highest position down keeps the lower positions
						// pointing at their rows. For example, [5, 2] removes row 5, then row 2.
						for (int position : reverseSortedPositions) {
							list.removeCommentAtPosition(position);
						}
						rowCommentAdapter.notifyDataSetChanged();
						if (listView != null) {
							listView.closeOpenedItems();
						}
					}
				}
			});
		}
	}

	/**
	 * Built once and shown only on demand. The Facebook and Twitter singletons receive this
	 * activity, prefs and the dialog's buttons so their login flows can report back here. Twitter
	 * is set to authorize only.
	 */
	private void initLoginDialog() {
		dialogLogin = new Dialog(this);
		dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLogin.setContentView(R.layout.customized_login_comment);
		dialogLogin.setCancelable(true);
		dialogLogin.setCanceledOnTouchOutside(true);
		TextView message = (TextView) dialogLogin.findViewById(R.id.facebook_or_twitter_login_message);
		message.setText(R.string.facebook_auth);
		LoginButton loginFb = (LoginButton) dialogLogin.findViewById(R.id.login_facebook_dialog_comment);
		FacebookInstance.getInstance(this).setActivity(this);
		FacebookInstance.getInstance(this).setPrefs(prefs);
		FacebookInstance.getInstance(this).setLoginButton(loginFb);
		ShareOnTwitterButton loginTw = (ShareOnTwitterButton) dialogLogin.findViewById(R.id.login_twitter_dialog_comment);
		TwitterInstance.getInstance(this).setActivity(this);
		TwitterInstance.getInstance(this).setPrefs(prefs);
		TwitterInstance.getInstance(this).setOnlyAuth(true);
		TwitterInstance.getInstance(this).setShareOnTwitterButton(loginTw);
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

	/**
	 * Gives listView a new adapter with a null list, so the old rows disappear before the first
	 * page arrives. getCommentsResponse replaces this adapter again.
	 */
	public void resetMaxComments() {
		pagina = 1;

		if (list != null & listView != null) {
			list.resetRowCommentList();

			rowCommentAdapter = new NewRowConversationFragmentAdapter(CommentConversationActivity.this, CommentConversationActivity.this, null,
					idProfile);

			listView.setAdapter(rowCommentAdapter);
		}
	}

	public boolean isCommentEmpty() {
		if (text.getText().length() == 0) {
			return true;
		} else if (text.getText().toString().equals(userName)) {
			// Aparecen borrados el userName y el espacio por lo tanto debe
			// devolver true que todo esta vacio
			return true;
		} else {
			return false;
		}
	}

	/** This method returns the correct hour of the comments */
	public String setLocalTime(String timeStamp) {
		Time time = new Time();
		time.setToNow();

		Time correct = new Time();

		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		// Server times are read as UTC in the pattern MM/dd/yyyy HH:mm:ss, the same pattern the
		// send listener writes in UTC.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			Date date = formatter.parse(timeStamp);
			// After the zone changes, the formatter's calendar, which holds the parsed instant,
			// reports local-zone fields. For example, 10:00:00 UTC read in a UTC+2 zone gives hour
			// 12.
			formatter.setTimeZone(TimeZone.getDefault());

			// Time.set takes the second first and the year last, and its month is 0-based like
			// Calendar's, so the fields copy across unchanged.
			correct.set(formatter.getCalendar().get(Calendar.SECOND), formatter.getCalendar().get(Calendar.MINUTE),
					formatter.getCalendar().get(Calendar.HOUR_OF_DAY), formatter.getCalendar().get(Calendar.DAY_OF_MONTH),
					formatter.getCalendar().get(Calendar.MONTH), formatter.getCalendar().get(Calendar.YEAR));
			correct.normalize(true);

		} catch (ParseException e) {
			e.printStackTrace();
			// Any failure, including the "No time" placeholder from getTime, yields this text
			// instead of a relative time.
			return "Time Parse Error";

		} catch (Exception e) {
			e.printStackTrace();
			return "Time Parse Error";
		}

		return getRelativeTimeString(getResources(), correct, time);
	}

	/**
	 * Compares calendar days first. One day apart gives yesterday and two or more give N days ago,
	 * while a comment time later than now gives justNow for those gaps. Within the same day, the
	 * clock-hour gap and then the minute gap choose the string.
	 */
	private String getRelativeTimeString(Resources r, Time other, Time now) {
		String result = null;

		long comentario_t = other.toMillis(true);
		long actual_t = now.toMillis(true);
		boolean past = true;

		int comentario_jt = Time.getJulianDay(comentario_t, other.gmtoff);
		int actual_jt = Time.getJulianDay(actual_t, now.gmtoff);

		if (actual_t > comentario_t) {
			past = true;
		} else {
			past = false;
		}

		int jdiff = Math.abs(actual_jt - comentario_jt);

		if (jdiff == 1) {
			result = past ? r.getString(R.string.yesterday) : r.getString(R.string.justNow);

		} else if (jdiff == 0) {

			int sh = other.hour;
			int nh = now.hour;

			int hdiff = Math.abs(nh - sh);

			// Two or more clock hours apart shows N hours ago; for example, 09:50 to 11:10 gives
			// hdiff 2.
			if (hdiff > 1) {
				result = String.format(r.getQuantityString(R.plurals.numHoursAgo, hdiff), hdiff);

			} else {
				int sm = other.minute;
				int nm = now.minute;

				int mdiff;
				// One clock hour apart counts minutes across the hour. A comment at 10:50 with now
				// 11:05 gives adjust 10 and mdiff 15, shown as 15 minutes ago. 10:10 to 11:20
				// gives 70, shown as one hour ago.
				if (hdiff == 1) {
					int adjust = Math.abs(other.minute - 60);
					mdiff = Math.abs(nm + adjust);
				} else {
					mdiff = Math.abs(nm - sm);
				}

				if (mdiff >= 60) {
					result = String.format(r.getQuantityString(R.plurals.oneHourAgo, hdiff), hdiff);

				} else {

					// An mdiff of 0 or 1 shows justNow.
					if (mdiff < 60 && mdiff > 1) {
						result = String.format(r.getQuantityString(R.plurals.numMinutesAgo, mdiff), mdiff);

					} else {
						result = r.getString(R.string.justNow);
					}
				}
			}

		} else {
			result = past ? String.format(r.getQuantityString(R.plurals.numDaysAgo, jdiff), jdiff) : r.getString(R.string.justNow);
		}

		return result;
	}

	/**
	 * A missing or null "comments" yields "[]", so the caller gets an empty array and takes its
	 * no-comments branch instead of failing.
	 */
	private String getArrayComments(JSONObject jsonRoot) {
		String arrayComentarios = "[]";

		try {
			if (!jsonRoot.isNull("comments")) {
				JSONArray array = jsonRoot.getJSONArray("comments");
				arrayComentarios = array.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return arrayComentarios;
	}

	/**
	 * Handles the first page and the older pages from GetDataTask. Each call sets isMoreReviews
	 * from this response, and when the response holds comments, a new adapter goes on listView.
	 * The spinner is hidden at the end whatever happened.
	 */
	private void getCommentsResponse(String jsonResponse) {
		JSONObject objJSON;
		try {
			objJSON = new JSONObject(jsonResponse);
			setMoreReviews(objJSON);

			JSONArray firstResp = new JSONArray(getArrayComments(objJSON));

			if (firstResp.length() > 0) {

				for (int i = 0; i < firstResp.length(); i++) {
					if (list != null) {
						// Each row gets its index i within this response as the last argument.
						// Fields missing from a comment fall back to the defaults of the get
						// methods below.
						list.insertRowCommentItem(getID(firstResp.getJSONObject(i)), getUser(firstResp.getJSONObject(i)),
								getComment(firstResp.getJSONObject(i)), setLocalTime(getTime(firstResp.getJSONObject(i))),
								getFacebookIDUser(firstResp.getJSONObject(i)), getUserVote(firstResp.getJSONObject(i)),
								getUsersCommentLikes(firstResp.getJSONObject(i)),
								getUsersCommentDislikes(firstResp.getJSONObject(i)),
								getUserFlagged(firstResp.getJSONObject(i)), getUserIcon(firstResp.getJSONObject(i)),
								getIDUser(firstResp.getJSONObject(i)), getIsModeratorUser(firstResp.getJSONObject(i)), i);
					}
				}

				if (listView != null) {
					rowCommentAdapter = new NewRowConversationFragmentAdapter(CommentConversationActivity.this, CommentConversationActivity.this, list, idProfile);

					listView.setAdapter(rowCommentAdapter);
				}

			} else {
				if (CommentConversationActivity.this != null) {
					Toast.makeText(CommentConversationActivity.this, getResources().getString(R.string.no_comments_single), Toast.LENGTH_LONG).show();
				}
				if (listView != null) {
					listView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();

			if (CommentConversationActivity.this != null) {
				Toast.makeText(CommentConversationActivity.this, R.string.comment_error, Toast.LENGTH_LONG).show();
			}

			if (listView != null) {
				listView.setEmptyView(linRoot.findViewById(R.id.empty_list_view));
			}
		}

		setProgressBarGone();
		if (pBar != null) {
			pBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The spinner goes on before the thread starts; getCommentsResponse or the offline branch of
	 * initCommentsThread turns it off.
	 */
	private void getFirstComments(int numberOfCommnts, int page) {

		setProgressBarVisible();

		if (pBar != null) {
			pBar.setVisibility(View.VISIBLE);
		}

		initCommentsThread();

	}

	private void initCommentsThread() {
		if (prefs == null) {
			prefs = Preferences.getInstance(this);
		}

		// When prefs.getStatus() is false, prefs.messageError() runs and no request thread starts.
		if (prefs.getStatus()) {
			Thread t = new Thread(wsComments);
			t.start();

		} else {
			prefs.messageError();

			setProgressBarGone();
			if (pBar != null) {
				pBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A comment without appUser makes getJSONObject throw; the catch handles it and the result is
	 * false.
	 */
	private boolean getIsModeratorUser(JSONObject jsonObject) {
		boolean isModeratorUser = false;
		try {
			if (!jsonObject.getJSONObject("appUser").isNull("moderator")) {
				isModeratorUser = jsonObject.getJSONObject("appUser").getBoolean("moderator");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isModeratorUser;
	}

	/**
	 * A non-null "prev" means older comments exist, and its value is what GetDataTask sends to
	 * fetch them.
	 */
	private void setMoreReviews(JSONObject objJSON) {
		isMoreReviews = !objJSON.isNull("prev");

		if (isMoreReviews && !objJSON.isNull("prev")) {
			try {
				previousReview = objJSON.getString("prev");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			previousReview = null;
		}
	}

	private String getID(JSONObject jsonComment) {
		String id = null;

		try {
			if (!jsonComment.isNull("id")) {
				id = jsonComment.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * The Facebook name wins over the Twitter name. A comment with neither gives "No User", and
	 * one without appUser gives "User Error".
	 */
	private String getUser(JSONObject jsonComment) {
		String user = null;

		try {
			if (!jsonComment.getJSONObject("appUser").isNull("facebookName")) {
				user = jsonComment.getJSONObject("appUser").getString("facebookName");
			} else if (!jsonComment.getJSONObject("appUser").isNull("twitterName")) {
				user = jsonComment.getJSONObject("appUser").getString("twitterName");
			} else {
				user = "No User";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			user = "User Error";
		}

		return user;
	}

	private String getComment(JSONObject jsonComment) {
		String comment = null;

		try {
			if (!jsonComment.isNull("text")) {
				comment = jsonComment.getString("text");
			} else {
				comment = "No Text";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			comment = "Text Error";
		}

		return comment;
	}

	private String getTime(JSONObject jsonComment) {
		String time = null;

		try {
			if (!jsonComment.isNull("time")) {
				time = jsonComment.getString("time");
			} else {
				time = "No time";
			}

		} catch (JSONException e) {
			e.printStackTrace();
			time = "Time Error";
		}

		return time;
	}

	/**
	 * Runs on a plain Thread. A failed request still sends "[]", which getCommentsResponse cannot
	 * read as an object, so it shows comment_error.
	 */
	private Runnable wsComments = new Runnable() {
		@Override
		public void run() {
			String resp = "[]";
			Message msg = new Message();
			Bundle datos = new Bundle();

			try {
				resp = WSHttp.getCommentsConversation(prefs.getIdGuide(), prefs.getDefaultLanguage(), idAttraction, accessToken, accessTokenTwitter,
						accessTokenTwitterSecret, idComment);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			msg.arg1 = GET_COMMENTS;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);

			// handler is read once into a local variable, so clearing it in cleanCommentsFragment
			// between the check and the send cannot cause a call on null.
			Handler h = handler;
			if (h != null) {
				h.sendMessage(msg);
			}
		}
	};

	/**
	 * Queries the attraction with tokens when a Facebook token or a full Twitter pair is known,
	 * and without them otherwise. The result is sent under GET_TEXT_LIKES.
	 */
	private Runnable wsLikes = new Runnable() {
		@Override
		public void run() {
			String resp = "{}";
			Message msg = new Message();
			Bundle datos = new Bundle();

			try {
				if (accessToken != null || (accessTokenTwitter != null && accessTokenTwitterSecret != null)) {
					resp = WSHttp.getInfoAttraction(idAttraction, accessToken, accessTokenTwitter, accessTokenTwitterSecret);

				} else {
					resp = WSHttp.getInfoAttraction(idAttraction);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			msg.arg1 = GET_TEXT_LIKES;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	};

	private void initSendCommentThread() {
		if (prefs == null) {
			prefs = Preferences.getInstance(this);
		}

		// The offline branch re-enables send, because the listener disabled the button before
		// calling here.
		if (prefs.getStatus()) {
			Thread t = new Thread(wsSendComment);
			t.start();

		} else {
			prefs.messageError();
			setProgressBarGone();
			if (sendText != null) {
				sendText.setEnabled(true);
			}
		}
	}

	private Runnable wsSendComment = new Runnable() {
		@Override
		public void run() {
			String resp = "";
			Message msg = new Message();
			Bundle datos = new Bundle();

			// On failure resp stays "" and arg2 becomes 1, the flag the no-Facebook branch of
			// handleMessage checks. A Message created with new starts with arg2 at 0.
			try {
				resp = WSHttp.replyComments(commentJSON, idComment);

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

			Handler h = handler;
			if (h != null) {
				h.sendMessage(msg);
			}
		}
	};

	/**
	 * Posts likeJSON and reports the reply under SEND_LIKE.
	 */
	private Runnable wsSendLike = new Runnable() {
		@Override
		public void run() {
			String resp = "";
			Message msg = new Message();
			Bundle datos = new Bundle();

			try {
				resp = WSHttp.sendVote(likeJSON);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			msg.arg1 = SEND_LIKE;
			datos.putString(TAG_JSON, resp);
			msg.setData(datos);

			if (handler != null) {
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Shows comment_posted before reading the reply, so the toast appears even when resp is empty
	 * or not JSON. Only a reply with an "id" is added as a row.
	 */
	private void setSendCommentResponse(String resp) {
		Toast.makeText(CommentConversationActivity.this, R.string.comment_posted, Toast.LENGTH_LONG).show();
		resetEditText();

		setProgressBarGone();

		if (resp != null) {
			JSONObject objRes;
			try {
				objRes = new JSONObject(resp);
				String idComment = getID(objRes);
				if (idComment != null) {
					addCommentToList(objRes, idComment);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the insert variant without a position argument, then refreshes or creates the adapter
	 * and selects the last row.
	 */
	private void addCommentToList(JSONObject objResp, String id) {
		if (list != null) {
			list.insertRowCommentItem(id, getUser(objResp), getComment(objResp), setLocalTime(getTime(objResp)), getFacebookIDUser(objResp),
					getUserVote(objResp), getUsersCommentLikes(objResp), getUsersCommentDislikes(objResp), getUserFlagged(objResp),
					getUserIcon(objResp), getIDUser(objResp), getIsModeratorUser(objResp));

			if (rowCommentAdapter != null) {
				rowCommentAdapter.notifyDataSetChanged();
			} else {
				rowCommentAdapter = new NewRowConversationFragmentAdapter(CommentConversationActivity.this, CommentConversationActivity.this, list, idProfile);
				if (listView != null) {
					listView.setAdapter(rowCommentAdapter);
				}
			}
			if (listView != null && list.getCount() > 0) {
				listView.setSelection(list.getCount() - 1);
			}

		}
	}

	/**
	 * Builds the reply as text. The Facebook fields appear only with an access token and the
	 * Twitter fields only with both OAuth values, each ending in ", " because the udid field
	 * always follows. Only texto arrives escaped, by getCommentText. The send listener parses the
	 * result with JSONObject, which throws on a malformed body before anything is sent.
	 */
	private String createJSONComment(String accessToken, String oAuthToken, String oAuthSecret, int id, String idioma, String texto, String hora,
			boolean shareWithFacebook, boolean shareWithTwitter) {
		String formatComment = "{" + "\"appUser\":" + "{";

		if (accessToken != null) {
			formatComment += "\"facebookAccessToken\":" + "\"" + accessToken + "\", ";
			formatComment += "\"facebookShare\":" + shareWithFacebook + ", ";
		}
		if (oAuthToken != null && oAuthSecret != null) {
			formatComment += "\"twitterOAuthToken\":" + "\"" + oAuthToken + "\", ";
			formatComment += "\"twitterOAuthTokenSecret\":" + "\"" + oAuthSecret + "\", ";
			formatComment += "\"twitterShare\":" + shareWithTwitter + ", ";
		}
		formatComment += "\"udid\":" + "\"" + Utils.getUniqueCode() + "\", " + "\"device\":\"android\", " + "\"appVersion\":" + "\""
				+ Utils.getVersionCode(this) + "\", " + "\"fkAttraction\":" + id + "}" + ",";
		formatComment += "\"attraction\":" + "{\"id\":" + id + "}" + ",";
		formatComment += "\"language\":" + "{\"designator\":" + "\"" + idioma + "\"" + "}" + ",";
		formatComment += "\"text\":" + "\"" + texto + "\"" + ",";
		formatComment += "\"time\":" + "\"" + hora + "\"" + "}";

		return formatComment;
	}

	/**
	 * Like the getters below, this returns null, false or 0 when the field or appUser is missing,
	 * and prints the JSONException.
	 */
	private String getFacebookIDUser(JSONObject jsonComment) {
		String idFacebookUser = null;

		try {
			if (!jsonComment.getJSONObject("appUser").isNull("facebookId")) {
				idFacebookUser = jsonComment.getJSONObject("appUser").getString("facebookId");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return idFacebookUser;
	}

	private String getUserIcon(JSONObject jsonComment) {
		String userIcon = null;

		try {
			if (!jsonComment.getJSONObject("appUser").isNull("photoUrl")) {
				userIcon = jsonComment.getJSONObject("appUser").getString("photoUrl");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userIcon;
	}

	private String getIDUser(JSONObject jsonComment) {
		String id = null;

		try {
			if (!jsonComment.getJSONObject("appUser").isNull("id")) {
				id = jsonComment.getJSONObject("appUser").getString("id");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return id;
	}

	private boolean getUserFlagged(JSONObject jsonComment) {
		boolean userFlagged = false;

		try {
			if (!jsonComment.isNull("flagged")) {
				userFlagged = jsonComment.getBoolean("flagged");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userFlagged;
	}

	private int getUsersCommentLikes(JSONObject jsonComment) {
		int userLikes = 0;

		try {
			if (!jsonComment.isNull("likes")) {
				userLikes = jsonComment.getInt("likes");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userLikes;
	}

	private int getUsersCommentDislikes(JSONObject jsonComment) {
		int userDislikes = 0;

		try {
			if (!jsonComment.isNull("dislikes")) {
				userDislikes = jsonComment.getInt("dislikes");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userDislikes;
	}

	public String getUserVote(JSONObject jsonComment) {
		String userVote = null;

		try {
			if (!jsonComment.isNull("vote")) {
				userVote = jsonComment.getString("vote");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return userVote;
	}

	/**
	 * Performs the same reload that onResume does.
	 */
	public void onShowedFragment() {
		show(linRoot);
	}

	/**
	 * isShown is also false when an ancestor is hidden, and in that case the bar is made VISIBLE.
	 */
	public void toogleWriteCommentBar() {
		if (writeCommentBar != null) {
			if (writeCommentBar.isShown()) {
				writeCommentBar.setVisibility(LinearLayout.GONE);

			} else {
				writeCommentBar.setVisibility(LinearLayout.VISIBLE);
			}
		}
	}

	/**
	 * Android hands the result on as the activity finishes, so the request to close the parent
	 * too is set here.
	 */
	@Override
	public void finish() {
		if (finishParent) {
			setResult(10);
		}
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanCommentsFragment();
	}

	/**
	 * Dismisses the dialog before dropping it, cancels a running page task and sets handler to
	 * null. Worker threads still running then find no handler and drop their result, and a
	 * cancelled GetDataTask skips the body of its onPostExecute.
	 */
	public void cleanCommentsFragment() {
		prefs = null;

		linRoot = null;

		writeCommentBar = null;
		sendText = null;
		text = null;

		if (dialogLogin != null) {
			dialogLogin.dismiss();
			dialogLogin = null;
		}

		if (listView != null) {
			listView.cleanAdapter();
			listView = null;
		}

		lang = null;

		if (loader != null) {
			loader.cancel(true);
			loader = null;
		}

		if (handler != null) {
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

		textCount = null;
		textEditorWatcher = null;
	}

	/**
	 * Fetches the older page. doInBackground raises pagina and requests previousReview, and
	 * onPostExecute merges the result on the main thread.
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
			String objRespuesta = null;
			pagina += 1;
			if (isMoreReviews) {
				try {
					objRespuesta = WSHttp.getCommentsConversation(previousReview);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return objRespuesta;
		}

		@Override
		protected void onPostExecute(String respuesta) {
			if (!isCancelled()) {
				int previousCount = list != null ? list.getCount() : 0;
				// A failed fetch returns null, so the page counter is put back. isMoreReviews
				// keeps its old value, so the next scroll to the top tries again.
				if (respuesta == null) {
					pagina = pagina - 1;
				} else {
					getCommentsResponse(respuesta);
				}
				setProgressBarGone();
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
				}

				// Selects the row at the number of rows added; for example, 20 rows before and 35
				// after selects index 15.
				if (listView != null && list.getCount() > previousCount) {
					listView.setSelection(list.getCount() - previousCount);
				}
				super.onPostExecute(respuesta);
				// Clearing loader lets the scroll listener start the next page. A cancelled task
				// leaves loader for cleanCommentsFragment.
				loader = null;
			}
		}

		@Override
		protected void onCancelled() {
			// Only the spinners are reset; loader keeps its value.
			setProgressBarGone();
			if (pBar != null) {
				pBar.setVisibility(View.GONE);
			}
		}
	}

	public class SendCommentListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			setProgressBarVisible();

			try {
				if (!isCommentEmpty()) {
					// Sending needs a Facebook token or both Twitter values. Otherwise the login
					// dialog opens and nothing is sent.
					if (accessToken == null && (accessTokenTwitter == null || accessTokenTwitterSecret == null)) {
						showLoginDialog();

						setProgressBarGone();

					} else {

						Time time = new Time();
						time.setToNow();

						// The current local time is formatted, parsed back as local time and
						// written out in UTC with US formatting. For example, 14:30:00 in a UTC+2
						// zone is sent as 12:30:00, which is what setLocalTime reads.
						String localTime = (String) DateFormat.format("MM/dd/yyyy kk:mm:ss", time.toMillis(true));

						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
						sdf.setTimeZone(TimeZone.getDefault());
						java.util.Date date = (java.util.Date) sdf.parse(localTime);

						SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
						sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));

						String localTimeUTC = sdf1.format(date);

						String formatComment = createJSONComment(accessToken, accessTokenTwitter, accessTokenTwitterSecret, idAttraction, lang,
								getCommentText(), localTimeUTC, prefs.getShareFacebookMessage(), prefs.getShareTwitterMessage());

						// Parsing the hand-built text checks it. A JSONException lands in the
						// catch below while the button is still enabled.
						JSONObject comment = new JSONObject(formatComment);
						commentJSON = comment.toString();

						// The button stays disabled until the SEND_COMMENT result is handled.
						// resetEditText, the error branches in the handler or the offline branch
						// of initSendCommentThread enable it again.
						arg0.setEnabled(false);
						// The button stays disabled from here until a SEND_COMMENT result or the
						// offline branch enables it again.
						initSendCommentThread();
					}

				} else {
					if (this != null) {
						Toast.makeText(CommentConversationActivity.this, R.string.coments_empty, Toast.LENGTH_LONG).show();
					}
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

	/**
	 * Drives the action-bar spinner, which is separate from pBar in the layout.
	 */
	public void setProgressBarVisible() {
		if (this != null) {
			setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	public void setProgressBarGone() {
		if (this != null) {
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * The conversation reloads on every resume, and the ad is resumed too.
	 */
	@Override
	public void onResume() {
		super.onResume();

		this.show(linRoot);
		loadNewAd();
	}

	/**
	 * The Facebook session gets every result so its login can finish. For request code 3, the
	 * child's result code becomes this activity's result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}

		if (requestCode == 3) {
			setResult(resultCode);
		}
	}

	private String getUserName(String text) {
		userName = "";
		if (text != null) {
			String[] items = text.split(" ");
			userName = "@" + items[0].trim() + " ";
		} else {
			userName = "";
		}

		return userName;
	}

	// Load Background
	private void loadBackground(int resFrameLayoutId) {
		LinearLayout linRoot = (LinearLayout) findViewById(resFrameLayoutId);
		AssetsUtils.loadSecondaryBackground(linRoot, this);
	}

	/**
	 * Ads are enabled only when prefs.getStatus() and the ads flag are both true. loadNewAd reuses
	 * the listener and container created here.
	 */
	public void prepareAds() {
		boolean adsEnabled = false;
		if (prefs.getStatus() && prefs.getADSEnabled()) {
			adsEnabled = true;
		}

		adListener = new ABSAdManagerListener(getSherlock());
		adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, R.id.adView_linear);

		adView = AdManager.onCreateAd(this, adsEnabled, adContainer, adListener, prefs.getADMOBKey());
	}

	public void loadNewAd() {
		boolean adsEnabled = false;
		if (prefs.getStatus() && prefs.getADSEnabled()) {
			adsEnabled = true;
		}
		adContainer = AdManager.enableLinearAd(this, adsEnabled, adContainer, R.id.adView_linear);

		// The ad request receives the last location known to ARLocationManager.
		if (adsEnabled) {
			setProgressBarVisible();
			adView = AdManager.onResumeAd(this, adsEnabled, adContainer, adView, adListener,
					ARLocationManager.getInstance(CommentConversationActivity.this).getLocation(), prefs.getADMOBKey());
		}
	}

	public SwipeListView getListView() {
		return listView;
	}

	public void setListView(SwipeListView listView) {
		this.listView = listView;
	}

	/**
	 * Starts the swipe list's dismiss for that row. onDismiss in setListListener is where the row
	 * leaves list and the adapter is refreshed.
	 */
	public void removeCommentRowIfFlagged(int position) {
		if (listView != null) {
			listView.dismiss(position);
		}
	}
}
