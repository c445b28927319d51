/*
 * Holds four image paths for one icon, one per screen density bucket read by MenuIconsList, plus a
 * state string named by the STATE_* constants. isStateElement compares that state, and cleanItem
 * drops the paths.
 */
package com.galtetia.model;

public class MenuItemIcons {
	
	public final static String STATE_NORMAL = "normal";
	public final static String STATE_PRESSED = "pressed";
	public final static String STATE_FOCUSED = "focused";
    
	private String iconLDPI;
	private String iconMDPI;
	private String iconHDPI;
	private String iconXDPI;
	private String state;
	
	public MenuItemIcons(){
		
	}
	
	public MenuItemIcons( String iconLDPI, String iconMDPI, String iconHDPI, String iconXDPI, String state )
	{
		this.iconLDPI = iconLDPI;
		this.iconMDPI = iconMDPI;
		this.iconHDPI = iconHDPI;
		this.iconXDPI = iconXDPI;
		this.state = state;
	}

	public String getIconLDPI() {
		return iconLDPI;
	}

	public void setIconLDPI(String iconLDPI) {
		this.iconLDPI = iconLDPI;
	}

	public String getIconMDPI() {
		return iconMDPI;
	}

	public void setIconMDPI(String iconMDPI) {
		this.iconMDPI = iconMDPI;
	}

	public String getIconHDPI() {
		return iconHDPI;
	}

	public void setIconHDPI(String iconHDPI) {
		this.iconHDPI = iconHDPI;
	}

	public String getIconXDPI() {
		return iconXDPI;
	}

	public void setIconXDPI(String iconXDPI) {
		this.iconXDPI = iconXDPI;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * Returns false if either value is null; otherwise this is an exact, case-sensitive equals
	 * check.
	 */
	public boolean isStateElement( String estado )
	{
		if( estado != null && this.state != null  ){
			return this.state.equals(estado);
		}
		else
			return false;
	}
	
	/**
	 * state is left untouched, so isStateElement still answers after cleanup while every icon
	 * getter returns null.
	 */
	public void cleanItem()
	{
		this.iconLDPI=null;
		this.iconMDPI=null;
		this.iconHDPI=null;
		this.iconXDPI=null;
	}
}
