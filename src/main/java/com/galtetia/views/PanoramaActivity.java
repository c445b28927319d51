/*
 * Shows a six-face cube panorama for one attraction, taking its image paths from the database.
 * onCreate reads the attraction id and the encryption preference. onGLContextCreated then inflates
 * the ad overlay, sets up touch-only camera control and loads the attraction's side list. If the
 * list has exactly six entries, it picks each face's image source from the bundle-images
 * preference and adds one texture per face. onDestroy removes the textures and releases the list
 * and ad references before the platform teardown runs.
 */
package com.galtetia.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.panoramagl.PLTexture;
import com.android.panoramagl.PLView;
import com.android.panoramagl.enumeration.PLViewType;
import com.android.panoramagl.structs.PLRange;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.PanoramaItem;
import com.galtetia.model.PanoramaList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;

import javax.microedition.khronos.opengles.GL10;

public class PanoramaActivity extends PLView {
	
	private aGuideDatabase bd;
	/**
	 * Filled by loadPanoramaSides and looked up by side key for every face path, so it must be
	 * loaded before the texture loop runs.
	 */
	private PanoramaList panoramaList;
	private int idAtt;	
	private Preferences prefs;
	/**
	 * Read once in onCreate, so a preference change while the activity is alive is not picked up.
	 */
	private boolean encriptationEnabled;
	private AdView adView;
	private LinearLayout adContainer;
	private ABSAdManagerListener adListener;
	private String root;
	
	/**
	 * Face keys in the order textures are added: front, back, left, right, top, bottom.
	 */
	public static final String[] sides = {		
		PanoramaItem.PANORAMA_FRONT,
		PanoramaItem.PANORAMA_BACK,
		PanoramaItem.PANORAMA_LEFT,
		PanoramaItem.PANORAMA_RIGHT,
		PanoramaItem.PANORAMA_TOP,
		PanoramaItem.PANORAMA_BOTTOM
		};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		prefs = Preferences.getInstance(this);
		this.encriptationEnabled = prefs.isEncriptationEnabled();
		Bundle bundle = this.getIntent().getExtras();
		this.idAtt = bundle.getInt("idAtt");
		root = AssetsUtils.getSDPath(this);
	}	
	
	@Override
	protected void onGLContextCreated(GL10 gl) {
		super.onGLContextCreated(gl);
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.inflate_publicidad , null);
		this.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Ads are shown only when both preference flags are true.
		boolean showAds = (prefs.getStatus() && prefs.getADSEnabled()) ? true : false; 
		
		adListener = new ABSAdManagerListener(null);
		adContainer = (LinearLayout) view.findViewById(R.id.adView_linear);
		adContainer = AdManager.enableLinearAd(this, showAds, adContainer, R.id.adView_linear);
		// The ad view is created even when ads are off. The resume step, which takes the current
		// location, runs only when ads show.
		adView = AdManager.onCreateAd(this, showAds, adContainer, adListener, prefs.getADMOBKey());
		if(showAds)adView = AdManager.onResumeAd(this, showAds, adContainer, adView, adListener,ARLocationManager.getInstance(this).getLocation(), prefs.getADMOBKey());			
		// Any exception or error during setup or image loading is logged and swallowed, and faces
		// added before it stay in place.
		try {
			// Sensor input is switched off, so the view moves only by touch scrolling with
			// inertia.
			setDeviceOrientationEnabled(false);
			setAccelerometerEnabled(false);
			setAccelerometerLeftRightEnabled(false);
			setAccelerometerUpDownEnabled(false);
			setScrollingEnabled(true);
			setInertiaEnabled(true);			
			getCamera().setFovRange(PLRange.PLRangeMake(0.0f, 1.0f));
			getCamera().setReverseRotation(true);
			getCamera().setRotateSensitivity(50);
			boolean panoramasLoaded = loadPanoramaSides(this.idAtt);
			if(panoramasLoaded){				
				setType(PLViewType.PLViewTypeCubeFaces);
				if(sides != null){					
					for(int i=0;i<sides.length;i++){
						Bitmap  b;
						// The bundle-images preference picks the image source. 0 reads from the SD
						// root with the encryption flag, 1 reads from assets and 2 mixes the two.
						// Any other value behaves like 0. The preference is read again at each
						// branch test.
						if(prefs.getBundleImagesConfig()==0){
							b= AssetsUtils.getEncryptedBitmapInSD(this, root+panoramaList.getPanoramaItemFromSide(sides[i]).getPath(), encriptationEnabled);
						}
						else if(prefs.getBundleImagesConfig()==1){
							b = AssetsUtils.getBitmapFromAssets(this,panoramaList.getPanoramaItemFromSide(sides[i]).getPath());
						}
						else if(prefs.getBundleImagesConfig()==2){
							//La imagen del frontal es la que está en assets mientras que las demás están en la SD
							if(i==0){
								// In mode 2 only the front face (i equal to 0) comes from assets;
								// for example, i = 3 (right) takes the SD branch below.
								b = AssetsUtils.getBitmapFromAssets(this,panoramaList.getPanoramaItemFromSide(sides[i]).getPath());
							}
							else{
								b= AssetsUtils.getEncryptedBitmapInSD(this, root+panoramaList.getPanoramaItemFromSide(sides[i]).getPath(), encriptationEnabled);
							}
						}
						else{
							// Fallback for unknown configuration values, matching mode 0.
							b= AssetsUtils.getEncryptedBitmapInSD(this, root+panoramaList.getPanoramaItemFromSide(sides[i]).getPath(), encriptationEnabled);
						}
						// A null result is replaced by the bundled nofoto drawable, so each face
						// still gets a texture.
						if(b == null) {
							b = BitmapFactory.decodeResource(this.getResources(), R.drawable.nofoto);
						}
						addTextureAndRelease(PLTexture.textureWithImage(b));					
						// The bitmap is recycled once the texture has been built from it. The null
						// check covers a failed resource decode.
						if(b != null) b.recycle();	
					}					
				}				
			}			
		} catch (Throwable ex) {
			Log.e("HelloPanorama::onGLContextCreated", "Error:" + ex.getMessage());
		}
	}

	/**
	 * Returns true only for exactly six sides; for example, seven rows yield false and no faces
	 * are drawn.
	 */
	private boolean loadPanoramaSides(int idAtt2) {
		bd = aGuideDatabase.getInstance(this);
		panoramaList = bd.getPanoramaSidesFromAttraction(idAtt2);		
		if (panoramaList.getCount() == 6)return true;		
		return false;
	}	
	
	
	@Override
	public void onDestroy() {
		// Textures are removed first, then the fields are cleared, and the platform teardown runs
		// last.
		removeAllTextures();
		cleanPanoramaActivity();
		super.onDestroy();
	}	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();		
	}
	
	/**
	 * Destroys the ad view, clears the listener and the side list, and nulls the database,
	 * preference, list and ad references.
	 */
	private void cleanPanoramaActivity() {
		bd = null;
		prefs = null;
		if(panoramaList != null) panoramaList.cleanList();
		panoramaList = null;
		if(adView != null)adView.destroy();
		adView = null;
		if(adListener != null){
			adListener.clearAdListener();
			adListener = null;
		}		
		adContainer = null;		
	}	
}
