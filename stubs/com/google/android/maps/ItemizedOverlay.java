// Stand-in for the Google APIs add-on Maps v1 ItemizedOverlay: an overlay of items the subclass
// creates (createItem/size, then populate()). A tap on an item (tapItem, or onTap at its point)
// goes to onTap(int).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items from createItem(0..size()-1). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) items.add(createItem(i));
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** A tap on the item at index. */
	public boolean tapItem(int index) {
		return index >= 0 && index < items.size() && onTap(index);
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getPoint().equals(p)) return onTap(i);
		}
		return false;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
		return d;
	}

	/** Draws each item's marker at the view centre (there is no map projection). */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) return;
		for (int i = 0; i < items.size(); i++) {
			Drawable d = items.get(i).getMarker(0);
			if (d == null) d = defaultMarker;
			if (d == null) continue;
			canvas.save();
			canvas.translate(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
			d.draw(canvas);
			canvas.restore();
		}
	}
}
