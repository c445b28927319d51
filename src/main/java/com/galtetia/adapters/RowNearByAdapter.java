/*
 * Lists one checkable category name per row. No check state is held here: the list keeps the
 * checks by position, and getItem and getItemId both give that position.
 */
package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.galtetia.makeapp.R;

/**
 * Checkable category names for the near-by search. Each row is a CheckedTextView
 * (R.id.checkedtext); the list in multiple-choice mode keeps the checks.
 */
public class RowNearByAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] items;

	public RowNearByAdapter(Activity cont, String[] elem) {
		this.items = elem;
		mInflater = LayoutInflater.from(cont);
	}

	@Override
	public int getCount() {
		return items != null ? items.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Gives the boxed position, not the name; the name is items[position].
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.row_nearby, parent, false);
		CheckedTextView check = (CheckedTextView) convertView.findViewById(R.id.checkedtext);
		check.setText(items[position]);
		return convertView;
	}

	/**
	 * Afterwards getCount returns 0, so the list asks for no more rows.
	 */
	public void cleanAdapter() {
		items = null;
		mInflater = null;
	}
}
