/*
 * Collects AttractionItem objects in insertion order and hands them out one at a time or as
 * parallel arrays rebuilt on each call by walking the vector. After cleanList the vector is null,
 * so adding and the array getters would throw NullPointerException and must not be called then.
 */
package com.galtetia.model;

import java.util.Vector;

/**
 * Ordered attractions. The array getters are parallel: index i of each refers to item i. The
 * name lookups, getCount and cleanList also work after cleanList (no data: -1 and 0).
 */
public class AttractionList {

	private Vector<AttractionItem> attractionlist;

	public AttractionList() {
		this.attractionlist = new Vector<AttractionItem>();
	}

	public void addAttractionItem(int id, String titulo, String icon, String categoria) {
		this.attractionlist.addElement(new AttractionItem(id, titulo, icon, categoria));
	}

	/**
	 * Only this overload sets externalUrlIcon and bundlePrepopulate; items added by the
	 * four-argument one read null and false in the matching array getters.
	 */
	public void addAttractionItem(int id, String titulo, String icon, String categoria, String externalUrlIcon, boolean bundlePrepopulate) {
		this.attractionlist.addElement(new AttractionItem(id, titulo, icon, categoria, externalUrlIcon, bundlePrepopulate));
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for a position outside the list.
	 */
	public AttractionItem getAttractionItem(int pos) {
		return this.attractionlist.elementAt(pos);
	}

	/**
	 * Each array getter allocates a new array of the current size, so later adds do not change an
	 * array already returned; an empty list yields a zero-length array.
	 */
	public int[] getAttractionItemIDs() {
		int[] toret = new int[this.attractionlist.size()];
		for (int i = 0; i < this.attractionlist.size(); i++) {
			toret[i] = this.attractionlist.elementAt(i).getId();
		}
		return toret;
	}

	public String[] getAttractionItemTitulos() {
		String[] toret = new String[this.attractionlist.size()];
		for (int i = 0; i < this.attractionlist.size(); i++) {
			toret[i] = this.attractionlist.elementAt(i).getTitulo();
		}
		return toret;
	}

	public String[] getAttractionItemCategorias() {
		String[] toret = new String[this.attractionlist.size()];
		for (int i = 0; i < this.attractionlist.size(); i++) {
			toret[i] = this.attractionlist.elementAt(i).getCategoria();
		}
		return toret;
	}

	public String[] getCategoryItemIcons() {
		String[] toret = new String[this.attractionlist.size()];
		for (int i = 0; i < this.attractionlist.size(); i++) {
			toret[i] = this.attractionlist.elementAt(i).getIcon();
		}
		return toret;
	}

	public String[] getCategoryItemIconsExternalUrl() {
		String[] toret = new String[this.attractionlist.size()];
		for (int i = 0; i < this.attractionlist.size(); i++) {
			toret[i] = this.attractionlist.elementAt(i).getExternalUrlIcon();
		}
		return toret;
	}

	public boolean[] getBundlePrepopulates() {
		boolean[] toret = new boolean[this.attractionlist.size()];
		for (int i = 0; i < this.attractionlist.size(); i++) {
			toret[i] = this.attractionlist.elementAt(i).isBundlePrepopulate();
		}
		return toret;
	}

	/**
	 * Position of the first item titled exactly attractionName, -1 if none or name is null.
	 */
	public int getPositionAttractionByName(String attractionName) {
		if (attractionName != null && this.attractionlist != null) {
			for (int i = 0; i < this.attractionlist.size(); i++) {
				// Calling equals on the argument means an item with a null title never matches and
				// never throws; with duplicate titles the first wins, e.g. two items titled
				// "Museo" return the lower index.
				if (attractionName.equals(this.attractionlist.elementAt(i).getTitulo())) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getPositionAttractionByNameIgnoreCase(String attractionName) {
		if (attractionName != null && this.attractionlist != null) {
			for (int i = 0; i < this.attractionlist.size(); i++) {
				// Same search with case ignored, so "museo" finds an item titled "MUSEO".
				if (attractionName.equalsIgnoreCase(this.attractionlist.elementAt(i).getTitulo())) {
					return i;
				}
			}
		}
		return -1;
	}

	public int getCount() {
		return this.attractionlist != null ? this.attractionlist.size() : 0;
	}

	public void cleanList() {
		if (this.attractionlist != null) {
			// Items are blanked before the vector is cleared, so an AttractionItem a caller still
			// holds from getAttractionItem loses its strings and coordinates too, while its id
			// stays.
			for (int i = 0; i < this.attractionlist.size(); i++) {
				this.attractionlist.elementAt(i).cleanItem();
			}
			this.attractionlist.clear();
			// Nulling the vector makes a second cleanList do nothing and getCount return 0.
			this.attractionlist = null;
		}
	}
}
