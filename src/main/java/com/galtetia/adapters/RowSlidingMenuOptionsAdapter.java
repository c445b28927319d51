package com.galtetia.adapters;

import android.app.Activity;
import android.widget.TextView;

/**
 * Adapter of the attraction's options menu over parallel arrays titulos, iconos (drawable
 * resources) and ids. Each row's view id is its option id, which ABSAttractionDetailMenuListener
 * reads on a tap.
 */
public class RowSlidingMenuOptionsAdapter extends RowSlidingMenuAdapter {

	private int[] iconos;
	private int[] ids;

	public RowSlidingMenuOptionsAdapter(Activity cont, String[] titulos, int[] iconos, int[] ids) {
		super(cont, titulos, null, null);
		this.iconos = iconos;
		this.ids = ids;
	}

	@Override
	protected void bind(TextView row, int position) {
		row.setCompoundDrawablesWithIntrinsicBounds(iconos[position], 0, 0, 0);
		row.setId(ids[position]);
	}
}
