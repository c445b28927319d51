/*
 * Binds parallel arrays of titles, descriptions and icon strings into reusable favourite rows.
 * Each row's icon is handed to ExternalBitmapWorkerTask along with the shared MemoryCache, and
 * each row's delete button calls back into the owning fragment. The list asks getCount for the row
 * total and getView to fill each row, and getView also remembers the first parent it sees.
 * cleanAdapter drops the adapter's references and strips that parent's view tree; afterwards
 * getCount reports zero and delete clicks are ignored, so it belongs at the end of the list's
 * life.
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
import com.galtetia.views.fragments.PullToRefreshFavoritesFragment;

public class RowFavouritesPullToRefreshAdapter extends BaseAdapter{
	
	private Activity context;
	/**
	 * Row titles; their length sets the row count, so descripcion and urls must have at least as
	 * many entries or getView throws ArrayIndexOutOfBoundsException.
	 */
	private String[] items;
	private String[] descripcion;
	private String[] urls;
	private LayoutInflater mInflater;
	/**
	 * First parent passed to getView, kept only so cleanAdapter knows which view tree to unbind.
	 */
	private ViewGroup container;
	private PullToRefreshFavoritesFragment act;
	
	public RowFavouritesPullToRefreshAdapter(PullToRefreshFavoritesFragment act, Activity cont, String[] elem, String[] des, String[] urls){
		 this.act = act;
		 this.context = cont;	
		 this.items = elem;
		 this.descripcion = des;
		 this.urls = urls;
		 mInflater = LayoutInflater.from(cont);
		 container = null;
	}

	public View getView(final int pPosition, View pConvertView, ViewGroup pParent) {
		
		// Only the first parent is stored; later calls leave it unchanged.
		if(container == null)	container = pParent;
			
		final ViewHolder vh;
	      // A null convert view means no recycled row is available, so one is inflated and its
	      // child views are looked up once and cached in the tag.
	      if (pConvertView == null) {
	         pConvertView = mInflater.inflate(R.layout.row_favourites, null);
	         vh = new ViewHolder();
	         vh.text1FavouritesRow = (TextView) pConvertView.findViewById(R.id.text1_favourites);
	       	 vh.text2FavouritesRow = (TextView) pConvertView.findViewById(R.id.text2_favourites);
	         vh.iconFavouritesRow = (ImageView) pConvertView.findViewById(R.id.icon_favourites);
	         vh.deleteFavouritesRow = (ImageView) pConvertView.findViewById(R.id.delete_favourites_item);
	         pConvertView.setTag(vh);
	      } 
	      else {
	         vh = (ViewHolder) pConvertView.getTag();
	      }	
	      
	      // Existing text is cleared before the new value is set on the reused row.
	      freeTextMemory(vh.text1FavouritesRow);
	      vh.text1FavouritesRow.setText(items[pPosition]);
	      
	      freeTextMemory(vh.text2FavouritesRow);
	      vh.text2FavouritesRow.setText(descripcion[pPosition]);
	      
	      ExternalBitmapWorkerTask.loadIcon(context, vh.iconFavouritesRow, urls[pPosition],MemoryCache.getInstance(context).getMemoryCache());
	      
	      final int pos = pPosition; 
	      // The listener is replaced on every bind, so a recycled row deletes its current
	      // position; a row built for position 0 and reused for position 7 calls deleteItem(7).
	      vh.deleteFavouritesRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// act is null after cleanAdapter, so a late click does nothing.
				if(act!=null)act.deleteItem(pos);				
			}
		});

	      
	      
	      
	      return pConvertView;
	}
	
	public int getCount()
	{
		return (items!=null?items.length:0);
	}
	
	
	public Object getItem(int pPosition) {
		// Returns the position itself, boxed as an Integer, not the row data.
		return pPosition;
	}

	
	public long getItemId(int pPosition) {
		return pPosition;
	}
	
	public void cleanAdapter(){
		context = null;
		items = null;
		descripcion = null;
		mInflater=null;
		act = null;
		// If getView was never called, container is still null and unbindDrawables returns at
		// once.
		unbindDrawables(container);
	}
	
	/**
	 * Walks the tree depth first, clearing each background drawable's callback; children are
	 * visited before their parent's children are removed, since removing first would leave
	 * getChildCount at zero and skip them.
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
		// A null view is skipped.
		if(pText!=null)pText.setText(null);
	}
	
	
	private static class ViewHolder { 
	      TextView text1FavouritesRow;
	      TextView text2FavouritesRow;
	      ImageView iconFavouritesRow; 
	      ImageView deleteFavouritesRow; 
	}
	

}
