/*
 * Parses the infos array of a JSON text into an InfosJSON: construct with the text, call
 * parseJSONInfos, then read getInfosJSON. Invalid JSON leaves both fields null, so parsing does
 * nothing and the result is null.
 */
package com.galtetia.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfosParserJSON {
	private JSONObject root;
	private InfosJSON infoslist;
	
	public InfosParserJSON (String infos){
		try {
			this.root = new JSONObject(infos);
			this.infoslist = new InfosJSON();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 	Parse an InfosJSON from the infos array
	 */
	public void parseJSONInfos(){
		try{
			if (this.root!=null) {
				// adding each info of the array
				if (!this.root.isNull(Tags.TAG_INFOS)) {
					JSONArray elements = this.root.getJSONArray(Tags.TAG_INFOS);
					// A non-object element throws and ends the loop, keeping the infos added
					// before it.
					for(int i=0;i<elements.length();i++){
						addInfoElement(this.infoslist,elements.getJSONObject(i));
					}
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void addInfoElement(InfosJSON infoslist,JSONObject infoObj){
		if(infoslist!=null && infoObj!=null){
			try{
				InfoJSON infoElement = new InfoJSON();
				if(!infoObj.isNull(Tags.TAG_ID)){
					infoElement.setId(infoObj.getInt(Tags.TAG_ID));
				}
				if(!infoObj.isNull(Tags.TAG_TITLE)){
					infoElement.setTitle(infoObj.getString(Tags.TAG_TITLE));
				}
				if(!infoObj.isNull(Tags.TAG_URI)){
					infoElement.setUri(infoObj.getString(Tags.TAG_URI));
				}
				// Only id, title and uri are read, so the external-URI flag keeps whatever value
				// the no-argument InfoJSON constructor gives it.
				infoslist.addAboutItem(infoElement);
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public InfosJSON getInfosJSON(){
		return this.infoslist;
	}
}
