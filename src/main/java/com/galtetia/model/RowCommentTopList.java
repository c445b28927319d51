/*
 * Keeps an ArrayList of RowCommentTopItem rows and works like RowCommentList. Its overloads build
 * rows from fields and append them, lookup returns null for an out-of-range position, and removal
 * ignores one. Rows are only appended, never inserted at a position.
 */
package com.galtetia.model;

import java.util.ArrayList;

public class RowCommentTopList {
	  private ArrayList<RowCommentTopItem> commentlist;
	  
	  /**
	   * Shares the caller's ArrayList rather than copying it.
	   */
	  public RowCommentTopList(ArrayList<RowCommentTopItem> commentlist) {
	      this.commentlist = commentlist;
	  }
	  
	  public RowCommentTopList(){
	      this.commentlist = new ArrayList<RowCommentTopItem>();
	  }
	  
	  public void addRowCommentItem(){
		  this.commentlist.add(new RowCommentTopItem());
	  }
	  
	  public void addRowCommentItem(RowCommentTopItem itemcomment){
		  this.commentlist.add(itemcomment);
	  }
	  
	  public void addRowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String name, int itemId,
			  boolean isKing,boolean moderator){
		  this.commentlist.add(new RowCommentTopItem(id, item, descripcion,time,fbId,userVote,like,dislike,userFlagged,icon,name,itemId,isKing,moderator));
	  }
	  
	  public void addRowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String name, int itemId,
			  boolean inConversation, String idUser, boolean isKing,boolean moderator){
		  this.commentlist.add(new RowCommentTopItem(id, item, descripcion,time,fbId,userVote,like,dislike,userFlagged,icon,name,itemId, inConversation, idUser,isKing,moderator));
	  }
	  
	  public RowCommentTopItem getRowCommentItemAt(int position) {
		  if(position >= 0  && position < commentlist.size()){
			  return this.commentlist.get(position);
		  }
		  return null;
	  } 
	  
	  public int getCount() {
	      return this.commentlist.size();
	  }
	  
    public void removeTopCommentAtPosition(int position) {
          if(this.commentlist != null){ 
                  if((position >=0) && (position < this.commentlist.size())){ 
					  this.commentlist.remove(position); 
                  } 
          } 
   }
	  
	  /**
	   * Leaves the list null, so only this method and removeTopCommentAtPosition can still be
	   * called without a NullPointerException.
	   */
	  public void cleanRowCommentList(){	
		  if(commentlist!=null){
			  for(RowCommentTopItem item: commentlist){
				  if(item!=null)
					  item.clearItem();
			  }
			  commentlist.clear();
			  commentlist = null;
		  }else{
			  return;
		  }	
	  }
    
    /**
     * Unlike cleanRowCommentList this assumes the list is not null and keeps it, empty, for new
     * rows.
     */
    public void resetRowCommentList(){
      for(RowCommentTopItem item: commentlist){
        if(item!=null)
          item.clearItem();
      }
      commentlist.clear();
    }
	  
}
