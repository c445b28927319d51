/*
 * Holds an ordered Vector of AttractionJSON items and exposes them either one at a time or as
 * parallel arrays. In every array returned by the getAttractionItem... methods, index i describes
 * the attraction at position i of the list. Items are appended through the addAttractionItem
 * overloads, found by position or by name, and released with cleanList, which calls cleanJSON on
 * each item and then drops the list. After cleanList only getCount and the two name lookups cope
 * with the missing list; the other methods need a new list from setAttractionsList first.
 */
package com.galtetia.api.model;

import java.util.Vector;

public class AttractionsJSON {
	
	/**
	 * Every method reads this list; order is insertion order, and the positions returned by the
	 * name lookups index into it.
	 */
	private Vector<AttractionJSON> attractionslist;
	
	public AttractionsJSON(){
		attractionslist = new Vector<AttractionJSON>();
	}
	
	/**
	 * Keeps the caller's Vector itself rather than a copy, so items added here also appear in the
	 * caller's Vector, and a null argument leaves the list null.
	 */
	public AttractionsJSON(Vector<AttractionJSON> attslist){
		this.attractionslist=attslist;
	}
	
	public Vector<AttractionJSON> getAttractionsList(){
		return attractionslist;
	}
	
	public void setAttractionsList(Vector<AttractionJSON> attslist){
		this.attractionslist = attslist;
	}

	/**
	 * Duplicates are not checked; the same item can be appended twice and then occupies two
	 * positions.
	 */
	public void addAttractionItem(AttractionJSON ai) {
		this.attractionslist.addElement(ai);
	}
	
	/**
	 * Builds a fully populated item from the given values and appends it at the end.
	 */
	public void addAttractionItem(String phone,int positiveVotes,int negativeVotes,String iconUrl,String uri,String url,int id,String address,String description,String name,double longitude,double latitude,String categories,boolean featured,String email,String video) {
		this.attractionslist.addElement(new AttractionJSON(phone,positiveVotes,negativeVotes,iconUrl,uri,url,id,address,description,name,longitude,latitude,categories,featured,email,video));
	}
		
	/**
	 * Appends an item from the no-argument constructor, whose fields can be set later through
	 * getAttractionItem.
	 */
	public void addAttractionItem(){
		this.attractionslist.addElement(new AttractionJSON());
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException when pos is negative or not below getCount().
	 */
	public AttractionJSON getAttractionItem(int pos){
		return this.attractionslist.elementAt(pos);
	}
	
	/**
	 * The array length comes from size(), so a list of three attractions gives three ids in list
	 * order, and an empty list gives an empty array.
	 */
	public int[] getAttractionItemIDs() {
	      int[] ids = new int[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  ids[i]= this.attractionslist.elementAt(i).getId();
	      }
	    return ids;
    }
	
	public String[] getAttractionItemNames() {
	      String[] titulos = new String[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  titulos[i]= this.attractionslist.elementAt(i).getName();
	      }
	    return titulos;
    }
	
	public String[] getAttractionItemUrlIcons() {
	      String[] titulos = new String[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  titulos[i]= this.attractionslist.elementAt(i).getIconUrl();
	      }
	    return titulos;
    }
	
	public String[] getAttractionItemUris() {
	      String[] titulos = new String[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  titulos[i]= this.attractionslist.elementAt(i).getUri();
	      }
	    return titulos;
    }
	
	public String[] getAttractionItemCategories() {
	      String[] cats = new String[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  cats[i]= this.attractionslist.elementAt(i).getCategories();
	      }
	    return cats;
    }
	
	public int getCount(){
		// Returns 0 rather than failing once cleanList has nulled the list.
		return this.attractionslist!=null?this.attractionslist.size():0;
	}
	
	/**
	 * Each item is cleaned before the Vector is cleared, because clearing first would leave
	 * nothing to iterate; afterwards the field is null, so setAttractionsList must run before
	 * adding again.
	 */
	public void cleanList(){
		if(this.attractionslist!=null){
			for(int i=0;i<this.attractionslist.size();i++){
				this.attractionslist.elementAt(i).cleanJSON();
			}
			this.attractionslist.clear();
			this.attractionslist = null;
		}
	}
	
	public int[] getAttractionItemPositiveVotes() {
	      int[] positive = new int[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  positive[i]= this.attractionslist.elementAt(i).getPositiveVotes();
	      }
	    return positive;
    }
	
	public int[] getAttractionItemNegativeVotes() {
	      int[] positive = new int[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  positive[i]= this.attractionslist.elementAt(i).getNegativeVotes();
	      }
	    return positive;
    }
	
	public String[] getAttractionItemUrls() {
	      String[] urls = new String[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  urls[i]= this.attractionslist.elementAt(i).getUrl();
	      }
	    return urls;
    }
	public String[] getAttractionItemAddreses() {
	      String[] urls = new String[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  urls[i]= this.attractionslist.elementAt(i).getAddress();
	      }
	    return urls;
    }
	public String[] getAttractionItemDescriptions() {
	      String[] urls = new String[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  urls[i]= this.attractionslist.elementAt(i).getDescription();
	      }
	    return urls;
    }
	
	/**
	 * Pairs with getAttractionItemLatitudes: element i of both arrays gives the coordinates of the
	 * item at position i.
	 */
	public double[] getAttractionItemLongitudes() {
	      double[] longs = new double[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  longs[i]= this.attractionslist.elementAt(i).getLongitude();
	      }
	    return longs;
    }
	public double[] getAttractionItemLatitudes() {
	      double[] lats = new double[this.attractionslist.size()];
	      for(int i = 0; i < this.attractionslist.size(); i++) {
	    	  lats[i]= this.attractionslist.elementAt(i).getLatitude();
	      }
	    return lats;
    }
	
	/**
	 * Get the position of the attraction whose name is attractionName
	 * @param attractionName
	 * @return the position of the attraction inside this list if it is in the list, -1 otherwise
	 */
	public int getPositionAttractionByName(String attractionName){
		// The first match wins, so with duplicate names the lower position is returned; for names
		// Park then Museum, searching Museum gives 1 and museum gives -1.
		int position = -1;
		if(attractionName!=null && this.attractionslist!=null){
			for(int i=0;i<this.attractionslist.size();i++){
				if(this.attractionslist.elementAt(i).getName().equals(attractionName)){
					position = i;
					break;
				}
			}
		}
		return position;
	}
	
	/**
	 * Get the position of the attraction whose name is, ignoring case, attractionName
	 * @param attractionName
	 * @return the position of the attraction inside this list if it is in the list, -1 otherwise
	 */
	public int getPositionAttractionByNameIgnoreCase(String attractionName){
		// With the same list of Park then Museum, searching museum now matches and gives 1.
		int position = -1;
		if(attractionName!=null && this.attractionslist!=null){
			for(int i=0;i<this.attractionslist.size();i++){
				if(this.attractionslist.elementAt(i).getName().equalsIgnoreCase(attractionName)){
					position = i;
					break;
				}
			}
		}
		return position;
	}
}
