/*
 * One gallery image of an attraction, by URL.
 */
package com.galtetia.api.model;

public class MediaJSON {

	private String url;

	public MediaJSON() {
	}

	public MediaJSON(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void cleanJSON() {
		this.url = null;
	}
}
