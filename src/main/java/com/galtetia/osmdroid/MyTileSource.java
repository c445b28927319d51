package com.galtetia.osmdroid;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * The tiles of the guide's offline map archive: bitmaps named name/zoom/x/y + ending.
 */
public class MyTileSource extends BitmapTileSourceBase {

	public MyTileSource(String name, ResourceProxy.string resourceId, int minZoom, int maxZoom, int tileSizePixels,
			String imageFilenameEnding) {
		super(name, resourceId, minZoom, maxZoom, tileSizePixels, imageFilenameEnding);
	}
}
