/*
 * Holds an ordered Vector of InfoJSON items, appended through the addAboutItem overloads and read
 * back by position or as parallel id and title arrays whose index i refers to the same item.
 * cleanList calls cleanJSON on every item and then nulls the list. After that only getCount still
 * works until setAboutList supplies a new list.
 */
package com.galtetia.api.model;

import java.util.Vector;

public class InfosJSON {
	
	private Vector<InfoJSON> infoslist;
	
	public InfosJSON(){
		this.infoslist = new Vector<InfoJSON>();
	}
	
	/**
	 * Keeps the caller's Vector rather than a copy.
	 */
	public InfosJSON(Vector<InfoJSON> aboutlist){
		this.infoslist=aboutlist;
	}
	
	public Vector<InfoJSON> getAboutList(){
		return this.infoslist;
	}
	
	public void setAboutList(Vector<InfoJSON> aboutlist){
		this.infoslist = aboutlist;
	}

	public void addAboutItem(InfoJSON ai) {
		this.infoslist.addElement(ai);
	}
	
	public void addAboutItem(int id,String title,String uri,boolean isExternalUri) {
		this.infoslist.addElement(new InfoJSON(id,title,uri,isExternalUri));
	}
		
	public void addAboutItem(){
		this.infoslist.addElement(new InfoJSON());
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException outside 0 to getCount()-1.
	 */
	public InfoJSON getAboutItem(int pos){
		return this.infoslist.elementAt(pos);
	}
	
	public int[] getAboutItemIDs() {
	      int[] ids = new int[this.infoslist.size()];
	      for(int i = 0; i < this.infoslist.size(); i++) {
	    	  ids[i]= this.infoslist.elementAt(i).getId();
	      }
	    return ids;
    }
	
	public String[] getAboutItemTitulos() {
	      String[] titulos = new String[this.infoslist.size()];
	      for(int i = 0; i < this.infoslist.size(); i++) {
	    	  titulos[i]= this.infoslist.elementAt(i).getTitle();
	      }
	    return titulos;
    }
	
	public int getCount(){
		return this.infoslist!=null?this.infoslist.size():0;
	}
	
	public void cleanList(){
		if(this.infoslist!=null){
			for(int i=0;i<this.infoslist.size();i++){
				this.infoslist.elementAt(i).cleanJSON();
			}
			this.infoslist.clear();
			this.infoslist = null;
		}
	}
}
