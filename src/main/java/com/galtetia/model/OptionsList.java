/*
 * Keeps an ordered vector of option items, each with an integer id, a title and an integer icon,
 * and flattens them into three index-aligned arrays. cleanList clears the items and nulls the
 * vector, so every other method except setOptionList throws afterwards.
 */
package com.galtetia.model;

import java.util.Vector;

public class OptionsList {

	// ATRIBUTOS
	private Vector<OptionItem> optionlist;

	// CONSTRUCTORS
	public OptionsList() {
		super();
		this.optionlist = new Vector<OptionItem>();
	}

	public OptionsList(Vector<OptionItem> optionlist) {
		super();
		// Shares the caller's vector rather than copying it.
		this.optionlist = optionlist;
	}

	public Vector<OptionItem> getOptionsList() {
		return optionlist;
	}

	public void setOptionList(Vector<OptionItem> optionlist) {
		this.optionlist = optionlist;
	}

	public void addAttractionItem(OptionItem oi) {
		this.optionlist.addElement(oi);
	}

	public void addOptionItem(int id, String titulo, int icono) {
		this.optionlist.addElement(new OptionItem(id, titulo, icono));
	}

	public void addOptionItem() {
		this.optionlist.addElement(new OptionItem());
	}

	public OptionItem getOptionItem(int pos) {
		return this.optionlist.elementAt(pos);
	}

	/**
	 * Element i of this array, of getOptionItemTitulos and of getOptionItemIconos all come from
	 * the same item.
	 */
	public int[] getOptionItemIDs() {
		int[] toret = new int[this.optionlist.size()];
		for (int i = 0; i < this.optionlist.size(); i++) {
			toret[i] = this.optionlist.elementAt(i).getId();
		}
		return toret;
	}

	public String[] getOptionItemTitulos() {
		String[] toret = new String[this.optionlist.size()];
		for (int i = 0; i < this.optionlist.size(); i++) {
			toret[i] = this.optionlist.elementAt(i).getTitulo();
		}
		return toret;
	}

	public int[] getOptionItemIconos() {
		int[] toret = new int[this.optionlist.size()];
		for (int i = 0; i < this.optionlist.size(); i++) {
			toret[i] = this.optionlist.elementAt(i).getIcono();
		}
		return toret;
	}

	public void cleanList() {
		for (int i = 0; i < this.optionlist.size(); i++) {
			this.optionlist.elementAt(i).cleanItem();
		}
		this.optionlist.clear();
		this.optionlist = null;
	}

	public int getCount() {
		// Throws NullPointerException once cleanList has run.
		return this.optionlist.size();
	}
}
