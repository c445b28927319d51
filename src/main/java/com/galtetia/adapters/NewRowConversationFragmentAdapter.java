/*
 * Binds the rows of a comment conversation list, showing author, text, time, like/dislike counts
 * and moderator badge, and lets the user vote on, flag or open the profile of each comment. Clicks
 * start a UserCommentActionTask, which calls postVoteOrFlagUserComment off the UI thread to post
 * to the web service; getSendUserLikeResponse then posts icon updates and, when flagged, row
 * removal back to the UI thread through context.runOnUiThread. The adapter shares cfm, context,
 * list and the captured container with its tasks, and cleanAdapter nulls them, so every later UI
 * step checks those fields for null first.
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
import com.galtetia.views.fragments.social.CommentConversationActivity;
import com.galtetia.webservices.WSHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewRowConversationFragmentAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ViewGroup container;
    private CommentConversationActivity cfm;
    private FragmentActivity context;
    private RowCommentList list;
    private int idProfile;
    private Preferences prefs;
    /**
     * Result codes passed from postVoteOrFlagUserComment through doInBackground to onPostExecute,
     * which picks the dialog or toast to show for each one.
     */
    private final int STATE_OK = 0;
    private final int STATE_FAILED = 1;
    private final int STATE_NOT_LOGGED = 2;
    private final int STATE_TOKEN_EXPIRED = 3;

    public NewRowConversationFragmentAdapter(CommentConversationActivity cfm, FragmentActivity cntext,
                                             RowCommentList commentlist, int idProfile) {
        this.cfm = cfm;
        context = cntext;
        mInflater = LayoutInflater.from(context);
        container = null;
        list = commentlist;
        this.idProfile = idProfile;
        prefs = Preferences.getInstance(context);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        // The first parent seen is kept so cleanAdapter can later unbind the whole list's
        // drawables and the options button can check the list is still attached.
        if (container == null) {
            container = parent;
        }

        // Rows are inflated once and then recycled; the ViewHolder saves the findViewById lookups
        // for each reuse.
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
            holder.userProfile = (ImageButton) convertView.findViewById(R.id.profile_button_user_comment);
            holder.iconUserModerator = (ImageView) convertView.findViewById(R.id.moderator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row still holds the previous comment's text and avatar, so both are reset
        // before binding, and the placeholder icon shows until the async load finishes.
        freeTextMemory(holder.text1CommentRow);
        freeTextMemory(holder.text2CommentRow);
        freeTextMemory(holder.timeCommentRow);
        freeTextMemory(holder.likesCommentRow);
        freeTextMemory(holder.dislikesCommentRow);
        holder.iconUserCommentsRow.setImageResource(R.drawable.usericon);

        // A null item leaves the row blank and keeps the listeners it last had, which still point
        // at the earlier item.
        final RowCommentItem item = list.getRowCommentItemAt(position);

        if (item != null) {
            holder.text1CommentRow.setText(item.getItem());
            holder.text2CommentRow.setText(item.getDescripcion());
            holder.timeCommentRow.setText(item.getTime());
            holder.likesCommentRow.setText(String.valueOf(item.getLike()));
            holder.dislikesCommentRow.setText(String.valueOf(item.getDislike()));

            holder.optionsCommentsRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (container != null && cfm.getListView() != null) {
                        cfm.getListView().openAnimate(position);
                    }
                }
            });

            // The buttons are copied into finals so the click listeners below can pass all three
            // to the task, which repaints them after the server answers.
            final ImageButton currentFlag = holder.flagThisComment;
            final ImageButton currentLike = holder.likeThisComment;
            final ImageButton currentDislike = holder.dislikeThisComment;

            // Both buttons return to their neutral image first, because refreshDialogIcon only
            // changes the button that matches a "1" or "-1" vote and a recycled row could still
            // show a highlight.
            currentLike.setImageResource(R.drawable.like_button);
            currentDislike.setImageResource(R.drawable.dislike_button);

            refreshDialogIcon(currentLike, currentDislike, currentFlag, item.getUserVote());

            // Listeners are attached again on every bind so they capture this row's item and
            // position and not those of the row's earlier use.
            holder.likeThisComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof ImageButton) {
                        // The literal string "null" is sent as the flag value for a vote, so flag
                        // is non-null text when doInBackground checks it.
                        new UserCommentActionTask(currentFlag, (ImageButton) v, currentDislike,
                                sendCorrectVote(item.getUserVote(), "1"), "null", position).execute(item.getId());
                    }
                }
            });

            holder.dislikeThisComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof ImageButton) {
                        new UserCommentActionTask(currentFlag, currentLike, (ImageButton) v,
                                sendCorrectVote(item.getUserVote(), "-1"), "null", position).execute(item.getId());
                    }

                }
            });

            holder.flagThisComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof ImageButton) {
                        alertFlagComment(item.getId(), (ImageButton) v, currentLike, currentDislike, position);
                    }

                }
            });

            holder.userProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view instanceof ImageButton) {
                        boolean myProfileGoing = false;
                        // A comment with no author id cannot open a profile and shows a toast.
                        // Otherwise myProfileGoing records whether the signed-in user (app id or
                        // Twitter id) owns the conversation's profile idProfile, and myProfile
                        // whether they wrote this comment.
                        if (item.getIdUser() != null) {
                            if ((prefs.getAppUserId() != null && prefs.getAppUserId().equals(Integer.toString(idProfile)))
                                    || (prefs.getAppUserTwitterId() != null && prefs.getAppUserTwitterId().equals(Integer.toString(idProfile)))) {
                                myProfileGoing = true;
                            }
                            boolean myProfile = false;
                            if (((prefs.getAppUserId() != null && prefs.getAppUserId().equals(item.getIdUser()))
                                    || (prefs.getAppUserTwitterId() != null && prefs.getAppUserTwitterId().equals(item.getIdUser())))) {
                                myProfile = true;
                            }
                            // Integer.valueOf throws NumberFormatException if the author id is not
                            // numeric text. After the profile opens this activity finishes, and
                            // finishParent is set only when the conversation was not opened from
                            // the user's own profile; it is set before finish(), which hands the
                            // result on.
                            Utils.loadProfile(cfm, Integer.valueOf(item.getIdUser()), myProfile);
                            if (!myProfileGoing) {
                                cfm.finishParent = true;
                            }
                            context.finish();
                        } else {
                            if (context != null) {
                                Toast.makeText(context, R.string.no_profile, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });

            //Asynchronously Loading user icon
            ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserCommentsRow, item.getIcon(),
                    MemoryCache.getInstance(context).getMemoryCache());

            // Text colour and badge visibility are set in both branches because a recycled row may
            // have shown a moderator before.
            if (item.isModerator()) {
                holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.moderator));
                holder.iconUserModerator.setVisibility(View.VISIBLE);
            } else {
                holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.Text));
                holder.iconUserModerator.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Repeating the vote the user already gave sends "0", which withdraws it; any other choice is
     * sent as is. Example: last vote "1" and like clicked gives "0"; last vote "-1" and like
     * clicked gives "1"; no previous vote (null) and dislike clicked gives "-1". The comparison
     * ignores case.
     */
    private String sendCorrectVote(String lastUserVote, String voteSelected) {
        return (lastUserVote != null && voteSelected != null && lastUserVote.equalsIgnoreCase(voteSelected)) ? "0" : voteSelected;
    }

    @Override
    public int getCount() {
        return (list != null) ? list.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Run when the screen is torn down. cfm and context are nulled first so a task still running
     * sees them gone, and its onPostExecute then skips its dialogs and toasts. The list is emptied
     * and dropped, so getCount returns 0 afterwards.
     */
    public void cleanAdapter() {
        cfm = null;
        context = null;
        unbindDrawables(container);
        container = null;

        if (list != null) {
            list.cleanRowCommentList();
            list = null;
        }
    }

    /**
     * Walks the view tree depth first, clearing each background drawable's callback so it no
     * longer refers to its view, then removes the children of each group.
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
     * Does nothing once context has been nulled by cleanAdapter. The flag icon is always reset.
     * "1" highlights like and resets dislike, "-1" does the reverse, and any other value such as
     * "0" or null leaves both unchanged, which is why getView resets them beforehand.
     */
    private void refreshDialogIcon(ImageButton like, ImageButton dislike, ImageButton flag, String option) {
        if (context != null) {
            //Set dialog icons
            if (flag != null) {
                flag.setImageResource(R.drawable.flag_button);
            }
            if (option != null) {
                if (option.equalsIgnoreCase("1") && like != null) {
                    like.setImageResource(R.drawable.rating_good);
                    if (dislike != null) {
                        dislike.setImageResource(R.drawable.dislike_button);
                    }
                } else if (option.equalsIgnoreCase("-1") && dislike != null) {
                    dislike.setImageResource(R.drawable.rating_bad);
                    if (like != null) {
                        like.setImageResource(R.drawable.like_button);
                    }
                }
            }
        }
    }

    /**
     * Runs on the AsyncTask's background thread, so the icon refresh and any row removal are
     * posted to the UI thread. STATE_OK is returned as soon as the JSON parses, even when cfm is
     * null and nothing is updated. A response that is not JSON, or a null context hitting
     * runOnUiThread, ends in the catch blocks and STATE_FAILED.
     */
    private int getSendUserLikeResponse(String resp, final ImageButton flagButton,
                                        final ImageButton likeButton, final ImageButton dislikeButton,
                                        final int position) {
        try {
            final JSONObject firstResp = new JSONObject(resp);

            if (cfm != null) {
                final String currentUserVoteValue = cfm.getUserVote(firstResp);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Set dialog icons
                        likeButton.setImageResource(R.drawable.like_button);
                        dislikeButton.setImageResource(R.drawable.dislike_button);
                        refreshDialogIcon(likeButton, dislikeButton, flagButton, currentUserVoteValue);
                        // The next tap works out its vote from the one the server now holds.
                        RowCommentItem voted = list.getRowCommentItemAt(position);
                        if (voted != null) voted.setUserVote(currentUserVoteValue);
                        removeCommentIfNeeded(getUserFlag(firstResp), position);
                    }
                });

            }
            return STATE_OK;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return STATE_FAILED;
    }

    private int postVoteOrFlagUserComment(ImageButton flagButton, ImageButton likeButton,
                                          ImageButton dislikeButton, String idComment, String vote,
                                          String flag, int position) {
        try {

            // The user counts as logged in with a Facebook access token, or with both the Twitter
            // token and its secret. A Twitter token without a secret gives STATE_NOT_LOGGED.
            if (idComment != null && cfm != null) {
                //Verify the user is logged
                if (cfm.getAccessToken() != null ||
                        (cfm.getAccessTokenTwitter() != null && cfm.getAccessTokenTwitterSecret() != null)) {
                    String formatComment = Utils.createJSONUserComment(
                            context, cfm.getAccessToken(), cfm.getAccessTokenTwitter(),
                            cfm.getAccessTokenTwitterSecret(), idComment, vote, flag,
                            Preferences.getInstance(context).getShareFacebookMessage(),
                            Preferences.getInstance(context).getShareTwitterMessage());

                    // The request text is parsed and serialised again, so anything that is not
                    // valid JSON fails here with a JSONException before any network call.
                    JSONObject json = new JSONObject(formatComment);
                    String userCommentJSON = json.toString();

                    String resp = WSHttp.sendUserCommentVote(userCommentJSON);

                    // Only -1 leads to parsing the vote result. 10000 maps to STATE_TOKEN_EXPIRED,
                    // and every other code maps to STATE_FAILED.
                    int errorCode = Utils.checkIsFacebookSessionValid(resp);
                    if (errorCode == -1) {
                        return getSendUserLikeResponse(resp, flagButton, likeButton, dislikeButton, position);
                    } else if (errorCode == 10000) { //Token expired
                        return STATE_TOKEN_EXPIRED;
                    } else {
                        return STATE_FAILED;
                    }
                } else {
                    return STATE_NOT_LOGGED;
                }
            } else {
                return STATE_FAILED;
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
     * Asks for confirmation before flagging. setCancelable(false) stops the back button from
     * dismissing it, so the user has to choose yes or no. Yes sends the literal string "null" as
     * the vote and "true" as the flag.
     */
    public void alertFlagComment(final String currentIDComment, final ImageButton flagButton,
                                 final ImageButton likeButton, final ImageButton dislikeButton,
                                 final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.flag_comment_message_confirmation)
                .setCancelable(false)
                .setTitle(R.string.flag_comment_dialog_title)
                .setIcon(R.drawable.flag_button)
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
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

    //Get user's flag
    private boolean getUserFlag(JSONObject obj) {
        // A missing or JSON-null "flag" yields false, and so does a value that is not a boolean,
        // because the JSONException is caught.
        boolean flag = false;
        try {
            if (!obj.isNull("flag"))
                flag = obj.getBoolean("flag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    //Remove the comment from the adapter if the user made flag
    private void removeCommentIfNeeded(boolean userFlag, int position) {
        // Only a response confirming the flag removes the row. The position is the one captured at
        // bind time, so it refers to the row as it was when the click happened.
        if (cfm != null && userFlag) {
            cfm.removeCommentRowIfFlagged(position);
        }
    }

    /**
     * Performs one vote or flag request for a single comment. It holds the row's three buttons so
     * they can be repainted afterwards, and releases them once it finishes or is cancelled.
     */
    private class UserCommentActionTask extends AsyncTask<String, Void, Integer> {
        private ImageButton currentFlagButton;
        private ImageButton currentLikeButton;
        private ImageButton currentDislikeButton;
        private String vote, flag;
        private int rowPosition;

        public UserCommentActionTask(ImageButton flagButton, ImageButton likeButton,
                                     ImageButton dislikeButton, String vote,
                                     String flag, int position) {
            this.currentFlagButton = flagButton;
            this.currentLikeButton = likeButton;
            this.currentDislikeButton = dislikeButton;
            this.vote = vote;
            this.flag = flag;
            rowPosition = position;
        }

        @Override
        protected void onPreExecute() {
            // The progress bar shown here is hidden again in onPostExecute for every result state.
            if (cfm != null) {
                cfm.setProgressBarVisible();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            String currentComment = params[0];
            // The request is skipped with STATE_FAILED when the comment id is null, when vote and
            // flag are both null, or when any button is null.
            return (currentComment != null &&
                    (vote != null || flag != null) &&
                    currentFlagButton != null && currentLikeButton != null &&
                    currentDislikeButton != null) ?
                    postVoteOrFlagUserComment(currentFlagButton, currentLikeButton,
                            currentDislikeButton, currentComment, vote, flag, rowPosition) :
                    STATE_FAILED;
        }


        @Override
        protected void onPostExecute(Integer state) {

            // When cfm is null, STATE_NOT_LOGGED and STATE_TOKEN_EXPIRED match no branch, so
            // nothing is shown apart from the progress bar cleanup below.
            if (state == STATE_NOT_LOGGED && cfm != null) {
                cfm.showLoginDialog();
            } else if (state == STATE_FAILED) {
                if (context != null) {
                    Toast.makeText(context, R.string.comment_error, Toast.LENGTH_LONG).show();
                }
            } else if (state == STATE_OK) {
                // The toast text depends only on the flag being the string "true"; a vote of "0"
                // that withdraws a vote still shows the vote toast.
                if (flag != null && flag.equals("true")) {
                    if (context != null) {
                        Toast.makeText(context, R.string.send_flag, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (context != null) {
                        Toast.makeText(context, R.string.send_vote, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (state == STATE_TOKEN_EXPIRED && cfm != null) {
                if (context != null) {
                    //Logout user from Facebook
                    FacebookInstance.getInstance(context).logoutFacebook();
                    //Remove user id
                    if (prefs == null) {
                        prefs = Preferences.getInstance(context);
                    }
                    prefs.setAppUserId(null);
                    //Show login dialog
                    if (cfm != null) {
                        cfm.showLoginDialog();
                    }
                    Toast.makeText(context, R.string.facebook_token_expired, Toast.LENGTH_LONG).show();
                }
            }

            if (cfm != null) {
                cfm.setProgressBarGone();
            }

            clean();
        }

        @Override
        protected void onCancelled() {
            clean();
        }

        /**
         * Dropping the button references keeps the row views from being held by a finished task.
         */
        private void clean() {
            currentFlagButton = null;
            currentLikeButton = null;
            currentDislikeButton = null;
        }
    }

    /**
     * Caches one row's child views; it is stored as the row's tag and read back when the row is
     * recycled.
     */
    private static class ViewHolder {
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
        ImageButton userProfile;
        ImageView iconUserModerator;
    }
}
