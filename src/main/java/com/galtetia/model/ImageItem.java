package com.galtetia.model;

/**
 * One image of an attraction, by its path.
 */
public class ImageItem {

	private String imagePath;

	public ImageItem(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void cleanItem() {
		this.imagePath = null;
	}
}
