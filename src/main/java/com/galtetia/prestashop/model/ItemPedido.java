/*
 * Value object for one order line, built by ItemPedidos.addItemPedido while the shopping database
 * is read and shown by the order adapters; being Serializable, it can be stored in a Bundle or
 * Intent extra.
 */
package com.galtetia.prestashop.model;

import java.io.Serializable;

/**
 * One line of a cart order: a product, its unit price and the quantity.
 */
public class ItemPedido implements Serializable {

	private int id;
	private String name;
	private float precio;
	private int cantidad;
	private String moneda;

	public ItemPedido() {
	}

	public ItemPedido(int id, String name, float precio, int cantidad, String moneda) {
		this.id = id;
		this.name = name;
		this.precio = precio;
		this.cantidad = cantidad;
		this.moneda = moneda;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public float getPrecio() {
		return precio;
	}

	public int getCantidad() {
		return cantidad;
	}

	public String getMoneda() {
		return moneda;
	}

	/**
	 * Drops only the strings; id, price and quantity stay readable.
	 */
	public void cleanItem() {
		name = null;
		moneda = null;
	}
}
