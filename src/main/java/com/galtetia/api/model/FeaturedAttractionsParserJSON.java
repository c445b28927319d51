/*
 * Parses the attractions array of a JSON text into an AttractionsJSON, one AttractionJSON per
 * array element. It reads the same fields as the favorites parser plus a list of category ids. The
 * constructor parses the text and creates the empty result, parseFeaturedAttractionsJSON fills it,
 * and getAttractionsJSON returns it. If the text is not valid JSON, both fields stay null.
 */
package com.galtetia.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedAttractionsParserJSON {
	private JSONObject root;
	private AttractionsJSON attslist;
	
	public FeaturedAttractionsParserJSON (String featured){
		try {
			this.root = new JSONObject(featured);
			this.attslist = new AttractionsJSON();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 	Parse an AttractionsJSON from featured attractions
	 */
	public void parseFeaturedAttractionsJSON(){
		try{
			if (this.root!=null) {
				// adding each attraction of the array
				if (!this.root.isNull(Tags.TAG_ATTRACTIONS)) { 
					JSONArray elements = this.root.getJSONArray(Tags.TAG_ATTRACTIONS);
					// An element that is not a JSON object throws out of the loop, keeping the
					// attractions added before it.
					for(int i=0;i<elements.length();i++){
						addAttractionElement(this.attslist,elements.getJSONObject(i));
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addAttractionElement(AttractionsJSON attslist,JSONObject attObj){
		if(attslist!=null && attObj!=null){
			try{
				AttractionJSON attElement = new AttractionJSON();
				if(!attObj.isNull(Tags.TAG_ID)){
					attElement.setId(attObj.getInt(Tags.TAG_ID));
				}
				if(!attObj.isNull(Tags.TAG_NAME)){
					attElement.setName(attObj.getString(Tags.TAG_NAME));
				}
				if(!attObj.isNull(Tags.TAG_URI)){
					attElement.setUri(attObj.getString(Tags.TAG_URI));
				}
				if(!attObj.isNull(Tags.TAG_CATEGORIES)){
					attElement.setCategories(attObj.getString(Tags.TAG_CATEGORIES));
				}
				if(!attObj.isNull(Tags.TAG_ICON_URL)){
					attElement.setIconUrl(attObj.getString(Tags.TAG_ICON_URL));
				}
				if(!attObj.isNull(Tags.TAG_LATITUDE)){
					attElement.setLatitude(attObj.getDouble(Tags.TAG_LATITUDE));
				}
				if(!attObj.isNull(Tags.TAG_LONGITUDE)){
					attElement.setLongitude(attObj.getDouble(Tags.TAG_LONGITUDE));
				}
				if(!attObj.isNull(Tags.TAG_FEATURED)){
					attElement.setFeatured(attObj.getBoolean(Tags.TAG_FEATURED));
				}
				if(!attObj.isNull(Tags.TAG_CATEGORIES_ID)){
					// category ids come as a comma separated string
					String catsIDs = attObj.getString(Tags.TAG_CATEGORIES_ID);
					// For "3,12" this gives {"3", "12"}; the ids stay strings and are not checked
					// to be numbers.
					String[] items = catsIDs.split(",");
					attElement.setCategoriesId(items);
				}
				// Reached only when every read succeeded, so a bad field drops this one attraction
				// while the loop goes on.
				attslist.addAttractionItem(attElement);
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public AttractionsJSON getAttractionsJSON(){
		return this.attslist;
	}
}
