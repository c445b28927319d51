/*
 * Represents one wall entry: a RowCommentItem built from the comment fields passed to each
 * constructor, plus the name and icon of the app user behind the action. Each constructor forwards
 * the comment fields to the matching RowCommentItem constructor, so the fields that constructor
 * omits keep the same defaults. clearItem blanks the inner row and both action strings together.
 */
package com.galtetia.model;

public class RowWallCommentItem {
  
  private RowCommentItem rowCommentItem;
  private String actionAppUserIcon;
  private String actionAppUserName;
  
  
  /**
   * The action arguments come as name then icon, the reverse of the assignment order below, so
   * callers must pass actionAppUserName first.
   */
  public RowWallCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String actionAppUserName, String actionAppUserIcon) {
	  rowCommentItem = new RowCommentItem(id, item, descripcion, time, fbId, userVote, like, dislike, userFlagged, icon);
	  this.actionAppUserIcon = actionAppUserIcon;
	  this.actionAppUserName = actionAppUserName;
  }
  
  public RowWallCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, boolean inConversation, String idUser, String actionAppUserName, String actionAppUserIcon,boolean moderator) {
	  // Forwards inConversation, idUser and moderator, so the inner row leaves only idAttraction
	  // and nameAttraction at their defaults.
	  rowCommentItem = new RowCommentItem(id, item, descripcion, time, fbId, userVote, like, dislike, userFlagged, icon, inConversation, idUser, moderator);
	  this.actionAppUserIcon = actionAppUserIcon;
	  this.actionAppUserName = actionAppUserName;
  }
  
  public RowWallCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String idUser, String actionAppUserName, String actionAppUserIcon,boolean moderator) {
	  rowCommentItem = new RowCommentItem(id, item, descripcion, time, fbId, userVote, like, dislike, userFlagged, icon, idUser, moderator);
	  this.actionAppUserIcon = actionAppUserIcon;
	  this.actionAppUserName = actionAppUserName;
  }
  
  public RowWallCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, boolean inConversation, String idUser, int idAtt, String nameAtt, String actionAppUserName, String actionAppUserIcon,boolean moderator) {
	  // Only overload that carries the attraction id and name into the inner row.
	  rowCommentItem = new RowCommentItem(id, item, descripcion, time, fbId, userVote, like, dislike, userFlagged, icon, inConversation, idUser, idAtt, nameAtt,moderator);
	  this.actionAppUserIcon = actionAppUserIcon;
	  this.actionAppUserName = actionAppUserName;
  }
  
  /**
   * Leaves rowCommentItem null, which getRowCommentItem then returns and clearItem skips.
   */
  public RowWallCommentItem(){}
  
  public RowCommentItem getRowCommentItem() {
      return this.rowCommentItem;
  }
   
  public void setRowCommentItem(RowCommentItem itemcomment) {
      this.rowCommentItem = itemcomment;
  }
  
  public String getActionAppUserIcon() {
        return this.actionAppUserIcon;
    }
     
    public void setActionAppUserIcon(String actionAppUserIcon) {
        this.actionAppUserIcon = actionAppUserIcon;
    }
  
  public String getActionAppUserName() {
      return this.actionAppUserName;
  }
   
  public void setActionAppUserName(String actionAppUserName) {
      this.actionAppUserName = actionAppUserName;
  }
  
  public void clearItem(){
	  if(rowCommentItem!=null) 
		  rowCommentItem.clearItem(); 
	  actionAppUserName = null;
	  actionAppUserIcon = null;
  }
}
