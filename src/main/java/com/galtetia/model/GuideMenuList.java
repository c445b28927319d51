/*
 * Holds an ordered Vector of GuideMenuItem entries and turns their ids, API ids, icon URLs and
 * titles into parallel arrays indexed like the Vector. cleanList cleans each item and then sets
 * the Vector to null. After that only getCount still answers, returning 0, and every other method
 * throws NullPointerException.
 */
package com.galtetia.model;

import java.util.Vector;

public class GuideMenuList {
	
    private Vector <GuideMenuItem> menulist;
	
	public GuideMenuList()
	{
		menulist = new Vector<GuideMenuItem>();
	}
	
	/**
	 * The given Vector is kept by reference, not copied, so the caller and this list share it.
	 */
	public GuideMenuList( Vector <GuideMenuItem> menulist )
	{
		this.menulist = menulist;
	}
	
	public Vector <GuideMenuItem> getGuideMenuList() {
		return menulist;
	}

	public void setGuideMenuList(Vector <GuideMenuItem> menulist) {
		this.menulist = menulist;
	}

	public void addGuideMenuItem( GuideMenuItem mi )
	{
		this.menulist.addElement(mi);
	}
	
	public void addGuideMenuItem( int id, String apiId, String nombre, String urlIcon )
	{
		this.menulist.addElement( new GuideMenuItem( id, apiId, nombre, urlIcon ) );
	}
	
	public void addGuideMenuItem()
	{
		this.menulist.addElement( new GuideMenuItem() );
	}
	
	public GuideMenuItem getGuideMenuItem( int pos )
	{
		return this.menulist.elementAt(pos);
	}
	
	public int[] getGuideMenuItemIDs()
	{
		int[] ids_menu = new int[this.menulist.size()];

		for( int i  = 0; i< this.menulist.size(); i++ ){
			ids_menu[i] = this.menulist.elementAt(i).getId();
		}
		return ids_menu;
	}
	
	public String[] getGuideMenuItemApiIds()
	{
		String[] apiId_menus = new String[this.menulist.size()];
		
		for( int i  = 0; i< this.menulist.size(); i++ ){
			apiId_menus[i] = this.menulist.elementAt(i).getApiId();
		}
		return apiId_menus;
	}
	
	/**
	 * Takes each value from getUrlIcon, so the array holds icon URLs in list order.
	 */
	public String[] getGuideMenuItemIconos()
	{
		String[] iconos_menus = new String[this.menulist.size()];
		
		for( int i  = 0; i< this.menulist.size(); i++ ){
			iconos_menus[i] = this.menulist.elementAt(i).getUrlIcon();
		}
		return iconos_menus;
	}
	
	public String[] getGuideMenuItemTitles()
	{
		String[] titles_menus = new String[this.menulist.size()];
		
		for( int i  = 0; i< this.menulist.size(); i++ ){
			titles_menus[i] = this.menulist.elementAt(i).getTitle();
		}
		return titles_menus;
	}
	
	/**
	 * Vector.lastElement throws NoSuchElementException when the list is empty, so check getCount
	 * first.
	 */
	public GuideMenuItem getLastGuideMenuItem()
	{
		return this.menulist.lastElement();
	}
	
	public void cleanList()
	{
		for( int i  = 0; i< this.menulist.size(); i++ ){
			this.menulist.elementAt(i).cleanItem();
		}
		
		this.menulist.clear();
		this.menulist=null;
	}
	
	public int getCount()
	{
		// The null check keeps this usable after cleanList, so a cleaned list reports 0 instead of
		// failing.
		return this.menulist != null ? this.menulist.size() : 0;
	}
}
