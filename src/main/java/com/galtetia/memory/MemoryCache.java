/*
 * Lazily creates one MemoryLruCache per process on the first getInstance call; later calls ignore
 * their Context, so the first caller fixes the size.
 */
package com.galtetia.memory;

import android.app.ActivityManager;
import android.content.Context;

import com.galtetia.adapters.efficientloader.MemoryLruCache;

/**
 * Process-wide owner of the bitmap memory cache, sized at an eighth of the app's memory class.
 */
public class MemoryCache {

	private static MemoryCache instance;
	private final MemoryLruCache memoryCache;

	private MemoryCache(Context context) {
		int memClass = 16;
		if (context != null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null && am.getMemoryClass() > 0) {
				memClass = am.getMemoryClass();
			}
		}
		// memClass MB times 1024*1024 divided by 8, e.g. a memory class of 64 gives 8388608;
		// without an ActivityManager the fallback of 16 gives 2097152.
		memoryCache = new MemoryLruCache(1024 * 1024 * memClass / 8);
	}

	public static synchronized MemoryCache getInstance(Context context) {
		if (instance == null) {
			instance = new MemoryCache(context);
		}
		return instance;
	}

	public MemoryLruCache getMemoryCache() {
		return memoryCache;
	}
}
