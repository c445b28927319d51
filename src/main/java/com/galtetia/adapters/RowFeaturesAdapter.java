/*
 * Fills recycled attraction rows from parallel arrays of titles, descriptions and local image
 * names, passing each image name to LocalAssetsBitmapWorkerTask with the row's ImageView. getView
 * captures the first parent it receives so that cleanAdapter can later clear background callbacks
 * and remove every child of that tree after dropping the adapter's references. After cleanAdapter
 * the count falls to zero, so it should be the last call made on the adapter.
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

public class RowFeaturesAdapter extends BaseAdapter{
	
	private Activity context;
	private String[] items;
	private String[] descripcion;
	/**
	 * Image names passed per row to the asset loader; the array needs at least items.length
	 * entries.
	 */
	private String[] images;
	private LayoutInflater mInflater;
	private ViewGroup container;
	
	public RowFeaturesAdapter(Activity cont, String[] elem, String[] des, String[] img){
		 this.context = cont;	
		 this.items = elem;
		 this.descripcion = des;
		 this.images = img;
		 mInflater = LayoutInflater.from(cont);
		 container = null;
	}

	/**
	 * Reuses pConvertView when the list supplies one, reading its cached ViewHolder from the tag;
	 * otherwise inflates a fresh row.
	 */
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		
		if(container == null)	container = pParent;
		
		final ViewHolder vh;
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
	      // Clearing first drops the previous row's string before the new one is shown.
	      freeTextMemory(vh.text1FeaturesRow);
	      vh.text1FeaturesRow.setText(items[pPosition]);
	      
	      freeTextMemory(vh.text2FeaturesRow);
	      vh.text2FeaturesRow.setText(descripcion[pPosition]);
	      
	      LocalAssetsBitmapWorkerTask.loadIcon(context, images[pPosition], vh.iconFeaturesRow);
	
	      return pConvertView;
	}
	
	public int getCount()
	{
		// A null items array, as after cleanAdapter, gives zero rows.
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
		images = null;
		mInflater=null;
		// Unbinding runs after the references are cleared; if no row was ever shown, container is
		// null and nothing is walked.
		unbindDrawables(container);
	}
	
	/**
	 * Children are unbound before removeAllViewsInLayout detaches them, and that call removes them
	 * without requesting a new layout pass.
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
