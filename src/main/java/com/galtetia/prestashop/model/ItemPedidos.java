/*
 * One past order whose lines keep the order in which addItemPedido added them, which is the line
 * id order the database query returns.
 */
package com.galtetia.prestashop.model;

import java.util.Vector;

/**
 * One past cart order: its id, its date and its lines.
 */
public class ItemPedidos {

	private int id;
	private String fecha;
	private Vector<ItemPedido> pedidoList;

	public ItemPedidos(int id, String fecha) {
		this.id = id;
		this.fecha = fecha;
		this.pedidoList = new Vector<ItemPedido>();
	}

	public int getId() {
		return id;
	}

	public String getFecha() {
		return fecha;
	}

	public void addItemPedido(int id, String name, float precio, int cantidad, String moneda) {
		pedidoList.add(new ItemPedido(id, name, precio, cantidad, moneda));
	}

	public Vector<ItemPedido> getPedidoList() {
		return pedidoList;
	}

	public int getCount() {
		return pedidoList.size();
	}

	/**
	 * Cleans each line and drops the list, so getPedidoList returns null afterwards; call it only
	 * when nothing will read the order again.
	 */
	public void cleanList() {
		if (pedidoList != null) {
			for (ItemPedido i : pedidoList) {
				i.cleanItem();
			}
			pedidoList.clear();
			pedidoList = null;
		}
		fecha = null;
	}
}
