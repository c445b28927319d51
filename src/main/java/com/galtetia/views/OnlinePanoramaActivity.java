/*
 * Shows a six-face cube panorama for one attraction, taking the image paths from the launching
 * intent. onCreate reads the attraction id and the path array. Once the GL context exists,
 * onGLContextCreated inflates the ad overlay and sets up touch-only camera control. It then checks
 * in the database that the attraction has exactly six panorama sides and adds one texture per
 * face. onDestroy removes the textures and releases the list and ad references before the platform
 * teardown runs.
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

public class OnlinePanoramaActivity extends PLView{
	
	/**
	 * Relative image paths from the "sides" intent extra, appended to root. Entry i supplies the
	 * texture for sides[i], so at least six entries are needed.
	 */
	private String[] sideUrls;
	private aGuideDatabase bd;	
	private int idAtt;
	private Preferences prefs;
	private AdView adView;
	private LinearLayout adContainer;
	private ABSAdManagerListener adListener;
	private String root;
	private PanoramaList panoramaList;
	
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
		// The launching intent must carry "idAtt" and "sides"; both are read only here.
		Bundle bundle = this.getIntent().getExtras();
		idAtt = bundle.getInt("idAtt");			
		sideUrls = bundle.getStringArray("sides");		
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
		// The ad view is created even when ads are off, with the flag passed along. The resume
		// step, which takes the current location, runs only when ads show.
		adView = AdManager.onCreateAd(this, showAds, adContainer, adListener, prefs.getADMOBKey());
		if(showAds)adView = AdManager.onResumeAd(this, showAds, adContainer, adView, adListener,ARLocationManager.getInstance(this).getLocation(), prefs.getADMOBKey());			
		// Any exception or error from here on is logged and swallowed, and faces added before it
		// stay in place.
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
			// The database list only decides whether loading happens. The texture paths come from
			// sideUrls, not from the list.
			boolean panoramasLoaded = loadPanoramaSides(idAtt);			
			if(panoramasLoaded){				
				setType(PLViewType.PLViewTypeCubeFaces);
				if(sides != null){					
					for(int i=0;i<sides.length;i++){						
						// The flag is fixed to false here. A null result falls back to the bundled
						// nofoto drawable, so each face still gets a texture.
						Bitmap  b = AssetsUtils.getEncryptedBitmapInSD(this, root+sideUrls[i], false);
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
		} 
		catch (Throwable ex) {
			Log.e("HelloPanorama::onGLContextCreated", "Error:" + ex.getMessage());
		}
	}

	/**
	 * Returns true only for exactly six sides; for example, five rows yield false and no faces are
	 * drawn. The list stays in panoramaList so cleanup can clear it.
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
	 * preference, list, path and ad references.
	 */
	private void cleanPanoramaActivity() {		
		bd = null;
		prefs = null;
		if(panoramaList != null) panoramaList.cleanList();
		panoramaList = null;
		sideUrls = null;
		if(adView != null)adView.destroy();
		adView = null;
		if(adListener != null){
			adListener.clearAdListener();
			adListener = null;
		}

		adContainer = null;
	}	
}
