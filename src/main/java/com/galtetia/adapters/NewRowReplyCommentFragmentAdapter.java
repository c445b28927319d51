/*
 * Binds reply comments from a RowCommentList into swipeable rows and handles the like, dislike,
 * flag and profile buttons on each row. Votes and flags run in an AsyncTask that builds a request
 * through Utils, posts it with WSHttp, then maps the response to one of the STATE_ codes that
 * onPostExecute turns into a toast, a login dialog or a logout. Icon and vote updates from the
 * reply are posted back to the UI thread, and a flagged comment is removed through the
 * CommentReplyActivity. cleanAdapter drops the activity, context and list, so the adapter shows no
 * rows after it runs.
 */
package com.galtetia.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.galtetia.model.RowCommentItem;
import com.galtetia.model.RowCommentList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.social.CommentReplyActivity;
import com.galtetia.webservices.WSHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRowReplyCommentFragmentAdapter extends BaseAdapter{

	/**
	 * Result codes passed from postVoteOrFlagUserComment and getSendUserLikeResponse through
	 * doInBackground to onPostExecute.
	 */
	private final int STATE_OK = 0;
	private final int STATE_FAILED = 1;
	private final int STATE_NOT_LOGGED = 2;
	private final int STATE_TOKEN_EXPIRED = 3;
	
	/**
	 * The first parent seen in getView, kept so cleanAdapter can unbind its child views and so the
	 * options button only acts while it is set.
	 */
	private ViewGroup container;
	
	private RowCommentList list;
	private CommentReplyActivity cfm;
	private LayoutInflater mInflater;
	private FragmentActivity context;
	
	private Preferences prefs;
	
	/**
	 * Compared as a decimal string with the stored Facebook and Twitter user ids to decide whether
	 * leaving for a profile also marks the parent screen to finish.
	 */
	private int idProfile;
	
	/**
	 * Cached on each inflated row with setTag, so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder{
		TextView text1CommentRow;
		TextView text2CommentRow;
		TextView timeCommentRow;
		TextView likesCommentRow;
		TextView dislikesCommentRow;
		ImageView optionsCommentsRow;
		ImageButton likeThisComment;
		ImageButton dislikeThisComment;
		ImageButton flagThisComment;
		ImageView iconUserCommentsRow;
		ImageView iconUserModerator;
		ImageButton userProfile;
	}
	
	public NewRowReplyCommentFragmentAdapter(CommentReplyActivity cfm, FragmentActivity cntext, RowCommentList commentlist, int idProfile){
		this.cfm = cfm;
		context = cntext;
		mInflater = LayoutInflater.from(context);
		container = null;
		list = commentlist;
		this.idProfile = idProfile;
		
		prefs = Preferences.getInstance(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (container == null){
			container = parent;
		}
		
		final ViewHolder holder;
		
		// A null convertView means a new row is inflated and given a holder; otherwise the holder
		// stored in the recycled view's tag is reused.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.new_row_conversations_swipe, null);
            holder = new ViewHolder();
            holder.text1CommentRow = (TextView) convertView.findViewById(R.id.user_comment);
            holder.text2CommentRow = (TextView) convertView.findViewById(R.id.user_text_comment);
            holder.timeCommentRow = (TextView) convertView.findViewById(R.id.time_comment);
            holder.likesCommentRow = (TextView) convertView.findViewById(R.id.likes_user_comment);
            holder.dislikesCommentRow = (TextView) convertView.findViewById(R.id.dislikes_user_comment);
            holder.optionsCommentsRow = (ImageView) convertView.findViewById(R.id.more_info_user_comment_options_button);
            holder.likeThisComment = (ImageButton) convertView.findViewById(R.id.like_button_user_comment);
            holder.dislikeThisComment = (ImageButton) convertView.findViewById(R.id.dislike_button_user_comment);
            holder.flagThisComment = (ImageButton) convertView.findViewById(R.id.flag_button_user_comment);
            holder.iconUserCommentsRow = (ImageView) convertView.findViewById(R.id.user_icon);
            holder.iconUserModerator = (ImageView) convertView.findViewById(R.id.moderator);
            holder.userProfile = (ImageButton) convertView.findViewById(R.id.profile_button_user_comment);      
            
            convertView.setTag(holder);
		} else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		// Recycled rows still hold the last item's text and icon, so they are blanked first; if
		// the item at this position is null the row stays blank with the default icon.
		freeTextMemory(holder.text1CommentRow);
		freeTextMemory(holder.text2CommentRow);
		freeTextMemory(holder.timeCommentRow);
		freeTextMemory(holder.likesCommentRow);
		freeTextMemory(holder.dislikesCommentRow);		
		
		holder.iconUserCommentsRow.setImageResource(R.drawable.usericon);

		final RowCommentItem item = list.getRowCommentItemAt(position);
		if (item != null){
			holder.text1CommentRow.setText(item.getItem());
			holder.text2CommentRow.setText(item.getDescripcion());
			holder.timeCommentRow.setText(item.getTime());
			holder.likesCommentRow.setText(String.valueOf(item.getLike()));
			holder.dislikesCommentRow.setText(String.valueOf(item.getDislike()));
			
			holder.optionsCommentsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (container != null && cfm.getListView() != null){
						cfm.getListView().openAnimate(position);
					}
				}
			});

			// Copied to final locals so each listener captures the buttons of this row rather than
			// the holder, whose fields change when the view is recycled.
			final ImageButton currentFlag = holder.flagThisComment;
			final ImageButton currentLike = holder.likeThisComment;
			final ImageButton currentDislike = holder.dislikeThisComment;
			
			refreshDialogIcon(currentLike, currentDislike, currentFlag, item.getUserVote());
			
			holder.likeThisComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (v instanceof ImageButton){
						// The sent vote depends on the one stored on the item, for example a
						// stored "1" makes a like tap send "0", and a stored "-1" makes it send
						// "1"; the flag argument is the literal string "null".
						new UserCommentActionTask(currentFlag, (ImageButton) v, currentDislike, sendCorrectVote(item.getUserVote(),"1"), "null", position).execute(item.getId());
					}
				}
			});
				
			holder.dislikeThisComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (v instanceof ImageButton){
						new UserCommentActionTask(currentFlag, currentLike, (ImageButton) v, sendCorrectVote(item.getUserVote(),"-1"), "null", position).execute(item.getId());
					}
				}
			});
				
			holder.flagThisComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (v instanceof ImageButton){
						// Flagging goes through a confirmation dialog before any request is sent.
						alertFlagComment(item.getId(), (ImageButton)v, currentLike, currentDislike, position);
					}
				}
			});
			
			holder.userProfile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (v instanceof ImageButton){
						// True when the profile this screen was opened for belongs to the
						// signed-in user, for example idProfile 42 matching a stored id of "42".
						boolean myProfileGoing = false;
						
						if (item.getIdUser() != null){
							if ((prefs.getAppUserId() != null && prefs.getAppUserId().equals(Integer.toString(idProfile))) 
									|| (prefs.getAppUserTwitterId() != null && prefs.getAppUserTwitterId().equals(Integer.toString(idProfile)))){
								myProfileGoing = true;
							}
							
							// True when the commenter is the signed-in user under either the
							// Facebook or the Twitter id.
							boolean myProfile = false;
							if ((prefs.getAppUserId() != null && prefs.getAppUserId().equals(item.getIdUser())) 
									|| (prefs.getAppUserTwitterId() != null && prefs.getAppUserTwitterId().equals(item.getIdUser()))){
								myProfile = true;
							}
							Utils.loadProfile(cfm, Integer.valueOf(item.getIdUser()), myProfile);
							// The parent screen is also marked to finish unless the viewer is on
							// their own profile; it is set before finish(), which hands the result on.
							if (!myProfileGoing){
								cfm.finishParent = true;
							}
							context.finish();
						} else {
							if (context != null){
								Toast.makeText(context, R.string.no_profile, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});
			
			// The icon loads in the background and uses the shared memory cache, replacing the
			// placeholder set above.
			ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserCommentsRow, item.getIcon(), MemoryCache.getInstance(context).getMemoryCache());  
			
			if (item.isModerator()){
				holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.moderator));
				holder.iconUserModerator.setVisibility(View.VISIBLE);
			} else {
				holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.Text));
				holder.iconUserModerator.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	// Selecting the same vote again withdraws it ("0")
	private String sendCorrectVote(String lastUserVote, String voteSelected){
		// With a stored "-1" and a selected "1" the result is "1"; with no stored vote the
		// selected value is returned unchanged.
		if (lastUserVote != null && voteSelected != null && lastUserVote.equalsIgnoreCase(voteSelected)){
			return "0";
		}
		
		return voteSelected;
	}

	@Override
	public int getCount() {
		return list != null ? list.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the RowCommentItem, so callers receive an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Run once the screen is done: after this list is null, so getCount returns 0, and every code
	 * path that checks cfm or context for null does nothing.
	 */
	public void cleanAdapter(){
		cfm = null;
		context = null;
		
		// Must run before container is nulled, since it walks that view tree.
		unbindDrawables(container);
		container = null;
		
		if (list != null){
			list.cleanRowCommentList();
			list = null;			
		}
	}
	
	/**
	 * Recurses depth first, detaching each background drawable's callback and then removing a
	 * group's children without requesting a layout.
	 */
	private void unbindDrawables(View view) {
        if (view != null){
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
	
	private void freeTextMemory(TextView text){
		if (text != null){
			text.setText(null);
		}
	}
	
	/**
	 * The flag, like and dislike icons are always reset; "1" or "-1" then highlights like or
	 * dislike, and any other value leaves neither highlighted. Nothing happens once context is null.
	 */
	private void refreshDialogIcon(ImageButton like, ImageButton dislike, ImageButton flag, String option){
		if (context != null){
			if (flag != null){
				flag.setImageResource(R.drawable.flag_button);
			}
			if (like != null){
				like.setImageResource(R.drawable.like_button);
			}
			if (dislike != null){
				dislike.setImageResource(R.drawable.dislike_button);
			}
			
			if (option != null){
				if (option.equalsIgnoreCase("1") && like != null){
					like.setImageResource(R.drawable.rating_good);
					if (dislike != null){
						dislike.setImageResource(R.drawable.dislike_button);
					}
				} else if (option.equalsIgnoreCase("-1") && dislike != null){
					dislike.setImageResource(R.drawable.rating_bad);
					if (like != null){
						like.setImageResource(R.drawable.like_button);
					}
				}
			}
		}	
	}
	
	/**
	 * Parses the vote/flag response, refreshes the row icons on the UI thread
	 * and removes the row if the comment was flagged.
	 */
	private int getSendUserLikeResponse(String resp, final ImageButton flagButton, final ImageButton likeButton, final ImageButton dislikeButton, final int position){
		// Returns STATE_OK as soon as the response parses as JSON, even when cfm is null and no UI
		// is updated; any parse or other exception leaves STATE_FAILED.
		int ret = STATE_FAILED;
		
		try{
			try {
				final JSONObject firstResp = new JSONObject(resp);
				 
				 if (cfm != null){
					 // Read on the worker thread; the view changes below are posted with
					 // runOnUiThread because this method runs from doInBackground.
					 final String currentUserVoteValue = cfm.getUserVote(firstResp);

					 context.runOnUiThread(new Runnable() { 
						 @Override
						 public void run() { 
							 refreshDialogIcon(likeButton, dislikeButton, flagButton, currentUserVoteValue);
							 // The next tap works out its vote from the one the server now holds.
							 RowCommentItem voted = list.getRowCommentItemAt(position);
							 if (voted != null) voted.setUserVote(currentUserVoteValue);
							 removeCommentIfNeeded(getUserFlag(firstResp), position);
						 }
					 });
				 }
					
				 ret = STATE_OK;		
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}catch(Exception exce){
			exce.printStackTrace();
		}
		
		return ret;
	}
	
	
	
	/**
	 * Runs on the task's worker thread and returns STATE_FAILED when idComment or cfm is null,
	 * when the session check returns a code other than -1 or 10000, or when building or sending
	 * the request throws.
	 */
	private int postVoteOrFlagUserComment(ImageButton flagButton,ImageButton likeButton, ImageButton dislikeButton,String idComment, String vote, String flag, int position){
		int ret = STATE_FAILED;
		
		JSONObject json;
		try {
			if (idComment != null && cfm != null){		
				// A Facebook access token alone, or both Twitter token and secret, count as signed
				// in; anything else stops before a request is built.
				if (cfm.getAccessToken() == null && (cfm.getAccessTokenTwitter() == null || cfm.getAccessTokenTwitterSecret() == null)) return STATE_NOT_LOGGED;
				
				String formatComment = Utils.createJSONUserComment(context, cfm.getAccessToken(), cfm.getAccessTokenTwitter(), 
								cfm.getAccessTokenTwitterSecret(), idComment, 
								vote, 
								flag, 
								Preferences.getInstance(context).getShareFacebookMessage(), 
								Preferences.getInstance(context).getShareTwitterMessage());
				
				// Parsing and reserialising means a malformed string from createJSONUserComment
				// throws JSONException here and yields STATE_FAILED.
				json = new JSONObject(formatComment);
				String userCommentJSON = json.toString();
				
				String resp = WSHttp.sendUserCommentVote(userCommentJSON);
				
				int errorCode = Utils.checkIsFacebookSessionValid(resp);
				// -1 means the session check passed and the response is parsed; 10000 is reported
				// as an expired token.
				if (errorCode == -1){
					return getSendUserLikeResponse(resp, flagButton, likeButton, dislikeButton, position);
				} else if (errorCode == 10000){
					return STATE_TOKEN_EXPIRED;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * The dialog cannot be dismissed outside its buttons; "yes" sends the flag with the vote set
	 * to the literal string "null", and "no" only cancels the dialog.
	 */
	public void alertFlagComment(final String currentIDComment, final ImageButton flagButton, final ImageButton likeButton, final ImageButton dislikeButton, final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.flag_comment_message_confirmation)
	       .setCancelable(false)
	       .setTitle(R.string.flag_comment_dialog_title)
	       .setIcon(R.drawable.flag_button)
	       .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   new UserCommentActionTask(flagButton, likeButton, dislikeButton, "null", "true",position).execute(currentIDComment);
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
	 * One task per tap; it holds the row's three buttons until onPostExecute or onCancelled
	 * releases them.
	 */
	private class UserCommentActionTask extends AsyncTask<String, Void, Integer>{
		
		private ImageButton currentFlagButton;
		private ImageButton currentLikeButton;
		private ImageButton currentDislikeButton;
		
		private String vote;
		private String flag;
		private int rowPosition;

		public UserCommentActionTask(ImageButton flagButton, ImageButton likeButton, ImageButton dislikeButton, String vote, String flag, int position){
			currentFlagButton = flagButton;
			currentLikeButton = likeButton;
			currentDislikeButton = dislikeButton;
			
			this.vote = vote;
			this.flag = flag;
			rowPosition = position;
			
		}
		
		@Override
		protected void onPreExecute() {
			// Shown here and hidden again at the end of onPostExecute.
			if (cfm != null){
				cfm.setProgressBarVisible();
			}
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			int ret = STATE_FAILED;
			String currentComment = params[0];
			// All three buttons and a comment id are required; callers in this adapter pass the
			// string "null" rather than null, so the vote and flag test passes for every request
			// they start.
			if (currentComment != null && ((vote != null || flag != null)) && currentFlagButton != null && currentLikeButton != null && currentDislikeButton != null){
				ret = postVoteOrFlagUserComment(currentFlagButton,currentLikeButton,currentDislikeButton,currentComment, vote, flag, rowPosition);
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(Integer state) {
			// STATE_NOT_LOGGED with a null activity matches no branch, so only the progress bar
			// and button cleanup run.
			if (state == STATE_NOT_LOGGED && cfm != null){
				cfm.showLoginDialog();
			} else if (state == STATE_FAILED){
				if (context != null){
					Toast.makeText(context, R.string.comment_error, Toast.LENGTH_LONG).show();
				}
			} else if (state == STATE_OK && context != null){
				// The toast names a flag only when flag is exactly "true", which only the
				// confirmation dialog sends.
				if (flag != null && flag.equals("true")){
					Toast.makeText(context, R.string.send_flag, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.send_vote, Toast.LENGTH_LONG).show();
				}
				
			} else if (state == STATE_TOKEN_EXPIRED && cfm != null && context != null){
				// An expired token signs out of Facebook, clears the stored app user id and asks
				// for a new login.
				FacebookInstance.getInstance(context).logoutFacebook();
				
				// prefs is set in the constructor but is fetched again here if it has been nulled.
				if (prefs == null){
					prefs = Preferences.getInstance(context);
				}
				prefs.setAppUserId(null);
				
				if (cfm != null){
					cfm.showLoginDialog();
				}
				
				Toast.makeText(context, R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
			}
			
			if (cfm != null){
				cfm.setProgressBarGone();
			}
			clean();
		}
		
		@Override
		protected void onCancelled() {
			clean();
		}
		
		private void clean(){
			currentFlagButton = null;
			currentLikeButton = null;
			currentDislikeButton = null;
		}

	}
	
	/**
	 * A missing or null "flag" gives false, and a non-boolean value throws JSONException, which is
	 * caught and also gives false.
	 */
	private boolean getUserFlag(JSONObject obj){
		boolean ret = false;
		try {
			if (!obj.isNull("flag")){
				ret = obj.getBoolean("flag");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Only a true flag removes the row, and only while the activity reference is still held.
	 */
	private void removeCommentIfNeeded(boolean currentFlag, int position){
		if (cfm != null && currentFlag){
			cfm.removeCommentRowIfFlagged(position);
		}
	}
}
