/*
 * Stores MapItem entries in order and reads their paths, levels and ids out as parallel arrays,
 * and also returns the MarkerList of any single map. cleanList cleans every map, which also cleans
 * that map's markers, and then drops the Vector.
 */
package com.galtetia.model;

import java.util.Vector;

public class MapList {

	private Vector <MapItem> maplist;
	
	public  MapList()
	{
		this.maplist = new Vector<MapItem>();
	}
	
	public  MapList(Vector <MapItem> listMarker)
	{
		this.maplist = listMarker;
	}

	public Vector <MapItem> getMaplist() {
		return maplist;
	}

	public void setMaplist(Vector <MapItem> listMap) {
		this.maplist = listMap;
	}
	
	public void addMapItem( MapItem mi )
	{
		this.maplist.addElement(mi);
	}
	
	public void addMapItem( String pathMap, int level, int id )
	{
		this.maplist.addElement( new MapItem( pathMap, level, id ) );
	}
	
	public void addMapItem( String pathMap, int level, int id, MarkerList markerList )
	{
		this.maplist.addElement( new MapItem( pathMap, level, id, markerList ) );
	}
	
	public String[] getMapItemPaths()
	{
		String[] PathsMaps = new String[this.maplist.size()]; 
		for( int i  = 0; i< this.maplist.size(); i++ ){
			
			PathsMaps[i] = this.maplist.elementAt(i).getPathMap();
		}
		return PathsMaps;
	}
	
	public int[] getMapLevels()
	{
		int[] LevelsMaps = new int[this.maplist.size()]; 
		for( int i  = 0; i< this.maplist.size(); i++ ){
			
			LevelsMaps[i] = this.maplist.elementAt(i).getLevel();
		}
		return LevelsMaps;
	}
	
	public int[] getIDsMaps()
	{
		int[] idsMaps = new int[this.maplist.size()]; 
		for( int i  = 0; i< this.maplist.size(); i++ ){
			
			idsMaps[i] = this.maplist.elementAt(i).getIdMap();
		}
		return idsMaps;
	}
	
	/**
	 * Returns the map's live MarkerList, not a copy, so markers added to it appear on the map. It
	 * is null once that map's cleanItem has run, and an i outside 0..getCount()-1 throws.
	 */
	public MarkerList markersAt(int i)
	{
		return this.maplist.elementAt(i).getMarkerList();
	}
	
	public int getCount()
	{
		return this.maplist.size();
	}
	
	/**
	 * Every other method throws NullPointerException after this, because maplist is null.
	 */
	public void cleanList()
	{
		for( int i  = 0; i< this.maplist.size(); i++ ){
			this.maplist.elementAt(i).cleanItem();
		}
		
		this.maplist.clear();
		this.maplist=null;
	}
	
}
