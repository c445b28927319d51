/*
 * One info entry: id, title and uri. isExternalUri tells whether uri is a link to load (true) or
 * an HTML body to show (false). The server's infos carry links, so a new entry starts as external.
 */
package com.galtetia.api.model;

public class InfoJSON {

	private int id;
	private String title;
	private String uri;
	private boolean isExternalUri = true;

	public InfoJSON() {
	}

	public InfoJSON(int id, String title, String uri, boolean isExternalUri) {
		this.id = id;
		this.title = title;
		this.uri = uri;
		this.isExternalUri = isExternalUri;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public boolean isExternalUri() {
		return isExternalUri;
	}

	public void cleanJSON() {
		this.title = null;
		this.uri = null;
	}
}
