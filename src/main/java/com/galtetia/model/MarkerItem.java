package com.galtetia.model;

/**
 * One marker on an indoor map: position, marker image path, title and the attraction it points at.
 */
public class MarkerItem {

	private int posX;
	private int posY;
	private String marker;
	private String title;
	private int idAttraction;

	public MarkerItem(int posX, int posY, String marker, String title, int idAttraction) {
		this.posX = posX;
		this.posY = posY;
		this.marker = marker;
		this.title = title;
		this.idAttraction = idAttraction;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public String getMarker() {
		return marker;
	}

	public String getTitle() {
		return title;
	}

	public int getIdAttraction() {
		return idAttraction;
	}

	public void cleanItem() {
		this.marker = null;
		this.title = null;
	}
}
