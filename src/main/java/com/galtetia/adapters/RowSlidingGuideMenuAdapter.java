package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtetia.makeapp.R;

/**
 * Adapter of the multi-guide menu over parallel arrays titulos, apiIds and ids. Each row shows the
 * guide's title; its content description is the guide's API id.
 */
public class RowSlidingGuideMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] titulos;
	private String[] apiIds;
	private int[] ids;

	public RowSlidingGuideMenuAdapter(Activity cont, String[] titulos, String[] apiIds, int[] ids) {
		this.titulos = titulos;
		this.apiIds = apiIds;
		this.ids = ids;
		mInflater = LayoutInflater.from(cont);
	}

	@Override
	public int getCount() {
		return titulos != null ? titulos.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return apiIds[position];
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
		row.setContentDescription(apiIds[position]);
		return convertView;
	}
}
