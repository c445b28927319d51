/*
 * Plain holder of one notification, set once through the constructor and read through getters; the
 * empty constructor leaves all three texts null.
 */
package com.galtetia.model;

/**
 * One notification: date, title and text.
 */
public class NotificationItem {

	private String date;
	private String title;
	private String description;

	public NotificationItem() {
	}

	public NotificationItem(String date, String title, String description) {
		this.date = date;
		this.title = title;
		this.description = description;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * After this all three getters return null.
	 */
	public void cleanItem() {
		this.date = null;
		this.title = null;
		this.description = null;
	}
}
