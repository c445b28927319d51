package com.blundell.tut;

import android.content.Context;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask2;
import com.galtetia.adapters.efficientloader.MemoryLruCache;
import com.galtetia.adapters.efficientloader.NetworkBitmapWorkerTask2;

/**
 * The LoaderImageView of the attraction detail's gallery: its image fills the page (cropped), and
 * it is released when the page goes.
 */
public class SimpleLoaderImageView extends LoaderImageView {

	public SimpleLoaderImageView(Context context, String url, int reqWidth, int reqHeight, MemoryLruCache memCache) {
		super(context, url, reqWidth, reqHeight, memCache);
	}

	@Override
	public void setImageDrawable(String url) {
		this.url = url;
		if (isDownloadUrl(url)) {
			ExternalBitmapWorkerTask2.loadIcon(getContext(), url, reqWidth, reqHeight, this, memCache);
		} else {
			NetworkBitmapWorkerTask2.loadIcon(getContext(), externalUrl(url), url, reqWidth, reqHeight, memCache, this);
		}
	}

	/**
	 * Drops the image and the references, for a gallery page that is destroyed.
	 */
	public void deallocLoaderImageView() {
		if (imageView != null) {
			imageView.setImageDrawable(null);
		}
		mBitmapDrawable = null;
		memCache = null;
		url = null;
	}
}
