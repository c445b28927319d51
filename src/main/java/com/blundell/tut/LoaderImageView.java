package com.blundell.tut;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask3;
import com.galtetia.adapters.efficientloader.MemoryLruCache;
import com.galtetia.adapters.efficientloader.NetworkBitmapWorkerTask;
import com.galtetia.base64Encoder.Base64Coder;
import com.galtetia.database.aGuideDatabase;

/**
 * An image that loads itself, with a spinner while it loads: a downloaded image (http url, plain
 * or Base64-encoded) through the memory cache, or one of the guide's images by its local name
 * (assets, SD card, then its download url from the guide database). Sized for a gallery page.
 */
public class LoaderImageView extends FrameLayout {

	protected final int reqWidth;
	protected final int reqHeight;
	protected MemoryLruCache memCache;
	protected ImageView imageView;
	protected ProgressBar progressBar;
	protected BitmapDrawable mBitmapDrawable;
	protected String url;

	public LoaderImageView(Context context, String url, int reqWidth, int reqHeight, MemoryLruCache memCache) {
		super(context);
		this.url = url;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		this.memCache = memCache;
		imageView = new ImageView(context);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setmBitmapDrawable(BitmapDrawable bitmapDrawable) {
		this.mBitmapDrawable = bitmapDrawable;
	}

	/**
	 * Starts loading the image of the url (or local name) into the view.
	 */
	public void setImageDrawable(String url) {
		this.url = url;
		if (isDownloadUrl(url)) {
			ExternalBitmapWorkerTask3.loadIcon(getContext(), url, reqWidth, reqHeight, this, memCache);
		} else {
			NetworkBitmapWorkerTask.loadIcon(getContext(), externalUrl(url), url, reqWidth, reqHeight, memCache, this);
		}
	}

	/**
	 * A plain download url, or one Base64-encoded as the guide database keeps them (the download
	 * decodes it, as AssetsUtils does); a local name is neither.
	 */
	protected static boolean isDownloadUrl(String url) {
		if (url == null)
			return false;
		if (url.startsWith("http://") || url.startsWith("https://"))
			return true;
		try {
			return new Base64Coder().decodeString(url).startsWith("http");
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The download url the guide database holds for a local image name, or null. */
	protected String externalUrl(String localName) {
		aGuideDatabase bd = aGuideDatabase.getInstance(getContext());
		return (localName != null && bd != null) ? bd.getImageExternalUrlFromLocalName(localName) : null;
	}
}
