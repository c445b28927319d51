/*
 * Holds the data for one comment row: its text fields, like and dislike counts, the user's vote
 * and flag, and optional author, conversation and attraction details. The four field-setting
 * constructors fill growing subsets of the fields. Any field a constructor skips keeps its Java
 * default of null, 0 or false, and every field can be changed later through its setter. clearItem
 * blanks the main strings when the row is discarded.
 */
package com.galtetia.model;

public class RowCommentItem {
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
  private String idUser;
  
  private boolean moderator;
  
  private boolean inConversation;
  private int idAttraction;
  private String nameAttraction;

  /**
   * Leaves inConversation, idUser, moderator, idAttraction and nameAttraction at their defaults;
   * e.g. a row built here reports isModerator() false, getIdUser() null and getIdAttraction() 0.
   */
  public RowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon) {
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
  }
  
  /**
   * Sets the conversation flag, author id and moderator flag, but idAttraction stays 0 and
   * nameAttraction stays null.
   */
  public RowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, boolean inConversation, String idUser, boolean moderator) {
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
	  this.inConversation = inConversation;
	  this.idUser = idUser;
	  this.moderator = moderator;
  }
  
  /**
   * Same as the previous constructor without the inConversation argument, so that flag stays
   * false; the two overloads differ only by that boolean before idUser.
   */
  public RowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, String idUser,boolean moderator) {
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
	  this.idUser = idUser;
	  this.moderator = moderator;
  }
  
  /**
   * Only constructor that fills every field; moderator comes last, after the attraction id and
   * name, so callers must keep that order.
   */
  public RowCommentItem(String id, String item, String descripcion, String time, String fbId, String userVote, int like, int dislike, boolean userFlagged, String icon, boolean inConversation, String idUser, int idAttraction, String nameAttraction, boolean moderator) {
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
	  this.inConversation = inConversation;
	  this.idUser = idUser;
	  this.idAttraction = idAttraction;
	  this.nameAttraction = nameAttraction;
	  this.moderator = moderator;
  }
  
  public boolean getUserFlagged(){
	  return this.userFlagged;
  }
  
  public void setUserFlagged(boolean userFlagged){
	  this.userFlagged = userFlagged;
  }
  
  /**
   * Starts with every field at its default, to be filled through the setters.
   */
  public RowCommentItem(){}
  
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
  
  public boolean isInConversation() {
    return inConversation;
  }

  public void setInConversation(boolean inConversation) {
    this.inConversation = inConversation;
  }
  
  public String getIdUser() {
    return idUser;
  }

  public void setIdUser(String idUser) {
    this.idUser = idUser;
  }

  public int getIdAttraction() {
    return idAttraction;
  }

  public void setIdAttraction(int idAttraction) {
    this.idAttraction = idAttraction;
  }

  public String getNameAttraction() {
    return nameAttraction;
  }

  public void setNameAttraction(String nameAttraction) {
    this.nameAttraction = nameAttraction;
  }
  
  public boolean isModerator(){
	  return moderator;
  }

  public void setModerator(boolean moderator){
	  this.moderator = moderator;
  }
  
  /**
   * Nulls only id, item, descripcion, time, fbId, userVote and icon. The like and dislike counts,
   * userFlagged, moderator, inConversation, idUser, idAttraction and nameAttraction keep their
   * values, so a cleared row still reports its counts.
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
