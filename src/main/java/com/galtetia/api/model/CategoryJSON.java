/*
 * One category of the guide server's category list: id, name, description, icon URL, API URI,
 * the number and URI of its attractions and whether it shows in the menu.
 */
package com.galtetia.api.model;

/**
 * Filled either by the full constructor or by the no-arg constructor and the setters; the no-arg
 * route leaves the ints at 0, the strings null and menu false until each setter is called.
 */
public class CategoryJSON {

	private int id;
	private String name;
	private String description;
	private String iconUrl;
	private String uri;
	/**
	 * The category's attraction count; CategoryCache writes it unchanged into the category row's
	 * att_count column.
	 */
	private int countCatAtt;
	private String uriCatAtt;
	private boolean menu;

	public CategoryJSON() {
	}

	public CategoryJSON(int id, String name, String description, String iconUrl, String uri, int countCatAtt, String uriCatAtt, boolean menu) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.iconUrl = iconUrl;
		this.uri = uri;
		this.countCatAtt = countCatAtt;
		this.uriCatAtt = uriCatAtt;
		this.menu = menu;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getCountCatAtt() {
		return countCatAtt;
	}

	public void setCountCatAtt(int countCatAtt) {
		this.countCatAtt = countCatAtt;
	}

	public String getUriCatAtt() {
		return uriCatAtt;
	}

	public void setUriCatAtt(String uriCatAtt) {
		this.uriCatAtt = uriCatAtt;
	}

	public void setMenu(boolean menu) {
		this.menu = menu;
	}

	/**
	 * Nulls only the five string fields; id, countCatAtt and menu keep their values, so the
	 * numbers stay readable after cleaning.
	 */
	public void cleanJSON() {
		this.name = null;
		this.description = null;
		this.iconUrl = null;
		this.uri = null;
		this.uriCatAtt = null;
	}
}
