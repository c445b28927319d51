/*
 * Renders a list of comment rows and sends the user's like, dislike and flag actions on them to a
 * web service. getView reuses row views through a tagged ViewHolder and fills each from the
 * RowCommentItem at its position. It also attaches tap handlers that open reply, conversation or
 * profile screens, or that start a UserCommentActionTask. That task shows the fragment's progress
 * bar, then posts the request off the UI thread through postVoteOrFlagUserComment. On a usable
 * response, getSendUserLikeResponse posts icon, stored-vote and row-removal updates back to the UI
 * thread, and onPostExecute turns the result state into toasts, a login dialog or a logout. The
 * fragment, activity, list and container fields are shared by all of these, and cleanAdapter nulls
 * them, which is why most of these methods test them for null.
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
import com.galtetia.model.RowCommentItem;
import com.galtetia.model.RowCommentList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.PullToRefreshSwipeCommentsFragment;
import com.galtetia.views.fragments.social.CommentConversationActivity;
import com.galtetia.views.fragments.social.CommentReplyActivity;
import com.galtetia.webservices.WSHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRowCommentPTRSwipeFragmentAdapter extends BaseAdapter {
	
	/**
	 * Result states passed from doInBackground to onPostExecute. The 1 and 0 that
	 * getSendUserLikeResponse returns coincide with STATE_FAILED and STATE_OK, so its result is
	 * used as a state directly.
	 */
	private final int STATE_OK = 0;
	private final int STATE_FAILED = 1;
	private final int STATE_NOT_LOGGED = 2;
	private final int STATE_TOKEN_EXPIRED = 3;
	
	/**
	 * Passed into the extras of the reply and conversation screens.
	 */
	private int idAttraction;
	
	private RowCommentList list;
	private FragmentActivity context;
	private LayoutInflater mInflater;
	private ViewGroup container;//Vista padre de las filas
	private PullToRefreshSwipeCommentsFragment cfm;
	
	/**
	 * When true, position 0 holds the top comment and gets its own section header.
	 * removeCommentIfNeeded sets it to false once that comment is flagged away.
	 */
	private boolean topComments;
	private Preferences prefs;
	
    public NewRowCommentPTRSwipeFragmentAdapter(PullToRefreshSwipeCommentsFragment cfm, FragmentActivity cntext, RowCommentList commentlist, boolean topComments, int idAttraction) {
		//Utilizado para saber nuestro contexto
		this.cfm = cfm;
    	context = cntext;
		
		//Utilizado para generar los elementos xml
		mInflater = LayoutInflater.from(context);
		
		// Stays null until the first getView call with a non-null parent. The options tap handler
		// checks it, and cleanAdapter unbinds its drawables.
		container = null;
		
		list = commentlist;
		
		this.topComments = topComments;
		this.idAttraction = idAttraction;
		this.prefs = Preferences.getInstance(context);
	}
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the first non-null parent is stored, and later parents are ignored.
		if(container == null && parent != null){
			container = parent;
		}
		
		ViewHolder holder;
		
		// A new row is inflated only when there is no view to recycle. A recycled view already
		// carries its ViewHolder as its tag, so the findViewById lookups are skipped.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.new_row_comments_ptr_swipe, null);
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
			holder.optionsCommentsRow = (ImageView) convertView.findViewById(R.id.more_info_user_comment_options_button);
			holder.sectionCommentsRow = (TextView) convertView.findViewById(R.id.header);
			holder.viewConversation = (TextView) convertView.findViewById(R.id.view_conversation);
			holder.iconUserModerator = (ImageView) convertView.findViewById(R.id.moderator);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		//Removemos la memoria
		freeTextMemory(holder.text1CommentRow);
		freeTextMemory(holder.text2CommentRow);
		freeTextMemory(holder.timeCommentRow);
		freeTextMemory(holder.likesCommentRow);
		freeTextMemory(holder.dislikesCommentRow);
		freeTextMemory(holder.sectionCommentsRow);
		// Resetting to the default icon stops a recycled row from showing the previous comment's
		// picture until the loader below sets this user's icon.
		holder.iconUserCommentsRow.setImageResource(R.drawable.usericon);
		
		//Obtenemos la posicion actual
		final RowCommentItem item = list.getRowCommentItemAt(position);
		
		//Validamos ><
		if (item != null) {
			//Seteamos los valores
			holder.text1CommentRow.setText(item.getItem());
			holder.text2CommentRow.setText(item.getDescripcion());
			holder.timeCommentRow.setText(item.getTime());
			holder.likesCommentRow.setText(String.valueOf(item.getLike()));
			holder.dislikesCommentRow.setText(String.valueOf(item.getDislike()));
			
			//Mas opciones
			holder.optionsCommentsRow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (container != null){
						if(cfm.getpTRlistView()!=null){
							// The list view receives position+1, so adapter row 0 is opened as
							// index 1 there.
							cfm.getpTRlistView().openAnimate(position+1);
						}
					}
				}
			});
			
			// Final copies of the three buttons let every handler of this row, and the task each
			// one starts, update the same set of buttons.
			final ImageButton currentFlag = holder.flagThisComment;
			final ImageButton currentLike = holder.likeThisComment;
			final ImageButton currentDislike = holder.dislikeThisComment;
			
			//Seteamos el resource
			currentLike.setImageResource(R.drawable.like_button);
			currentDislike.setImageResource(R.drawable.dislike_button);
			//Validamos si el usuario ya habia emitido un voto
			refreshDialogIcon(currentLike, currentDislike, currentFlag, item.getUserVote(), item.getUserFlagged());
			
			///////////////////////////////////////
			//Colocamos los eventos
			///////////////////////////////////////
			
			//Like button
			holder.likeThisComment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v instanceof ImageButton){
						// sendCorrectVote turns a repeated vote into "0". For example, a stored
						// vote of "1" sends "0" on this tap, and a stored vote of "-1" sends "1".
						// The flag is the literal string "null", not a null reference.
						new UserCommentActionTask(currentFlag, (ImageButton)v, currentDislike, sendCorrectVote(item.getUserVote(),"1"), "null", position).execute(new String[]{item.getId()});
					}					
				}
			});
			
			//Dislike button
			holder.dislikeThisComment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v instanceof ImageButton){
						// This mirrors the like handler. A stored vote of "-1" sends "0", while
						// "1" or no stored vote sends "-1".
						new UserCommentActionTask(currentFlag, currentLike, (ImageButton)v, sendCorrectVote(item.getUserVote(),"-1"), "null", position).execute(new String[]{item.getId()});							
					}
				}
			});
				
			//Flag button
			holder.flagThisComment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v instanceof ImageButton){
						// A flag is sent only after the user confirms it in the dialog.
						alertFlagComment(item.getId(), (ImageButton)v, currentLike, currentDislike, position);
					}
				}
			});
			
			//Reply / Comment button
			holder.replyThisComment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v instanceof ImageButton){			
						// Comments that already have replies open the conversation screen.
						// Otherwise the reply screen gets the full comment in its extras.
						// Integer.valueOf throws NumberFormatException if the id is not numeric.
						if(item.isInConversation()){//Ya existe una conversacion
							Intent i = new Intent(context, CommentConversationActivity.class);
							Bundle data = new Bundle();
							data.putString("userName", item.getItem());
							data.putInt("idAttraction", idAttraction);
							data.putInt("idComment",   Integer.valueOf(item.getId()));
							i.putExtras(data);
							context.startActivity(i);
						}else{
							Intent i = new Intent(context, CommentReplyActivity.class);
			        		Bundle data = new Bundle();
			        		data.putInt("idAttraction", idAttraction);
			        		data.putString("idUser",  item.getIdUser());//La id del user que hace el comentario
			        		data.putInt("idComment",  Integer.valueOf(item.getId()));
			        		data.putString("commentName",item.getItem());
			        		data.putString("commentIcon",item.getIcon());
			        		data.putString("commentText", item.getDescripcion());
			        		data.putInt("commentLikes", item.getLike());
			        		data.putInt("commentDislikes", item.getDislike());
			        		data.putString("commentTime", item.getTime());
			        		data.putBoolean("isUserModerator",item.isModerator());//EL usuario es o no un moderador
			        		i.putExtras(data);
							context.startActivity(i);
						}
					}
				}
			});
				
			//Ver perfil del usuario
			holder.userProfile.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v instanceof ImageButton){
						if(item.getIdUser()!=null){
							// The profile counts as the user's own when the comment's user id
							// matches either the stored app user id or the stored Twitter id.
							boolean myProfile = false;
							if(
								(prefs.getAppUserId()!=null && prefs.getAppUserId().equals(item.getIdUser())) 
							|| 	(prefs.getAppUserTwitterId()!=null && prefs.getAppUserTwitterId().equals(item.getIdUser()))){
								myProfile = true;
							}
							// The user id must be numeric, or Integer.valueOf throws.
							Utils.loadProfile(context, Integer.valueOf(item.getIdUser()), myProfile);
						}else{
							if(context!=null){
								Toast.makeText(context, R.string.no_profile, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});
			
			ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserCommentsRow, item.getIcon(), MemoryCache.getInstance(context).getMemoryCache());
				
			//Generamos los titulos de las secciones
			if ((topComments && position == 0)) {
				holder.sectionCommentsRow.setVisibility(View.VISIBLE);
				holder.sectionCommentsRow.setText(R.string.top_comment);
				holder.sectionCommentsRow.setBackgroundColor(context.getResources().getColor(R.color.comment_section));
			} else if ((!topComments && position == 0)) {
				holder.sectionCommentsRow.setVisibility(View.VISIBLE);
				holder.sectionCommentsRow.setText(R.string.all_comments);
				holder.sectionCommentsRow.setBackgroundColor(context.getResources().getColor(R.color.comment_section));
			}else if (topComments && position == 1) {
				holder.sectionCommentsRow.setVisibility(View.VISIBLE);
				holder.sectionCommentsRow.setText(R.string.all_comments);
				holder.sectionCommentsRow.setBackgroundColor(context.getResources().getColor(R.color.comment_section));
			} else {
				holder.sectionCommentsRow.setVisibility(View.GONE);
			}
			
			// Visibility is set in both branches because the row may have shown a conversation
			// link for an earlier comment.
			if(item.isInConversation()){//Alguien comento el comentario
				holder.viewConversation.setVisibility(View.VISIBLE);
			}else{
				holder.viewConversation.setVisibility(View.GONE);
			}
			
			// The listener is attached even when the link is hidden. A hidden view receives no
			// taps.
			holder.viewConversation.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v instanceof TextView){
						Intent i = new Intent(context, CommentConversationActivity.class);
						Bundle data = new Bundle();
						data.putString("userName", item.getItem());
						data.putInt("idAttraction", idAttraction);
						data.putInt("idComment",    Integer.valueOf(item.getId()));
						i.putExtras(data);
						context.startActivity(i);
					}
				}
			});
			
			//Mostramos si el usuario es o no moderador
			if(!item.isModerator()){
				//Color normal y sin mostrar el icono
				holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.Text));
				holder.iconUserModerator.setVisibility(View.GONE);
			}else{
				//Color y el icono de moderador
				holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.moderator));
				// Text color and icon visibility are set in both branches so a reused row drops
				// the moderator look of its previous comment.
				holder.iconUserModerator.setVisibility(View.VISIBLE);
			}
		}
		
		// When the item at the position is null, the row comes back with cleared text and the
		// default icon only.
		return(convertView);
	}
	
	/**
	 * Returns "0" when the new vote equals the last one, ignoring case, and otherwise returns the
	 * selected vote. A null last vote leaves the selected vote unchanged, so a first like sends
	 * "1".
	 */
	private String sendCorrectVote(String lastUserVote, String voteSelected){
		String res = voteSelected;
		if(lastUserVote!=null && voteSelected!=null){
			if(lastUserVote.equalsIgnoreCase(voteSelected)){
				res = "0";//Significa que el usuario debe quitar su me gusta o me desgusta
			}
		}
		return res;
	}
	
	@Override
	public int getCount() {
		// Returns 0 once cleanAdapter has dropped the list.
		return list != null ? list.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, not the RowCommentItem. getItemId returns the
		// position too.
		return(position);
	}

	@Override
	public long getItemId(int position) {
		return(position);
	}
	
	/**
	 * Releases the fragment, activity, row container and list. unbindDrawables must run before
	 * container is nulled because it walks that container. Afterwards getCount returns 0, and the
	 * tasks' null checks on cfm and context skip their UI work.
	 */
	public void cleanAdapter(){
		this.cfm = null;
		this.context = null;
		unbindDrawables(container);
		this.container = null;
		if(list!=null){
			list.cleanRowCommentList();
			list = null;
		}
	}
	
	/**
	 * Walks the view tree depth first and detaches each background's callback. Children are
	 * visited before removeAllViewsInLayout because that call empties the group, after which
	 * getChildCount would be 0.
	 */
	private void unbindDrawables(View view) {
		if(view!=null){
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);//Libera la imagen
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));//Recursivo
				}
				((ViewGroup) view).removeAllViewsInLayout();
			}
		}
	}
	
	/////////////////////////////////
    ////////Clase ViewHolder para manejo de memoria
   
    private static class ViewHolder {
    	//Elementos xml
    	TextView text1CommentRow;
		TextView text2CommentRow;
		TextView timeCommentRow;
		TextView likesCommentRow;
		TextView dislikesCommentRow;
		ImageButton likeThisComment;
		ImageButton dislikeThisComment;
		ImageButton flagThisComment;
		ImageView iconUserCommentsRow;
		ImageButton replyThisComment;
		ImageButton userProfile;
		ImageView optionsCommentsRow;
		TextView sectionCommentsRow;
		TextView viewConversation;
		ImageView iconUserModerator;
    }
    
    ///////////////////////////
    ///Borramos la memoria del texto
    private void freeTextMemory(TextView text){
    	// Null-safe, so a layout missing one of the text views still binds.
    	if(text!=null){
    		text.setText(null);
    	}
    }
    
    ///////////////////////////
    ///Determinamos los iconos adecuados para el dialog
    private void refreshDialogIcon(ImageButton like, ImageButton dislike, ImageButton flag, String option, boolean flagged){
    	// Does nothing once cleanAdapter has cleared context. The flag, like and dislike icons are
    	// always reset. "1" then highlights like, "-1" highlights dislike, and any other value
    	// leaves neither highlighted.
    	if(context!=null){
    		if(flag!=null){
    			flag.setImageResource(R.drawable.flag_button);//Por default y luego por las dudas ><
    		}
    		if(like!=null){
    			like.setImageResource(R.drawable.like_button);
    		}
    		if(dislike!=null){
    			dislike.setImageResource(R.drawable.dislike_button);
    		}
    		if(option!=null){
	    		if(option.equalsIgnoreCase("1") && like!=null){
	    			like.setImageResource(R.drawable.rating_good);
	    			if(dislike!=null){
	    				dislike.setImageResource(R.drawable.dislike_button);
	    			}
	    		}else if(option.equalsIgnoreCase("-1") && dislike!=null){
	    			dislike.setImageResource(R.drawable.rating_bad);
	    			if(like!=null){
	    				like.setImageResource(R.drawable.like_button);
	    			}
	    		}
    		}
    	}
    }
    
    /////////////////////////////////
    //Metodos para enviar voto|flag a la vista
    private int getSendUserLikeResponse(String resp, final ImageButton flagButton, final ImageButton likeButton, final ImageButton dislikeButton, final int position){
    	// Starts at 1 and becomes 0 once the response parses as JSON. It still becomes 0 when the
    	// fragment or activity is gone and no UI update is posted.
    	int errorCode = 1;
    	try {
			try {
				final JSONObject firstResp = new JSONObject(resp);
				// Locals keep the null check and the later use on the same references even if
				// cleanAdapter clears the fields meanwhile.
				final PullToRefreshSwipeCommentsFragment fragment = cfm;
				final FragmentActivity activity = context;
				if(fragment!=null && activity!=null){
					final String currentUserVoteValue = fragment.getUserVote(firstResp);
					// This method runs on the task's background thread, so the button, list and
					// row changes are posted to the UI thread. The Runnable reads the list field
					// when it runs, not when it is posted.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshDialogIcon(likeButton, dislikeButton, flagButton, currentUserVoteValue, getUserFlag(firstResp));
							// The next tap works out its vote from the one the server now holds.
							RowCommentItem voted = list.getRowCommentItemAt(position);
							if (voted != null) voted.setUserVote(currentUserVoteValue);
							// The row is removed only after its icons and stored vote are updated,
							// and only when the response reports it flagged.
							removeCommentIfNeeded(getUserFlag(firstResp), position);
						}
					});
				}
				errorCode = 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return errorCode;
    }
    
    /**
     * Needs a comment id, the fragment and the activity. A user counts as logged in with a
     * Facebook token, or with both a Twitter token and its secret. The request is posted
     * synchronously, so this must run off the UI thread, as doInBackground does.
     */
    private int postVoteOrFlagUserComment(final ImageButton flagButton, final ImageButton likeButton, final ImageButton dislikeButton, String idComment, String vote, String flag, int position){
    	int STATE = STATE_OK;
    	final PullToRefreshSwipeCommentsFragment fragment = cfm;
    	final FragmentActivity activity = context;
    	try {
    		if (idComment!=null && fragment!=null && activity!=null) {
				if(fragment.getAccessToken()!=null || (fragment.getAccessTokenTwitter()!=null && fragment.getAccessTokenTwitterSecret()!=null)){
					String formatComment = Utils.createJSONUserComment(activity, fragment.getAccessToken(), fragment.getAccessTokenTwitter(), fragment.getAccessTokenTwitterSecret(), idComment, vote, flag, Preferences.getInstance(activity).getShareFacebookMessage(), Preferences.getInstance(activity).getShareTwitterMessage());//Usamos el idComment
					// Parsing the built string before sending means malformed JSON ends in
					// STATE_FAILED rather than a request.
					JSONObject json = new JSONObject(formatComment);
					String userCommentJSON = json.toString();
					String resp = WSHttp.sendUserCommentVote(userCommentJSON);
					// The code treats -1 as a usable response and 10000 as an expired token. Any
					// other value fails.
					int errorCode = Utils.checkIsFacebookSessionValid(resp);
					//Validamos el valor
					if(errorCode == -1){
						STATE = getSendUserLikeResponse(resp, flagButton, likeButton, dislikeButton, position);
					}else if(errorCode == 10000){
						STATE = STATE_TOKEN_EXPIRED;
					}else{
						STATE = STATE_FAILED;
					}
				}else{
					STATE = STATE_NOT_LOGGED;
				}
    		}else{
	    		STATE = STATE_FAILED;
	    	}
		} catch (JSONException ex) {
			ex.printStackTrace();
			STATE = STATE_FAILED;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			STATE = STATE_FAILED;
		} catch (IOException e) {
			e.printStackTrace();
			STATE = STATE_FAILED;
		}
    	return STATE;
    }
    
    // /////////////////////////////////////////
    // ////Flag comment
    // /////////////////////////////////////////
    public void alertFlagComment(final String currentIDComment, final ImageButton flagButton, final ImageButton likeButton, final ImageButton dislikeButton, final int position){
		// The dialog cannot be dismissed by back or an outside tap. Only "yes" sends the flag,
		// with the vote as the string "null" and the flag as "true". "No" just cancels.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage(R.string.flag_comment_message_confirmation).setCancelable(false).setTitle(R.string.flag_comment_dialog_title).setIcon(R.drawable.flag_button)
    	.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
    	
	       @Override
	       public void onClick(DialogInterface dialog, int id) {
	    	   new UserCommentActionTask(flagButton, likeButton, dislikeButton, "null", "true", position).execute(currentIDComment);//Usamos el idComment
	       }
    	}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Each tap creates a new task, because an AsyncTask instance runs only once. rowPosition ties
     * the UI update to the row that was tapped.
     */
    private class UserCommentActionTask extends AsyncTask<String, Void, Integer>{
    	private String vote;
    	private String flag;
    	private ImageButton currentFlagButton;
    	private ImageButton currentLikeButton;
    	private ImageButton currentDislikeButton;
    	private int rowPosition;
    	
    	public UserCommentActionTask(ImageButton flagButton, ImageButton likeButton, ImageButton dislikeButton, String vote, String flag, int position){
    		this.currentFlagButton = flagButton;
    		this.currentLikeButton = likeButton;
    		this.currentDislikeButton = dislikeButton;
    		this.vote = vote;
    		this.flag = flag;
    		this.rowPosition = position;
    	}

		@Override
		protected void onPreExecute() {
			 // Runs on the UI thread before doInBackground. The progress bar is hidden again in
			 // onPostExecute.
			 if(cfm!=null){
				 cfm.setProgressBarVisible();
			 }
		}
    	
		@Override
		protected Integer doInBackground(String... params) {
			int state = STATE_OK;
			String currentComment = params[0];
    		if(currentComment!=null){
        		// Every caller in this file passes string values, including the literal "null", so
        		// only a missing button leads to STATE_FAILED here.
        		if((vote!=null||flag!=null)&&(currentFlagButton!=null && currentLikeButton!=null && currentDislikeButton!=null)){
        			state = postVoteOrFlagUserComment(currentFlagButton,currentLikeButton,currentDislikeButton,currentComment, vote, flag, rowPosition);
        		}else{
            		state = STATE_FAILED;
            	}
    		}else{
        		state = STATE_FAILED;
        	}
			return Integer.valueOf(state);
		}

		@Override
		protected void onPostExecute(Integer state) {
			// STATE_NOT_LOGGED with no fragment matches no branch, so only the progress bar is
			// hidden. A successful flag shows send_flag, and a successful vote shows send_vote.
			if(state.intValue() == STATE_NOT_LOGGED && cfm != null){
				cfm.showLoginDialog();
			}else if(state.intValue()==STATE_FAILED){
				if(context!=null){
					Toast.makeText(context, R.string.comment_error, Toast.LENGTH_LONG).show();
				}
			}else if(state.intValue()==STATE_OK){
				if(context!=null){
					if(flag!=null&&flag.equals("true")){
						Toast.makeText(context, R.string.send_flag, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(context, R.string.send_vote, Toast.LENGTH_LONG).show();
					}
				}				
			}else if(state.intValue() == STATE_TOKEN_EXPIRED && cfm != null && context != null){
				//LOGOUT
				FacebookInstance.getInstance(context).logoutFacebook();
				if(prefs==null){
					prefs = Preferences.getInstance(context);
				}
				//Borramos la id del usuario
				prefs.setAppUserId(null);
				if (cfm!=null) {
					cfm.showLoginDialog();
				}
				
				Toast.makeText(context, R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
			}
			
			// The progress bar is hidden for every state, then the task drops its button
			// references.
			if(cfm!=null){
				cfm.setProgressBarGone();
			}
			clean();
		}

		@Override
		protected void onCancelled() {
			clean();
		}
    	
    	private void clean(){
    		this.currentFlagButton = null;
    		this.currentLikeButton = null;
    		this.currentDislikeButton = null;
    	}
    }
    
    //Obtenemos la bandera del usuario
    private boolean getUserFlag(JSONObject obj){
    	// A missing or null "flag" key gives false. A value that is not a boolean is logged and
    	// also gives false.
    	boolean flag = false;
    	try {
    		if(!obj.isNull("flag")){
    			flag = obj.getBoolean("flag");
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return flag;
    }
    
    /**
     * Flagging the top comment at row 0 clears topComments, so the row that moves up gets the "all
     * comments" header. The fragment then removes the row at that position.
     */
    private void removeCommentIfNeeded(boolean flagged, int position){
    	if(cfm!=null && flagged){
    		if(position == 0 && topComments){
    			topComments = false;
    		}
    		cfm.removeCommentRowIfFlagged(position);
    	}
    }
}
