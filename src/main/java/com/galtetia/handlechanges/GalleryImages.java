package com.galtetia.handlechanges;

/**
 * State of the photo gallery kept across a configuration change: the image shown and the image list.
 */
public class GalleryImages {

	private int currentImage;
	private String[] images;

	public GalleryImages(int currentImage, String[] images, Object unused) {
		this.currentImage = currentImage;
		this.images = images;
	}

	public int getCurrentImage() {
		return currentImage;
	}

	public String[] getImages() {
		return images;
	}
}
