/*
 * Turns a JSON text into a CategoriesJSON. The constructor parses the text and creates an empty
 * result, parseJSONCategories fills it from the browse-all object and the categories array, and
 * getCategoriesJSON hands it out. parseJSONCategories must run before the getter for the result to
 * hold anything. If the text is not valid JSON, both fields stay null, parsing does nothing and
 * the getter returns null.
 */
package com.galtetia.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesParserJSON {
	private JSONObject root;
	private CategoriesJSON catslist;
	
	public CategoriesParserJSON (String categories){
		try {
			this.root = new JSONObject(categories);
			// Created only after the text has parsed, so root and the result are either both set
			// or both null.
			this.catslist = new CategoriesJSON();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 	Parse a CategoriesJSON from the root object
	 */
	public void parseJSONCategories(){
		try{
			if (this.root!=null) {
				// isNull is true both for a missing key and for a JSON null, so either case leaves
				// the browse-all values unset.
				if(!this.root.isNull(Tags.TAG_BROWSE_ALL_ATTRACTIONS)){
					JSONObject baa = this.root.getJSONObject(Tags.TAG_BROWSE_ALL_ATTRACTIONS);
					if(!baa.isNull(Tags.TAG_COUNT)){
						this.catslist.setBrowseAllAttCount(baa.getInt(Tags.TAG_COUNT));
					}
					if(!baa.isNull(Tags.TAG_ICON_URL)){
						this.catslist.setBrowseAllAttIconUrl(baa.getString(Tags.TAG_ICON_URL));
					}
					if(!baa.isNull(Tags.TAG_URI)){
						this.catslist.setBrowseAllAttUri(baa.getString(Tags.TAG_URI));
					}
				}
				// adding each category of the array
				if (!this.root.isNull(Tags.TAG_CATEGORIES)) {
					JSONArray elements = this.root.getJSONArray(Tags.TAG_CATEGORIES);
					// A JSONException here, such as an element that is not an object, stops the
					// loop and keeps the categories already added.
					for(int i=0;i<elements.length();i++){
						addCategoryElement(this.catslist,elements.getJSONObject(i));
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void addCategoryElement(CategoriesJSON catslist,JSONObject catObj){
		if(catslist!=null && catObj!=null){
			try{
				CategoryJSON catElement = new CategoryJSON();
				if(!catObj.isNull(Tags.TAG_CATEGORY_ATTRACTIONS)){
					JSONObject catAtt = catObj.getJSONObject(Tags.TAG_CATEGORY_ATTRACTIONS);
					if(!catAtt.isNull(Tags.TAG_COUNT)){
						// categories without attractions are skipped
						if(catAtt.getInt(Tags.TAG_COUNT)==0)
							return;
						// The count is read a second time here; a count of 5 is stored as 5, while
						// a count of 0 has already returned above before anything was added.
						catElement.setCountCatAtt(catAtt.getInt(Tags.TAG_COUNT));
					}
					if(!catAtt.isNull(Tags.TAG_URI)){
						catElement.setUriCatAtt(catAtt.getString(Tags.TAG_URI));
					}
				}
				if(!catObj.isNull(Tags.TAG_ID)){
					catElement.setId(catObj.getInt(Tags.TAG_ID));
				}
				if(!catObj.isNull(Tags.TAG_NAME)){
					catElement.setName(catObj.getString(Tags.TAG_NAME));
				}
				if(!catObj.isNull(Tags.TAG_URI)){
					catElement.setUri(catObj.getString(Tags.TAG_URI));
				}
				if(!catObj.isNull(Tags.TAG_DESCRIPTION)){
					catElement.setDescription(catObj.getString(Tags.TAG_DESCRIPTION));
				}
				if(!catObj.isNull(Tags.TAG_ICON_URL)){
					catElement.setIconUrl(catObj.getString(Tags.TAG_ICON_URL));
				}
				if(!catObj.isNull(Tags.TAG_MENU)){
					catElement.setMenu(catObj.getBoolean(Tags.TAG_MENU));
				}
				// Reached only when every read succeeded; a JSONException on any field drops this
				// one category, and the loop goes on with the next.
				catslist.addCategoryItem(catElement);
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public CategoriesJSON getCategoriesJSON(){
		return this.catslist;
	}
}
