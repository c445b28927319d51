/*
 * Holds an ordered Vector of CategoryJSON items together with three browse-all values (an
 * attraction count, an icon URL and a URI) that describe all categories together. Categories are
 * appended through the addCategoryItem overloads and read one at a time or as parallel arrays,
 * where index i always refers to the category at position i. cleanList releases them. The
 * browse-all values are separate from the list and survive cleanList.
 */
package com.galtetia.api.model;

import java.util.Vector;

public class CategoriesJSON {
	
	private Vector<CategoryJSON> categorieslist;
	/**
	 * These stay null until their setters are called; CategoriesParserJSON sets them only when the
	 * browse-all object carries the matching key.
	 */
	private String browseAllUri,browseAllAttIconUrl;
	/**
	 * Stays 0 when no count is ever set.
	 */
	private int browseAllAttCount;
	
	public CategoriesJSON(){
		this.categorieslist = new Vector<CategoryJSON>();
	}
	
	/**
	 * Stores the given Vector itself, not a copy, so later additions are visible through the
	 * caller's reference.
	 */
	public CategoriesJSON(Vector<CategoryJSON> aboutlist){
		this.categorieslist=aboutlist;
	}
	
	public Vector<CategoryJSON> getCategoriesList(){
		return this.categorieslist;
	}
	
	public void setCategoriesList(Vector<CategoryJSON> categorieslist){
		this.categorieslist = categorieslist;
	}

	public void addCategoryItem(CategoryJSON ai) {
		this.categorieslist.addElement(ai);
	}
	
	public void addCategoryItem(int id,String name,String description,String iconUrl,String uri,int countCatAtt,String uriCatAtt,boolean menu) {
		this.categorieslist.addElement(new CategoryJSON(id,name,description,iconUrl,uri,countCatAtt,uriCatAtt,menu));
	}
		
	public void addCategoryItem(){
		this.categorieslist.addElement(new CategoryJSON());
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException for a position outside 0 to getCount()-1.
	 */
	public CategoryJSON getCategoryItem(int pos){
		return this.categorieslist.elementAt(pos);
	}
	
	public int[] getCategoriesItemIDs() {
	      int[] ids = new int[this.categorieslist.size()];
	      for(int i = 0; i < this.categorieslist.size(); i++) {
	    	  ids[i]= this.categorieslist.elementAt(i).getId();
	      }
	    return ids;
    }
	
	public String[] getCategoriesItemNames() {
	      String[] titulos = new String[this.categorieslist.size()];
	      for(int i = 0; i < this.categorieslist.size(); i++) {
	    	  titulos[i]= this.categorieslist.elementAt(i).getName();
	      }
	    return titulos;
    }
	
	public String[] getCategoriesItemDescriptions() {
	      String[] titulos = new String[this.categorieslist.size()];
	      for(int i = 0; i < this.categorieslist.size(); i++) {
	    	  titulos[i]= this.categorieslist.elementAt(i).getDescription();
	      }
	    return titulos;
    }
	
	public String[] getCategoriesItemUrlIcons() {
	      String[] titulos = new String[this.categorieslist.size()];
	      for(int i = 0; i < this.categorieslist.size(); i++) {
	    	  titulos[i]= this.categorieslist.elementAt(i).getIconUrl();
	      }
	    return titulos;
    }
	
	public String[] getCategoriesItemUris() {
	      String[] titulos = new String[this.categorieslist.size()];
	      for(int i = 0; i < this.categorieslist.size(); i++) {
	    	  titulos[i]= this.categorieslist.elementAt(i).getUri();
	      }
	    return titulos;
    }
	
	/**
	 * For categories holding 4 and 9 attractions in that order, returns {4, 9}.
	 */
	public int[] getCategoriesItemNCountCatAtts() {
	      int[] counts = new int[this.categorieslist.size()];
	      for(int i = 0; i < this.categorieslist.size(); i++) {
	    	  counts[i]= this.categorieslist.elementAt(i).getCountCatAtt();
	      }
	    return counts;
    }
	
	public String[] getCategoriesItemUriCatAtts() {
	      String[] titulos = new String[this.categorieslist.size()];
	      for(int i = 0; i < this.categorieslist.size(); i++) {
	    	  titulos[i]= this.categorieslist.elementAt(i).getUriCatAtt();
	      }
	    return titulos;
    }
	
	public int getCount(){
		// Guards against the null list that cleanList leaves behind.
		return this.categorieslist!=null?this.categorieslist.size():0;
	}
	
	/**
	 * Calls cleanJSON on each category before clearing and nulling the list; afterwards the add
	 * and array methods need setCategoriesList first.
	 */
	public void cleanList(){
		if(this.categorieslist!=null){
			for(int i=0;i<this.categorieslist.size();i++){
				this.categorieslist.elementAt(i).cleanJSON();
			}
			this.categorieslist.clear();
			this.categorieslist = null;
		}
	}

	public int getBrowseAllAttCount() {
		return browseAllAttCount;
	}

	/**
	 * Set the number of attractions in all categories
	 * @param browseAllAttCoun the number of all attractions for all categories
	 */
	public void setBrowseAllAttCount(int browseAllAttCoun) {
		this.browseAllAttCount = browseAllAttCoun;
	}

	public String getBrowseAllAttIconUrl() {
		return browseAllAttIconUrl;
	}

	public void setBrowseAllAttIconUrl(String browseAllAttIconUrl) {
		this.browseAllAttIconUrl = browseAllAttIconUrl;
	}

	/**
	 * Reads the field named browseAllUri, which setBrowseAllAttUri writes.
	 */
	public String getBrowseAllAttUri() {
		return browseAllUri;
	}

	public void setBrowseAllAttUri(String browseAllAttUri) {
		this.browseAllUri = browseAllAttUri;
	}
}
