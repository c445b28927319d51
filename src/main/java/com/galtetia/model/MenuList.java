/*
 * Holds an ordered vector of menu items and turns it into index-aligned arrays of type IDs,
 * display titles and icons. A title is the item's own title, or else a localized string resource
 * chosen by the item's type. An icon is the asset named by an item's "normal"-state icon, loaded
 * through AssetsUtils, or else a bundled drawable chosen by type. The type fallbacks ignore case.
 * cleanList empties every item and drops the vector, so it must be the last call on the instance.
 */
package com.galtetia.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.galtetia.makeapp.R;
import com.galtetia.utils.AssetsUtils;

import java.util.Vector;

public class MenuList {

	// ATRIBUTOS
	private Vector<MenuItem> menulist;

	// CONSTRUCTORS
	public MenuList() {
		super();
		// Starts with an empty vector so the add methods can append straight away.
		this.menulist = new Vector<MenuItem>();
	}

	/**
	 * Maps a menu type to its localized title, ignoring case, so "Near_By" takes the near_by
	 * branch. A null or unrecognised type gives null, so the title array can hold null entries.
	 */
	private String getDefaultTitle(Resources res, String item) {
		String toret =null;
		if (item != null) {
			if (item.equalsIgnoreCase("attractions")) {
				toret = res.getString(R.string.menu3);
			} else if (item.equalsIgnoreCase("infos")) {
				toret = res.getString(R.string.menu5);
			}  else if (item.equalsIgnoreCase("featured")) {
				toret = res.getString(R.string.menu1);
			}  else if (item.equalsIgnoreCase("near_by")) {
				toret = res.getString(R.string.menu4);
			}  else if (item.equalsIgnoreCase("ar")) {
				toret = res.getString(R.string.menu10);
			} else if (item.equalsIgnoreCase("favourites")) {
				toret = res.getString(R.string.menu_favourites);
			} else if (item.equalsIgnoreCase("indoor_maps")) {
				toret = res.getString(R.string.indoor_maps);
			} else if (item.equalsIgnoreCase("cart")) {
				toret = res.getString(R.string.menu_car);
			} else if (item.equalsIgnoreCase("funny_photo")) {
				toret = res.getString(R.string.menu_funny_photo);
			} else if (item.equalsIgnoreCase("top_comments")) {
				toret = res.getString(R.string.menu_top_comments);
			} else if (item.equalsIgnoreCase("profile")) {
				toret = res.getString(R.string.menu_profile);
			} else if (item.equalsIgnoreCase("search_users")) {
				toret = res.getString(R.string.menu_search_users);
			} else {
				toret = null;
			}
		}
		return toret;
	}

	public MenuList(Vector<MenuItem> menulist) {
		super();
		// Stores the caller's vector reference, so later changes by either side are shared. A null
		// vector makes every other method throw.
		this.menulist = menulist;
	}

	public Vector<MenuItem> getMenuList() {
		return menulist;
	}

	public void setMenuList(Vector<MenuItem> menulist) {
		this.menulist = menulist;
	}

	public void addMenuItem(MenuItem mi) {
		this.menulist.addElement(mi);
	}

	public void addMenuItem(String id) {
		this.menulist.addElement(new MenuItem(id));
	}

	public void addMenuItem(String id, boolean visible) {
		this.menulist.addElement(new MenuItem(id, visible));
	}

	public void addMenuItem(String id, String titulo, boolean visible) {
		this.menulist.addElement(new MenuItem(id, titulo, visible));
	}

	public void addMenuItem() {
		this.menulist.addElement(new MenuItem());
	}

	/**
	 * elementAt throws ArrayIndexOutOfBoundsException when pos is outside 0 to getCount()-1.
	 */
	public MenuItem getMenuItem(int pos) {
		return this.menulist.elementAt(pos);
	}

	public String[] getMenuItemIDs() {
		String[] toret = new String[this.menulist.size()];
		for (int i = 0; i < this.menulist.size(); i++) {
			toret[i] = this.menulist.elementAt(i).getType();
		}
		return toret;
	}
	public String[] getMenuItemTitulos(Context context) {
		String[] toret = new String[this.menulist.size()];
		String titulo;
		for (int i = 0; i < this.menulist.size(); i++) {
			titulo = this.menulist.elementAt(i).getTitulo();
			// The item's own title wins. Only a null title falls back to the resource title for
			// its type.
			if(titulo!=null){
				toret[i] = titulo;
			}else{
				toret[i] = getDefaultTitle(context.getResources(), this.menulist.elementAt(i).getType());
			}
		}
		return toret;
	}
	public Drawable[] getMenuItemIconos(Context context) {
		Drawable[] toret = new Drawable[this.menulist.size()];
		String binaryRes;
		for (int i = 0; i < this.menulist.size(); i++) {
			// Finds the icon by type across the whole list, not by position i, so two items of the
			// same type both get the first matching item's icon. A non-null asset name is loaded;
			// otherwise a drawable is picked by type.
			binaryRes = getIconFromState(context.getResources(),this.menulist.elementAt(i).getType(), "normal");
			if (binaryRes!=null) {
				toret[i] = AssetsUtils.getDrawable(context, binaryRes);
			} else {
				toret[i] = getDefaultIcon(context.getResources(),this.menulist.elementAt(i).getType());
			}
		}
		return toret;
	}

	/**
	 * Unlike getDefaultTitle, an unrecognised type gets the generic iconaguide drawable rather
	 * than null; only a null type yields null.
	 */
	private Drawable getDefaultIcon(Resources res, String type) {
		Drawable toret = null;
		if(type!=null){
			if(type.equalsIgnoreCase("attractions")) {
				toret = res.getDrawable(R.drawable.categoria);
			}
			else if (type.equalsIgnoreCase("infos")) {
				toret = res.getDrawable(R.drawable.info);
			}
			else if (type.equalsIgnoreCase("featured")) {
				toret = res.getDrawable(R.drawable.destacado);
			}
			else if (type.equalsIgnoreCase("near_by")) {
				toret = res.getDrawable(R.drawable.cerca);
			}
			else if (type.equalsIgnoreCase("ar")) {
				toret = res.getDrawable(R.drawable.radar);
			} else	if(type.equalsIgnoreCase("favourites")) {
				toret = res.getDrawable(R.drawable.favorito);
			}else	if(type.equalsIgnoreCase("indoor_maps")) {
				toret = res.getDrawable(R.drawable.mapaindoor);
			}else	if(type.equalsIgnoreCase("cart")) {
				toret = res.getDrawable(R.drawable.carrito);
			} else	if(type.equalsIgnoreCase("funny_photo")) {
				toret = res.getDrawable(R.drawable.funny_camera);
			} else	if(type.equalsIgnoreCase("top_comments")) {
				toret = res.getDrawable(R.drawable.top_comments);
			} else	if(type.equalsIgnoreCase("profile")) {
				toret = res.getDrawable(R.drawable.my_profile);
			} else	if(type.equalsIgnoreCase("search_users")) {
				toret = res.getDrawable(R.drawable.find_user);
			}
			else{
				toret = res.getDrawable(R.drawable.iconaguide);
			}
		}
		return toret;
	}

	public int getCount() {
		return this.menulist.size();
	}
	
	/**
	 * Returns the index of the first item whose isTypeElement accepts the type, or -1 when none
	 * does, including on an empty list.
	 */
	public int getPositionOfElement (String type) {
		for (int i = 0; i < this.menulist.size(); i++) {
			if(this.menulist.elementAt(i).isTypeElement(type)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Scans items in order and returns the title given by getTituloFromState for the first icon in
	 * the requested state. That icon must belong to an item of the given type; if one such item
	 * has no icon in that state, later items of the same type are tried. Returns null when nothing
	 * matches.
	 */
	public String getIconFromState(Resources res, String elementType, String state) {
		String toret=null;
		for (int i = 0; i < this.menulist.size(); i++) {
			if(this.menulist.elementAt(i).isTypeElement(elementType)) {
				for(int j=0; j<this.menulist.elementAt(i).getIcons().getCount();j++) {
					if(this.menulist.elementAt(i).getIcons().getMenuItemIcon(j).isStateElement(state)) {
						toret = this.menulist.elementAt(i).getIcons().getTituloFromState(res, j);
						return toret;
					}
				}
			}
		}
		return toret;
	}
	
	public MenuItem getLastMenuItem() {
		// lastElement throws NoSuchElementException when the list is empty.
		return this.menulist.lastElement();
	}
	
	public void cleanList() {
		for (int i = 0; i < this.menulist.size(); i++) {
			this.menulist.elementAt(i).cleanItem();
		}
		this.menulist.clear();
		// From here the vector is null, so getCount and the other methods throw
		// NullPointerException until setMenuList supplies a new vector.
		this.menulist=null;
	}
	
}
