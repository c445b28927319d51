/*
 * Shows one text per info entry in a shared row layout. The item ids come from ids, so a click
 * listener receives the entry's id directly. After cleanAdapter, getCount returns 0.
 */
package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtetia.makeapp.R;

/**
 * Adapter over the parallel arrays of the info entries: row i shows items[i]; ids[i] is the
 * entry's id.
 */
public class RowAboutAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int[] ids;
	private String[] items;

	public RowAboutAdapter(Activity cont, int[] ids, String[] elem) {
		this.ids = ids;
		this.items = elem;
		mInflater = LayoutInflater.from(cont);
	}

	@Override
	public int getCount() {
		return items != null ? items.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// Falls back to the position when ids is null or shorter than the list; position 5 with
		// only 3 ids gives 5.
		return ids != null && position < ids.length ? ids[position] : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_about, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(items[position]);
		// The row is reused as it is: only the text view android.R.id.text1 is rewritten.
		return convertView;
	}

	public void cleanAdapter() {
		ids = null;
		items = null;
		mInflater = null;
	}
}
