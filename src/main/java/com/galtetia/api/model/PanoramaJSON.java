/*
 * Holds the six face image URLs of a panorama. Callers can address each face through its own
 * getter and setter, or through a Tags panorama key with setUrlPanoramaSide and
 * getUrlPanoramaSide. A parser can therefore fill the faces one by one from keyed entries.
 * allImages tells whether the set is complete enough to draw, and cleanJSON resets all faces to
 * null.
 */
package com.galtetia.api.model;

/**
 * 
 * Esta clase contiene todos los campos del subobjeto panorama.
 * 
 * Se usarán las seis urls del panorama para posteriormente pintar la vista 3D
 * del objeto que se esté viendo.
 * 
 */
public class PanoramaJSON {

	private String urlBottom;
	private String urlTop;
	private String urlBack;
	private String urlFront;
	private String urlLeft;
	private String urlRight;

	public String getUrlBottom() {
		return urlBottom;
	}

	public void setUrlBottom(String urlBottom) {
		this.urlBottom = urlBottom;
	}

	public String getUrlTop() {
		return urlTop;
	}

	public void setUrlTop(String urlTop) {
		this.urlTop = urlTop;
	}

	public String getUrlBack() {
		return urlBack;
	}

	public void setUrlBack(String urlBack) {
		this.urlBack = urlBack;
	}

	public String getUrlFront() {
		return urlFront;
	}

	public void setUrlFront(String urlFront) {
		this.urlFront = urlFront;
	}

	public String getUrlLeft() {
		return urlLeft;
	}

	public void setUrlLeft(String urlLeft) {
		this.urlLeft = urlLeft;
	}

	public String getUrlRight() {
		return urlRight;
	}

	public void setUrlRight(String urlRight) {
		this.urlRight = urlRight;
	}

	public PanoramaJSON(String urlBottom, String urlTop, String urlBack,
			String urlFront, String urlLeft, String urlRight) {
		this.urlBottom = urlBottom;
		this.urlTop = urlTop;
		this.urlBack = urlBack;
		this.urlFront = urlFront;
		this.urlLeft = urlLeft;
		this.urlRight = urlRight;
	}

	public PanoramaJSON() {

	}

	public void cleanJSON() {
		this.urlBottom = null;
		this.urlTop = null;
		this.urlBack = null;
		this.urlFront = null;
		this.urlLeft = null;
		this.urlRight = null;
	}

	/**
	 * Returns true only when all six URLs are non-null; an empty string counts as present. After
	 * cleanJSON, or with the no-argument constructor, it stays false until every face is set.
	 */
	public boolean allImages(){
		
		boolean advertencias = false;
		//tenemos que comprobar si existen las 6 url para poder pintar el panorama
		if (this.urlBottom!=null && this.urlTop!=null  && this.urlBack!=null  && this.urlFront!=null && this.urlLeft!=null && this.urlRight!=null){
			advertencias = true;
		}
		
		return advertencias;
	}
	
	/**
	 * Compares type with each Tags face key in turn. A null or unrecognised type changes nothing,
	 * and a null url clears that face.
	 */
	public void setUrlPanoramaSide(String type, String url){
		if(type!=null){
			if (type.equals(Tags.TAG_PANORAMA_BACK)){
				this.setUrlBack(url);
			}
			
			if (type.equals(Tags.TAG_PANORAMA_FRONT)){
				this.setUrlFront(url);
			}
			
			if (type.equals(Tags.TAG_PANORAMA_BOTTOM)){
				this.setUrlBottom(url);
			}
			
			if (type.equals(Tags.TAG_PANORAMA_TOP)){
				this.setUrlTop(url);
			}
			
			if (type.equals(Tags.TAG_PANORAMA_LEFT)){
				this.setUrlLeft(url);
			}
			
			if (type.equals(Tags.TAG_PANORAMA_RIGHT)){
				this.setUrlRight(url);
			}
		}
	}
	
	/**
	 * Returns null for a null or unknown type as well as for a face not yet set, so a null result
	 * alone does not tell those cases apart.
	 */
	public String getUrlPanoramaSide(String type){
		if(type!=null){
			if (type.equals(Tags.TAG_PANORAMA_BACK)){
				return this.getUrlBack();
			}
			
			if (type.equals(Tags.TAG_PANORAMA_FRONT)){
				return this.getUrlFront();
			}
			
			if (type.equals(Tags.TAG_PANORAMA_BOTTOM)){
				return this.getUrlBottom();
			}
			
			if (type.equals(Tags.TAG_PANORAMA_TOP)){
				return this.getUrlTop();
			}
			
			if (type.equals(Tags.TAG_PANORAMA_LEFT)){
				return this.getUrlLeft();
			}
			
			if (type.equals(Tags.TAG_PANORAMA_RIGHT)){
				return this.getUrlRight();
			}
		}
		return null;
	}
}
