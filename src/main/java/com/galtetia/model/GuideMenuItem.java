package com.galtetia.model;

/**
 * One entry of the guide menu: local id, API id, title and icon URL.
 */
public class GuideMenuItem {

	private int id;
	private String apiId;
	private String title;
	private String urlIcon;

	public GuideMenuItem() {
	}

	public GuideMenuItem(int id, String apiId, String title, String urlIcon) {
		this.id = id;
		this.apiId = apiId;
		this.title = title;
		this.urlIcon = urlIcon;
	}

	public int getId() {
		return id;
	}

	public String getApiId() {
		return apiId;
	}

	public String getTitle() {
		return title;
	}

	public String getUrlIcon() {
		return urlIcon;
	}

	public void cleanItem() {
		this.apiId = null;
		this.title = null;
		this.urlIcon = null;
	}
}
