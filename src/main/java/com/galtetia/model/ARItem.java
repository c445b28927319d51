package com.galtetia.model;

/**
 * One attraction for the augmented-reality view: id, title, category names, image URL, icon name,
 * coordinates {lat, lon} and the distance the AR view fills in.
 */
public class ARItem {

	private int id;
	private String titulo;
	private String categorias;
	private String image;
	private String icon;
	private double[] coordenadas;
	private double distance;

	public ARItem(int id, String titulo, String categorias, String image, String icon, double[] coordenadas, double distance) {
		this.id = id;
		this.titulo = titulo;
		this.categorias = categorias;
		this.image = image;
		this.icon = icon;
		this.coordenadas = coordenadas;
		this.distance = distance;
	}

	public int getId() {
		return id;
	}

	public String getTitulo() {
		return titulo;
	}

	public double[] getCoordenadas() {
		return coordenadas;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
