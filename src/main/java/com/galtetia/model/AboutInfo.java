package com.galtetia.model;

/**
 * Detail of one info entry from the guide database: its text and its external URL. url starts
 * as "" (no URL), the value the screens test for.
 */
public class AboutInfo {

	private String descripcion;
	private String url = "";

	public AboutInfo() {
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
