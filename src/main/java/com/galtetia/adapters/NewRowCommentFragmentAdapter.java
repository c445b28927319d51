/*
 * Binds comment rows to recycled row views, filling in text, vote counts, a user icon, a section
 * header and an options panel that fades in and out. Like, dislike and flag taps start a
 * UserCommentActionTask, which posts the vote or flag with the fragment's login tokens on a
 * background thread. The JSON reply then redraws the three icons on the UI thread and stores the
 * server's vote on the item. The fragment cfm supplies the tokens, the progress bar and the login
 * dialog. cleanAdapter drops these references, and the null checks throughout rely on that.
 */
package com.galtetia.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.RowCommentItem;
import com.galtetia.model.RowCommentList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.PullToRefreshCommentsFragment;
import com.galtetia.webservices.WSHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRowCommentFragmentAdapter extends BaseAdapter{

	/**
	 * Set to null by cleanAdapter, so later callbacks check it before showing toasts or icons.
	 */
	private FragmentActivity context;
	private LayoutInflater mInflater;
	/**
	 * The first parent seen by getView, kept so cleanAdapter can strip drawables from the list's
	 * child views.
	 */
	private ViewGroup container;
	private RowCommentList list;
	private PullToRefreshCommentsFragment cfm;
	private boolean topComments;
	
	/**
	 * Result codes passed from the background work to onPostExecute.
	 */
	private final int STATE_OK = 0;
	private final int STATE_FAILED = 1;
	private final int STATE_NOT_LOGGED = 2;
	
	public NewRowCommentFragmentAdapter(PullToRefreshCommentsFragment cfm, FragmentActivity cntext, RowCommentList commentlist, boolean topComments){
		this.cfm = cfm;
		this.context = cntext;
		this.mInflater = LayoutInflater.from(context);
		this.container = null;
		this.list = commentlist;
		this.topComments = topComments;
	}
	
@Override
public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Only the first parent is recorded; later calls keep it.
		if(this.container == null){
			this.container = parent;
		}
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.new_row_comments, null);
			holder = new ViewHolder();
			holder.text1CommentRow = (TextView) convertView
			.findViewById(R.id.user_comment);
			holder.text2CommentRow = (TextView) convertView
			.findViewById(R.id.user_text_comment);
			holder.timeCommentRow = (TextView) convertView
			.findViewById(R.id.time_comment);
			holder.likesCommentRow = (TextView) convertView
			.findViewById(R.id.likes_user_comment);
			holder.dislikesCommentRow = (TextView) convertView
			.findViewById(R.id.dislikes_user_comment);
			holder.optionsCommentsRow = (ImageView) convertView
			.findViewById(R.id.more_info_user_comment_options_button);
			holder.likeThisComment = (ImageButton) convertView
			.findViewById(R.id.like_button_user_comment);
			holder.dislikeThisComment = (ImageButton) convertView
			.findViewById(R.id.dislike_button_user_comment);
			holder.flagThisComment = (ImageButton) convertView
			.findViewById(R.id.flag_button_user_comment);
			holder.containerOptionsCommentRow = (LinearLayout) convertView
			.findViewById(R.id.more_info_user_comment_options_layout);
			holder.iconUserCommentsRow = (ImageView) convertView
			.findViewById(R.id.user_icon);
			holder.sectionCommentsRow = (TextView) convertView
			.findViewById(R.id.section_comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Recycled views still hold the previous row's text and icon, so they are cleared first; a
		// row whose item is null stays blank with the default icon.
		freeTextMemory(holder.text1CommentRow);
		freeTextMemory(holder.text2CommentRow);
		freeTextMemory(holder.timeCommentRow);
		freeTextMemory(holder.likesCommentRow);
		freeTextMemory(holder.dislikesCommentRow);
		freeTextMemory(holder.sectionCommentsRow);
		holder.iconUserCommentsRow.setImageResource(R.drawable.usericon);
		final RowCommentItem item = list.getRowCommentItemAt(position);
		
		if (item != null){
			
			holder.text1CommentRow.setText(item.getItem());
			holder.text2CommentRow.setText(item.getDescripcion());
			holder.timeCommentRow.setText(item.getTime());
			holder.likesCommentRow.setText(String.valueOf(item.getLike()));
			holder.dislikesCommentRow.setText(String.valueOf(item.getDislike()));
			final LinearLayout container = holder.containerOptionsCommentRow;
			// Hidden on every bind so a recycled view does not keep the previous row's panel open.
			container.setVisibility(View.GONE);
			holder.optionsCommentsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(container != null){
						// isShown is also false when an ancestor is hidden, so the tap then fades
						// the panel in.
						if(container.isShown()){
							runFadeOutAnimationOn(context, container);
						}else{
							runFadeInAnimationOn(context,container);
						}
					}

				}
			});
			
			final ImageButton currentFlag = holder.flagThisComment;
			final ImageButton currentLike = holder.likeThisComment;
			final ImageButton currentDislike = holder.dislikeThisComment;
			// Draws the icons from the vote stored on the item, which getSendUserLikeResponse
			// updates after each server reply.
			refreshDialogIcon(currentLike,currentDislike,currentFlag,item.getUserVote(),item.getUserFlagged());
			holder.likeThisComment.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(v instanceof ImageButton){
						// The vote is worked out at tap time from the stored vote: with a stored
						// "1", a like tap sends "0"; with "-1" or null, it sends "1".
						new UserCommentActionTask(currentFlag, (ImageButton)v, currentDislike, sendCorrectVote(item.getUserVote(),"1"),"null", position).execute(new String[]{item.getId()});
					}					
				}
			});
			
			holder.dislikeThisComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v instanceof ImageButton){
						new UserCommentActionTask(currentFlag, currentLike, (ImageButton)v, sendCorrectVote(item.getUserVote(),"-1"),"null", position).execute(new String[]{item.getId()});
					}					
				}
			});
			
			holder.flagThisComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v instanceof ImageButton){
						alertFlagComment(item.getId(), (ImageButton)v, currentLike, currentDislike, position);
					}					
				}
			});
			
			ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserCommentsRow, item.getIcon(), MemoryCache.getInstance(context).getMemoryCache());
			
			// With topComments set, row 0 is labelled "Top Comment" and row 1 "All Comments";
			// without it, row 0 is labelled "All Comments"; every other row hides the header.
			if(topComments == true && position == 0){
				holder.sectionCommentsRow.setVisibility(View.VISIBLE);
				holder.sectionCommentsRow.setText("Top Comment");
			}else if(topComments == false && position == 0){
				holder.sectionCommentsRow.setVisibility(View.VISIBLE);
				holder.sectionCommentsRow.setText("All Comments");
			}else if(topComments == true && position == 1){
				holder.sectionCommentsRow.setVisibility(View.VISIBLE);
				holder.sectionCommentsRow.setText("All Comments");
			}else{
				holder.sectionCommentsRow.setVisibility(View.GONE);
			}
		}
			
		return convertView;
	}

// Repeating the user's current vote sends "0" to withdraw it
private String sendCorrectVote(String lastUserVote, String voteSelected){
	
	// If either value is null, voteSelected is returned unchanged, so a first vote is always sent
	// as chosen.
	if(lastUserVote!= null && voteSelected != null && lastUserVote.equalsIgnoreCase(voteSelected)){
		return "0";
	}
	return voteSelected;
}

private static class ViewHolder {
	TextView text1CommentRow;
	TextView text2CommentRow;
	TextView timeCommentRow;
	TextView sectionCommentsRow;
	TextView likesCommentRow;
	TextView dislikesCommentRow;
	ImageView optionsCommentsRow;
	ImageButton likeThisComment;
	ImageButton dislikeThisComment;
	ImageButton flagThisComment;
	LinearLayout containerOptionsCommentRow;
	ImageView iconUserCommentsRow;
}

@Override
public int getCount() {
	// A null list, as after cleanAdapter, gives an empty list.
	if(list != null){
		return list.getCount();
	}
	return 0;
}

@Override
public Object getItem(int position) {
	// Returns the position itself, not the RowCommentItem.
	return position;
}

@Override
public long getItemId(int position) {
	return position;
}

public void cleanAdapter()
{
	cfm = null;
	context = null;
	// Must run before container is set to null, since it walks that view tree.
	unbindDrawables(container);
	container = null;
	if(list != null){
		list.cleanRowCommentList();
		list = null;
	}
}

/**
 * Walks the tree depth first, detaching each background drawable's callback, then removes each
 * group's children without requesting a layout pass.
 */
private void unbindDrawables(View view) {
if(view != null){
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
		if(text != null){
			text.setText(null);
		}
	}
	
	/**
	 * The view stays visible while it fades and is set to GONE only when the animation ends, so
	 * the fade can be seen.
	 */
	private void runFadeOutAnimationOn(Context ctx, final View target) {
	     Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
	     animation.setAnimationListener(new Animation.AnimationListener() {
	          @Override
	          public void onAnimationStart(Animation animation) {}
	          @Override
	          public void onAnimationRepeat(Animation animation) {}
	          @Override
	          public void onAnimationEnd(Animation animation) { target.setVisibility(View.GONE); }
	     });
	     target.startAnimation(animation);
	}
	
	/**
	 * The view is made VISIBLE as the animation starts, so the fade-in is drawn from the first
	 * frame.
	 */
	private void runFadeInAnimationOn(Context ctx, final View target) {
	     Animation animation = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
	     animation.setAnimationListener(new Animation.AnimationListener() {
	          @Override
	          public void onAnimationStart(Animation animation) {
	    	  target.setVisibility(View.VISIBLE);
	          }
	          @Override
	          public void onAnimationRepeat(Animation animation) {}
	          @Override
	          public void onAnimationEnd(Animation animation) { }
	     });
	     target.startAnimation(animation);
	}

	/**
	 * The flag icon is always reset to its default. "1" highlights like and resets dislike, and
	 * "-1" does the reverse. Any other value, such as "0" or null, resets both vote icons to their
	 * defaults.
	 */
	private void refreshDialogIcon(ImageButton like, ImageButton dislike, ImageButton flag, final String option, boolean flagged){
		// After cleanAdapter has run, the icons are left as they are.
		if(context != null){
			if(flag != null){
				flag.setImageResource(R.drawable.flag_button);
			}
			if(like != null){
				like.setImageResource(R.drawable.like_button);
			}
			if(dislike != null){
				dislike.setImageResource(R.drawable.dislike_button);
			}
			if(option != null){
				if(option.equalsIgnoreCase("1")){
					if(like != null){
						like.setImageResource(R.drawable.rating_good);
						if(dislike != null){
							dislike.setImageResource(R.drawable.dislike_button);
						}
					}
				}else if(option.equalsIgnoreCase("-1")){
					if(dislike != null){
						dislike.setImageResource(R.drawable.rating_bad);
						if(like != null){
							like.setImageResource(R.drawable.like_button);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Called from doInBackground, so the JSON is parsed off the UI thread and the icon and item
	 * updates are posted back with runOnUiThread. It returns STATE_OK once the reply parses, even
	 * when cfm is null and nothing is redrawn. A parse error or any other exception gives
	 * STATE_FAILED.
	 */
	private int getSendUserLikeResponse(String resp, final ImageButton flagButton,final ImageButton likeButton,final ImageButton dislikeButton, final int position) {
		try{
			try {
				final JSONObject firstResp = new JSONObject(resp);
				if (cfm != null) {
					// Read here on the background thread so the UI runnable only applies a ready
					// value.
					final String currentUserVoteValue = cfm.getUserVote(firstResp);
					
					context.runOnUiThread(new Runnable() {

						public void run() { 
							refreshDialogIcon(likeButton, dislikeButton, flagButton, currentUserVoteValue, getUserFlag(firstResp));
							// The next tap works out its vote from the one the server now holds.
							RowCommentItem voted = list.getRowCommentItemAt(position);
							if (voted != null) voted.setUserVote(currentUserVoteValue);
						}
					});

				}
				
				return STATE_OK;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return STATE_FAILED;
	}
	
	/**
	 * Runs on the task's background thread and blocks on the network call. A null idComment or
	 * cfm, or a JSON, encoding or IO error, gives STATE_FAILED.
	 */
	private int postVoteOrFlagUserComment(final ImageButton flagButton, final ImageButton likeButton,final ImageButton dislikeButton,final String idComment, final String vote, final String flag, final int position){
		try {
			if(idComment != null && cfm != null){				
				// The user must be logged in with Facebook or Twitter to vote or flag
				if(cfm.getAccessToken() == null && (cfm.getAccessTokenTwitter() == null || cfm.getAccessTokenTwitterSecret() == null)){
					return STATE_NOT_LOGGED; 
				}
				// Builds the request from the Facebook and Twitter tokens, the comment id, vote
				// and flag, and the share messages stored in Preferences.
				String formatComment = Utils.createJSONUserComment(context,cfm.getAccessToken(),cfm.getAccessTokenTwitter(),cfm.getAccessTokenTwitterSecret(),idComment,vote,flag,Preferences.getInstance(context).getShareFacebookMessage(),Preferences.getInstance(context).getShareTwitterMessage());
				// The built text is parsed and serialized again before sending, so malformed JSON
				// fails here with a JSONException before any request goes out.
				String resp = WSHttp.sendUserCommentVote(new JSONObject(formatComment).toString());
				return getSendUserLikeResponse(resp, flagButton, likeButton, dislikeButton, position);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return STATE_FAILED;
	}	
	
	/**
	 * Takes the comment id as its only parameter. It holds the row's three buttons so the reply
	 * can redraw them, and rowPosition so the item's stored vote can be updated.
	 */
	private class UserCommentActionTask extends AsyncTask<String, Void, Integer> {
		private ImageButton currentFlagButton;
		private ImageButton currentLikeButton;
		private ImageButton currentDislikeButton;
		private String vote;
		private String flag;
		private int rowPosition;

		public UserCommentActionTask(ImageButton flagButton, ImageButton likeButton, ImageButton dislikeButton, String vote, String flag, int position) {
			currentFlagButton = flagButton;
			currentLikeButton = likeButton;
			currentDislikeButton = dislikeButton;
			this.vote = vote;
			this.flag = flag;
			this.rowPosition = position;
		}

		@Override
		protected void onPreExecute() {
			if(cfm != null){
				cfm.setProgressBarVisible();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			String currentComment = params[0];
			// Without an id or any of the three buttons, no request is sent and the task reports
			// failure.
			if (currentComment != null && (vote != null || flag != null) && currentFlagButton != null && currentLikeButton != null && currentDislikeButton != null) {
				return postVoteOrFlagUserComment(currentFlagButton, currentLikeButton, currentDislikeButton, currentComment, vote, flag, rowPosition);
			}
			return STATE_FAILED;
		}

		@Override
		protected void onPostExecute(Integer state) {

			// A STATE_NOT_LOGGED result opens the login dialog. A failure shows the error toast.
			// Success shows either the flag or the vote toast. The progress bar is hidden in every
			// case.
			if (state == STATE_NOT_LOGGED && cfm != null) {
				cfm.showLoginDialog();				
			} else if (state == STATE_FAILED) {
				if(context != null){
					Toast.makeText(context, R.string.comment_error, Toast.LENGTH_LONG).show();
				}				
			} else if (state == STATE_OK && context != null) {
				// Only alertFlagComment passes "true" as the flag; vote taps pass "null", so they
				// get the vote message.
				if(flag != null && flag.equals("true")){
					Toast.makeText(context, R.string.send_flag, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.send_vote, Toast.LENGTH_LONG).show();
				}
			}
			if(cfm!= null){
				cfm.setProgressBarGone();
			}
			// Drops the button references once the result is shown so the task no longer holds the
			// row's views.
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
	 * Flagging needs confirmation: the dialog cannot be dismissed with Back, "yes" starts the task
	 * with flag "true", and "no" only closes the dialog.
	 */
	public void alertFlagComment(final String currentIDComment, final ImageButton flagButton,final ImageButton likeButton,final ImageButton dislikeButton, final int position){
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setMessage(R.string.flag_comment_message_confirmation)
	.setCancelable(false)
	.setTitle(R.string.flag_comment_dialog_title)
	.setIcon(R.drawable.flag_button)
	.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int id) {
		// The vote argument here is the string "null", so the request carries only the flag.
		new UserCommentActionTask(flagButton, likeButton, dislikeButton, "null", "true", position).execute(new String[] {currentIDComment});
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
	 * A missing or JSON-null "flag" key gives false; a value that cannot be read as a boolean is
	 * logged and also gives false.
	 */
	private boolean getUserFlag(JSONObject obj) {
		boolean bl = false;
		try {
			if (!obj.isNull("flag")) {
				bl = obj.getBoolean("flag");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bl;
	}
}
