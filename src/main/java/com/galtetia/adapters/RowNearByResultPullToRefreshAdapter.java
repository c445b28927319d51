/*
 * Renders nearby-result rows like its local-asset counterpart, but each icon string goes to
 * ExternalBitmapWorkerTask together with the cache from MemoryCache.getInstance. Names,
 * descriptions, distances and icon strings are parallel arrays indexed by list position. getView
 * recycles rows through a ViewHolder tag and stores the first parent; cleanAdapter clears the
 * arrays and inflater, then unbinds that parent's views.
 */
package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;

public class RowNearByResultPullToRefreshAdapter extends BaseAdapter{
	
	private Activity context;
	private String[] items;
	private String[] descripcion;
	/**
	 * Distance strings, shown with a km suffix.
	 */
	private String[] kms;
	private String[] icons;
	private LayoutInflater mInflater;
	private ViewGroup container;
	
	/**
	 * icons is the second argument and distancias the last; swapping them shows icon strings as
	 * distances.
	 */
	public RowNearByResultPullToRefreshAdapter(Activity cont, String[] elem, String[] icons, String[] des, String[] distancias){
		 this.context = cont;
		 this.items = elem;
		 this.descripcion = des;
		 this.kms = distancias;
		 this.icons  =  icons;
		 mInflater = LayoutInflater.from(cont);
		 container = null;
	}

	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		
		// Only the first parent is kept, for use by cleanAdapter.
		if(container == null)	container = pParent;
		
		final ViewHolder vh;
	      // New rows are inflated and their children found once; recycled rows take the cached
	      // ViewHolder from the tag.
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
	      
	      // Old text is cleared from reused rows before new values are set.
	      freeTextMemory(vh.text1NearByRow);
	      vh.text1NearByRow.setText(items[pPosition]);
	      
	      freeTextMemory(vh.text2NearByRow);
	      vh.text2NearByRow.setText(descripcion[pPosition]);
	      
	      freeTextMemory(vh.kmNearByRow);
	      // String concatenation adds the unit with no space, so "12" becomes 12km.
	      vh.kmNearByRow.setText(kms[pPosition]+"km");
	      
	      // The cache instance is looked up on each bind and handed over with the row's icon
	      // string.
	      ExternalBitmapWorkerTask.loadIcon(context, vh.iconNearByRow, icons[pPosition],MemoryCache.getInstance(context).getMemoryCache());
	
	      return pConvertView;
	}
	
	public int getCount()
	{
		// Zero once items is null.
		return (items!=null?items.length:0);
	}
	
	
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
		// Clears references first, then strips the stored parent; with no parent captured, nothing
		// is walked.
		unbindDrawables(container);
	}
	
	/**
	 * Children are unbound recursively before removeAllViewsInLayout detaches them without a
	 * layout request.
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
