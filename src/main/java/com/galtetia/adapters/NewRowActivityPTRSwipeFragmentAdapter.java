/*
 * Binds the rows of a user's activity list (the comments the profile wrote), showing for each the
 * attraction name, author, text, time, like and dislike counts, avatar and moderator badge, the
 * same row as the mentions list. Row taps are handled by ProfileActivityFragment. cleanAdapter
 * drops the fragment, context and list.
 */
package com.galtetia.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.RowCommentItem;
import com.galtetia.model.RowCommentList;
import com.galtetia.views.fragments.social.ProfileActivityFragment;

public class NewRowActivityPTRSwipeFragmentAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ViewGroup container;
    private ProfileActivityFragment cfm;
    private FragmentActivity context;
    private RowCommentList list;

    public NewRowActivityPTRSwipeFragmentAdapter(ProfileActivityFragment cfm, FragmentActivity cntext,
                                                 RowCommentList commentlist, int idProfile) {
        this.cfm = cfm;
        context = cntext;
        mInflater = LayoutInflater.from(context);
        container = null;
        list = commentlist;

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;

        // The parent of the first row bound is kept so cleanAdapter can walk and unbind the whole
        // list later.
        if (container == null) {
            container = parent;
        }

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.new_row_mentions, null);
            holder = new ViewHolder();
            holder.text1CommentRow = (TextView) convertView.findViewById(R.id.user_comment);
            holder.text2CommentRow = (TextView) convertView.findViewById(R.id.user_text_comment);
            holder.timeCommentRow = (TextView) convertView.findViewById(R.id.time_comment);
            holder.likesCommentRow = (TextView) convertView.findViewById(R.id.likes_user_comment);
            holder.dislikesCommentRow = (TextView) convertView.findViewById(R.id.dislikes_user_comment);
            holder.iconUserCommentsRow = (ImageView) convertView.findViewById(R.id.user_icon);
            holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
            holder.iconUserModerator = (ImageView) convertView.findViewById(R.id.moderator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows keep the previous row's text and avatar, so these are cleared before
        // the new item is bound.
        freeTextMemory(holder.text1CommentRow);
        freeTextMemory(holder.text2CommentRow);
        freeTextMemory(holder.timeCommentRow);
        freeTextMemory(holder.likesCommentRow);
        freeTextMemory(holder.dislikesCommentRow);
        freeTextMemory(holder.itemName);

        holder.iconUserCommentsRow.setImageResource(R.drawable.usericon);

        // When the item is null the row is returned with blank text and the placeholder icon.
        RowCommentItem item = list.getRowCommentItemAt(position);

        if (item != null) {
            // String.valueOf turns a null attraction name into the text "null" rather than
            // throwing.
            holder.itemName.setText(String.valueOf(item.getNameAttraction()));
            holder.text1CommentRow.setText(item.getItem());
            holder.text2CommentRow.setText(item.getDescripcion());
            holder.timeCommentRow.setText(item.getTime());
            holder.likesCommentRow.setText(String.valueOf(item.getLike()));
            holder.dislikesCommentRow.setText(String.valueOf(item.getDislike()));


            //Loading user icon asynchronous
            ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserCommentsRow, item.getIcon(),
                    MemoryCache.getInstance(context).getMemoryCache());

            // Moderators use the platform's holo_blue_bright colour; both branches set colour and
            // badge visibility because the row may be recycled.
            if (item.isModerator()) {
                holder.text1CommentRow.setTextColor(context.getResources().getColor(android.R.color.holo_blue_bright));
                holder.iconUserModerator.setVisibility(View.VISIBLE);
            } else {
                holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.Text));
                holder.iconUserModerator.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return (list != null) ? list.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the RowCommentItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Once this has run, getCount returns 0, and a later getView call would fail because list and
     * context are null.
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
     * Clears background drawable callbacks depth first, then removes the children of each group.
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
     * Holds one activity row's child views, saved as the row's tag so findViewById runs only when a
     * row is first inflated.
     */
    private static class ViewHolder {
        TextView text1CommentRow;
        TextView text2CommentRow;
        TextView timeCommentRow;
        TextView likesCommentRow;
        TextView dislikesCommentRow;
        ImageView iconUserCommentsRow;
        ImageView iconUserModerator;
        TextView itemName;

    }
}
