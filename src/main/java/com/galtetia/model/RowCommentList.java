/*
 * Wraps an ArrayList of RowCommentItem rows with overloads that build a row from its fields and
 * then append it or insert it. Lookup and removal check bounds: an out-of-range position makes
 * lookup return null and removal do nothing. The inserts that take an index pass it straight to
 * ArrayList. resetRowCommentList blanks every row and empties the list for reuse, while
 * cleanRowCommentList also drops the list.
 */
package com.galtetia.model;

import java.util.ArrayList;

public class RowCommentList {
	  private ArrayList<RowCommentItem> commentlist;
	  
	  /**
	   * Uses the given ArrayList itself, so rows added here appear in the caller's list and the
	   * reverse.
	   */
	  public RowCommentList(ArrayList<RowCommentItem> commentlist) {
	      this.commentlist = commentlist;
	  }
	  
	  public RowCommentList() {
		      this.commentlist = new ArrayList<RowCommentItem>();
		  }
	  
	  public void addRowCommentItem(){
		  this.commentlist.add(new RowCommentItem());
	  }
	  
	  public void addRowCommentItem(RowCommentItem itemcomment){
		  this.commentlist.add(itemcomment);
	  }
	  
	  /**
	   * ArrayList.add(pos, ...) shifts the row at pos and all later rows right by one; pos must be
	   * between 0 and getCount(), else IndexOutOfBoundsException, e.g. pos 3 on a 3-row list
	   * appends.
	   */
	  public void addRowCommentItem(int pos, String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon){
		  this.commentlist.add(pos, new RowCommentItem(id, item, descripcion,time,fbId,userVote,like,dislike,userFlagged,icon));
	  }
	  
	  public void addRowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon){
		  this.commentlist.add(new RowCommentItem(id, item, descripcion,time,fbId,userVote,like,dislike,userFlagged,icon));
	  }
	  
	  public void addRowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, boolean inConversation, String idUser,boolean moderator){
		  this.commentlist.add(new RowCommentItem(id, item, descripcion,time,fbId,userVote,like,dislike,userFlagged,icon, inConversation, idUser,moderator));
	  }
	  
	  public void insertRowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String idUser,boolean moderator, int index){
		  this.commentlist.add(index, new RowCommentItem(id, item, descripcion,time,fbId,userVote,like,dislike,userFlagged,icon, idUser,moderator));
	  }
	  
	  /**
	   * Without an index this overload appends at the end despite its name.
	   */
	  public void insertRowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String idUser,boolean moderator){
		  this.commentlist.add(new RowCommentItem(id, item, descripcion,time,fbId,userVote,like,dislike,userFlagged,icon, idUser,moderator));
	  }
	  
	  /**
	   * Fills fbId and userVote with null and userFlagged with false; inConversation and the
	   * attraction fields keep their defaults.
	   */
	  public void insertRowCommentItem(String id, String item, String descripcion, String time, int like, int dislike, String icon, String idUser,boolean moderator){
		  this.commentlist.add(new RowCommentItem(id, item, descripcion,time,null,null,like,dislike,false,icon, idUser,moderator));
	  }
	  
	  public void addRowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, boolean inConversation, String idUser, int idAtt, String nameAtt,boolean moderator){
		  this.commentlist.add(new RowCommentItem(id, item, descripcion,time,fbId,userVote,like,dislike,userFlagged,icon, inConversation,idUser,idAtt,nameAtt,moderator));
	  }
	  
	  public RowCommentItem getRowCommentItemAt(int position) {
		  // A negative or too-large position yields null instead of an exception, so callers must
		  // check the result.
		  if(position >= 0  && position < commentlist.size()){
			  return this.commentlist.get(position);
		  }
		  return null;
	  }
	  
	  public void removeCommentAtPosition(int position) {
          if(this.commentlist != null){ 
                  if((position >=0) && (position < this.commentlist.size())){ 
					  this.commentlist.remove(position); 
                  } 
          } 
   }
	  
	  public int getCount() {
	      return this.commentlist.size();
	  }
	  
	  public void cleanRowCommentList(){	
		  if(commentlist!=null){
			  for(RowCommentItem item: commentlist){
				  if(item!=null)
					  item.clearItem();
			  }
			  commentlist.clear();
			  // The list is null from here on, so every method except this one and
			  // removeCommentAtPosition throws NullPointerException.
			  commentlist = null;
		  }else{
			  return;
		  }	
	  }
	  
	  public void resetRowCommentList(){
		  for(RowCommentItem item: commentlist){
			  if(item!=null)
				  item.clearItem();
		  }
		  commentlist.clear();
	  }
	  
}
