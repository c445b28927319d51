/*
 * Append-only list of ARItem objects, each built from the fields passed to addARItem; positions
 * follow insertion order.
 */
package com.galtetia.model;

import java.util.Vector;

/**
 * Attractions with coordinates for the augmented-reality view.
 */
public class ARList {

	private Vector<ARItem> arlist;

	public ARList() {
		this.arlist = new Vector<ARItem>();
	}

	public void addARItem(int id, String titulo, String categorias, String image, String icon, double[] coordenadas, double distance) {
		this.arlist.addElement(new ARItem(id, titulo, categorias, image, icon, coordenadas, distance));
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for a position outside 0 to
	 * getCount()-1.
	 */
	public ARItem getARItem(int pos) {
		return this.arlist.elementAt(pos);
	}

	public int getCount() {
		return this.arlist.size();
	}
}
