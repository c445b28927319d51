package com.galtetia.googlemaps;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.galtetia.maps.MarkerDialog;
import com.galtetia.makeapp.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Markers of a Maps v1 map (GoogleMapsActivity). A tap centres the map on the marker and shows its
 * dialog. The screen gives every overlay the whole "fotos"/"idsAttractions" arrays, so a marker
 * finds its attraction by its name's place in the screen's "nombres" list. With muneco the user's
 * position (point) is drawn too.
 */
public class ItemOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private final Activity activity;
	private final String[] fotos;
	private final boolean singleMode;
	private final int[] idsAttractions;
	private final MapController mc;
	private final OverlayItem user;

	public ItemOverlay(Drawable marker, Activity activity, GeoPoint point, boolean muneco, String[] fotos,
			boolean singleMode, int[] idsAttractions, MapController mc) {
		super(boundCenterBottom(marker));
		this.activity = activity;
		this.fotos = fotos;
		this.singleMode = singleMode;
		this.idsAttractions = idsAttractions;
		this.mc = mc;
		if (muneco && point != null) {
			user = new OverlayItem(point, null, null);
			user.setMarker(boundCenterBottom(activity.getResources().getDrawable(R.drawable.manshadow)));
			items.add(user);
		} else
			user = null;
		populate();
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		if (item == user)
			return true;
		int pos = 0;
		String[] nombres = activity.getIntent().getStringArrayExtra("nombres");
		for (int i = 0; !singleMode && nombres != null && i < nombres.length; i++) {
			if (nombres[i].equals(item.getTitle())) {
				pos = i;
				break;
			}
		}
		mc.animateTo(item.getPoint());
		MarkerDialog.show(activity, item.getTitle(), item.getSnippet(), fotos == null ? null : fotos[pos], singleMode,
				idsAttractions[pos], item.getPoint().getLatitudeE6() / 1e6, item.getPoint().getLongitudeE6() / 1e6);
		return true;
	}
}
