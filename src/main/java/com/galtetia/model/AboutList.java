package com.galtetia.model;

import java.util.Vector;

/**
 * Ordered info entries. The id and title arrays are parallel by index. The vector is null after
 * cleanList, so no method may be called afterwards.
 */
public class AboutList {

	private Vector<AboutItem> aboutlist;

	public AboutList() {
		this.aboutlist = new Vector<AboutItem>();
	}

	public void addAboutItem(int id, String titulo) {
		this.aboutlist.addElement(new AboutItem(id, titulo));
	}

	public int[] getAboutItemIDs() {
		int[] toret = new int[this.aboutlist.size()];
		for (int i = 0; i < this.aboutlist.size(); i++) {
			toret[i] = this.aboutlist.elementAt(i).getId();
		}
		return toret;
	}

	public String[] getAboutItemTitulos() {
		String[] toret = new String[this.aboutlist.size()];
		for (int i = 0; i < this.aboutlist.size(); i++) {
			toret[i] = this.aboutlist.elementAt(i).getTitulo();
		}
		return toret;
	}

	public void cleanList() {
		for (int i = 0; i < this.aboutlist.size(); i++) {
			this.aboutlist.elementAt(i).cleanItem();
		}
		this.aboutlist.clear();
		this.aboutlist = null;
	}
}
