/*
 * Describes one menu entry by a type string, an optional title, a visibility flag and a
 * MenuIconsList of its icons. The MENU_* constants are the type values, and isTypeElement is how a
 * caller tests an entry against one of them. Icons are added through addMenuIcon, which forwards
 * to the owned MenuIconsList.
 */
package com.galtetia.model;

public class MenuItem {

	public final static String MENU_DEFAULT = "default";
	public final static String MENU_FAVOURITES = "favourites";
	public final static String MENU_SEARCH_USERS = "search_users";
	public final static String MENU_CART = "cart";
	public final static String MENU_PROFILE = "profile";
	public final static String MENU_TOP_COMMENTS = "top_comments";
	public final static String MENU_INDOOR_MAPS = "indoor_maps"; 
	public final static String MENU_FUNNY_PHOTO = "funny_photo"; 
	public final static String MENU_FEATURED = "featured";
	public final static String MENU_AR = "ar";
	public final static String MENU_INFOS = "infos";
	public final static String MENU_NEAR_BY = "near_by";
	public final static String MENU_ATTRACTIONS = "attractions";
    
    private String type;
	private String titulo;
	private MenuIconsList icons;
	private boolean visible;
	
	/**
	 * Leaves icons null and visible false, so addMenuIcon throws NullPointerException until
	 * setIconsList is called.
	 */
	public MenuItem(){
		
	}
	
	public MenuItem( String type, String titulo, boolean visible ){
		this.type=type;
		this.titulo=titulo;
		this.icons=new MenuIconsList();
		this.visible = visible;
	}
	
	public MenuItem( String type, boolean visible ){
		this.type=type;
		this.titulo=null;
		this.icons=new MenuIconsList();
		this.visible = visible;
	}
	
	/**
	 * Unlike the other typed constructors, this one sets visible to true. The title stays null.
	 */
	public MenuItem( String type ){
		this.type=type;
		this.titulo=null;
		this.icons=new MenuIconsList();
		this.visible = true;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
	
	/**
	 * Returns false when either string is null. Otherwise the match is exact and case-sensitive,
	 * so "Cart" does not match MENU_CART.
	 */
	public boolean isTypeElement( String tipo )
	{
		if( tipo != null && this.type != null  ){
			return this.type.equals(tipo);
		}
		else
			return false;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public MenuIconsList getIcons() {
		return icons;
	}

	public void setIconsList(MenuIconsList icons) {
		this.icons = icons;
	}
	
	public void addMenuIcon(String iconLDPI, String iconMDPI, String iconHDPI, String iconXDPI, String state)
	{
		this.icons.addMenuItemIcons( iconLDPI, iconMDPI, iconHDPI, iconXDPI, state );
	}
	
	/**
	 * The visible flag survives cleanup, and the icon list is cleaned before it is dropped.
	 */
	public void cleanItem()
	{
		this.type=null;
		this.titulo=null;
		if(this.icons!=null)
			this.icons.cleanList();
		
		this.icons=null;
	}
	
}
