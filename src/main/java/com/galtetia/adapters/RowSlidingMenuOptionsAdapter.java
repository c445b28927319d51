package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtetia.makeapp.R;

/**
 * Adapter of the attraction's options menu over parallel arrays titulos, iconos (drawable
 * resources) and ids. Each row's view id is its option id, which ABSAttractionDetailMenuListener
 * reads on a tap.
 */
public class RowSlidingMenuOptionsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] titulos;
	private int[] iconos;
	private int[] ids;

	public RowSlidingMenuOptionsAdapter(Activity cont, String[] titulos, int[] iconos, int[] ids) {
		this.titulos = titulos;
		this.iconos = iconos;
		this.ids = ids;
		mInflater = LayoutInflater.from(cont);
	}

	@Override
	public int getCount() {
		return titulos != null ? titulos.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return ids[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_sliding_menu, parent, false);
		}
		TextView row = (TextView) convertView;
		row.setText(titulos[position]);
		row.setCompoundDrawablesWithIntrinsicBounds(iconos[position], 0, 0, 0);
		row.setId(ids[position]);
		return convertView;
	}
}
