/*
 * Describes one face of a panorama: an image path, which of six sides it covers, and an optional
 * external URL. The side constants hold the accepted names.
 */
package com.galtetia.model;

public class PanoramaItem {

	// ATRIBUTOS
	public static String PANORAMA_LEFT 	= "left";
	public static String PANORAMA_RIGHT 	= "right";
	public static String PANORAMA_BACK 	= "back";
	public static String PANORAMA_FRONT 	= "front";
	public static String PANORAMA_TOP 	= "top";
	public static String PANORAMA_BOTTOM 	= "bottom";
	
	private String path;
	//left | right | top | bottom | front  | back
	private String side;
	private String externalURL;
	
	// CONSTRUCTORS
	public PanoramaItem() {
		super();
		this.path = null;
		// Defaults to the left side rather than null, so a side lookup in PanoramaList can compare
		// against it.
		this.side = PANORAMA_LEFT; 
		this.externalURL = null; 
	}
	
	public PanoramaItem(String path, String side, String externalURL) {
		super();
		this.path = path;
		this.side = side;
		this.externalURL = externalURL;
	}

	public String getPath() {
		return this.path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getSide() {
		return this.side;
	}
	public void setSide(String side) {
		this.side = side;
	}
	public void cleanItem() {
		this.path = null;
		// Leaves side null. PanoramaList.getPanoramaItemFromSide calls equals on each side, so a
		// cleaned item must not stay in a list that is searched.
		this.side = null;
		this.externalURL = null;
	}

	public String getExternalURL() {
		return externalURL;
	}

	public void setExternalURL(String path) {
		this.externalURL = path;
	}

}
