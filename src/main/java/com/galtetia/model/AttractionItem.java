package com.galtetia.model;

/**
 * Header of one attraction: id, title, icon name, a subtitle (categoria: the category names, or
 * the address or parent category in some queries), the external icon URL, whether its image ships
 * in the assets, and its coordinates {lat, lon} when known. An empty item has id 0.
 */
public class AttractionItem {

	private int id;
	private String titulo;
	private String icon;
	private String categoria;
	private String externalUrlIcon;
	private boolean bundlePrepopulate;
	private double[] coordenadas;

	public AttractionItem() {
	}

	public AttractionItem(int id, String titulo, String icon, String categoria) {
		this.id = id;
		this.titulo = titulo;
		this.icon = icon;
		this.categoria = categoria;
	}

	public AttractionItem(int id, String titulo, String icon, String categoria, String externalUrlIcon, boolean bundlePrepopulate) {
		this(id, titulo, icon, categoria);
		this.externalUrlIcon = externalUrlIcon;
		this.bundlePrepopulate = bundlePrepopulate;
	}

	public AttractionItem(int id, String titulo, String icon, String categoria, double[] coordenadas) {
		this(id, titulo, icon, categoria);
		this.coordenadas = coordenadas;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public String getExternalUrlIcon() {
		return externalUrlIcon;
	}

	public boolean isBundlePrepopulate() {
		return bundlePrepopulate;
	}

	/**
	 * Needs the coordinates of the five-argument constructor.
	 */
	public double getLatitud() {
		return coordenadas[0];
	}

	public double getLongitud() {
		return coordenadas[1];
	}

	public void cleanItem() {
		this.titulo = null;
		this.icon = null;
		this.categoria = null;
		this.externalUrlIcon = null;
		this.coordenadas = null;
	}
}
