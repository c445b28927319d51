/*
 * Loads a large image for a LoaderImageView off the UI thread and shows the loader's progress bar
 * meanwhile. loadIcon builds a task, installs an AsyncDrawable that holds it weakly as the view's
 * drawable, and executes it with the url. doInBackground tries bundled assets when preferences
 * enable them, then the SD card, then the network. onPostExecute checks through the view's
 * drawable that this task is still the view's newest one, then shows the bitmap or the nofoto
 * fallback. It saves a successful result to the SD card and finally clears the task's references.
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

import com.blundell.tut.LoaderImageView;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;

import java.lang.ref.WeakReference;

public class NetworkBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Not final because deallocData nulls it after completion; get() may also return null if the
     * view was collected.
     */
    private WeakReference<ImageView> imageViewReference;
    private String data;
    private Context context;
    private Preferences prefs;
    /**
     * Read once at construction, so a later change in preferences does not affect a task already
     * created.
     */
    private boolean encryption;
    private String localName;
    private int screenWidth;
    private int screenHeight;
    private LoaderImageView loader;
   
    
    /**
     * loader must be non-null, because the view, the context and the preferences are all taken
     * from it.
     */
    public NetworkBitmapWorkerTask(String localName, int screenWidth, int screenHeight, LoaderImageView loader) {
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
        if (isCancelled()) {bitmap = null;}
        // False when the view is gone or now holds another task's drawable, so a stale task never
        // hides a progress bar that a newer task is using.
        final boolean isCurrent = imageViewReference != null && this == getBitmapWorkerTask(imageViewReference.get());
        if (imageViewReference != null) {
            final ImageView imageView = imageViewReference.get();
            final NetworkBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // Only the view's current task may set a successful bitmap. The nofoto branch below
            // runs for any null result of the current task, including a cancelled one.
            if (this == bitmapWorkerTask && imageView != null && bitmap != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmap);
                // CENTER_INSIDE keeps the whole image visible at its aspect ratio and scales it
                // down only when it is larger than the view.
                imageView.setScaleType(ScaleType.CENTER_INSIDE);
                if(context != null && localName != null){
                    if(loader != null){
                        // The loader keeps its own drawable wrapping the same bitmap, separate
                        // from the view.
                        loader.setmBitmapDrawable(new BitmapDrawable(context.getResources() ,bitmap));
                    }
                    //Create a new animation
                    Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                    imageView.startAnimation(anim);
                    // Every successful load with a name goes through storeImageOnSDCard, including
                    // results read from assets or from the SD card; that method decides whether to
                    // write.
                    storeImageOnSDCard(bitmap, AssetsUtils.getSDPath(context) + localName, localName, Utils.getExtension(localName));
                }
            }else if(this == bitmapWorkerTask && bitmap == null && imageView != null){
                imageView.setVisibility(View.VISIBLE);
                // A null result from the current task shows the nofoto resource. This covers
                // cancellation, a missing source and an OutOfMemoryError.
                imageView.setImageResource(R.drawable.nofoto);
                imageView.setScaleType(ScaleType.CENTER_INSIDE);
            }
        }
        // The progress bar is hidden on every outcome of the view's current task. This must stay
        // before deallocData, which nulls loader.
        if(isCurrent && loader.getProgressBar() != null){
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
                        // The url is used as given, with the same encryption flag as the SD lookup
                        // above.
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
    private static NetworkBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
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
    public static void loadIcon(Context context, String url, String localName, int screenWidth, int screenHeight, MemoryLruCache memCache, LoaderImageView loader){
        Bitmap mPlaceHolderBitmap = null;
        if (loader.getImageView() != null && context != null) {
            NetworkBitmapWorkerTask task = new NetworkBitmapWorkerTask(localName, screenWidth, screenHeight, loader);
            // The drawable must be on the view before execute so that onPostExecute can recognise
            // this task as current.
            AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), mPlaceHolderBitmap, task);
            loader.getImageView().setImageDrawable(asyncDrawable);
            task.execute(url);
        }
    }
    
    public static void loadIcon(Context context, String url, String localName, int screenWidth, int screenHeight, LoaderImageView loader){
        Bitmap mPlaceHolderBitmap = null;
        if (loader.getImageView() != null && context != null) {
            NetworkBitmapWorkerTask task = new NetworkBitmapWorkerTask(localName, screenWidth, screenHeight, loader);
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
        private final WeakReference<NetworkBitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, NetworkBitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<NetworkBitmapWorkerTask>(bitmapWorkerTask);
        }

        public NetworkBitmapWorkerTask getBitmapWorkerTask() {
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
