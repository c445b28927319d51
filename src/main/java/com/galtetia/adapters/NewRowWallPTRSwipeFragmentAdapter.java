/*
 * Renders the rows of a profile wall list from a RowWallCommentList, with each row looked up by
 * its position. getView inflates a row layout or reuses a recycled one through the ViewHolder tag,
 * blanks its text and icons, then picks one of two looks. A comment without a user vote shows the
 * time in the body box and a full-size icon. A vote entry shows a header naming who acted, an
 * indented body and a smaller icon. The first parent passed to getView is kept so that
 * cleanAdapter can unbind it; cleanAdapter also nulls the context and list, after which getCount
 * reports zero rows.
 */
package com.galtetia.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.RowCommentItem;
import com.galtetia.model.RowWallCommentItem;
import com.galtetia.model.RowWallCommentList;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.social.ProfileWallFragment;

public class NewRowWallPTRSwipeFragmentAdapter extends BaseAdapter { 

	private LayoutInflater mInflater;
	private FragmentActivity context;
	/**
	 * Holds the child views looked up once per inflated row. The first group belongs to the
	 * comment body, the second to the wall header, and headerTimeComment replaces timeCommentRow
	 * for vote entries.
	 */
	private static class ViewHolder {

		TextView text1CommentRow;
		TextView text2CommentRow;
		TextView timeCommentRow;
		ImageView iconUserCommentsRow; 
		LinearLayout bodyBox;
		
		TextView itemName;
		TextView textTypeCommentsRow;
		ImageView iconUserWallCommentsRow;
		
		LinearLayout headerItemWall;
		LinearLayout bodyItemWall;
		ImageView actionTypeCommentsRow;
		
		TextView headerTimeComment;
	}
	/**
	 * Set to the first parent seen by getView and used only by cleanAdapter to walk the view tree;
	 * cleanAdapter nulls it again.
	 */
	private ViewGroup container;   
	private ProfileWallFragment cfm;
	private int idProfile;
	/**
	 * These sizes are in dp and are turned into pixels with Utils.dipsToPixels each time a row is
	 * bound. They are the left indent of a vote entry, the two icon sizes and the bottom padding
	 * of a vote entry.
	 */
	private final int paddingSubCommentEntry = 48;
	private final int normalIconSize = 48;
	private final int smallIconSize = 32;
	private final int paddingBottomSubCommentEntry = 2;
	private RowWallCommentList list;
	
	public NewRowWallPTRSwipeFragmentAdapter(ProfileWallFragment cfm, FragmentActivity cntext, RowWallCommentList commentlist, int idProfile) {
		this.cfm = cfm; 
        this.context = cntext;   
  	    mInflater = LayoutInflater.from(context); 
  	    this.container = null;
  	    list = commentlist;
  	    this.idProfile = idProfile;
     }

    /**
     * The number of rows is determined by the number of entries
     * in the comment list.
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {   	 
    	return list != null ? list.getCount() : 0;
    }

    /**
     * Just returns the row index; the entry itself is looked up
     * from the comment list when the row is built.
     * 
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Use the row index as a unique id.
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {   	 
        return position;
    } 
    
    /**
     * Make a view to hold each row.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(final int positio, View convertView, ViewGroup parent) {
    	// A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
	 if(container == null)
	     container = parent;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.new_row_wall_ptr_swipe, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.text1CommentRow  = (TextView) convertView.findViewById(R.id.user_comment);
            holder.text2CommentRow  = (TextView) convertView.findViewById(R.id.user_text_comment);
            holder.timeCommentRow  = (TextView) convertView.findViewById(R.id.time_comment);
            holder.iconUserCommentsRow = (ImageView) convertView.findViewById(R.id.user_icon); 
            holder.bodyBox = (LinearLayout) convertView.findViewById(R.id.body_time_box);
            
            holder.itemName  = (TextView) convertView.findViewById(R.id.item_name);
            holder.textTypeCommentsRow  = (TextView) convertView.findViewById(R.id.user_action_wall);
            holder.iconUserWallCommentsRow = (ImageView) convertView.findViewById(R.id.user_icon_wall); 
            holder.headerItemWall = (LinearLayout)convertView.findViewById(R.id.header_item_wall);
            holder.bodyItemWall = (LinearLayout) convertView.findViewById(R.id.body_item_wall);
            holder.actionTypeCommentsRow = (ImageView) convertView.findViewById(R.id.action_type_comment);
            holder.headerTimeComment =  (TextView)convertView.findViewById(R.id.time_comment_hedaer_wall);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }     
        
        // Recycled rows keep their old text, and not every field is set again below. The body time
        // is left unset for vote entries, the header time for plain comments, and the action text
        // when setAction matches no vote value. Clearing everything first stops stale text from
        // showing.
        freeTextMemory(holder.text1CommentRow);
    	freeTextMemory(holder.text2CommentRow);
		freeTextMemory(holder.timeCommentRow);
    	
		freeTextMemory(holder.itemName);
		freeTextMemory(holder.textTypeCommentsRow);
		
		freeTextMemory(holder.headerTimeComment);
    	
		// Both icons go back to the placeholder so that a recycled row does not show the previous
		// user's picture while the asynchronous load runs. The wall icon is only reloaded in the
		// vote branch.
		holder.iconUserCommentsRow.setImageResource(R.drawable.usericon); 	
        holder.iconUserWallCommentsRow.setImageResource(R.drawable.usericon);	
        // If the entry is null, the row keeps the cleared text and placeholder icons that were set
        // above.
        RowWallCommentItem wallitem = list.getRowCommentItemAt(positio);
        if(wallitem != null){
        RowCommentItem commentitem = wallitem.getRowCommentItem();
        if(commentitem != null){  
        	  holder.text1CommentRow.setText(commentitem.getItem());
              holder.text2CommentRow.setText(commentitem.getDescripcion());	
              
              holder.itemName.setText(String.valueOf(commentitem.getNameAttraction()));
              
              // A null vote marks a plain comment. Any non-null value is treated as a vote entry,
              // even one that setAction does not recognise.
              if (commentitem.getUserVote() == null) {
            	    holder.timeCommentRow.setVisibility(View.VISIBLE);
  		    		holder.timeCommentRow.setText(commentitem.getTime());
  		    		holder.actionTypeCommentsRow.setImageDrawable(null);
  		    		
  		    		holder.headerItemWall.setVisibility(View.GONE);
  		    		// The padding is reset here because a recycled row may still carry the indent
  		    		// from the vote branch.
  		    		holder.bodyItemWall.setPadding(0, 0, 0, 0);
  		    		
  		    		// New layout params are built on every bind, since the row may have been
  		    		// shrunk to the small icon size by an earlier vote entry.
  		    		int scaleDP = Utils.dipsToPixels(context, normalIconSize);
  		    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(scaleDP,scaleDP);
  		 		    holder.iconUserCommentsRow.setLayoutParams(layoutParams); 

  		   			holder.bodyBox.setVisibility(View.VISIBLE);
              } else {
            	   holder.headerTimeComment.setText(commentitem.getTime());
            	   holder.timeCommentRow.setVisibility(View.GONE);
            	   
            	   holder.headerItemWall.setVisibility(View.VISIBLE);
            	  
		    		
		    		// The vote body is indented 48dp on the left and padded 2dp at the bottom,
		    		// which sets it off under its header.
		    		int paddingScaled = Utils.dipsToPixels(context, paddingSubCommentEntry);
		     		int paddingBottomScaled = Utils.dipsToPixels(context, paddingBottomSubCommentEntry);
    		        holder.bodyItemWall.setPadding(paddingScaled, 0, 0, paddingBottomScaled);  
            	  
		    		// Fills in the header sentence and the like, dislike or neutral badge, based
		    		// on the vote value.
		    		setAction(holder.textTypeCommentsRow, wallitem.getActionAppUserName(), commentitem.getUserVote(), holder.actionTypeCommentsRow ); 
		    		// Loads the acting user's picture into the header icon, using the shared
		    		// memory cache from MemoryCache.
		    		ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserWallCommentsRow, wallitem.getActionAppUserIcon(), MemoryCache.getInstance(context).getMemoryCache());

		    		int scaleDP = Utils.dipsToPixels(context, smallIconSize);
		    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(scaleDP,scaleDP);
		    		holder.iconUserCommentsRow.setLayoutParams(layoutParams); 
		    		
		    		// The body time box is hidden because the time is shown in the header for vote
		    		// entries.
		    		holder.bodyBox.setVisibility(View.GONE);
              }   
		 
		    	
		 	    // The commenter's icon is loaded in both branches, after its size has been set.
		 	    // The text colour below is also set on both paths, so a recycled row does not keep
		 	    // the moderator colour.
		 	    ExternalBitmapWorkerTask.loadUserIcon(context, holder.iconUserCommentsRow, commentitem.getIcon(), MemoryCache.getInstance(context).getMemoryCache()); 
		        if(commentitem.isModerator())
				{
		        	holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.moderator));
				} else {
					holder.text1CommentRow.setTextColor(context.getResources().getColor(R.color.Text));
				}
            }
        }  
        
         
        return convertView;
    }       
    
    /**
     * Drops the fragment and activity references and unbinds the stored container. It then empties
     * the list before dropping it. Because container is nulled, a second call skips the unbind
     * step.
     */
    public void cleanAdapter(){

		cfm = null;
  	    context = null;  	   
  	    unbindDrawables(container);
  	    container = null;
  
        if(list != null){
    		list.cleanRowCommentList(); 
    		list = null; 
        }   
     }
 				   						
	/**
	 * Works depth first. It detaches the background drawable callback and recurses into each
	 * child, then removes the children with removeAllViewsInLayout, which does not request a new
	 * layout pass.
	 */
	private void unbindDrawables(View view) {
	  	if(view != null)
		{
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

   /**
    * Clears a TextView's text and ignores a null view.
    */
   private void freeTextMemory(android.widget.TextView text){
	    	if(text != null)
	    		text.setText(null);
	    }    
	     
	    /**
	     * Maps the vote string to a formatted message that includes the acting user's name, and to
	     * a badge set as the view background. "1" gives like, "-1" gives dislike and "0" gives
	     * neutral. Any other value, a null vote or a null context leaves both views untouched.
	     */
	    private void setAction(TextView textView, String actionuser, String uservotevale, ImageView imgview){
	 	  	String text = "";
	  		if(uservotevale != null && context != null)
	     	{
	  			if(uservotevale.equals("1"))
	    		{
	    			text = context.getString(R.string.wall_user_like_this, actionuser);
	    			textView.setText(text);
	    			imgview.setBackgroundResource(R.drawable.like);
	    		} else if(uservotevale.equals("-1"))
	    		{
	    			text = context.getString(R.string.wall_user_dislike_this, actionuser);
	    			textView.setText(text);
	    			imgview.setBackgroundResource(R.drawable.dislike);
	    		} else if(uservotevale.equals("0"))
	    		{
	    			text = context.getString(R.string.wall_user_unshare_this, actionuser);
	    			textView.setText(text);
	    			imgview.setBackgroundResource(R.drawable.neutro);
	    		}				
	     	}  
	    }

}
