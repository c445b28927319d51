/*
 * Loads a large image for a SimpleLoaderImageView off the UI thread and shows the loader's
 * progress bar meanwhile. loadIcon builds a task, installs an AsyncDrawable that holds it weakly
 * as the view's drawable, and executes it with the url. doInBackground tries bundled assets when
 * preferences enable them, then the SD card, then the network. onPostExecute shows the bitmap
 * cropped to fill the view, or the nofoto fallback, but only while this task is still the view's
 * newest one. It then hides the progress bar, saves a successful result to the SD card and clears
 * the task's references.
 */
package com.galtetia.adapters.efficientloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.blundell.tut.SimpleLoaderImageView;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;

import java.lang.ref.WeakReference;

public class NetworkBitmapWorkerTask2 extends AsyncTask<String, Void, Bitmap> {
    /**
     * Not final because deallocData nulls it after completion; get() may also return null if the
     * view was collected.
     */
    private WeakReference<ImageView> imageViewReference;
    private String data;
    private Context context;
    private Preferences prefs;
    /**
     * Taken from preferences once at construction and used for both the SD lookup and the network
     * fetch.
     */
    private boolean encryption;
    private String localName;
    private int screenWidth;
    private int screenHeight;
    private SimpleLoaderImageView loader;
   
    
    /**
     * loader must be non-null, because the view, the context and the preferences are all taken
     * from it.
     */
    public NetworkBitmapWorkerTask2(String localName, int screenWidth, int screenHeight, SimpleLoaderImageView loader) {
        this.data = null;
        this.imageViewReference = new WeakReference<ImageView>(loader.getImageView());
        this.localName = localName;
        this.context = loader.getContext();
        this.prefs = Preferences.getInstance(context);
        this.encryption = prefs.isEncriptationEnabled();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.loader = loader;
    }
    
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        if(loader.getProgressBar() != null){
            loader.getProgressBar().setVisibility(View.VISIBLE);
        }
    }
    
    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
        this.data = params[0];
        // The screen size is passed on as the target decode size.
        return (this.data != null) ? decodeSampledBitmapFromNetwork(context, this.data, screenWidth, screenHeight) : null;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task's bitmap is discarded, so it can only lead to the nofoto branch below.
        if (isCancelled()) {bitmap = null;}
        if (imageViewReference != null) {
            final ImageView imageView = imageViewReference.get();
            final NetworkBitmapWorkerTask2 bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // Only the view's current task may set a successful bitmap. The nofoto branch runs for
            // any null result, including a cancelled one, but only while this task is still
            // current.
            if (this == bitmapWorkerTask && imageView != null && bitmap != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
                // CENTER_CROP fills the whole view and crops whatever overflows. The nofoto
                // fallback below uses CENTER_INSIDE instead.
                imageView.setScaleType(ScaleType.CENTER_CROP);
                if(context != null && localName != null){
                    if(loader != null){
                        // The loader keeps its own drawable wrapping the same bitmap, separate
                        // from the view.
                        loader.setmBitmapDrawable(new BitmapDrawable(context.getResources() ,bitmap));
                    }
                    //Create a new animation
                    Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                    imageView.startAnimation(anim);
                    // Every successful load with a name, including asset and SD-card hits, goes
                    // through storeImageOnSDCard, which decides whether to write.
                    storeImageOnSDCard(bitmap, AssetsUtils.getSDPath(context) + localName, localName, Utils.getExtension(localName));
                }
            }else if(this == bitmapWorkerTask && bitmap == null && imageView != null){
                imageView.setVisibility(View.VISIBLE);
                // Covers cancellation, a missing source and an OutOfMemoryError, all of which
                // leave bitmap null.
                imageView.setImageResource(R.drawable.nofoto);
                imageView.setScaleType(ScaleType.CENTER_INSIDE);
            }
        }
        // Unlike the branches above, this runs whether or not this task is still the view's
        // current one. It must come before deallocData, which nulls loader.
        if(loader.getProgressBar() != null){
            loader.getProgressBar().setVisibility(View.GONE);
        }
        deallocData();
    }
    
    /**
     * Decode large bitmap from bundled assets, the SD card or the network
     */
    public Bitmap decodeSampledBitmapFromNetwork(Context context, String url, int reqWidth, int reqHeight) {
        Bitmap b = null;
        // Returns null when context, url or localName is null, when no source yields a bitmap and
        // prefs.getStatus() is false, or after an OutOfMemoryError.
        if(context != null && url != null){
            try{
                if(localName == null){
                    return b;
                }
                BitmapDrawable bDraw = null;
                // Any non-zero bundle setting tries assets first. An asset miss then falls through
                // to the SD card rather than ending the lookup.
                if(prefs.getBundleImagesConfig() != 0){
                    bDraw = AssetsUtils.getNetworkBitmapInAssets(context, localName, reqWidth, reqHeight);
                    if(bDraw != null){
                        b = bDraw.getBitmap();
                        return b;
                    }
                }
                bDraw = AssetsUtils.getEncryptedImageInSD(context, localName, encryption, reqWidth, reqHeight);
                if(bDraw != null){
                    b = bDraw.getBitmap();
                    return b;
                }else{
                    if(prefs.getStatus()){
                        b = AssetsUtils.getEncryptedNetworkBitmapInSD(context, url, encryption, reqWidth, reqHeight);
                        return b;
                    }
                }
            }catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // Reached only when no bitmap was returned above.
            this.data = null;
        }
        return b;
    }
    
    /**
     * Returns null for a null view, for any drawable that is not this class's AsyncDrawable, or
     * when the task has already been collected.
     */
    private static NetworkBitmapWorkerTask2 getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
    
    /**
     * Same steps as the overload below. No check is made for a task already in progress, so each
     * call replaces the view's drawable, and any older task stops being current.
     */
    public static void loadIcon(Context context, String url, String localName, int screenWidth, int screenHeight, MemoryLruCache memCache, SimpleLoaderImageView loader){
        Bitmap mPlaceHolderBitmap = null;
        if (loader.getImageView() != null && context != null) {
            NetworkBitmapWorkerTask2 task = new NetworkBitmapWorkerTask2(localName, screenWidth, screenHeight, loader);
            // The placeholder bitmap is null, and the drawable must be on the view before execute
            // so that onPostExecute recognises this task as current.
            AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mPlaceHolderBitmap, task);
            loader.getImageView().setImageDrawable(asyncDrawable);
            task.execute(url);
        }
    }
    
    public static void loadIcon(Context context, String url, String localName, int screenWidth, int screenHeight, SimpleLoaderImageView loader){
        Bitmap mPlaceHolderBitmap = null;
        if (loader.getImageView() != null && context != null) {
            NetworkBitmapWorkerTask2 task = new NetworkBitmapWorkerTask2(localName, screenWidth, screenHeight, loader);
            AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mPlaceHolderBitmap, task);
            loader.getImageView().setImageDrawable(asyncDrawable);
            task.execute(url);
        }
    }
    
    /**
     * Asynchronous Drawable
     */
    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so the view's drawable does not keep a finished task alive after its result is
         * delivered.
         */
        private final WeakReference<NetworkBitmapWorkerTask2> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, NetworkBitmapWorkerTask2 bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<NetworkBitmapWorkerTask2>(bitmapWorkerTask);
        }

        public NetworkBitmapWorkerTask2 getBitmapWorkerTask() {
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
            AssetsUtils.saveFile(context, 60, Preferences.getInstance(context)
                    ,image, fullName, name, mimeType, false);
        }
    }
    
    /**
     * Drops the view, loader, context and preferences references once the result is delivered, so
     * anything still holding the finished task does not keep them reachable.
     */
    private void deallocData(){
        imageViewReference = null;
        context = null;
        data = null;
        localName = null;
        prefs = null;
        loader = null;
    }
}
