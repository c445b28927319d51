/*
 * Adapter for the past-orders list: each row shows the order date, its product names joined by
 * commas and a total computed from the order's lines. It keeps only the list it was given; after
 * cleanAdapter the list is null and getCount reports zero rows.
 */
package com.galtetia.prestashop.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtetia.makeapp.R;
import com.galtetia.prestashop.model.ItemPedido;
import com.galtetia.prestashop.model.ItemPedidos;
import com.galtetia.prestashop.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Rows of the past orders: the order's date, its products and its total price.
 */
public class RowHistoricoDePedidoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<ItemPedidos> pedidos;

	public RowHistoricoDePedidoAdapter(FragmentActivity fa, ArrayList<ItemPedidos> pedidos) {
		this.pedidos = pedidos;
		mInflater = LayoutInflater.from(fa);
	}

	@Override
	public int getCount() {
		return pedidos != null ? pedidos.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return pedidos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the order's database id, not its position.
		return pedidos.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; all three texts are set below every time, so
		// nothing from an earlier order remains.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.prestashop_row_historical_cart, parent, false);
		}
		ItemPedidos pedido = pedidos.get(position);
		StringBuilder productos = new StringBuilder();
		BigDecimal total = BigDecimal.ZERO;
		String moneda = null;
		for (ItemPedido item : pedido.getPedidoList()) {
			if (productos.length() > 0)
				productos.append(", ");
			productos.append(item.getName());
			// Sums quantity times unit price in BigDecimal built from each number's decimal text,
			// so the sum adds no binary float error: 2 units at 1.5 plus 1 unit at 0.25 give
			// exactly 3.25.
			total = total.add(new BigDecimal(Float.toString(item.getCantidad())).multiply(new BigDecimal(Float.toString(item.getPrecio()))));
			// The currency of the last line is used for the whole total; an order with no lines
			// shows a total of zero with a null currency.
			moneda = item.getMoneda();
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(pedido.getFecha());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(productos.toString());
		((TextView) convertView.findViewById(R.id.lbl_unit)).setText(Utils.setPrice(total.floatValue(), moneda));
		return convertView;
	}

	public void cleanAdapter() {
		pedidos = null;
		mInflater = null;
	}
}
