package com.galtetia.adapters.efficientloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galtetia.makeapp.R;
import com.galtetia.utils.AssetsUtils;

import java.lang.ref.WeakReference;

/**
 * Class used to asynchronously load images efficiently external bitmaps
 */

public class ExternalBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	private final WeakReference<ImageView> imageViewReference;
	private String data = null;
	private final Context context;
	private String url;
	private MemoryLruCache memCache;

	/*
	 * Constructor that keeps only a WeakReference to the ImageView. It helps
	 * the garbage collector do its job.
	 */
	public ExternalBitmapWorkerTask(ImageView imageview, String url,
			MemoryLruCache memCache) {
		this.imageViewReference = new WeakReference<ImageView>(imageview);
		this.context = imageview.getContext();
		this.url = url;
		this.memCache = memCache;

	}

	/*
	 * Execute logic code in background thread
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		data = params[0];
		// Decodes at a fixed 176 by 176 request size whatever the view's size; a null argument
		// yields no bitmap.
		return (data != null) ? decodeSampledBitmapFromResource(context, data,
				176, 176) : null;
	}

	/*
	 * Onpostexecute do the job in UI thread. Check if then AsyncTask referenced
	 * is the same as the imageview user is currently using
	 */

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task's result is discarded even if decoding finished.
		if (isCancelled()) {
			bitmap = null;
		}
		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			final ExternalBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			// The view's drawable must still be the AsyncDrawable pointing at this task; a
			// recycled view given a newer request, or a cache hit set directly by loadIcon, makes
			// this false and the stale bitmap is dropped.
			if (this == bitmapWorkerTask && imageView != null) {
				imageView.setImageBitmap(bitmap);
				if (context != null)
					imageView.startAnimation(AnimationUtils.loadAnimation(
							context, android.R.anim.fade_in));
			}

		}
	}

	/*
	 * Loads the bitmap from the memory cache or, failing that, from the
	 * network, and caches it
	 */

	public Bitmap decodeSampledBitmapFromResource(Context context, String resId,
			int reqWidth, int reqHeight) {
		Bitmap decodedFile = null;

		try {
			if (context != null && url != null) {

				if (url != null && memCache != null) {

					// Looked up under resId (the execute argument) but stored under url; loadIcon
					// passes the same externaluri for both, so the keys match.
					if (memCache.getBitmapFromCache(resId) != null)
						decodedFile = memCache.getBitmapFromCache(resId);

					else {
						decodedFile = AssetsUtils
								.getEncryptedNetworkBitmapInSD(context, url,
										false, reqWidth, reqHeight);
						if (decodedFile != null && memCache != null)
							memCache.addBitmapToCache(url, decodedFile);
					}
				}

			}

		} catch (OutOfMemoryError oome) {
			// Running out of memory during decode yields no bitmap; clearing data keeps
			// cancelPotentialWork from treating this task as the same work.
			oome.printStackTrace();
			decodedFile = null;
			data = null;
		}
		return decodedFile;
	}

	/*
	 * Check if the ImageView still points to the same task. Returns true if
	 * ImageView doesn't have the same data
	 */
	public static boolean cancelPotentialWork(String data,
			ImageView imageView) {
		final ExternalBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null && data != null) {
			// data is only set once doInBackground runs and is cleared after an out-of-memory
			// failure, so a queued or failed task never matches and gets cancelled and replaced.
			final String bitmapData = bitmapWorkerTask.data;
			// If bitmapData is not yet set or it differs from the new data
			if (data.equalsIgnoreCase(bitmapData)) {
				// The same work is already in progress
				return false;
			} else {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	/*
	 * Get last bitmap workerTask that was associate with imageView
	 */
	private static ExternalBitmapWorkerTask getBitmapWorkerTask(
			ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();

			}
		}
		return null;
	}

	/*
	 * Easy method to load an icon in imageview asynchronously
	 */
	public static void loadIcon(Context context, ImageView imageview,
			String externaluri, MemoryLruCache memCache) {

		if (externaluri != null & memCache != null) {

			Bitmap imageCache = memCache.getBitmapFromCache(externaluri);
			if (imageCache != null) {
				// A cache hit replaces any AsyncDrawable, so a task still running for this view
				// fails its identity check instead of overwriting this image.
				imageview.setImageBitmap(imageCache);
				return;
			}
		}

		final Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.iconaguide);

		// Only reached when no task for the same uri is pending; a task for a different uri has
		// already been cancelled by this call.
		if (cancelPotentialWork(externaluri, imageview) && context != null) {
			final ExternalBitmapWorkerTask task = new ExternalBitmapWorkerTask(
					imageview, externaluri, memCache);
			// The placeholder shows until the task finishes, and this drawable is how later calls
			// find and cancel the task.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context
					.getResources(), mPlaceHolderBitmap, task);
			imageview.setImageDrawable(asyncDrawable);
			task.execute(externaluri);
		}

	}
	
	/*
	 * Easy method to load a user icon in imageview asynchronously
	 */
	public static void loadUserIcon(Context context, ImageView imageview,
			String externaluri, MemoryLruCache memCache) {

		if (externaluri != null & memCache != null) {

			Bitmap imageCache = memCache.getBitmapFromCache(externaluri);
			if (imageCache != null) {
				imageview.setImageBitmap(imageCache);
				return;
			}
		}

		final Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.usericon);

		if (cancelPotentialWork(externaluri, imageview) && context != null) {
			final ExternalBitmapWorkerTask task = new ExternalBitmapWorkerTask(
					imageview, externaluri, memCache);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context
					.getResources(), mPlaceHolderBitmap, task);
			imageview.setImageDrawable(asyncDrawable);
			task.execute(externaluri);
		}

	}

	/*
	 * Drawable that holds a WeakReference to the ExternalBitmapWorkerTask
	 * loading into the ImageView
	 */

	public static class AsyncDrawable extends BitmapDrawable {

		private final WeakReference<ExternalBitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				ExternalBitmapWorkerTask bitmapWorkerTask) {

			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<ExternalBitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public ExternalBitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

}
