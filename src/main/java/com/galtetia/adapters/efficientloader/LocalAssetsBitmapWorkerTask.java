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

import com.galtetia.utils.AssetsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Class used to asynchronously load images efficiently inside assets
 * folder.
 */

public class LocalAssetsBitmapWorkerTask extends
		AsyncTask<String, Void, Bitmap> {

	private final WeakReference<ImageView> imageViewReference;
	private String data = null;
	private final Context context;
	
	

	/*Constructor that keeps only a WeakReference
	 * to the ImageView. It helps the garbage
	 * collector do its job.
	 */
	public LocalAssetsBitmapWorkerTask(ImageView imageview) {
		imageViewReference = new WeakReference<ImageView>(imageview);	
		this.context = imageview.getContext();
	
		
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
				176,176) : null;
	}

	/*
	 * Onpostexecute do the job in UI thread.
	 * Check if then AsyncTask referenced is the same
	 * as the imageview user is currently using
	 */

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task's result is discarded even if decoding finished.
		if (isCancelled()) {
			bitmap = null;
		}
		if (imageViewReference != null && bitmap !=null) {
			final ImageView imageView = imageViewReference.get();
			final LocalAssetsBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			// The view's drawable must still be the AsyncDrawable pointing at this task; a
			// recycled view given a newer request makes this false and the stale bitmap is
			// dropped.
			if (this == bitmapWorkerTask && imageView != null) {
				imageView.setImageBitmap(bitmap);
				if(context != null)
				imageView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			}
		}
	}

	
	/*
	 * Calculate inSampleSize at optimal value. Very efficient
	 * method
	 */
	
	public Bitmap decodeSampledBitmapFromResource(Context context,
			String resId, int reqWidth, int reqHeight) {

		Bitmap decodedFile = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			
			if(context != null && resId!=null){
				
			InputStream is = context.getAssets().open(resId);
	
				if (is != null) {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options);
					// Calculate inSampleSize
					int inSampleSize = AssetsUtils.calculateInSampleSize(options,
							reqWidth, reqHeight);
					// A result of -1 skips the full decode, so the method returns null.
					if (inSampleSize != -1) {
						// Decode bitmap with inSampleSize set
						options.inSampleSize = inSampleSize;
						options.inJustDecodeBounds = false;
						// The bounds pass has read into the stream, so the decode starts it again.
						is.reset();
						decodedFile = BitmapFactory.decodeStream(is, null, options);
					}
					is.close();
				}
			
			}
			
		} catch (IOException e) {
			// A missing or unreadable asset yields null, and onPostExecute then leaves the empty
			// placeholder in place.
			e.printStackTrace();
		} catch (OutOfMemoryError oome) {

			oome.printStackTrace();
		}
		return decodedFile;
	}

	/*
	 * Check if the ImageView still points to the same task. Returns true if ImageView doesn't have 
	 * the same data
	 */
	public static boolean cancelPotentialWork(String data,
			ImageView imageView) {
		final LocalAssetsBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null && data != null) {
			// data is only set once doInBackground runs, so a task that has not started yet never
			// matches and gets cancelled and replaced.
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
	private static LocalAssetsBitmapWorkerTask getBitmapWorkerTask(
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
	public static void loadIcon(Context context, String resdata, ImageView imageview) {

		// No placeholder image: the view stays blank until the asset is decoded.
		final Bitmap mPlaceHolderBitmap = null;		

		// Only reached when no task for the same asset is pending; a task for a different asset
		// has already been cancelled by this call.
		if (cancelPotentialWork(resdata, imageview)  && context != null) {
			final LocalAssetsBitmapWorkerTask task = new LocalAssetsBitmapWorkerTask(imageview);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context
					.getResources(), mPlaceHolderBitmap, task);
			imageview.setImageDrawable(asyncDrawable);
			task.execute(resdata);
		}

	}

	
	/*
	 * Drawable that holds a WeakReference to the
	 * LocalAssetsBitmapWorkerTask loading into the ImageView
	 */
	
	public static class AsyncDrawable extends BitmapDrawable {

		private final WeakReference<LocalAssetsBitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				LocalAssetsBitmapWorkerTask bitmapWorkerTask) {

			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<LocalAssetsBitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public LocalAssetsBitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	
}
