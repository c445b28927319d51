package com.galtetia.model;

/**
 * One audio track of an attraction: its URL or file, title and description.
 */
public class AudioItem {

	private String url;
	private String titulo;
	private String descripcion;

	public AudioItem(String url, String titulo, String descripcion) {
		this.url = url;
		this.titulo = titulo;
		this.descripcion = descripcion;
	}

	public String getUrl() {
		return url;
	}
}
