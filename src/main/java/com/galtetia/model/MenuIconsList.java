/*
 * Holds the icon sets of one menu entry. Each set is a MenuItemIcons with one path per screen
 * density and a state, and this list selects the path that fits the device's display density.
 * cleanList cleans every set and drops the Vector, after which the list cannot be used.
 */
package com.galtetia.model;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Vector;

public class MenuIconsList {

	private Vector <MenuItemIcons> menuicons;
	
	public MenuIconsList()
	{
		menuicons = new Vector<MenuItemIcons>();
	}
	
	public MenuIconsList( Vector <MenuItemIcons> menuicons )
	{
		this.menuicons = menuicons;
	}
	
	public Vector <MenuItemIcons> getMenuIconsList() {
		return menuicons;
	}

	public void setMenuIconsList(Vector <MenuItemIcons> menuicons) {
		this.menuicons = menuicons;
	}
	
	public void addMenuItemIcon( MenuItemIcons mii )
	{
		this.menuicons.addElement(mii);
	}
	
	public void addMenuItemIcons( String iconLDPI, String iconMDPI, String iconHDPI, String iconXDPI, String state )
	{
		this.menuicons.addElement( new MenuItemIcons( iconLDPI, iconMDPI, iconHDPI, iconXDPI, state ) );
	}
	
	public void addMenuItem()
	{
		this.menuicons.addElement( new MenuItemIcons() );
	}
	
	public MenuItemIcons getMenuItemIcon( int pos )
	{
		return this.menuicons.elementAt(pos);
	}
	
	public int getCount()
	{
		return this.menuicons.size();
	}
	
	/**
	 * Returns an icon path, not a title. The index selects the entry, the density picks one of its
	 * four paths, and the entry's state is never consulted. Example: on a DENSITY_TV screen it
	 * returns getIconHDPI() of that entry.
	 */
	public String getTituloFromState( Resources res, int index )
	{
		String path = null;
		// With null Resources the method returns null without touching the list. An invalid index
		// therefore only throws when the density matches one of the cases.
		if( res != null ){
			// Picks the icon matching the screen density; other densities yield null
			switch( res.getDisplayMetrics().densityDpi ) {
				
				case DisplayMetrics.DENSITY_LOW:
					path=this.menuicons.elementAt(index).getIconLDPI();
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					path=this.menuicons.elementAt(index).getIconMDPI();
					break;
				case DisplayMetrics.DENSITY_TV:
				case DisplayMetrics.DENSITY_HIGH:
					path=this.menuicons.elementAt(index).getIconHDPI();
					break;
				case DisplayMetrics.DENSITY_XHIGH:
				case DisplayMetrics.DENSITY_XXHIGH:
					path=this.menuicons.elementAt(index).getIconXDPI();
					break;
			}
		}
		
		return path;
	}
	
	public void cleanList()
	{
		for( int i  = 0; i< this.menuicons.size(); i++ ){
			this.menuicons.elementAt(i).cleanItem();
		}
		
		this.menuicons.clear();
		this.menuicons=null;
	}
}
