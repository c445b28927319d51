/*
 * Feeds hand-written JSON to CategoriesParserJSON and checks what it yields. parse runs the parser
 * and reads its result; the first test compares that result field by field, and the second expects
 * null for truncated input.
 */
package com.galtetia.api.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesParserJSONTest {

	/**
	 * parseJSONCategories runs between construction and getCategoriesJSON, in that order, before
	 * the result is read.
	 */
	private static CategoriesJSON parse(String json) {
		CategoriesParserJSON parser = new CategoriesParserJSON(json);
		parser.parseJSONCategories();
		return parser.getCategoriesJSON();
	}

	@Test
	public void serverCategoriesBecomeTheList() {
		// Of the four categories, id 4 has a count of 0 and id "x" is not a number, leaving 3 and
		// 9 in input order.
		CategoriesJSON cats = parse("{\"browseAllAttractions\":{\"count\":7,\"iconUrl\":\"http://h/all.png\",\"uri\":\"/all\"},"
				+ "\"categories\":["
				+ "{\"id\":3,\"name\":\"Museums\",\"description\":\"Art\",\"uri\":\"/c/3\",\"iconUrl\":\"http://h/3.png\",\"menu\":true,"
				+ "\"categoryAttractions\":{\"count\":5,\"uri\":\"/c/3/a\"}},"
				+ "{\"id\":4,\"name\":\"Empty\",\"categoryAttractions\":{\"count\":0}},"
				+ "{\"id\":\"x\",\"name\":\"Bad id\",\"categoryAttractions\":{\"count\":1}},"
				+ "{\"id\":9,\"name\":\"Parks\",\"categoryAttractions\":{\"count\":2}}]}");

		assertEquals(7, cats.getBrowseAllAttCount());
		assertEquals("http://h/all.png", cats.getBrowseAllAttIconUrl());
		// an empty category and one with a bad id are dropped, the rest kept in order
		assertArrayEquals(new int[] {3, 9}, cats.getCategoriesItemIDs());
		assertArrayEquals(new String[] {"Museums", "Parks"}, cats.getCategoriesItemNames());
		// Each count comes from the category's categoryAttractions.count: 5 for Museums and 2 for
		// Parks.
		assertArrayEquals(new int[] {5, 2}, cats.getCategoriesItemNCountCatAtts());
		// Index 0 is Museums, the first kept category, so its iconUrl is read back.
		assertEquals("http://h/3.png", cats.getCategoryItem(0).getIconUrl());
	}

	@Test
	public void malformedJsonGivesNoResult() {
		// The input stops inside the first category object, so parsing fails and the result is
		// null rather than a partial list.
		assertNull(parse("{\"categories\":[{\"id\":3"));
	}
}
