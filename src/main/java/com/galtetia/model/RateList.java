/*
 * Lists rate entries, each holding a type and a price as strings, and formats them as "type -
 * price€" lines. The int constructor can seed one empty entry, which formatting turns into a null
 * line. cleanList checks for a null vector first, so calling it twice is harmless.
 */
package com.galtetia.model;

import java.util.Vector;

public class RateList {

	// ATRIBUTOS
	private Vector<RateItem> ratelist;

	// CONSTRUCTORS
	public RateList() {
		super();
		this.ratelist = new Vector<RateItem>();
	}
	
	public RateList(int n) {
		this.ratelist = new Vector<RateItem>();
		// Only n equal to 0 adds a placeholder with null type and price; any other n gives an
		// empty list.
		if (n==0) ratelist.addElement(new RateItem(null,null));
	}

	public RateList(Vector<RateItem> ratelist) {
		super();
		this.ratelist = ratelist;
	}

	public Vector<RateItem> getRateList() {
		return ratelist;
	}

	public void setRateList(Vector<RateItem> ratelist) {
		this.ratelist = ratelist;
	}

	public void addRateItem(RateItem ri) {
		this.ratelist.addElement(ri);
	}

	public void addRateItem(String tipo, String precio) {
		this.ratelist.addElement(new RateItem(tipo, precio));
	}

	public void addRateItem() {
		this.ratelist.addElement(new RateItem());
	}

	public RateItem getRateItem(int pos) {
		return this.ratelist.elementAt(pos);
	}

	public String[] getRateItemTipo() {
		String[] toret = new String[this.ratelist.size()];
		for (int i = 0; i < this.ratelist.size(); i++) {
			toret[i] = this.ratelist.elementAt(i).getTipo();
		}
		return toret;
	}

	public String[] getRateItemPrecios() {
		String[] toret = new String[this.ratelist.size()];
		for (int i = 0; i < this.ratelist.size(); i++) {
			toret[i] = this.ratelist.elementAt(i).getPrecio();
		}
		return toret;
	}
	
	public String[] getTipoPrecio() {
		String[] toret = new String[this.ratelist.size()];
		for (int i = 0; i < this.ratelist.size(); i++) {
			// A null type yields a null entry, such as the placeholder from RateList(0). Otherwise
			// type "Adult" with price "12" becomes "Adult - 12€". A null price with a non-null
			// type prints as "null".
			if (this.ratelist.elementAt(i).getTipo()==null) toret[i] = null;
			else toret[i] = this.ratelist.elementAt(i).getTipo() + " - " + this.ratelist.elementAt(i).getPrecio() + "€" ;
		}
		return toret;
	}

	public int getCount() {
		return this.ratelist.size();
	}

	public void cleanList() {
		// On a second call the vector is already null, so nothing happens.
		if (this.ratelist!=null) {
			for (int i = 0; i < this.ratelist.size(); i++) {
				this.ratelist.elementAt(i).cleanItem();
			}
			this.ratelist.clear();
			this.ratelist=null;
		}
	}
	
	
	
}
