/*
 * Plain holder of one category row, filled by one of three constructors and read through getters;
 * the three-argument form leaves icono null and count 0, and the empty one leaves every field at
 * its default.
 */
package com.galtetia.model;

/**
 * One guide category: id, title, description, icon name and number of attractions.
 */
public class CategoryItem {

	private int id;
	private String titulo;
	private String descripcion;
	private String icono;
	private int count;

	public CategoryItem() {
	}

	public CategoryItem(int id, String titulo, String descripcion) {
		this.id = id;
		this.titulo = titulo;
		this.descripcion = descripcion;
	}

	public CategoryItem(int id, String titulo, String descripcion, String icono, int count) {
		this.id = id;
		this.titulo = titulo;
		this.descripcion = descripcion;
		this.icono = icono;
		this.count = count;
	}

	public int getId() {
		return id;
	}

	public String getTitulo() {
		return titulo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public String getIcono() {
		return icono;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Drops only the text fields, keeping id and count; the text getters return null afterwards.
	 */
	public void cleanItem() {
		this.titulo = null;
		this.descripcion = null;
		this.icono = null;
	}
}
