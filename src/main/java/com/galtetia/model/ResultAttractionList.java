/*
 * Holds an ordered Vector of ResultAttractionItem results. It offers ways to fill the list, sort
 * it with a Comparador and find an index by attraction title. It can also copy one field from
 * every element into an array whose indexes match the list's. clearVector empties the list for
 * reuse, while cleanVector also discards the Vector.
 */
package com.galtetia.model;

import java.util.Collections;
import java.util.Vector;

public class ResultAttractionList {
	
	private Vector<ResultAttractionItem> resultattractionlist; // Vector con la lista de la clases ResultAttractionItem
	
	public ResultAttractionList(){
		resultattractionlist = new Vector<ResultAttractionItem>();
	}
	
	public ResultAttractionList(Vector<ResultAttractionItem> rattvec){
		// Keeps the caller's Vector itself, not a copy, so changes made through either reference
		// are seen by both.
		resultattractionlist = rattvec;
	}
	
	public Vector<ResultAttractionItem> getResultAttractionItem(){
		return resultattractionlist;
	}
	
	public void setResultAttractionItem(Vector<ResultAttractionItem> rattvec){
		resultattractionlist = rattvec;
	}
	
	public void addResultAttractionItem(ResultAttractionItem rai){
		resultattractionlist.addElement(rai);
	}
	
	public void addResultAttractionItem(AttractionItem ai, Double km){
		resultattractionlist.addElement(new ResultAttractionItem(ai,km));
	}
	
	public void addResultAttractionItem(){
		resultattractionlist.addElement(new ResultAttractionItem());
	}	
	
	public ResultAttractionItem getResultAttractionItem(int pos){
		// Vector.elementAt throws ArrayIndexOutOfBoundsException when pos is negative or not below
		// getCount().
		return resultattractionlist.elementAt(pos);
	}
	
	/**
	 * This method sorts the ResultAttractionList taking into account the comparator given
	 * @param comparador Comparator for the ResultAttractionItem elements
	 */
	public void sortResultAttractionList(Comparador comparador){
		// Collections.sort is stable, so items the comparator ranks equal keep their current
		// relative order.
		Collections.sort(resultattractionlist, comparador);
	}
	
	/**
	 * Returns the first index whose attraction title equals name exactly, or -1 when name or the
	 * list is null or nothing matches; e.g. titles ["Museo", "Parque"] with "Parque" give 1, but
	 * "parque" gives -1.
	 */
	public int getPositionResultAttractionByName(String name){
		// Error control
		if(name==null || resultattractionlist==null)
			return -1;
		
		for(int i=0; i<resultattractionlist.size();i++)
			if(resultattractionlist.elementAt(i).getAttraction().getTitulo().equals(name))
				return i;
		
		return -1;
	}
	
	/**
	 * Same search using equalsIgnoreCase, so "parque" against ["Museo", "Parque"] gives 1.
	 */
	public int getPositionResultAttractionByNameIgnoreCase(String name){
		// Error control
		if(name==null || resultattractionlist==null)
			return -1;
		
		for(int i=0; i<resultattractionlist.size();i++)
			if(resultattractionlist.elementAt(i).getAttraction().getTitulo().equalsIgnoreCase(name))
				return i;
		
		return -1;
	}
	
	/**
	 * Method to see how many elements there are in the list
	 * @return int with number of elements
	 */
	public int getCount(){
		return resultattractionlist.size();
	}
	
	/**
	 * Each array getter below walks the list once in order, so item 2's id, title, icon, category,
	 * latitude, longitude and distance all sit at index 2; an empty list gives empty arrays.
	 */
	public int[] getResultAttractionItemIDs(){
		int titulos[] = new int[resultattractionlist.size()];
		for(int i=0; i<resultattractionlist.size(); i++)
			titulos[i] = resultattractionlist.elementAt(i).getAttraction().getId();
		return titulos;
	}
	
	public String[] getResultAttractionItemTitulos(){
		String titulos[] = new String[resultattractionlist.size()];
		for(int i=0; i<resultattractionlist.size(); i++)
			titulos[i] = resultattractionlist.elementAt(i).getAttraction().getTitulo();
		return titulos;
	}
	
	public String[] getResultAttractionCategoryItemIconos(){
		String iconos[] = new String[resultattractionlist.size()];
		for(int i=0; i<resultattractionlist.size(); i++)
			iconos[i] = resultattractionlist.elementAt(i).getAttraction().getIcon();
		return iconos;
	}
	
	public String[] getResultAttractionItemCategorias(){
		String categorias[] = new String[resultattractionlist.size()];
		for(int i=0; i<resultattractionlist.size(); i++)
			categorias[i] = resultattractionlist.elementAt(i).getAttraction().getCategoria();
		return categorias;
	}
	
	public double[] getResultAttractionItemLatitudes(){
		double latitudes[] = new double[resultattractionlist.size()];
		for(int i=0; i<resultattractionlist.size(); i++)
			latitudes[i] = resultattractionlist.elementAt(i).getAttraction().getLatitud();
		return latitudes;
	}
	
	public double[] getResultAttractionItemLongitudes(){
		double longitudes[] = new double[resultattractionlist.size()];
		for(int i=0; i<resultattractionlist.size(); i++)
			longitudes[i] = resultattractionlist.elementAt(i).getAttraction().getLongitud();
		return longitudes;
	}
	
	public String[] getResultAttractionItemDistancias(){
		String distancias[] = new String[resultattractionlist.size()];
		for(int i=0;i<resultattractionlist.size(); i++)
			distancias[i] = resultattractionlist.elementAt(i).getDistancia();
		return distancias;
	}
	
	
	public void clearVector(){
		// Empties the Vector but keeps it, so adds and getters still work afterwards.
		resultattractionlist.clear();
	}
	
	
	/**
	 * After this the Vector is null: the two name lookups return -1, other methods throw
	 * NullPointerException until setResultAttractionItem supplies a new Vector, and a Vector
	 * shared through the constructor is left empty.
	 */
	public void cleanVector(){	
		for(int i=0; i<resultattractionlist.size(); i++)
			resultattractionlist.elementAt(i).cleanItem();
		resultattractionlist.clear();
		resultattractionlist = null;
	}
	
}
