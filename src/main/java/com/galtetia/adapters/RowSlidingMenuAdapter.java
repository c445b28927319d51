package com.galtetia.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtetia.makeapp.R;

/**
 * Adapter of the sliding menu over parallel arrays titulos, iconos and ids. Each row's content
 * description is its item type (ids), which ABSSlidingMenuListener reads on a tap. The options and
 * guide menus share its rows with their own icons and tags (bind).
 */
public class RowSlidingMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] titulos;
	private Drawable[] iconos;
	private String[] ids;

	public RowSlidingMenuAdapter(Activity cont, String[] titulos, Drawable[] iconos, String[] ids) {
		this.titulos = titulos;
		this.iconos = iconos;
		this.ids = ids;
		mInflater = LayoutInflater.from(cont);
	}

	@Override
	public int getCount() {
		return titulos.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_sliding_menu, parent, false);
		}
		TextView row = (TextView) convertView;
		row.setText(titulos[position]);
		bind(row, position);
		return convertView;
	}

	/** The row's icon and tag. */
	protected void bind(TextView row, int position) {
		row.setCompoundDrawablesWithIntrinsicBounds(iconos[position], null, null, null);
		row.setContentDescription(ids[position]);
	}
}
