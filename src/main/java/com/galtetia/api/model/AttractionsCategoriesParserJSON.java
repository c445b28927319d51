/*
 * Parses an attractions-list JSON string into an AttractionsJSON. The constructor parses the
 * string, parseJSONAttractionsCategories walks the attractions array, and each element becomes an
 * AttractionJSON holding its summary fields (id, name, uri, categories, icon, position, featured).
 * The getter returns null if the string could not be parsed.
 */
package com.galtetia.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttractionsCategoriesParserJSON {
 
	private JSONObject root = null;
	private AttractionsJSON attslist = null;
	
	public AttractionsCategoriesParserJSON(String attractionsCat){
		try{
			root = new JSONObject(attractionsCat);
			attslist = new AttractionsJSON();
		}catch(JSONException je){
			je.printStackTrace();
		}
	}
	
	public void parseJSONAttractionsCategories(){
		try{
			if(root != null){
				if(!root.isNull(Tags.TAG_ATTRACTIONS)){
					JSONArray elements = root.getJSONArray(Tags.TAG_ATTRACTIONS);
					
					// An element that is not an object throws from getJSONObject; the catch is
					// outside the loop, so the remaining elements are skipped while earlier ones
					// are kept.
					for(int i = 0; i < elements.length(); i++){
						addAttractionElement(attslist, elements.getJSONObject(i));
					}
				}
			}
		}catch(JSONException jr){
			jr.printStackTrace();
		}
	}
	
	private void addAttractionElement(AttractionsJSON attslist, JSONObject catObj){
		// The item is added only after all of its fields are read, so a bad field drops just that
		// element.
		if(attslist != null && catObj != null){
			try{
				AttractionJSON attElement = new AttractionJSON();
				
				if(!catObj.isNull(Tags.TAG_CATEGORIES)){
					attElement.setCategories(catObj.getString(Tags.TAG_CATEGORIES));
				}
				
				if(!catObj.isNull(Tags.TAG_NAME)){
					attElement.setName(catObj.getString(Tags.TAG_NAME));
				}
				
				if(!catObj.isNull(Tags.TAG_URI)){
					attElement.setUri(catObj.getString(Tags.TAG_URI));
				}
				
				if(!catObj.isNull(Tags.TAG_ID)){
					attElement.setId(catObj.getInt(Tags.TAG_ID));
				}
				
				if(!catObj.isNull(Tags.TAG_ICON_URL)){
					attElement.setIconUrl(catObj.getString(Tags.TAG_ICON_URL));
				}
				
				if(!catObj.isNull(Tags.TAG_LATITUDE)){
					attElement.setLatitude(catObj.getDouble(Tags.TAG_LATITUDE));
				}
				
				if(!catObj.isNull(Tags.TAG_LONGITUDE)){
					attElement.setLongitude(catObj.getDouble(Tags.TAG_LONGITUDE));
				}
				
				if(!catObj.isNull(Tags.TAG_FEATURED)){
					attElement.setFeatured(catObj.getBoolean(Tags.TAG_FEATURED));
				}
				
				attslist.addAttractionItem(attElement);
				
			}catch(JSONException je){
				je.printStackTrace();
			}
		}
	}
	
	/**
	 * Empty until parseJSONAttractionsCategories has run.
	 */
	public AttractionsJSON getAttractionsCategoriesJSON(){
		return attslist;
	}
}
