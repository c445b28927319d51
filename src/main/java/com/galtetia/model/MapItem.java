/*
 * Describes one map by its image path, level and id, and owns the MarkerList of positions drawn on
 * it. The addMarkerToMap overloads only forward to that MarkerList, so they need it to be
 * non-null.
 */
package com.galtetia.model;

public class MapItem {

	private MarkerList markerlist;
	private String pathMap;
	private int level;
	private int idMap;
	
	public  final static boolean ATTRACTION_MAP = false;
	public  final static boolean GUIDE_MAP = true;
	
	/**
	 * Leaves pathMap null and keeps level and idMap at 0 until the setters are called.
	 */
	public MapItem()
	{
		markerlist = new MarkerList();
	}
	
	public MapItem( String pathMap, int nivel, int id )
	{
		this.pathMap = pathMap;
		this.level = nivel;
		this.idMap = id;
		
		this.markerlist = new MarkerList();
	}
	
	public MapItem( String pathMap, int nivel, int id, MarkerList markerList )
	{
		this.pathMap = pathMap;
		this.level = nivel;
		this.idMap = id;
		
		this.markerlist = markerList;
	}
	
	public void addMarkerToMap( int x, int y, int idM )
	{
		this.markerlist.addMarkerItem( x, y, idM );
	}
	
	/**
	 * Passes an empty marker path, so this marker carries only its position, title and id.
	 */
	public void addMarkerToMap( int x, int y, String title, int idM )
	{
		this.markerlist.addMarkerItem( x, y, "", title, idM );
	}
	
	public void addMarkerToMap( int x, int y, String markerPath, String title, int idM )
	{
		this.markerlist.addMarkerItem( x, y, markerPath, title, idM );
	}

	public String getPathMap() {
		return pathMap;
	}

	public void setPathMap(String pathMap) {
		this.pathMap = pathMap;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int nivel) {
		this.level = nivel;
	}
	
	public MarkerList getMarkerList(){
		return markerlist;
	}
	
	public void setMarkerList( MarkerList ml ){
		this.markerlist=ml;
	}

	public int getIdMap() {
		return idMap;
	}

	public void setIdMap(int id) {
		this.idMap = id;
	}
	
	/**
	 * level and idMap are kept. Because markerlist is checked before use, a second call does
	 * nothing further.
	 */
	public void cleanItem()
	{
		this.pathMap = null;
		
		if(this.markerlist!=null)
			this.markerlist.cleanList();
		
		markerlist=null;
	}
	
}
