package com.galtetia.model;

/**
 * One price of an attraction: the rate type and its price text.
 */
public class RateItem {

	private String tipo;
	private String precio;

	public RateItem() {
	}

	public RateItem(String tipo, String precio) {
		this.tipo = tipo;
		this.precio = precio;
	}

	public String getTipo() {
		return tipo;
	}

	public String getPrecio() {
		return precio;
	}

	public void cleanItem() {
		this.tipo = null;
		this.precio = null;
	}
}
