/*
 * Holds panorama faces as an ordered vector and exposes their paths, sides and external URLs as
 * index-aligned arrays, plus a lookup by side. Callers fill it with the add methods, read it, then
 * call cleanList, which clears each item and drops the vector so that no later call works.
 */
package com.galtetia.model;

import java.util.Vector;

public class PanoramaList {

	// ATRIBUTOS
	private Vector<PanoramaItem> panoramalist;

	// CONSTRUCTORS
	public PanoramaList() {
		super();
		this.panoramalist = new Vector<PanoramaItem>();
	}

	public PanoramaList(Vector<PanoramaItem> panoramalist) {
		super();
		// Keeps the given vector itself, not a copy.
		this.panoramalist = panoramalist;
	}

	public Vector<PanoramaItem> getPanoramaList() {
		return panoramalist;
	}

	public void setPanoramaList(Vector<PanoramaItem> panoramalist) {
		this.panoramalist = panoramalist;
	}

	public void addPanoramaItem(PanoramaItem pi) {
		this.panoramalist.addElement(pi);
	}
	public void addPanoramaItem(String path, String side, String externalUrl) {
		this.panoramalist.addElement(new PanoramaItem(path, side, externalUrl));
	}
	public void addPanoramaItem() {
		this.panoramalist.addElement(new PanoramaItem());
	}

	public PanoramaItem getPanoramaItem(int pos) {
		// Throws ArrayIndexOutOfBoundsException when pos is outside the list.
		return this.panoramalist.elementAt(pos);
	}

	public String[] getPanoramaItemPaths() {
		String[] toret = new String[this.panoramalist.size()];
		for (int i = 0; i < this.panoramalist.size(); i++) {
			toret[i] = this.panoramalist.elementAt(i).getPath();
		}
		return toret;
	}
	public String[] getPanoramaItemExternalPaths() {
		String[] toret = new String[this.panoramalist.size()];
		for (int i = 0; i < this.panoramalist.size(); i++) {
			toret[i] = this.panoramalist.elementAt(i).getExternalURL();
		}
		return toret;
	}

	public String[] getPanoramaItemSides() {
		String[] toret = new String[this.panoramalist.size()];
		for (int i = 0; i < this.panoramalist.size(); i++) {
			toret[i] = this.panoramalist.elementAt(i).getSide();
		}
		return toret;
	}

	public int getCount() {
		return this.panoramalist.size();
	}

	/**
	 * Returns the first item whose side equals the argument exactly, case included, or null if
	 * none matches. For example, with sides left, top, left, asking for "left" gives index 0.
	 * Because equals is called on each item's side, every item checked must have a non-null side.
	 */
	public PanoramaItem getPanoramaItemFromSide(String side) {
		PanoramaItem toret;
		for (int i = 0; i < this.panoramalist.size(); i++) {
			if(this.panoramalist.elementAt(i).getSide().equals(side)) {
				toret = this.panoramalist.elementAt(i);
				return toret;
			}
		}
		return null;
	}

	public void cleanList() {
		for (int i = 0; i < this.panoramalist.size(); i++) {
			this.panoramalist.elementAt(i).cleanItem();
		}
		this.panoramalist.clear();
		// The vector is now null, so getCount and the other methods throw until setPanoramaList
		// supplies a new one.
		this.panoramalist=null;
	}
}
