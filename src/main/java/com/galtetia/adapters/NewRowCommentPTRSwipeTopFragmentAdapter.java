/*
 * Backs a pull-to-refresh list of top comments by binding each RowCommentTopItem to a recycled row
 * and wiring buttons for like, dislike, flag, reply, profile and conversation. Votes and flags run
 * off the UI thread in UserCommentActionTask, which calls postVoteOrFlagUserComment to build JSON,
 * send it through WSHttp and classify the reply into one of the STATE_ codes. A successful reply
 * is parsed in getSendUserLikeResponse, which posts icon refreshes and flagged-row removal back to
 * the UI thread. The fragment cfm supplies tokens, the progress bar and the login dialog, and
 * cleanAdapter drops every shared reference once the screen is done.
 */
package com.galtetia.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookInstance;
import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.RowCommentTopItem;
import com.galtetia.model.RowCommentTopList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.PullToRefreshSwipeCommentsTopFragment;
import com.galtetia.views.fragments.social.CommentConversationActivity;
import com.galtetia.views.fragments.social.CommentReplyActivity;
import com.galtetia.webservices.WSHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRowCommentPTRSwipeTopFragmentAdapter extends BaseAdapter{
	/**
	 * Result codes returned by the background task and switched on in onPostExecute; any server
	 * error code other than -1 or 10000 also ends as STATE_FAILED.
	 */
	private final int STATE_OK = 0;
	private final int STATE_FAILED = 1;
	private final int STATE_NOT_LOGGED = 2; 
	private final int STATE_TOKEN_EXPIRED = 3;


	private LayoutInflater mInflater;
	/**
	 * Source of rows; null after cleanAdapter, which makes getCount return 0.
	 */
	private RowCommentTopList list;
	private FragmentActivity context;
	/**
	 * The first parent passed to getView, kept so cleanAdapter can unbind the whole list and so
	 * the options click can tell whether the adapter has been cleaned.
	 */
	private ViewGroup container;
	/**
	 * Owning fragment that supplies access tokens, progress bar, login dialog and row removal;
	 * every use is null-checked because cleanAdapter clears it while tasks may still be running.
	 */
	private PullToRefreshSwipeCommentsTopFragment cfm;
	private Preferences prefs;

	public NewRowCommentPTRSwipeTopFragmentAdapter(PullToRefreshSwipeCommentsTopFragment cfm, FragmentActivity cntext, RowCommentTopList commentlist) {		
		this.cfm = cfm;
		this.context = cntext;
		this.mInflater = LayoutInflater.from(context);
		this.container = null;
		this.list = commentlist;
		this.prefs = Preferences.getInstance(context);
	}

	/**
	 * Uses the ViewHolder pattern: a new row is inflated once and its child views are cached in a
	 * tag, while a recycled row reuses them. Every per-row state (text, icons, visibility, colour,
	 * listeners) is reset here, because a recycled view otherwise keeps the previous comment's
	 * values.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (container == null) {
			container = parent;
		}

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.new_row_comments_ptr_swipe_top, null);

			// Creates a ViewHolder and cache Views
			holder = new ViewHolder();

			holder.text1CommentRow = (TextView) convertView.findViewById(R.id.user_comment);
			holder.text2CommentRow = (TextView) convertView.findViewById(R.id.user_text_comment);
			holder.timeCommentRow = (TextView) convertView.findViewById(R.id.time_comment);
			holder.likesCommentRow = (TextView) convertView.findViewById(R.id.likes_user_comment);
			holder.dislikesCommentRow = (TextView) convertView.findViewById(R.id.dislikes_user_comment);
			holder.likeThisComment = (ImageButton) convertView.findViewById(R.id.like_button_user_comment);
			holder.dislikeThisComment = (ImageButton) convertView.findViewById(R.id.dislike_button_user_comment);
			holder.flagThisComment = (ImageButton) convertView.findViewById(R.id.flag_button_user_comment);
			holder.iconUserCommentsRow = (ImageView) convertView.findViewById(R.id.user_icon);
			holder.replyThisComment = (ImageButton) convertView.findViewById(R.id.reply_button_user_comment);
			holder.userProfile = (ImageButton) convertView.findViewById(R.id.profile_button_user_comment);
			holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
			holder.optionsCommentsRow = (ImageView) convertView.findViewById(R.id.more_info_user_comment_options_button);
			holder.viewConversation = (TextView) convertView.findViewById(R.id.view_conversation);
			holder.iconTopComment = (ImageView) convertView.findViewById(R.id.icon_top_comment);

			holder.iconModerator = (ImageView) convertView.findViewById(R.id.moderator);	
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView.
			holder = (ViewHolder) convertView.getTag();
		}

		// Clear the text left over from a recycled row
		freeTextMemory(holder.text1CommentRow);
		freeTextMemory(holder.text2CommentRow);
		freeTextMemory(holder.timeCommentRow);
		freeTextMemory(holder.likesCommentRow);
		freeTextMemory(holder.dislikesCommentRow);
		freeTextMemory(holder.itemName);

		// Shows the default icon first so a recycled row never displays the previous user's
		// picture while the async load below is pending.
		holder.iconUserCommentsRow.setImageResource(R.drawable.usericon);
		final RowCommentTopItem item = list.getRowCommentItemAt(position);
		if (item != null) {
			holder.text1CommentRow.setText(item.getItem());
			holder.text2CommentRow.setText(item.getDescripcion());
			holder.timeCommentRow.setText(item.getTime());
			holder.likesCommentRow.setText(String.valueOf(item.getLike()));
			holder.dislikesCommentRow.setText(String.valueOf(item.getDislike()));
			holder.itemName.setText(String.valueOf(item.getName()));

			// Set Options button behavior
			holder.optionsCommentsRow.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (container != null && cfm.getpTRlistView() != null) {
						// Passes position plus one, so row 0 of this adapter opens index 1 of the
						// list view.
						cfm.getpTRlistView().openAnimate(position+1);
					}
				}

			});
			
			// Set button behavior
			final ImageButton currentFlag = holder.flagThisComment;
			final ImageButton currentLike = holder.likeThisComment;
			final ImageButton currentDislike = holder.dislikeThisComment;
			

			currentLike.setImageResource(R.drawable.like_button);
			currentDislike.setImageResource(R.drawable.dislike_button);
			// Both vote buttons are reset just above; refreshDialogIcon then marks the user's vote.
			refreshDialogIcon(currentLike, currentDislike, currentFlag, item.getUserVote());

			// Set Like button behavior
			holder.likeThisComment.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (v instanceof ImageButton) {
						// The vote is toggled by sendCorrectVote, and the flag is the literal
						// string "null", not a null reference, so the null check in doInBackground
						// still lets the vote through.
						new UserCommentActionTask(currentFlag, ((ImageButton)v), currentDislike, sendCorrectVote(item.getUserVote(), "1"), "null", position).execute(item.getId());
					}
				}

			});
			// Set Dislike button behavior
			holder.dislikeThisComment.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (v instanceof ImageButton) {
						new UserCommentActionTask(currentFlag, currentLike, ((ImageButton)v), sendCorrectVote(item.getUserVote(), "-1"), "null", position).execute(item.getId());
					}
				}

			});
			// Set Flag button behavior
			holder.flagThisComment.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (v instanceof ImageButton) {
						//Execute flag action
						alertFlagComment(item.getId(), ((ImageButton)v), currentLike, currentDislike, position);
					}
				}

			});
			// Set Reply button behavior
			holder.replyThisComment.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (v instanceof ImageButton) {
						// Comments already in a conversation open the conversation screen with
						// just enough ids; others open the reply screen with the full comment so
						// it can be shown without reloading.
						if (item.isInConversation()) {
							Intent i = new Intent(context, CommentConversationActivity.class);
							// Put extras to the intent
							Bundle data = new Bundle();
							data.putString("userName", item.getItem());				
							data.putInt("idAttraction", item.getItemId());
							data.putInt("idComment", Integer.valueOf(item.getId()));

							i.putExtras(data);
							context.startActivity(i);
						}
						else {
							Intent i = new Intent(context, CommentReplyActivity.class);
							// Put extras to the intent
							Bundle data = new Bundle();
							data.putInt("idAttraction", item.getItemId());
							data.putInt("idComment", Integer.valueOf(item.getId()));
							data.putString("idUser", item.getIdUser());
							data.putString("commentName", item.getItem());
							data.putString("commentIcon", item.getIcon());
							data.putString("commentText", item.getDescripcion());
							data.putInt("commentLikes", item.getLike());
							data.putInt("commentDislikes", item.getDislike());
							data.putString("commentTime", item.getTime());
							data.putBoolean("isUserModerator", item.isModerator());
							
							i.putExtras(data);
							context.startActivity(i);
						}
					}
				}

			});
			// Set Profile button behavior
			holder.userProfile.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (v instanceof ImageButton) {
						// A comment without a user id has no profile to open, so a toast is shown
						// instead.
						if (item.getIdUser() != null) {
							boolean myProfile = false;

							// The profile counts as the viewer's own when the comment's user id
							// matches either the stored app user id or the stored Twitter id; the
							// id is then parsed as an Integer for Utils.loadProfile.
							if ((prefs.getAppUserId() != null && prefs.getAppUserId().equals(item.getIdUser())) 
									|| (prefs.getAppUserTwitterId() != null && prefs.getAppUserTwitterId().equals(item.getIdUser()))) {
								myProfile = true;
							}
							Utils.loadProfile(context, Integer.valueOf(item.getIdUser()), myProfile);	
						}
						else {
							if (context != null) {
								Toast.makeText(context, R.string.no_profile, Toast.LENGTH_LONG).show();
							}
						}

					}
				}

			});
			
			// Loads the avatar asynchronously into the row's ImageView, using the shared memory
			// cache.
			ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserCommentsRow, item.getIcon(), MemoryCache.getInstance(context).getMemoryCache());
			
			// Visibility is set in both branches so a recycled row does not keep the badge or link
			// from an earlier comment.
			if (item.isKing()) {
				holder.iconTopComment.setVisibility(View.VISIBLE);
			}
			else {
				holder.iconTopComment.setVisibility(View.GONE);
			}
			
			if (item.isInConversation()) {
				holder.viewConversation.setVisibility(View.VISIBLE);
			}
			else {
				holder.viewConversation.setVisibility(View.GONE);
			}
			
			holder.viewConversation.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (v instanceof TextView) {
						Intent i = new Intent(context, CommentConversationActivity.class);
						// Put extras to the intent
						Bundle data = new Bundle();
						data.putString("userName", item.getItem());				
						data.putInt("idAttraction", item.getItemId());
						data.putInt("idComment", Integer.valueOf(item.getId()));
						
						i.putExtras(data);
						context.startActivity(i);
					}
				}

			});
			
			// Text colour and badge are set in both branches for the same recycling reason.
			if (item.isModerator()) {
				holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.moderator));
				holder.iconModerator.setVisibility(View.VISIBLE);
			}
			else {
				holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.Text));
				holder.iconModerator.setVisibility(View.GONE);
			}


		}
		return convertView;
	}

	/**
	 * Maps a button press to the vote to send: pressing the vote already cast withdraws it. For
	 * example, last vote "1" and like pressed gives "0"; last vote "-1" and like pressed gives
	 * "1"; no previous vote (null) sends the selection unchanged. The comparison ignores case.
	 */
	private String sendCorrectVote(String lastUserVote, String voteSelected) {
		//0 : unvote
		//1 : like
		//-1 : dislike
		if (lastUserVote != null && voteSelected != null) {
			if (lastUserVote.equalsIgnoreCase(voteSelected)) {
				return "0";
			}
		}
		return voteSelected;
	}

	public int getCount() {
		return list != null? list.getCount():0;
	}

	/**
	 * Returns the position itself rather than the RowCommentTopItem; getItemId does the same.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Releases the fragment, activity and list so they can be garbage collected. After this,
	 * getCount returns 0 and most callbacks stop early on their null checks.
	 */
	public void cleanAdapter() {
		this.cfm = null;
		this.context = null;
		unbindDrawables(container);
		container = null;
		if (list != null) {
			list.cleanRowCommentList();
			list = null;
		}
	}

	/**
	 * Walks the view tree depth first, detaching each background drawable's callback so drawables
	 * no longer refer to their views, then removes each group's children without requesting a
	 * layout.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViewsInLayout();
			}
		}
	}

	private void freeTextMemory(TextView text) {
		if (text != null) {
			text.setText(null);
		}
	}

	/**
	 * Always resets the flag, like and dislike icons. Then "1" marks like and "-1" marks dislike;
	 * any other value, including "0" or null, leaves neither marked. Nothing happens once context
	 * is null.
	 */
	private void refreshDialogIcon(ImageButton like, ImageButton dislike, ImageButton flag, String option) {
		if (context != null) {
			if (flag != null) {
				flag.setImageResource(R.drawable.flag_button);
			}
			if (like != null) {
				like.setImageResource(R.drawable.like_button);
			}
			if (dislike != null) {
				dislike.setImageResource(R.drawable.dislike_button);
			}
			if (option != null) {
				if (option.equalsIgnoreCase("1") && like != null) {
					like.setImageResource(R.drawable.rating_good);
					if (dislike != null) {
						dislike.setImageResource(R.drawable.dislike_button);
					}
				}
				else if (option.equalsIgnoreCase("-1") && dislike != null) {
					dislike.setImageResource(R.drawable.rating_bad);
					if (like != null) {
						like.setImageResource(R.drawable.like_button);
					}
				}
			}
		}
	}

	/**
	 * Runs on the background thread. A user counts as logged in with a Facebook token, or with
	 * both a Twitter token and secret; otherwise it returns STATE_NOT_LOGGED.
	 * Utils.checkIsFacebookSessionValid returns -1 for a usable reply and 10000 for an invalid
	 * token. Any other code, a null id or fragment, or a JSON or I/O exception ends as
	 * STATE_FAILED.
	 */
	private int postVoteOrFlagUserComment(ImageButton flagButton, ImageButton likeButton, ImageButton dislikeButton, String idComment, String vote, String flag, int position) {
		try {
			if (idComment != null && cfm != null) {
				if (cfm.getAccessToken() != null || (cfm.getAccessTokenTwitter() != null && cfm.getAccessTokenTwitterSecret() != null)) {
					String formatComment = Utils.createJSONUserComment(context, cfm.getAccessToken(), cfm.getAccessTokenTwitter(), cfm.getAccessTokenTwitterSecret(), idComment, vote, flag, 
							Preferences.getInstance(context).getShareFacebookMessage(), Preferences.getInstance(context).getShareTwitterMessage());
					// Parses the built string and serializes it again before sending, so text that
					// is not valid JSON fails here with a JSONException instead of reaching the
					// server.
					JSONObject json = new JSONObject(formatComment);

					String userCommentJSON = json.toString();
					String resp = WSHttp.sendUserCommentVote(userCommentJSON);

					int errorCode = Utils.checkIsFacebookSessionValid(resp);

					if (errorCode == -1) {
						return getSendUserLikeResponse(resp, flagButton, likeButton, dislikeButton, position);
					}
					else if (errorCode == 10000) {
						//Invalid Token
						return STATE_TOKEN_EXPIRED;
					}
				}
				else {
					//Send user to login
					return STATE_NOT_LOGGED;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return STATE_FAILED;
	}
	
	/**
	 * Parses the server reply on the background thread but posts the icon refresh and possible row
	 * removal to the UI thread, because views may only be touched there. It returns STATE_OK as
	 * soon as the reply parses, even if cfm is null and nothing is posted.
	 */
	private int getSendUserLikeResponse(String resp, final ImageButton flagButton, final ImageButton likeButton, final ImageButton dislikeButton, final int position) {

		try {
			try {
				final JSONObject firstResp = new JSONObject(resp);

				if (cfm != null) {
					final String currentUserVoteValue = cfm.getUserVote(firstResp);

					context.runOnUiThread(new Runnable() {
						public void run() {

							refreshDialogIcon(likeButton, dislikeButton, flagButton, currentUserVoteValue);
							// The next tap works out its vote from the one the server now holds.
							RowCommentTopItem voted = list.getRowCommentItemAt(position);
							if (voted != null) voted.setUserVote(currentUserVoteValue);
							removeCommentIfNeeded(getUserFlag(firstResp), position);
						}
					});
				}

				return STATE_OK;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return STATE_FAILED;
	}

	/**
	 * Asks for confirmation before flagging. Yes starts the task with vote "null" and flag "true";
	 * No only closes the dialog, and the dialog cannot be dismissed any other way.
	 */
	public void alertFlagComment(final String currentIDComment, final ImageButton flagButton, final ImageButton likeButton, final ImageButton dislikeButton, final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.flag_comment_message_confirmation)
		.setCancelable(false)
		.setTitle(R.string.flag_comment_dialog_title)
		.setIcon(R.drawable.flag_button)

		.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Go to flag comment
				new UserCommentActionTask(flagButton, likeButton, dislikeButton, "null", "true", position).execute(currentIDComment);
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Posts one vote or flag for the comment id given to execute(). It shows the progress bar
	 * before starting, does the network work in doInBackground, and reports the result on the UI
	 * thread. The button references are dropped when it finishes or is cancelled.
	 */
	private class UserCommentActionTask extends AsyncTask<String, Void, Integer> {

		private ImageButton currentFlagButton;
		private ImageButton currentLikeButton;
		private ImageButton currentDislikeButton;
		private String vote;
		private String flag;
		private int rowPosition;

		public UserCommentActionTask(ImageButton flagButton, ImageButton likeButton, ImageButton dislikeButton, String vote, String flag, int position){
			this.currentFlagButton = flagButton;
			this.currentLikeButton = likeButton;
			this.currentDislikeButton = dislikeButton;
			this.vote = vote;
			this.flag = flag;
			this.rowPosition = position;
		}

		protected void onPreExecute(){
			if (cfm != null) {
				cfm.setProgressBarVisible();	
			}
		}

		protected Integer doInBackground(String... params){
			String currentComment = params[0];
			// All three buttons must still be present, since the response handler updates them;
			// otherwise the task fails without any network call.
			if (currentComment != null && (vote != null || flag != null) && currentFlagButton != null&& currentLikeButton != null && currentDislikeButton != null) {
				// Post comment
				return postVoteOrFlagUserComment(currentFlagButton, currentLikeButton, currentDislikeButton, currentComment, vote, flag, rowPosition);
			}
			return STATE_FAILED;
		}
		protected void onPostExecute(Integer state){

			// Each outcome gives its own feedback. The progress bar is hidden afterwards in every
			// case, even when the state matched no branch.
			if (state == STATE_NOT_LOGGED && cfm != null) {
				//Send user to login
				cfm.showLoginDialog();
			}
			else if (state == STATE_FAILED) {
				if (context != null) {
					Toast.makeText(context, R.string.comment_error, Toast.LENGTH_LONG).show();
				}
			}
			else if (state == STATE_OK) {
				if (context != null) {
					// Only a flag sent as "true" counts as a flag report; vote requests carry the
					// string "null" and get the vote message.
					if (flag != null && flag.equals("true")) {
						Toast.makeText(context, R.string.send_flag, Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(context, R.string.send_vote, Toast.LENGTH_LONG).show();
					}
				}

			}
			else if (state == STATE_TOKEN_EXPIRED && cfm != null && context != null) {	
				// An expired token logs out of Facebook and clears the stored app user id before
				// asking the user to log in again.
				FacebookInstance.getInstance(context).logoutFacebook();
				if (prefs == null) {
					prefs = Preferences.getInstance(context);
				}
				prefs.setAppUserId(null);

				if (cfm != null) {
					//Send user to login
					cfm.showLoginDialog();
				}

				Toast.makeText(context, R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
			}

			if (cfm != null) {
				cfm.setProgressBarGone();	
			}
			clean();
		}

		protected void onCancelled(){
			clean();
		}

		private void clean() {
			currentFlagButton = null;
			currentLikeButton = null;
			currentDislikeButton = null;
		}
	}

	/**
	 * Reads the "flag" field of the reply. A missing or JSON-null field, or a value that is not a
	 * boolean, gives false, so the row stays.
	 */
	private boolean getUserFlag(JSONObject obj) {
		boolean ownerFlag = false;

		try {
			if  (!obj.isNull("flag")) {
				ownerFlag = obj.getBoolean("flag");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ownerFlag;
	}

	/**
	 * Only a reply that confirms the flag removes the row, and only while the fragment is still
	 * attached to the adapter.
	 */
	private void removeCommentIfNeeded(boolean flagged, int position) {
		if (cfm != null) {
			if (flagged) {
				cfm.removeCommentRowIfFlagged(position);
			}
		}
	}

	/**
	 * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView text1CommentRow;
		TextView text2CommentRow;
		ImageView iconUserCommentsRow;
		TextView timeCommentRow;
		TextView likesCommentRow;
		TextView dislikesCommentRow;
		TextView itemName;

		ImageButton likeThisComment;
		ImageButton dislikeThisComment;
		ImageButton flagThisComment;
		ImageButton replyThisComment;
		ImageButton userProfile;
		TextView viewConversation;
		ImageView optionsCommentsRow;
		ImageView iconTopComment;
		ImageView iconModerator;
	}
}
