/*
 * Builds a CategoriesJSON from the nearby-categories JSON text using the same construct, parse and
 * get sequence as the attractions parser. The constructor parses the root,
 * parseJSONNearByCategories walks the categories array, and getNearByCategoriesJSON hands back the
 * filled list. Each element yields a CategoryJSON carrying only an id and a name.
 */
package com.galtetia.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByCategoriesParserJSON {

	private JSONObject root; // objecto root
	private CategoriesJSON catslist; // lista de cats JSON

	// constructor, le llegan los datos del JSON de Cat
	public NearByCategoriesParserJSON(String categories) {
		try {

			// Invalid JSON leaves root and catslist both null, so parsing is skipped and the
			// getter returns null.
			root = new JSONObject(categories);
			// creamos lista de cats JSON
			catslist = new CategoriesJSON();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// parseo del JSON de Categories nearby
	public void parseJSONNearByCategories() {

		try {

			if (root != null && !root.isNull(Tags.TAG_CATEGORIES)) {
				// mientras localizamos los cats JSON en el objecto root
				JSONArray elements = root.getJSONArray(Tags.TAG_CATEGORIES);

				// A non-object array element makes getJSONObject throw, which stops the whole
				// loop. Calling the parse again appends every category a second time.
				for (int i = 0; i < elements.length(); i++) {
					// vamos anyadiendo Categorias JSON al objecto
					addNearByCategoryElement(catslist, elements.getJSONObject(i));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// parseo de categoria nearby JSON
	private void addNearByCategoryElement(CategoriesJSON catslist,
			JSONObject catObj) {
		if (catslist != null && catObj != null) {
			// An error on one element, such as a non-numeric id, drops just that category, because
			// it is added only after both fields were read.
			try {

				// definimos los elementos que componen la categoria del JSON
				// para luego insertarlos en el CategoriesJSON
				CategoryJSON catElement = new CategoryJSON();

				// rellenamos la categoria con datos del JSON si existen
				if (!catObj.isNull(Tags.TAG_ID)) {
					catElement.setId(catObj.getInt(Tags.TAG_ID));
				}

				if (!catObj.isNull(Tags.TAG_NAME)) {
					catElement.setName(catObj.getString(Tags.TAG_NAME));
				}

				catslist.addCategoryItem(catElement);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// da la lista final de cats JSON
	public CategoriesJSON getNearByCategoriesJSON() {
		return (this.catslist);

	}
}
