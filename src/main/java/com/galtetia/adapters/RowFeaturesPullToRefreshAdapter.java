/*
 * Shows attraction rows whose icons are requested from the urls array through
 * ExternalBitmapWorkerTask, which also receives the cache returned by MemoryCache.getInstance. The
 * list reads getCount, then calls getView per position, which recycles row views through a tagged
 * ViewHolder and records the first parent. cleanAdapter releases the arrays and inflater and
 * unbinds that parent's views, so no getView call may follow it.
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

public class RowFeaturesPullToRefreshAdapter extends BaseAdapter{
	
	private Activity context;
	private String[] items;
	private String[] descripcion;
	/**
	 * Filled from the constructor's img argument; indexed by row, so it needs at least
	 * items.length entries.
	 */
	private String[] urls;
	private LayoutInflater mInflater;
	/**
	 * Set from the first getView parent and used only by cleanAdapter.
	 */
	private ViewGroup container;
	
	public RowFeaturesPullToRefreshAdapter(Activity cont, String[] elem, String[] des, String[] img){
		 this.context = cont;	
		 this.items = elem;
		 this.descripcion = des;
		 this.urls = img;
		 mInflater = LayoutInflater.from(cont);
		 container = null;
	}

	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		
		if(container == null)	container = pParent;
		
		final ViewHolder vh;
	      // Child lookups happen only for new rows; recycled rows reuse the references stored in
	      // the tag.
	      if (pConvertView == null) {
	         pConvertView = mInflater.inflate(R.layout.row_attractions, null);
	         vh = new ViewHolder();
	         vh.text1FeaturesRow = (TextView) pConvertView.findViewById(R.id.text1_attractions);
	       	 vh.text2FeaturesRow = (TextView) pConvertView.findViewById(R.id.text2_attractions);
	         vh.iconFeaturesRow = (ImageView) pConvertView.findViewById(R.id.icon_attractions);
	         pConvertView.setTag(vh);
	      } 
	      else {
	         vh = (ViewHolder) pConvertView.getTag();
	      }		      
	      // Text is emptied before each new value is set.
	      freeTextMemory(vh.text1FeaturesRow);
	      vh.text1FeaturesRow.setText(items[pPosition]);
	      
	      freeTextMemory(vh.text2FeaturesRow);
	      vh.text2FeaturesRow.setText(descripcion[pPosition]);
	      
	      // The cache instance is fetched on every bind and passed along with the row's ImageView
	      // and its string.
	      ExternalBitmapWorkerTask.loadIcon(context, vh.iconFeaturesRow, urls[pPosition],MemoryCache.getInstance(context).getMemoryCache());
	      
	      return pConvertView;
	}
	
	public int getCount()
	{
		// Returns zero once items has been cleared.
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
		urls = null;
		mInflater=null;
		// Drops every reference first, then walks the stored parent; a null container is ignored.
		unbindDrawables(container);
	}
	
	/**
	 * Depth-first: each background drawable's callback is cleared, then children are handled
	 * before their parent is emptied with removeAllViewsInLayout.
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
	      TextView text1FeaturesRow;
	      TextView text2FeaturesRow;
	      ImageView iconFeaturesRow; 
	}
	

}
