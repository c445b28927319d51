/*
 * Fetches a remote image for a LoaderImageView in the background, with the loader's progress bar
 * shown for the duration. loadIcon creates the task, marks the loader's ImageView with an
 * AsyncDrawable pointing at the task, and executes it with the URL. The background step reads the
 * shared MemoryLruCache first, and on a miss decodes through AssetsUtils at the requested size and
 * caches the result. onPostExecute updates the image only if the view's drawable still refers to
 * this task: it shows the bitmap centered with a fade-in, or a no-photo image when the load
 * returned null. Finally it hides the progress bar and nulls the task's references, so one
 * instance handles one load.
 */
package com.galtetia.adapters.efficientloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.blundell.tut.LoaderImageView;
import com.galtetia.makeapp.R;
import com.galtetia.utils.AssetsUtils;

import java.lang.ref.WeakReference;

/**
 * Class used to asynchronously load images efficiently external bitmaps
 */

public class ExternalBitmapWorkerTask3 extends
		AsyncTask<String, Void, Bitmap> {

	private WeakReference<ImageView> imageViewReference;
	private Context context;
	private int screenWidth = 0;
	/**
	 * Target size for decoding, taken from loadIcon's reqWidth and reqHeight rather than measured
	 * here.
	 */
	private int screenHeight = 0;
	private MemoryLruCache memCache;
	/**
	 * Holds the constructor's URL. It must be non-null for the result to be handed to the loader
	 * and faded in.
	 */
	private String url;
	private String data = null;
	private LoaderImageView loader;

	/*
	 * Constructor that keeps only a WeakReference to the ImageView. It helps
	 * the garbage collector do its job.
	 */
	public ExternalBitmapWorkerTask3(String data, int reqWidth, int reqHeight,
			LoaderImageView loader,
			MemoryLruCache memCache) {

		// A weak reference, so the pending task does not keep the view from being collected. The
		// loader stays strongly held until deallocData.
		this.imageViewReference = new WeakReference<ImageView>(
				loader.getImageView());
		this.url = data;
		this.context = loader.getContext();
		this.screenWidth = reqWidth;
		this.screenHeight = reqHeight;
		this.memCache = memCache;
		this.loader = loader;

	}

	/**
	 * Shows the spinner on the UI thread before any background work starts. onPostExecute hides it
	 * again.
	 */
	protected void onPreExecute() {

		if (loader.getProgressBar() != null)
			loader.getProgressBar().setVisibility(View.VISIBLE);
	}

	/*
	 * Execute logic code in background thread
	 */
	@Override
	protected Bitmap doInBackground(String... params) {
		// Taken from execute's argument, which loadIcon sets to the same string as url.
		this.data = params[0];
		return (data != null) ? decodeSampledBitmapFromNetwork(context, data,
				this.screenWidth, this.screenHeight) : null;
	}

	/*
	 * Onpostexecute do the job in UI thread. Check if then AsyncTask referenced
	 * is the same as the imageview user is currently using
	 */

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}
		if (imageViewReference != null) {
			final ImageView imageView = imageViewReference.get();
			// Returns null if the view was collected, if its drawable has been replaced by
			// something other than this class's AsyncDrawable, or if the weak task reference is
			// empty. After a newer loadIcon on the same view, this returns the newer task, so this
			// older result is dropped.
			final ExternalBitmapWorkerTask3 bitmapWorkerTask = getBitmapWorkerTask(imageView);
			if (this == bitmapWorkerTask && imageView != null
					&& bitmap != null) {

				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				// Unlike the SimpleLoaderImageView variant, a loaded bitmap is centered inside the
				// view rather than cropped.
				imageView
						.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				if (context != null && url != null) {

					// The loader also receives the result, wrapped in a new BitmapDrawable.
					if (loader != null)
						loader.setmBitmapDrawable(new BitmapDrawable(context
								.getResources(), bitmap));

					imageView.startAnimation(AnimationUtils.loadAnimation(
							context, android.R.anim.fade_in));

				}
			}

			else if (this == bitmapWorkerTask && bitmap == null && imageView != null) {

				imageView.setVisibility(View.VISIBLE);

				// This task is still current but produced no bitmap, for example when an
				// OutOfMemoryError was caught, so the fallback image is shown instead.
				imageView.setImageResource(R.drawable.nofoto);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			}
		}

		// Hidden on every path, including stale and failed results.
		if (loader.getProgressBar() != null)
			loader.getProgressBar().setVisibility(View.GONE);

		// Must follow the progress-bar step, since it sets loader to null.
		deallocData();
	}

	/*
	 * Loads the bitmap from the memory cache or, failing that, from the
	 * network, and caches it
	 */

	public Bitmap decodeSampledBitmapFromNetwork(Context context,
			String fileName, int reqWidth, int reqHeight) {

		Bitmap decodedFile = null;

		try {
			if (context != null && fileName != null) {

				if ( fileName != null && this.memCache != null) {

					// Looks the URL up in the cache. On a hit it returns the stored bitmap with no
					// fetch.
					if (this.memCache.getBitmapFromCache(fileName) != null)
						decodedFile = this.memCache
								.getBitmapFromCache(fileName);

					else {

						// On a miss it fetches and decodes at the requested size, and caches only
						// non-null bitmaps so a failure is retried on the next call.
						decodedFile = AssetsUtils
								.getEncryptedNetworkBitmapInSD(context,
										fileName, false, reqWidth, reqHeight);
						if (decodedFile != null && this.memCache != null)
							this.memCache.addBitmapToCache(fileName,
									decodedFile);
					}

				}
			}
		}

		catch (OutOfMemoryError oome) {

			// The out-of-memory error is caught here and the method returns null, which leads
			// onPostExecute to the no-photo image.
			oome.printStackTrace();
			decodedFile = null;
			data = null;

		}
		return decodedFile;
	}

	/*
	 * Get last bitmap workerTask that was associate with imageView
	 */
	private static ExternalBitmapWorkerTask3 getBitmapWorkerTask(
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
	public static void loadIcon(Context context, String externaluri, int reqWidth,
			int reqHeight, LoaderImageView loader,
			MemoryLruCache memCache) {

		if (loader.getImageView() != null && context != null) {

			final ExternalBitmapWorkerTask3 task = new ExternalBitmapWorkerTask3(
					externaluri, reqWidth, reqHeight, loader, memCache);
			// Built without a bitmap. Its job is to tie the view to this task for the identity
			// check in onPostExecute.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(
					context.getResources(), null, task);

			loader.getImageView().setImageDrawable(asyncDrawable);

			// The same URL given to the constructor, so data matches url.
			task.execute(externaluri);
		}
	}


	/**
	 * Drops the view reference, context, cache, loader and strings after delivery, so the spent
	 * task keeps none of them alive.
	 */
	private void deallocData() {

		imageViewReference = null;
		context = null;
		data = null;
		url = null;
		memCache = null;
		loader = null;
	}

	/*
	 * Drawable that holds a WeakReference to the ExternalBitmapWorkerTask3
	 * loading into the ImageView
	 */

	public static class AsyncDrawable extends BitmapDrawable {

		/**
		 * Weak, so a drawable still set on the view does not pin the task in memory. get() may
		 * return null.
		 */
		private final WeakReference<ExternalBitmapWorkerTask3> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				ExternalBitmapWorkerTask3 bitmapWorkerTask) {

			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<ExternalBitmapWorkerTask3>(
					bitmapWorkerTask);
		}

		public ExternalBitmapWorkerTask3 getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

}
