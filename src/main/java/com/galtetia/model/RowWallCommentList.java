/*
 * Keeps an ordered ArrayList of RowWallCommentItem rows and offers overloaded add and insert
 * methods that build each item from its field values. It also has a bounds-checked reader and two
 * ways to empty the list. resetRowCommentList clears the items but keeps the list usable.
 * cleanRowCommentList also drops the list, so it must be the last call made on the object.
 */
package com.galtetia.model;

import java.util.ArrayList;

public class RowWallCommentList {

	
	/**
	 * This is null after cleanRowCommentList, or when the list constructor is given null. In that
	 * state every other method throws NullPointerException.
	 */
	private ArrayList<RowWallCommentItem> commentlist;
	
	public RowWallCommentList(){
		
		this.commentlist = new ArrayList<RowWallCommentItem>();
	}
	
	/**
	 * Stores the caller's list itself, so later changes made through either reference show up in
	 * both.
	 */
	public RowWallCommentList(ArrayList<RowWallCommentItem> lista){
		
		this.commentlist = lista;
	}
	
	public void addRowCommentItem(){
		
		this.commentlist.add(new RowWallCommentItem());
	}
	
	public void addRowCommentItem(RowWallCommentItem item){
		
		this.commentlist.add(item);
	}
	
	/**
	 * The new row goes in at position, and the rows from there on shift back by one. Position must
	 * be in 0..size, or ArrayList throws IndexOutOfBoundsException. For example, with 3 rows, 0
	 * puts the new row first and 3 appends it.
	 */
	public void addRowCommentItem(int position, String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike
			, boolean userFlagged, String icon ,String actionAppUserName, String actionAppUserIcon) {
		
		this.commentlist.add(position, new RowWallCommentItem(id, item, descripcion, time, fbId, userVote, like, dislike
				, userFlagged, icon , actionAppUserName, actionAppUserIcon));
	}	
	
	public void addRowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike
			, boolean userFlagged, String icon ,String actionAppUserName, String actionAppUserIcon){
		
		this.commentlist.add(new RowWallCommentItem(id, item, descripcion, time, fbId, userVote, like, dislike
					, userFlagged, icon , actionAppUserName, actionAppUserIcon));
	}
	
	public void addRowCommentItem(String ids, String items, String descripcion, String time, String fbIds, String userVotes, int likes, int dislikes
			, boolean userFlagged, String icon , boolean inConvers, String idUser, String actionAppUserName, String actionAppUserIcon, boolean moderator){
			
		this.commentlist.add(new RowWallCommentItem(ids, items, descripcion, time, fbIds, userVotes, likes, dislikes
					, userFlagged, icon , inConvers, idUser, actionAppUserName, actionAppUserIcon, moderator));
	}
	
	
	
	public void insertRowCommentItem(String ids, String items, String descripcion, String time, String fbIds, String userVotes, int likes, int dislikes
			, boolean userFlagged, String icon , String idUser, int index, String actionAppUserName, String actionAppUserIcon, boolean moderator){
		
		this.commentlist.add(index, new RowWallCommentItem(ids, items, descripcion, time, fbIds, userVotes, likes, dislikes
					, userFlagged, icon , idUser, actionAppUserName, actionAppUserIcon, moderator));
	}	
	
	/**
	 * Has no index, so it appends at the end just like addRowCommentItem.
	 */
	public void insertRowCommentItem(String ids, String items, String descripcion, String time, String fbIds, String userVotes, int likes, int dislikes
			, boolean userFlagged, String icon , String idUser, String actionAppUserName, String actionAppUserIcon, boolean moderator){
		
		this.commentlist.add(new RowWallCommentItem(ids, items, descripcion, time, fbIds, userVotes, likes, dislikes
					, userFlagged, icon , idUser, actionAppUserName, actionAppUserIcon, moderator));
	}
	
	/**
	 * Passes null for fbId and userVote and false for userFlagged.
	 */
	public void insertRowCommentItem(String id, String item, String descripcion, String time, int likes, int dislikes, String icon , String idUser, String actionAppUserName, String actionAppUserIcon, boolean moderator){
		
		this.commentlist.add(new RowWallCommentItem(id, item, descripcion, time, null, null, likes, dislikes
				, false, icon , idUser, actionAppUserName, actionAppUserIcon, moderator));
	}

	public void addRowCommentItem(String ids, String items, String descripcion, String time, String fbIds, String userVotes, int likes, int dislikes
			, boolean userFlagged, String icon , boolean inConvers, String idUser, int idAtt, String nameAtt, String actionAppUserName, String actionAppUserIcon, boolean moderator){
			
		this.commentlist.add(new RowWallCommentItem(ids, items, descripcion, time, fbIds, userVotes, likes, dislikes
					, userFlagged, icon , inConvers, idUser, idAtt, nameAtt, actionAppUserName, actionAppUserIcon, moderator));
	}
		
	/**
	 * Returns null instead of throwing for an index outside 0..size-1, such as -1 or 5 on a 5-row
	 * list.
	 */
	public RowWallCommentItem getRowCommentItemAt(int idx){
		
		if(idx>=0 && idx<commentlist.size()){
			
			return this.commentlist.get(idx);
		}else {
			
			return null;
		}		
	}
	
	public int getCount(){
		
		return this.commentlist.size();
	}
	
	/**
	 * Calls clearItem on each non-null row, then empties the list and drops it. A second call does
	 * nothing because of the null check.
	 */
	public void cleanRowCommentList() {
		
		if(this.commentlist!=null){
			
			for(RowWallCommentItem item: this.commentlist){
				
				if(item!=null){
					
					item.clearItem();
				}
			}
			this.commentlist.clear();
			this.commentlist = null;			
		}		
	}
	
	/**
	 * Runs the same clearItem pass as cleanRowCommentList but keeps the emptied list for reuse. It
	 * has no null check, so it throws after cleanRowCommentList.
	 */
	public void resetRowCommentList() {

		for(RowWallCommentItem item: this.commentlist){
			
			if(item!=null){
				
				item.clearItem();
			}
		}
		this.commentlist.clear();		
	}
	
}
