/*
 * Holds an ordered Vector of MediaJSON items, appended through the addMediaItem overloads and read
 * by position or as a URL array in list order. cleanList cleans each item and then nulls the list.
 * After that getCount returns 0, and setMediasList must supply a new list before adding.
 */
package com.galtetia.api.model;

import java.util.Vector;

public class MediasJSON {
	
	private Vector<MediaJSON> mediaslist;
	
	public MediasJSON(){
		this.mediaslist = new Vector<MediaJSON>();
	}
	
	/**
	 * Keeps the given Vector itself, not a copy.
	 */
	public MediasJSON(Vector<MediaJSON> mediaslist){
		this.mediaslist=mediaslist;
	}
	
	public Vector<MediaJSON> getMediasList(){
		return this.mediaslist;
	}
	
	public void setMediasList(Vector<MediaJSON> mediaslist){
		this.mediaslist = mediaslist;
	}

	public void addMediaItem(MediaJSON ai) {
		this.mediaslist.addElement(ai);
	}
	
	public void addMediaItem(String url) {
		this.mediaslist.addElement(new MediaJSON(url));
	}
		
	public void addMediaItem(){
		this.mediaslist.addElement(new MediaJSON());
	}
	
	public MediaJSON getMediaItem(int pos){
		return this.mediaslist.elementAt(pos);
	}
	
	public String[] getMediasItemUrls() {
	      String[] urls = new String[this.mediaslist.size()];
	      for(int i = 0; i < this.mediaslist.size(); i++) {
	    	  urls[i]= this.mediaslist.elementAt(i).getUrl();
	      }
	    return urls;
    }
	
	public int getCount(){
		return this.mediaslist!=null?this.mediaslist.size():0;
	}
	
	public void cleanList(){
		if(this.mediaslist!=null){
			for(int i=0;i<this.mediaslist.size();i++){
				this.mediaslist.elementAt(i).cleanJSON();
			}
			this.mediaslist.clear();
			this.mediaslist = null;
		}
	}
}
