package com.galtetia.model;

/**
 * One option of the attraction side menu: id, title and icon resource id.
 */
public class OptionItem {

	private int id;
	private String titulo;
	private int icono;

	public OptionItem() {
	}

	public OptionItem(int id, String titulo, int icono) {
		this.id = id;
		this.titulo = titulo;
		this.icono = icono;
	}

	public int getId() {
		return id;
	}

	public String getTitulo() {
		return titulo;
	}

	public int getIcono() {
		return icono;
	}

	public void cleanItem() {
		this.titulo = null;
	}
}
