/*
 * Turns a nearby-attractions JSON text into a NearByAttractionsJSON. Callers construct it with the
 * raw text, call parseJSONNearByAttractions, then take the result from
 * getNearByAttractionsJSON. root and attItems are the state shared across those steps. Each
 * array element becomes one NearByAttractionJSON, and its attraction fields and distance are
 * copied only when present and non-null.
 */
package com.galtetia.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByAttractionsParserJSON {

	private JSONObject root; // objecte root
	private NearByAttractionsJSON attItems; // lista de cat JSON

	// constructor, le llegan los datos del JSON de Cat
	public NearByAttractionsParserJSON(String attDetail) {

		try {

			// If the text is not a JSON object this throws before attItems is created. Both fields
			// then stay null, parsing does nothing and the getter returns null.
			root = new JSONObject(attDetail);
			// creamos lista de cats JSON
			attItems = new NearByAttractionsJSON();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// parseo del JSON de AttractionsCat
	public void parseJSONNearByAttractions() {

		try {

			if (root != null && !root.isNull(Tags.TAG_ATTRACTIONS)) {

				// mientras localizamos el attractions
				JSONArray elements = root.getJSONArray(Tags.TAG_ATTRACTIONS);

				// A non-object element makes getJSONObject throw, which ends the loop and keeps
				// only the entries added before it. Calling this method twice appends every entry
				// again.
				for (int i = 0; i < elements.length(); i++) {
					// vamos anyadiendo Attractions de la categoria al objecto
					addAttractionElement(attItems, elements.getJSONObject(i));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// parseo de attractions cat JSON
	private void addAttractionElement(NearByAttractionsJSON attslist,
			JSONObject catObj) {
		if (attslist != null && catObj != null) {

			// A failure inside one element, such as a non-numeric id, is caught here, so only that
			// element is dropped and the loop goes on.
			try {

				NearByAttractionJSON nbaj = new NearByAttractionJSON();
				AttractionJSON attElement = new AttractionJSON();
				
				//creamos si existen el NearbyAttraction, y rellenamos el AttractionJSON
				
				if (!catObj.isNull(Tags.TAG_CATEGORIES)) {
					attElement
							.setCategories(catObj.getString(Tags.TAG_CATEGORIES));
				}				
				
				if (!catObj.isNull(Tags.TAG_NAME)) {
					attElement.setName(catObj.getString(Tags.TAG_NAME));
				}

				if (!catObj.isNull(Tags.TAG_URI)) {
					attElement.setUri(catObj.getString(Tags.TAG_URI));
				}

				if (!catObj.isNull(Tags.TAG_ID)) {
					attElement.setId(catObj.getInt(Tags.TAG_ID));
				}

				if (!catObj.isNull(Tags.TAG_ICON_URL)) {
					attElement.setIconUrl(catObj.getString(Tags.TAG_ICON_URL));
				}

				if (!catObj.isNull(Tags.TAG_LATITUDE)) {
					attElement.setLatitude(catObj.getDouble(Tags.TAG_LATITUDE));
				}

				if (!catObj.isNull(Tags.TAG_LONGITUDE)) {
					attElement.setLongitude(catObj
							.getDouble(Tags.TAG_LONGITUDE));
				}

				if (!catObj.isNull(Tags.TAG_FEATURED)) {
					attElement.setFeatured(catObj.getBoolean(Tags.TAG_FEATURED));
				}
				nbaj.setAttJSON(attElement);
				
				// distancia propia del NearByAttractionJSON
				if (!catObj.isNull(Tags.TAG_DISTANCE)) {
					nbaj.setDistance(catObj.getString(Tags.TAG_DISTANCE));
				}

				// The entry is added last, so an element is stored only after all its fields were
				// read without error.
				attslist.addNearByAttractionItem(nbaj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// da la lista final de NearByAttractionsJSON con attractions JSON
	public NearByAttractionsJSON getNearByAttractionsJSON() {
		return (this.attItems);
	}
}
