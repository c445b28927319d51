/*
 * Holds the data for one row of a top-comment listing. It has the same comment fields as a regular
 * comment row, plus a name, an int itemId and an isKing flag. The shorter constructor leaves
 * inConversation false and idUser null. The no-argument constructor leaves every field at its Java
 * default for the setters to fill. clearItem blanks the main strings when the row is discarded.
 */
package com.galtetia.model;

public class RowCommentTopItem {
  // private variables
  private String id;
  private String item;
  private String descripcion;
  private String time;
  private String fbId;
  private String userVote;
  private int like;
  private int dislike;
  private boolean userFlagged;
  private String icon;
  private String name;
  private int itemId;
  private boolean inConversation;
  private String idUser;
  private boolean isKing;
  private boolean moderator;
  
  public String getIdUser() {
    return idUser;
  }

  public void setIdUser(String idUser) {
    this.idUser = idUser;
  }

  public boolean isInConversation() {
    return inConversation;
  }

  public void setInConversation(boolean inConversation) {
    this.inConversation = inConversation;
  }

  /**
   * The two trailing booleans are isKing then moderator; passing them swapped compiles silently
   * and exchanges king and moderator status.
   */
  public RowCommentTopItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String name, 
		  int itemId, boolean isKing, boolean moderator) {
	  this.id=id;
	  this.item=item;
	  this.descripcion=descripcion;
	  this.time=time;
	  this.fbId = fbId;
	  this.userVote = userVote;
	  this.like = like;
	  this.dislike = dislike;
	  this.userFlagged = userFlagged;
	  this.icon = icon;
	  this.name = name;
	  this.itemId = itemId;
	  this.isKing = isKing;
	  this.moderator = moderator;
  }
  
  /**
   * Adds inConversation and idUser between itemId and isKing, keeping isKing before moderator as
   * in the shorter constructor.
   */
  public RowCommentTopItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String name, 
		  int itemId, boolean inConversation, String idUser, boolean isKing, boolean moderator) {
	  this.id=id;
	  this.item=item;
	  this.descripcion=descripcion;
	  this.time=time;
	  this.fbId = fbId;
	  this.userVote = userVote;
	  this.like = like;
	  this.dislike = dislike;
	  this.userFlagged = userFlagged;
	  this.icon = icon;
	  this.name = name;
	  this.itemId = itemId;
	  this.inConversation = inConversation;
	  this.idUser = idUser;
	  this.isKing = isKing;
	  this.moderator = moderator;
  }
  
  public boolean getUserFlagged(){
	  return this.userFlagged;
  }
  
  public void setUserFlagged(boolean userFlagged){
	  this.userFlagged = userFlagged;
  }
  
  /**
   * Every field starts at its default, so getItemId() reads 0 and getName() null until they are
   * set.
   */
  public RowCommentTopItem(){}
  
  public String getId() {
      return this.id;
  }
   
  public void setId(String id) {
      this.id = id;
  }
  
  public String getItem() {
      return this.item;
  }
   
  public void setItem(String item) {
      this.item = item;
  }
  
  public String getDescripcion() {
      return this.descripcion;
  }
   
  public void setDescripcion(String descripcion) {
      this.descripcion = descripcion;
  }
  
  public String getTime() {
      return this.time;
  }
   
  public void setTime(String time) {
      this.time = time;
  }
  
  public String getFbId() {
      return this.fbId;
  }
   
  public void setFbId(String fbId) {
      this.fbId = fbId;
  }
  
  public String getUserVote() {
      return this.userVote;
  }
   
  public void setUserVote(String userVote) {
      this.userVote = userVote;
  }
  
  public int getLike() {
      return this.like;
  }
   
  public void setLike(int like) {
      this.like = like;
  }
  
  public int getDislike() {
      return this.dislike;
  }
   
  public void setDislike(int dislike) {
      this.dislike = dislike;
  }
  
  public String getIcon() {
      return this.icon;
  }
   
  public void setIcon(String icon) {
      this.icon = icon;
  }
  
  public String getName() {
      return this.name;
  }
   
  public void setName(String name) {
      this.name = name;
  }
  
  public int getItemId() {
      return this.itemId;
  }
   
  public void setItemId(int itemId) {
      this.itemId = itemId;
  }
  
  public boolean isKing(){
	  return this.isKing;
  }
  
  public void setKing(boolean isKing){
	  this.isKing = isKing;
  }
  
  public boolean isModerator(){
	  return this.moderator;
  }

  public void setModerator(boolean moderator){
	  this.moderator = moderator;
  }
  
  /**
   * Nulls only id, item, descripcion, time, fbId, userVote and icon. The name, idUser, itemId, the
   * counts and the flags keep their values, so a cleared row still reports its itemId, for
   * example.
   */
  public void clearItem(){
	  this.id = null;
	  this.item = null;
	  this.descripcion = null;
	  this.time = null;
	  this.fbId = null;
	  this.userVote = null;
	  this.icon = null;
  }

}
