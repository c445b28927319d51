/*
 * Lets marker overlays be built with a null gesture listener: both tap helpers test the listener
 * first and return false when it is absent, so the tap is reported as not handled.
 */
package com.galtetia.osmdroid;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.List;

/**
 * Marker overlay whose gesture listener may be null (the user's position): its items then take
 * no taps.
 */
public class ExtendedItemizedIconOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

	public ExtendedItemizedIconOverlay(Context context, List<Item> items, OnItemGestureListener<Item> listener) {
		super(context, items, listener);
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
		// The && short-circuits, so a null listener is never called; with a listener present, its
		// own answer decides.
		return mOnItemGestureListener != null && mOnItemGestureListener.onItemSingleTapUp(index, item);
	}

	@Override
	protected boolean onLongPressHelper(int index, Item item) {
		return mOnItemGestureListener != null && mOnItemGestureListener.onItemLongPress(index, item);
	}
}
