/*
 * Renders nearby-result rows from parallel arrays of names, icon asset names, descriptions and
 * distances, loading each icon through LocalAssetsBitmapWorkerTask. getView reuses tagged row
 * views and records the first parent, and cleanAdapter releases the adapter's references and
 * unbinds that parent's view tree. Once cleanAdapter has run, getCount reports zero.
 */
package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetia.adapters.efficientloader.LocalAssetsBitmapWorkerTask;
import com.galtetia.makeapp.R;

public class RowNearByResultAdapter extends BaseAdapter{
	
	private Activity context;
	private String[] items;
	private String[] descripcion;
	/**
	 * Distances as text; getView appends the unit suffix.
	 */
	private String[] kms;
	private String[] icons;
	private LayoutInflater mInflater;
	private ViewGroup container;
	
	/**
	 * Argument order differs from field order: icons comes second and distances last, so callers
	 * must pass them in that order.
	 */
	public RowNearByResultAdapter(Activity cont, String[] elem, String[] icons, String[] des, String[] distancias){
		 this.context = cont;
		 this.items = elem;
		 this.descripcion = des;
		 this.kms = distancias;
		 this.icons  =  icons;
		 mInflater = LayoutInflater.from(cont);
		 container=null;
	}

	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		
		if(container == null)	container = pParent;
		
		final ViewHolder vh;
	      // Inflates and caches the four child views only when the list has no row to recycle.
	      if (pConvertView == null) {
	         pConvertView = mInflater.inflate(R.layout.row_nearbyresult, null);
	         vh = new ViewHolder();
	         vh.text1NearByRow = (TextView) pConvertView.findViewById(R.id.text1_nearbyresult);
	       	 vh.text2NearByRow = (TextView) pConvertView.findViewById(R.id.text2_nearbyresult);
	       	 vh.kmNearByRow = (TextView) pConvertView.findViewById(R.id.km_nearbyresult);
	         vh.iconNearByRow = (ImageView) pConvertView.findViewById(R.id.icon_nearbyresult);
	         pConvertView.setTag(vh);
	      } 
	      else {
	         vh = (ViewHolder) pConvertView.getTag();
	      }
	      
	      // Each TextView is emptied before it receives its new value.
	      freeTextMemory(vh.text1NearByRow);
	      vh.text1NearByRow.setText(items[pPosition]);
	      
	      freeTextMemory(vh.text2NearByRow);
	      vh.text2NearByRow.setText(descripcion[pPosition]);
	      
	      freeTextMemory(vh.kmNearByRow);
	      // The suffix is appended directly, with no space: an entry of "2.5" displays as 2.5km.
	      vh.kmNearByRow.setText(kms[pPosition]+"km");
	      
	      // Loads the icon from the row's asset name into the row's ImageView.
	      LocalAssetsBitmapWorkerTask.loadIcon(context, icons[pPosition], vh.iconNearByRow);
	
	      return pConvertView;
	}
	
	public int getCount()
	{
		// Counts rows by items alone; the other arrays must be at least that long.
		return (items!=null?items.length:0);
	}
	
	
	/**
	 * Returns the boxed position, not an element of the arrays.
	 */
	public Object getItem(int pPosition) {
		return pPosition;
	}

	
	public long getItemId(int pPosition) {
		return pPosition;
	}
	
	public void cleanAdapter(){
		context = null;
		items = null;
		descripcion = null;
		kms = null;
		icons = null;
		mInflater=null;
		// Releases references before unbinding the stored parent; a null container means no row
		// was ever created.
		unbindDrawables(container);
	}
	
	/**
	 * Depth-first teardown that clears each background callback and detaches children after they
	 * have been visited.
	 */
	private void unbindDrawables(View viewx) {
		if(viewx!=null){
	        if (viewx.getBackground() != null) {
	        	viewx.getBackground().setCallback(null);
	        }
	     
	        if (viewx instanceof ViewGroup) {
	            for (int i = 0; i < ((ViewGroup) viewx).getChildCount(); i++)
	                unbindDrawables(((ViewGroup) viewx).getChildAt(i));
	            
	            ((ViewGroup) viewx).removeAllViewsInLayout();   
	            
	        }
		}
    }
	
	private void freeTextMemory(TextView pText){
		if(pText!=null)pText.setText(null);
	}
	
	private static class ViewHolder { 
	      TextView text1NearByRow;
	      TextView text2NearByRow;
	      TextView kmNearByRow; 
	      ImageView iconNearByRow; 
	}
	

}
