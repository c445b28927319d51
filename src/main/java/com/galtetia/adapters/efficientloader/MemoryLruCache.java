package com.galtetia.adapters.efficientloader;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * In-memory bitmap cache shared by the image loaders, bounded by the bitmaps' size in bytes.
 */
public class MemoryLruCache extends LruCache<String, Bitmap> {

	public MemoryLruCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Null on a miss or a null key.
	 */
	public Bitmap getBitmapFromCache(String key) {
		return (key != null) ? get(key) : null;
	}

	/**
	 * Keeps the first bitmap stored under a key; null keys or bitmaps are ignored.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null && get(key) == null) {
			put(key, bitmap);
		}
	}
}
