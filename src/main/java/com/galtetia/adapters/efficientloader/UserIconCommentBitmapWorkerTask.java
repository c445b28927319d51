/*
 * Loads a user profile icon into an ImageView off the UI thread, reusing bitmaps from a shared
 * MemoryLruCache. loadIcon puts a placeholder AsyncDrawable on the view that holds a weak
 * reference to a new task, then runs the task. doInBackground returns the cached bitmap for the
 * url, or, on a miss when prefs.getStatus() is true, fetches it through the Facebook or Twitter
 * helper in Utils and caches it. onPostExecute sets the bitmap only if the view's drawable still
 * points to this task, so a reused view never shows an icon from an earlier request. Afterwards
 * the progress bar is hidden and every field is cleared.
 */
package com.galtetia.adapters.efficientloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;

import java.lang.ref.WeakReference;

public class UserIconCommentBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Weak, so a pending task does not keep a discarded view alive.
	 */
	private WeakReference<ImageView> imageViewReference;
	/**
	 * Null until doInBackground copies the first execute argument into it; cancelPotentialWork
	 * compares against it, and it is cleared on OutOfMemoryError and after completion.
	 */
	private String data = null;
	private ProgressBar pBar;

	private Context context;
	private String url;
	private boolean isFbIcon;
	private Preferences prefs;
	private MemoryLruCache memCache;
	
	public UserIconCommentBitmapWorkerTask(ImageView imageView, ProgressBar pBar, String url, boolean isFbIcon, MemoryLruCache memCache){
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.pBar = pBar;
		// Taken from the view, so imageView must not be null here.
		this.context = imageView.getContext();
		this.url = url;
		this.isFbIcon = isFbIcon;
		this.prefs = Preferences.getInstance(this.context);
		this.memCache = memCache;
		
	}
	
	// Decode image in background.
	@Override
	protected Bitmap doInBackground(String... params) {
		data = params[0];

		// With no argument passed to execute the result is null; otherwise the bitmap comes from
		// the cache-or-fetch lookup below.
		return data != null ? decodeSampledBitmapFromResource(context, data, (int) (176), (int) (176)) : null;
	}
	
	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task discards its result but still falls through to hide the progress bar
		// and release its references.
		if (isCancelled()) {
			bitmap = null;
		}

		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			final UserIconCommentBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			// Identity check: if loadIcon has since put another task's drawable on this view, this
			// result is dropped.
			if (this == bitmapWorkerTask && imageView != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setAdjustViewBounds(true);
				
				if(context != null){
					imageView.startAnimation(AnimationUtils.loadAnimation(context,android.R.anim.fade_in));
				}
			}
		}
		
		stopProgressBar(pBar);
		// Runs last, after the view, context and progress bar are no longer needed.
		deallocData();
	}
	
	public Bitmap decodeSampledBitmapFromResource(Context context, String resId, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		
		try{
			if(context != null && url != null){
				// The url is the cache key, and the same url is used in addBitmapToCache, so a
				// later request for it hits the cache.
				final String imageKey = String.valueOf(url);
		
				Bitmap b = memCache.getBitmapFromCache(imageKey);
				
				// The network is reached only on a cache miss with prefs.getStatus() true;
				// otherwise b stays null and the placeholder remains.
				if (b == null && prefs.getStatus()) {
					if(isFbIcon){
						b = Utils.getFacebookUserProfileImage(url);
					}else{
						b = Utils.getTwitterUserProfileImage(url);
					}
					
					if(b != null){
						memCache.addBitmapToCache(url, b);
					}
				}	
				
				bitmap = b;
			}
		}catch(OutOfMemoryError oome){
			oome.printStackTrace();
			data = null;
		}

		return bitmap;
	}
	

	// Attaches the BitmapWorkerTask to a Drawable that will be used for the ImageView
	public static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<UserIconCommentBitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, UserIconCommentBitmapWorkerTask bitmapWorkertask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<UserIconCommentBitmapWorkerTask>(bitmapWorkertask);
		}

		public UserIconCommentBitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
	
	// Cancels a pending task if a new task was requested for its ImageView
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
		final UserIconCommentBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null && data != null) {
			final String bitmapData = bitmapWorkerTask.data;
			// Cancel previous task if data is different
			if (!data.equalsIgnoreCase(bitmapData)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task or cancelled.
		return true;
	}
	
	// Retrieve BitmapWorkerTask associated with ImageView.
	private static UserIconCommentBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// Only an AsyncDrawable carries a task; any other drawable, or none, gives null.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}
	
	private void stopProgressBar(ProgressBar pBar){
		if(pBar != null){
			pBar.setVisibility(View.GONE);
		}
	}
	
	public static void loadIcon(Context context, ImageView imageView, final ProgressBar pBar, String url, boolean isFb, MemoryLruCache memCache){		
		Bitmap mPlaceHolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.usericon);

		// Example: if the view already has a task whose data equals url ignoring case, this
		// returns false and no second task starts.
		if (cancelPotentialWork(url, imageView) && context != null) {
			UserIconCommentBitmapWorkerTask task = new UserIconCommentBitmapWorkerTask(imageView, pBar, url, isFb, memCache);
			AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mPlaceHolderBitmap, task);
			// The drawable must be set before execute so that the identity check in onPostExecute
			// finds this task.
			imageView.setImageDrawable(asyncDrawable);
			task.execute(url);
		}
	}
	
	private void deallocData(){
		if(imageViewReference != null){
			imageViewReference = null;
		}
		
		if(context != null){
			context = null;
		}
		
		if(data != null){
			data = null;
		}
		
		if(url != null){
			url = null;
		}
		
		if(prefs != null){
			prefs = null;
		}
		
		if(pBar != null){
			pBar = null;
		}
		
		if(memCache != null){
			memCache = null;
		}
		
	}


}
