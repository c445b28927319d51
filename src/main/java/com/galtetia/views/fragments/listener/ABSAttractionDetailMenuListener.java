/*
 * Handles taps on an attraction's detail menu by turning the tapped view's id into a map,
 * indoor-map, gallery or panorama activity, or into a comments fragment swapped into the host
 * activity. The constructor loads the attraction's item and extra info once, in the default
 * language, and the menu branches read those fields. Before opening a panorama, each of its six
 * sides is made available on the SD card, with missing ones downloaded on background threads, and
 * a Handler counts the arrivals before starting the panorama activity for a result. After
 * cleanABSAttractionDetailMenuListener, onItemClick does nothing because context is null.
 */
package com.galtetia.views.fragments.listener;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionInfo;
import com.galtetia.model.AttractionItem;
import com.galtetia.model.MapList;
import com.galtetia.model.PanoramaItem;
import com.galtetia.model.PanoramaList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.BundleParams;
import com.galtetia.utils.Utils;
import com.galtetia.views.GoogleMapsActivity;
import com.galtetia.views.PanoramaActivity;
import com.galtetia.views.fragments.AttractionDetailFragmentActivity;
import com.galtetia.views.fragments.LocalIndoorMapsSherlockActivity;
import com.galtetia.views.fragments.PullToRefreshSwipeCommentsFragment;
import com.galtetia.views.fragments.SherlockSwipeGallery;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;

public class ABSAttractionDetailMenuListener implements AdapterView.OnItemClickListener {
	//----------------------------------------------------------------------------
	//								CONSTANTS ABSAttractionDetailMenuListener
	//----------------------------------------------------------------------------
	private static final int FINISH_PANO_HANDLER = 6;
	
	//----------------------------------------------------------------------------
	//							PRIVATE FIELDS ABSAttractionDetailMenuListener
	//----------------------------------------------------------------------------
	
	private Fragment newContent;
	/**
	 * Host activity; it starts every activity launched here and receives fragment switches, and it
	 * must be non-null for a tap to do anything.
	 */
	private FragmentActivity context;
	private aGuideDatabase bd;
	private Preferences prefs;
	private int idAttraction;
	/**
	 * Loaded once in the constructor when bd is non-null; the map, indoor-map, comments and
	 * gallery branches read its title, icon or category.
	 */
	private AttractionItem aItem;
	private AttractionInfo aInfo;
	/**
	 * True only when the extra info has an image list; the gallery option then opens, otherwise it
	 * does nothing.
	 */
	private boolean hayGaleria;
	
	//----------------------------------------------------------------------------
	//							CONSTRUCTOR ABSAttractionDetailMenuListener
	//----------------------------------------------------------------------------
	
	public ABSAttractionDetailMenuListener(FragmentActivity context, aGuideDatabase bd, Preferences prefs, int idAttraction) {
		// The item, the info and the gallery flag are loaded only when bd is non-null; later taps
		// rely on them.
		super();
		this.context = context;
		this.bd = bd;
		this.prefs = prefs;
		newContent = null;
		this.idAttraction = idAttraction;
		if(bd != null){
			aItem = bd.getAttractionDataFromNM(idAttraction, prefs.getDefaultLanguage());
			aInfo = bd.getMasInfoAttractionList(prefs.getDefaultLanguage(), idAttraction);
			hayGaleria = aInfo.getImagenes() != null;
		}
	}
	
	

	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		// loadActivity runs first because only it can set newContent, which decides whether a
		// fragment is swapped in.
		if(v != null && context != null){
			loadActivity(context, v);
			if(newContent != null){
				switchFragment(newContent);
			}
		}
	}

	
	//----------------------------------------------------------------------------
	//							PUBLIC METHODS ABSAttractionDetailMenuListener
	//----------------------------------------------------------------------------
	
	/**
	 * Method to load the activity parsing the view id which represents the activity we want to launch
	 * @param context
	 * @param v = the view working as identifier
	 */
	public void loadActivity(FragmentActivity context, View v){
		// Only the option just chosen may leave a fragment to switch to.
		newContent = null;
		if(v != null){
			// Id 1 opens the map in single mode with one marker for this attraction, zoomed to
			// level 17.
			if(v.getId() == 1){
				double[] coord = bd.getLocationAtraction(idAttraction);
				String[] foto = new String[1]; 
				foto[0] = aItem.getIcon();
				Bundle bTemp = new Bundle();
				bTemp.putIntArray("idsAttractions", new int[]{idAttraction});
				bTemp.putString("nombres", aItem.getTitulo());
				bTemp.putString("categorias", aItem.getCategoria());
				bTemp.putDoubleArray("coordenadas", coord);
				bTemp.putStringArray("fotos", foto);
				bTemp.putBoolean("singleMode", true);
				bTemp.putBoolean("muneco", false);
				bTemp.putInt("zoomLevel", 17);
				Intent intent = new Intent(context, GoogleMapsActivity.class);
				intent.putExtras(bTemp);
				context.startActivity(intent);
			} else if(v.getId() == BundleParams.ID_INDOOR_MAPS){
				// The indoor maps activity starts only when the database has maps for this
				// attraction; otherwise the tap is ignored.
				boolean b = bd.existsMapsFromAttraction(idAttraction);
				if(b){
					MapList ml = bd.getMapsFromAttraction(idAttraction);
					Bundle bTemp = new Bundle();
					bTemp.putStringArray("maps", ml.getMapItemPaths());
					bTemp.putIntArray("idsMapas", ml.getIDsMaps());
					bTemp.putString("titulo", aItem.getTitulo());
					Intent intent = new Intent(context, LocalIndoorMapsSherlockActivity.class);
					intent.putExtras(bTemp);
					context.startActivity(intent);
				}
			} else if(v.getId() == BundleParams.ID_COMMENTS){
				// The only branch that yields a fragment; onItemClick hands it to switchFragment.
				newContent = PullToRefreshSwipeCommentsFragment.newInstance(idAttraction, aItem.getTitulo());
			} else if(v.getId() == BundleParams.ID_PANORAMAS){
					loadPanoramaOnDemmand();
			} else if(v.getId() == BundleParams.ID_GALLERY){
				
				if(hayGaleria){
					// Creamos el Bundle de la Imagen
					Bundle bTemp = new Bundle();
					bTemp.putString("nombre", aItem.getTitulo());
					bTemp.putStringArray("name", aInfo.getImagenes().getImageItemPaths());
					// The gallery starts at the first image.
					bTemp.putInt("currentImage", 0);
				
					Intent mainIntent2 = new Intent(context, SherlockSwipeGallery.class);
					mainIntent2.putExtras(bTemp);
					context.startActivity(mainIntent2);
				}
			
			}
		}
	}
	
	/**
	 * Method to switch the content to the supplied fragment
	 * @param fragment
	 */
	private void switchFragment(Fragment fragment) {
		// Hosts of any other type do not switch content, so the comments fragment is then not
		// shown.
		if (context != null && context instanceof SlidingMenuFragmentActivity) {
			SlidingMenuFragmentActivity fca = (SlidingMenuFragmentActivity) context;
			fca.switchContent(fragment);
		} else if (context instanceof AttractionDetailFragmentActivity) {
			((AttractionDetailFragmentActivity) context).switchContent(fragment);
		}
	}
	
	private void loadPanoramaOnDemmand(){
		//CRITERIO: Descarga las texturas una por una
		//Creacion del Handler para finalizar las descargas cuando no quede ningun calculo a ejecutar
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(context.getResources().getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Slots 0 to 5 mark each side as ready and slot 6 (FINISH_PANO_HANDLER) means still
		// waiting; it starts true and becomes false on cancel, so the panorama opens only while
		// every slot is true.
		final boolean[] panoLoader = new boolean[7];
		panoLoader[FINISH_PANO_HANDLER] = true;
		// Handler() binds to the calling thread's looper, so panoLoader is read and written only
		// there, even though downloads finish on other threads.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:{
					if(panoLoader != null)
						panoLoader[0] = true;
					break;
				}
				case 1:{
					if(panoLoader != null)
						panoLoader[1] = true;
					break;
				}
				case 2:{
					if(panoLoader != null)
						panoLoader[2] = true;
					break;
				}
				case 3:{
					if(panoLoader != null)
						panoLoader[3] = true;
					break;
				}
				case 4:{
					if(panoLoader != null)
						panoLoader[4] = true;
					break;
				}
				case 5:{
					if(panoLoader != null)
						panoLoader[5] = true;
					break;
				}
				case 6:{
					if(panoLoader != null)
						panoLoader[6] = false;
					break;
				}
				}
				// Example: sides 0 and 2 are already on the SD card and the others download;
				// messages 0 and 2 leave slots 1, 3, 4 and 5 false, and only the last of those
				// four messages makes all seven slots true and opens the panorama.
				if(panoLoader != null && panoLoader[6]){
					boolean ok = true;
					for(int i = 0; i < panoLoader.length; i++){
						if(!panoLoader[i]){
							ok = false;
						}
					}
					if(ok){
						if(progressDialog != null){
							// Cancelling here also runs the cancel listener, which sends message 6
							// and clears the waiting slot, so later messages cannot open the
							// panorama a second time.
							progressDialog.cancel();
						}
						openPanoramaActivity();
					}
				}
			}
		};
		
		// When the user cancels, slot 6 becomes false, so downloads still running no longer open
		// the panorama.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(dialog != null){
					dialog.cancel();
					if(handler != null){
						handler.sendEmptyMessage(FINISH_PANO_HANDLER);
					}
				}
			}
		});
		progressDialog.show();
		
		PanoramaList pl = bd.getPanoramaSidesFromAttraction(idAttraction);
		final String root = AssetsUtils.getSDPath(context);
		// With any side count other than 6, no message is sent and the dialog stays until it is
		// cancelled.
		if(pl.getCount() == 6){
			for(int i = 0; i < PanoramaActivity.sides.length; i++){
				final int index = i;
				// Message what equals the side's index i, so side i fills panoLoader slot i.
				if(!AssetsUtils.existsImageInSD(context, pl.getPanoramaItemFromSide(PanoramaActivity.sides[i]).getPath())){
					// With the status preference off, a missing side is still marked ready without
					// being downloaded.
					if(prefs.getStatus()){
						final PanoramaItem pItem = pl.getPanoramaItemFromSide(PanoramaActivity.sides[i]);
		    			//Hilo para la descarga:
						new Thread(){
							@Override
							public void run() {
								Bitmap bitmap = AssetsUtils.downloadImage(pItem.getExternalURL());
								// A failed download sends no message, so that side never becomes
								// ready and the dialog waits for a cancel.
								if(bitmap != null){
									storeImageOnSDCard(bitmap, root+pItem.getPath(), pItem.getPath(), Utils.getExtension(pItem.getPath()));
			    				if(handler != null){
									handler.sendEmptyMessage(index);
			    				}
	
								}
							}
		    			}.start();
					} else {
			    		if(handler != null){
								handler.sendEmptyMessage(index);
			    			}
					}
				} else {
				 if(handler != null){
						handler.sendEmptyMessage(index);
				 }
				}
			}
		}
	}
	
	private void storeImageOnSDCard(Bitmap bitmap, String fileRoute,
			String nombre, String ext) {
		// Saving is skipped when the SD card is not enabled, yet the caller still marks that side
		// as ready.
		if(AssetsUtils.isSDCardEnabled()){
			AssetsUtils.saveFile(context, 60, Preferences.getInstance(context), bitmap, fileRoute, nombre, ext, false);
		}
	}
	
	private void openPanoramaActivity() {
		// Creamos el Bundle de la Imagen
		Bundle bTemp = new Bundle();
		// PanoramaActivity gets only the attraction id under "idAtt".
		bTemp.putInt("idAtt", idAttraction);
		
		Intent mainIntent2 = new Intent(context,
				PanoramaActivity.class);
		mainIntent2.putExtras(bTemp);
		// The result returns to the hosting activity's onActivityResult.
		context.startActivityForResult(mainIntent2, AttractionDetailFragmentActivity.REQUEST_PANORAMA);
	}
	
	
	/**
	 * Method to clean the ABSAttractionDetailMenuListener and null all pointers to
	 * liberate memory
	 * @modify context, newContent, bd, prefs, aItem, aInfo
	 */
	public void cleanABSAttractionDetailMenuListener(){
		// Clearing context makes onItemClick ignore later taps; the item and the info are emptied
		// with cleanItem before their references are dropped.
		bd = null;
		context = null;
		prefs = null;
		if(newContent != null){
			newContent = null;
		}
		if(aItem != null){
			aItem.cleanItem();
			aItem = null;
		}
		if(aInfo != null){
			aInfo.cleanItem();
			aInfo = null;
		}
	
	} 


}
