package com.galtetia.model;

/**
 * "More info" about one attraction from the guide database: address, description, web, phone,
 * e-mail, gallery images (null when none) and indoor maps (null when none).
 */
public class AttractionInfo {

	private String direccion;
	private String descripcion;
	private String url;
	private String phone;
	private String email;
	private ImageList imagenes;
	private MapList mapList;

	public AttractionInfo() {
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public ImageList getImagenes() {
		return imagenes;
	}

	public void setImagenes(ImageList imagenes) {
		this.imagenes = imagenes;
	}

	public void setMapList(MapList mapList) {
		this.mapList = mapList;
	}

	public void cleanItem() {
		this.direccion = null;
		this.descripcion = null;
		this.url = null;
		this.phone = null;
		this.email = null;
		if (this.imagenes != null) {
			this.imagenes.cleanList();
			this.imagenes = null;
		}
		if (this.mapList != null) {
			this.mapList.cleanList();
			this.mapList = null;
		}
	}
}
