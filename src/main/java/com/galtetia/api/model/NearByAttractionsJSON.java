/*
 * Holds the nearby-attraction results as an ordered Vector of NearByAttractionJSON entries, each
 * pairing an attraction with its distance. A parser fills it one entry at a time through
 * addNearByAttractionItem. Callers then read it by index or through the parallel-array getters.
 * All of these getters walk the list in the same order, so index i of the names, IDs, distances,
 * coordinates, icons and URIs arrays describes the same attraction. cleanList empties every entry
 * and drops the list; afterwards only getCount and the position lookups still answer.
 */
package com.galtetia.api.model;

import java.util.Vector;

/**
 * 
 * Clase que engloba el JSON de las Attractions cercanas.
 * 
 */
public class NearByAttractionsJSON {

	/**
	 * Every method shares this list. The array getters and add methods need it non-null, so after
	 * cleanList a new list must be set before they are used again.
	 */
	private Vector<NearByAttractionJSON> attractionslist; // lista de
															// attractions
															// de las
															// categories
															// del JSON
															// de cat

	// constructor por defecto
	public NearByAttractionsJSON() {
		this.attractionslist = new Vector();
	}

	// constructor por att
	public NearByAttractionsJSON(Vector<NearByAttractionJSON> attslist) {
		// Keeps the caller's Vector itself, so later changes through either reference show up in
		// both.
		this.attractionslist = attslist;
	}

	public Vector<NearByAttractionJSON> getNearByAttractionsList() {
		return attractionslist;
	}

	public void setNearByAttractionsList(
			Vector<NearByAttractionJSON> attslist) {
		this.attractionslist = attslist;
	}

	public void addNearByAttractionItem(NearByAttractionJSON ai) {
		this.attractionslist.addElement(ai);
	}

	public void addNearByAttractionItem() {
		this.attractionslist.addElement(new NearByAttractionJSON());
	}

	/**
	 * Throws for a position outside 0 to getCount()-1, as Vector.elementAt does.
	 */
	public NearByAttractionJSON getNearByAttractionItem(int pos) {
		return this.attractionslist.elementAt(pos);
	}

	/**
	 * Distance comes from the wrapper entry itself. Every other array getter reads through
	 * getAttJSON(), so those need each entry to carry an attraction.
	 */
	public String[] getNearByAttractionItemDistances() {
		String[] dist = new String[this.attractionslist.size()];
		for (int i = 0; i < this.attractionslist.size(); i++) {
			dist[i] = this.attractionslist.elementAt(i).getDistance();
		}
		return dist;
	}

	public int[] getNearByAttractionItemIDs() {
		int[] ids = new int[this.attractionslist.size()];
		for (int i = 0; i < this.attractionslist.size(); i++) {
			ids[i] = this.attractionslist.elementAt(i).getAttJSON().getId();
		}
		return ids;
	}

	public String[] getNearByAttractionItemNames() {
		String[] titulos = new String[this.attractionslist.size()];
		for (int i = 0; i < this.attractionslist.size(); i++) {
			titulos[i] = this.attractionslist.elementAt(i).getAttJSON()
					.getName();
		}
		return titulos;
	}

	public String[] getNearByAttractionItemUrlIcons() {
		String[] titulos = new String[this.attractionslist.size()];
		for (int i = 0; i < this.attractionslist.size(); i++) {
			titulos[i] = this.attractionslist.elementAt(i).getAttJSON()
					.getIconUrl();
		}
		return titulos;
	}

	public String[] getNearByAttractionItemUris() {
		String[] titulos = new String[this.attractionslist.size()];
		for (int i = 0; i < this.attractionslist.size(); i++) {
			titulos[i] = this.attractionslist.elementAt(i).getAttJSON()
					.getUri();
		}
		return titulos;
	}

	public String[] getNearByAttractionItemCategories() {
		String[] cats = new String[this.attractionslist.size()];
		for (int i = 0; i < this.attractionslist.size(); i++) {
			cats[i] = this.attractionslist.elementAt(i).getAttJSON()
					.getCategories();
		}
		return cats;
	}

	public int getCount() {
		// Tolerates a null list, so callers can ask after cleanList and get 0 rather than an
		// exception.
		return (this.attractionslist != null) ? this.attractionslist.size() : 0;
	}

	/**
	 * Calls cleanJSON on each entry before emptying the Vector, then leaves the field null.
	 * Entries still held elsewhere see the effects of that call too.
	 */
	public void cleanList() {
		if (this.attractionslist != null) {
			for (int i = 0; i < this.attractionslist.size(); i++) {
				this.attractionslist.elementAt(i).cleanJSON();
			}
			this.attractionslist.clear();
			this.attractionslist = null;
		}
	}

	// coordenadas de todas las Att Longitudes
	public double[] getNearByAttractionItemLongitudes() {
		double[] longs = new double[this.attractionslist.size()];
		for (int i = 0; i < this.attractionslist.size(); i++) {
			longs[i] = this.attractionslist.elementAt(i).getAttJSON()
					.getLongitude();
		}
		return longs;
	}

	// coordenadas de todas las Att Latitudes
	public double[] getNearByAttractionItemLatitudes() {
		double[] lats = new double[this.attractionslist.size()];
		for (int i = 0; i < this.attractionslist.size(); i++) {
			lats[i] = this.attractionslist.elementAt(i).getAttJSON()
					.getLatitude();
		}
		return lats;
	}

	// devuelve la posicion del Attraction por nombre, en el resultado del JSON
	// attractions/near by
	public int getPositionAttractionByName(String name) {
		if (name != null && this.attractionslist != null) {
			for (int i = 0; i < this.attractionslist.size(); i++) {
				// The match is case-sensitive and the first one wins, so with duplicate names the
				// lowest index is returned. A result of -1 means a null name, no list, or no
				// match.
				if (this.attractionslist.get(i).getAttJSON().getName()
						.equals(name)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	// devuelve la posicion del Attraction por nombre, en el resultado del JSON
	// attractions/near by
	public int getPositionAttractionByNameIgnoreCase(String name) {
		if (name != null && this.attractionslist != null) {
			for (int i = 0; i < this.attractionslist.size(); i++) {
				// Same scan as getPositionAttractionByName but with equalsIgnoreCase, so "Museum"
				// and "MUSEUM" both find an entry named "museum".
				if (this.attractionslist.get(i).getAttJSON()
						.getName().equalsIgnoreCase(name)) {
					return i;
				}
			}
		}
		return -1;
	}

}
