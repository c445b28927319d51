package com.galtetia.osmdroid;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * Tile providers of the offline map overlay. Without the archive the screens pass no tile source
 * and no provider: the overlay then keeps the default source's geometry and gives no tiles.
 */
public class MapTileProviderArrayExtended extends MapTileProviderArray {

	public MapTileProviderArrayExtended(ITileSource tileSource, IRegisterReceiver registerReceiver,
			MapTileModuleProviderBase[] tileProviderArray) {
		super(tileSource != null ? tileSource : TileSourceFactory.DEFAULT_TILE_SOURCE, registerReceiver,
				tileProviderArray);
	}
}
