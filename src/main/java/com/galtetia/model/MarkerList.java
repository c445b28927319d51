/*
 * Keeps the MarkerItem entries for one map and builds parallel arrays of their x and y positions,
 * marker paths, titles and attraction ids, where index i always describes the same marker. The
 * shorter add overloads fill a missing marker path and title with empty strings rather than null.
 * cleanList cleans each marker and then nulls the Vector, so the list must not be used afterwards.
 */
package com.galtetia.model;

import java.util.Vector;

public class MarkerList {

	private Vector <MarkerItem> markerlist;
	
	public MarkerList()
	{
		this.markerlist= new Vector<MarkerItem>();
	}
	
	/**
	 * The Vector is shared with the caller. Passing null here makes every later call fail with
	 * NullPointerException.
	 */
	public MarkerList( Vector <MarkerItem> listMarker )
	{
		this.markerlist= listMarker;
		
	}

	
	public Vector <MarkerItem> getMarkerlist() {
		return markerlist;
	}

	public void setMarkerlist(Vector <MarkerItem> listMarker) {
		this.markerlist = listMarker;
	}
	
	public void addMarkerItem( MarkerItem mi )
	{
		this.markerlist.addElement(mi);
	}
	
	/**
	 * Example: addMarkerItem(10, 20, 5) stores a marker at (10, 20) with id 5, an empty marker
	 * path and an empty title.
	 */
	public void addMarkerItem( int x_pos, int y_pos, int id )
	{
		this.markerlist.addElement(new MarkerItem( x_pos, y_pos,"","", id ));
	}
	
	public void addMarkerItem( int x_pos, int y_pos, String title, int id )
	{
		this.markerlist.addElement(new MarkerItem( x_pos, y_pos,"",title, id ));
	}
	
	public void addMarkerItem( int x_pos, int y_pos, String marker, String title, int id )
	{
		this.markerlist.addElement(new MarkerItem( x_pos, y_pos, marker, title, id ));
	}
	
	public int[] getMarkerItemPosX()
	{
		int[] pos_x = new int[this.markerlist.size()];
		   
		  for( int i  = 0; i< this.markerlist.size(); i++ ){
			  
			  pos_x[i] = this.markerlist.elementAt(i).getPosX();
		   }
		return pos_x;
	}
	
	public int[] getMarkerItemPosY()
	{
		int[] pos_y = new int[this.markerlist.size()];
		   
		  for( int i  = 0; i< this.markerlist.size(); i++ ){
			  
			  pos_y[i] = this.markerlist.elementAt(i).getPosY();
		   }
		return pos_y;
	}
	
	public String[] getMarkerPaths()
	{
		String[] markers = new String[this.markerlist.size()];
		   
		  for( int i  = 0; i< this.markerlist.size(); i++ ){
			  
			  markers[i] = this.markerlist.elementAt(i).getMarker();
		   }
		return markers;
	}
	
	public String[] getMarkerTitles()
	{
		String[] titles = new String[this.markerlist.size()];
		   
		  for( int i  = 0; i< this.markerlist.size(); i++ ){
			  
			  titles[i] = this.markerlist.elementAt(i).getTitle();
		   }
		return titles;
	}
	
	/**
	 * Values come from getIdAttraction, so the id passed to the add methods ends up here.
	 */
	public int[] getMarkerIDsAtrac()
	{
		int[] IDsAtrac = new int[this.markerlist.size()];
		   
		  for( int i  = 0; i< this.markerlist.size(); i++ ){
			  
			  IDsAtrac[i] = this.markerlist.elementAt(i).getIdAttraction();
		   }
		return IDsAtrac;
	}
	
	public int getCount()
	{
		return this.markerlist.size();
	}
	
	public void cleanList()
	{
		for( int i  = 0; i< this.markerlist.size(); i++ ){
			this.markerlist.elementAt(i).cleanItem();
		}
		this.markerlist.clear();
		this.markerlist=null;
	}
}
