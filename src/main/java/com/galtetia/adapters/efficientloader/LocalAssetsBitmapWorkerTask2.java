/*
 * Loads a small icon into an ImageView off the UI thread. When bundlePrep is set it reads only
 * from bundled assets; otherwise it reads from the SD card and then the network. loadIcon first
 * asks cancelPotentialWork whether a task already running for the same view covers the same name.
 * It then builds a task, puts an AsyncDrawable that holds the task weakly into the view, and
 * executes it with localName. When the task completes, the view's drawable tells it whether it is
 * still the view's newest task. A network-loaded result is also saved to the SD card.
 */
package com.galtetia.adapters.efficientloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galtetia.base64Encoder.Base64Coder;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;

import java.lang.ref.WeakReference;

public class LocalAssetsBitmapWorkerTask2 extends AsyncTask<String, Void, Bitmap> {
    /**
     * Held weakly so a pending task does not keep a recycled or destroyed view alive; get() may
     * return null by the time the task completes.
     */
    private final WeakReference<ImageView> imageViewReference;
    /**
     * The name this task works on. doInBackground sets it on the worker thread and
     * cancelPotentialWork reads it. It stays null until the task starts and is reset to null when
     * decoding finds nothing.
     */
    private String data = null;
    private final Context context; 
    private Preferences prefs; 
    private String localName;
    private String url;
    /**
     * Set only when the image came from the network, so onPostExecute writes only those results to
     * the SD card.
     */
    private boolean needToBeDownloaded;
    boolean bundlePrep;
    private Base64Coder b64;
    
    
    public LocalAssetsBitmapWorkerTask2(ImageView imageView, String localName, String url, boolean bundlePrep) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        context = imageView.getContext();
        this.localName = localName;
        this.url = url;
        prefs = Preferences.getInstance(context);
        this.bundlePrep = bundlePrep;
        this.needToBeDownloaded = false;
        b64 = new Base64Coder();
    }

    
    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
        this.data = params[0];
        // A fixed 176 by 176 target size is passed on, and the recorded name lets
        // cancelPotentialWork compare later requests against this task.
        return (this.data != null) ? decodeSampledBitmapFromResource(context, this.data, 176, 176) : null;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task's result is discarded so it never reaches a view that may have been
        // reused for another item.
        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final LocalAssetsBitmapWorkerTask2 bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // Only the task still referenced by the view's AsyncDrawable may set the image. Once
            // setImageBitmap runs, the view no longer holds that drawable, so later lookups on
            // this view find no task.
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
                if(context != null){
                    //Create a new animation
                    Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                    imageView.startAnimation(anim);
                    // Asset and SD-card hits are not saved again, because needToBeDownloaded stays
                    // false for them.
                    if(localName != null && needToBeDownloaded){
                        storeImageOnSDCard(bitmap, AssetsUtils.getSDPath(context) + localName, localName, Utils.getExtension(localName));
                    }
                }
            }
        }
        // The coder is only used while decoding, so it is released once the result is delivered.
        b64 = null;
    }
    
    /**
     * Decode bitmap from the bundled assets, the SD card or the network (Base64-encoded url)
     */
    public Bitmap decodeSampledBitmapFromResource(Context context, String resId, int reqWidth, int reqHeight) {
        // Returns null in four cases: url or localName is null; bundlePrep is set and the asset is
        // missing, since the SD card and network are never tried then; the SD copy is missing and
        // prefs.getStatus() is false; or an OutOfMemoryError is thrown.
        Bitmap b = null;
        if(context != null){
            try{
                if(url == null || localName == null){
                    return b;
                }
                BitmapDrawable bDraw = null;
                if(bundlePrep){
                    bDraw = AssetsUtils.getNetworkBitmapInAssets(context, localName, reqWidth, reqHeight);
                    
                    if(bDraw != null){
                        b = bDraw.getBitmap();
                        return b;
                    }
                }else{
                    bDraw = AssetsUtils.getEncryptedImageInSD(context, localName, false, reqWidth, reqHeight);
                    if(bDraw != null){
                        b = bDraw.getBitmap();
                        return b;
                    }else{
                        if(prefs.getStatus()){
                            if(url != null){
                                // The url field is replaced by its Base64-decoded form before the
                                // network fetch. AsyncTask runs a task only once, so the decode
                                // happens once per task.
                                url = b64.decodeString(url);
                                b = AssetsUtils.getEncryptedNetworkBitmapInSD(context, url, false, reqWidth, reqHeight);
                                needToBeDownloaded = true;
                            }
                            return b;
                        }
                    }
                }
            }catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // Reached only when nothing was returned above. With data cleared, cancelPotentialWork
            // treats this task as matching no name.
            this.data = null;
        }
        return b;
    }
    
    
    /**
     * Returns true if the current download has been canceled or if there was no resource in this task.
     * This is static to allow a task from the ListView's recycle pool to be cancelled.
     */
    public static boolean cancelPotentialWork(String resId, ImageView imageView) {
        // Compares names case-insensitively. A task that has not started yet still has data null,
        // so any non-null resId cancels it. When the view already shows a finished bitmap, no task
        // is found and true is returned, so the icon is loaded again.
        final LocalAssetsBitmapWorkerTask2 bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null && resId != null) {
            final String bitmapData = bitmapWorkerTask.data;
            if (!resId.equalsIgnoreCase(bitmapData)) {
                bitmapWorkerTask.cancel(true);
                return true;
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, no resource given, or an existing task was
        // cancelled.
        return true;
    }
    
    /**
     * Finds the view's current task through its AsyncDrawable. Returns null for a null view, for
     * any other kind of drawable, or when the task has already been collected.
     */
    private static LocalAssetsBitmapWorkerTask2 getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
    
    public static void loadIcon(Context context, String localName, ImageView imageView, String url, boolean bundlePrep){
        Bitmap mPlaceHolderBitmap = null;
        // Nothing starts when a task for the same name is still in progress or when context is
        // null.
        if (cancelPotentialWork(localName, imageView) && context != null) {
            LocalAssetsBitmapWorkerTask2 task = new LocalAssetsBitmapWorkerTask2(imageView, localName, url, bundlePrep);
            // The placeholder bitmap is null, so the view shows nothing until the result arrives.
            // The drawable must be set before execute so that onPostExecute finds this task as
            // current.
            AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mPlaceHolderBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(localName);
        }
    }
    
   
    /**
     * Asynchronous Drawable
     */
    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so the view's drawable does not keep a finished task alive; the task in turn holds
         * the view only weakly.
         */
        private final WeakReference<LocalAssetsBitmapWorkerTask2> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, LocalAssetsBitmapWorkerTask2 bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<LocalAssetsBitmapWorkerTask2>(bitmapWorkerTask);
        }

        public LocalAssetsBitmapWorkerTask2 getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
    
    /**
     * Store image on SD card
     * @param image
     * @param fullName values '/email_ico.jpg'
     * @param name values email_ico.jpg
     * @param mimeType values jpg
     */
    private void storeImageOnSDCard(Bitmap image, String fullName, String name, String mimeType){ 
		// Skips the write when isSDCardEnabled() is false or when existsImageInSD reports the name
		// as already present.
		if(AssetsUtils.isSDCardEnabled() && !AssetsUtils.existsImageInSD(context, name)){
		    AssetsUtils.saveFile(context, 60, Preferences.getInstance(context),image, 
					fullName, name, mimeType, false);
		}
    }
    
    
}
