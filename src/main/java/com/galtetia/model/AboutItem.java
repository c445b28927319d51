package com.galtetia.model;

/**
 * One info entry of AboutList: id and title.
 */
public class AboutItem {

	private int id;
	private String titulo;

	public AboutItem(int id, String titulo) {
		this.id = id;
		this.titulo = titulo;
	}

	public int getId() {
		return id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void cleanItem() {
		this.titulo = null;
	}
}
