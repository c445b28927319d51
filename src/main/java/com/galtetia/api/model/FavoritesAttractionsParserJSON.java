/*
 * Parses one JSON object into a single AttractionJSON; call parseFavoriteAttractionsJSON before
 * getFavoriteAttractionJSON. Only id, name, uri, categories, icon URL, coordinates and the
 * featured flag are read, each only when present and not null. If the text is not valid JSON,
 * nothing is parsed and the getter returns null.
 */
package com.galtetia.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesAttractionsParserJSON {
	private JSONObject root;
	/**
	 * Holds one item, not a list.
	 */
	private AttractionJSON attslist;
	
	public FavoritesAttractionsParserJSON(String favorites){
		try {
			this.root = new JSONObject(favorites);
			this.attslist = new AttractionJSON();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 	Parse an AttractionJSON from a favorite attraction
	 */
	public void parseFavoriteAttractionsJSON(){
		if (this.root!=null) {
			addAttractionElement(this.attslist,this.root);
		}
	}
	
	private void addAttractionElement(AttractionJSON attitem,JSONObject attObj){
		// Fields are set in order, so a JSONException partway through keeps the fields already set
		// and leaves the rest at their defaults.
		try{
			if(!attObj.isNull(Tags.TAG_ID)){
				attitem.setId(attObj.getInt(Tags.TAG_ID));
			}
			if(!attObj.isNull(Tags.TAG_NAME)){
				attitem.setName(attObj.getString(Tags.TAG_NAME));
			}
			if(!attObj.isNull(Tags.TAG_URI)){
				attitem.setUri(attObj.getString(Tags.TAG_URI));
			}
			if(!attObj.isNull(Tags.TAG_CATEGORIES)){
				attitem.setCategories(attObj.getString(Tags.TAG_CATEGORIES));
			}
			if(!attObj.isNull(Tags.TAG_ICON_URL)){
				attitem.setIconUrl(attObj.getString(Tags.TAG_ICON_URL));
			}
			if(!attObj.isNull(Tags.TAG_LATITUDE)){
				attitem.setLatitude(attObj.getDouble(Tags.TAG_LATITUDE));
			}
			if(!attObj.isNull(Tags.TAG_LONGITUDE)){
				attitem.setLongitude(attObj.getDouble(Tags.TAG_LONGITUDE));
			}
			if(!attObj.isNull(Tags.TAG_FEATURED)){
				attitem.setFeatured(attObj.getBoolean(Tags.TAG_FEATURED));
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public AttractionJSON getFavoriteAttractionJSON(){
		return this.attslist;
	}	
}
