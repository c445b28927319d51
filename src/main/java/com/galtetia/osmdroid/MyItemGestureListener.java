/*
 * One listener serves every item of an overlay: a tap or long press animates the map to the item's
 * point and opens MarkerDialog with the item's title and snippet plus the photo, flag and
 * attraction id fixed at construction, so all items share those three values.
 */
package com.galtetia.osmdroid;

import android.app.Activity;

import com.galtetia.maps.MarkerDialog;

import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Tap on an attraction's marker on the OpenStreetMap screens: centres the map on it and shows its
 * dialog (photo foto, button to the attraction idAttraction).
 */
public class MyItemGestureListener<T extends OverlayItem> implements ItemizedIconOverlay.OnItemGestureListener<T> {

	private final Activity activity;
	private final String foto;
	private final boolean singleMode;
	private final int idAttraction;
	private final MapController mapController;

	public MyItemGestureListener(Activity activity, String foto, boolean singleMode, int idAttraction,
			MapController mapController) {
		this.activity = activity;
		this.foto = foto;
		this.singleMode = singleMode;
		this.idAttraction = idAttraction;
		this.mapController = mapController;
	}

	public boolean onItemSingleTapUp(int index, T item) {
		mapController.animateTo(item.getPoint());
		// Points store integer microdegrees, so dividing by 1e6 gives degrees: a latitude of
		// 40416775 becomes 40.416775.
		MarkerDialog.show(activity, item.getTitle(), item.getSnippet(), foto, singleMode, idAttraction,
				item.getPoint().getLatitudeE6() / 1e6, item.getPoint().getLongitudeE6() / 1e6);
		return true;
	}

	public boolean onItemLongPress(int index, T item) {
		// A long press does exactly what a single tap does, including consuming the event.
		return onItemSingleTapUp(index, item);
	}
}
