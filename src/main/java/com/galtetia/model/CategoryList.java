/*
 * Keeps an ordered Vector of CategoryItem entries and exposes each field of those entries as a
 * parallel array, so index i in every array refers to the same item. Items are appended through
 * one of the add overloads and read back by position. cleanList cleans every item and then drops
 * the Vector, so after that call any other method here throws NullPointerException.
 */
package com.galtetia.model;

import java.util.Vector;

public class CategoryList {

	private Vector <CategoryItem> categorylist;
	
	public CategoryList()
	{
		categorylist = new Vector<CategoryItem>();
	}
	
	/**
	 * Stores the caller's Vector itself rather than a copy, so later changes through either
	 * reference are seen by both. Passing null makes every other method throw
	 * NullPointerException.
	 */
	public CategoryList( Vector <CategoryItem> categorylist )
	{
		this.categorylist = categorylist;
	}

	public Vector <CategoryItem> getCategoryList() {
		return categorylist;
	}

	public void setCategoryList(Vector <CategoryItem> categorylist) {
		this.categorylist = categorylist;
	}
	
	public void addCategoryItem( CategoryItem ci )
	{
		this.categorylist.addElement(ci);
	}
	
	public void addCategoryItem( int id, String titulo, String descripcion )
	{
		this.categorylist.addElement( new CategoryItem( id, titulo, descripcion ) );
	}
	
	public void addCategoryItem( int id, String titulo, String desc, String icono, int count )
	{
		this.categorylist.addElement( new CategoryItem( id, titulo, desc, icono, count ) );
	}
	
	public void addCategoryItem()
	{
		this.categorylist.addElement( new CategoryItem() );
	}
	
	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException when pos is negative or not below
	 * getCount().
	 */
	public CategoryItem getCategoryItem( int pos )
	{
		return this.categorylist.elementAt(pos);
	}
	
	/**
	 * Each array builder reads size() once to allocate and again on every loop step, so the list
	 * must not change while one runs. An empty list yields a zero-length array.
	 */
	public int[] getCategoryItemIDs()
	{
		int[] id_categorys = new int[this.categorylist.size()];
		
		for( int i  = 0; i< this.categorylist.size(); i++ ){
			
		    id_categorys[i] = this.categorylist.elementAt(i).getId();
		}
		return id_categorys;
	}
	
	public String[] getCategoryItemTitulos()
	{
		String[] titulo_categorys = new String[this.categorylist.size()];

		for( int i  = 0; i< this.categorylist.size(); i++ ){
			
			titulo_categorys[i] = this.categorylist.elementAt(i).getTitulo();
		}
		return titulo_categorys;
	}
	
	public String[] getCategoryItemDescripciones()
	{
		String[] desc_categorys = new String[this.categorylist.size()];

		for( int i  = 0; i< this.categorylist.size(); i++ ){
			
			desc_categorys[i] = this.categorylist.elementAt(i).getDescripcion();
		}
		return desc_categorys;
	}
	
	public String[] getCategoryItemIconos()
	{
		String[] iconos_categorys = new String[this.categorylist.size()];

		for( int i  = 0; i< this.categorylist.size(); i++ ){
			
			iconos_categorys[i] = this.categorylist.elementAt(i).getIcono();
		}
		return iconos_categorys;
	}
	
	public int[] getCategoryItemCounts()
	{
		int[] count_categorys = new int[this.categorylist.size()];

		for( int i  = 0; i< this.categorylist.size(); i++ ){
			
			count_categorys[i] = this.categorylist.elementAt(i).getCount();
		}
		return count_categorys;
	}
	
	public int getCount()
	{
		return this.categorylist.size();
	}
	
	public void cleanList()
	{
		for( int i  = 0; i< this.categorylist.size(); i++ ){
			this.categorylist.elementAt(i).cleanItem();
		}
		
		this.categorylist.clear();
		this.categorylist=null;
	}
}
