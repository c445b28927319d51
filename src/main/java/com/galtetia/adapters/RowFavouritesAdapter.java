package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetia.adapters.efficientloader.LocalAssetsBitmapWorkerTask2;
import com.galtetia.makeapp.R;

/**
 * Adapter over parallel arrays items, descripcion, images, urls and bundlePreps. Row i reads index
 * i of each, so every array must be at least as long as items.
 */
public class RowFavouritesAdapter extends BaseAdapter {


	private LayoutInflater mInflater;
	private String[] items; 	
	private String[] descripcion;
	private String[] images; 
	private boolean[] bundlePreps;
	
	private Activity context;
	private String[] urls;
	/**
	 * First parent seen by getView, kept only so cleanAdapter can unbind its children.
	 */
	private ViewGroup container;   
	private static class ViewHolder {

		TextView text1FavouritesRow;
		TextView text2FavouritesRow; 
		ImageView iconFavouritesRow;  
	}
	
    /**
     * Setup the context, and the arrays backing the rows.
     * @param cont context to inflate views into
     */
	public RowFavouritesAdapter(Activity cont, String[] elem , String[]des, String[] img, String[] urls, boolean[] bundlePreps) {    	
        this.context = cont; 
        this.items = elem; 
        this.container = null;
        this.descripcion = des; 
        this.images = img;  
        this.urls = urls;
        this.bundlePreps = bundlePreps;
  	    mInflater = LayoutInflater.from(cont);
     }

    /**
     * The number of items in the list is deterimed by the number of entries
     * in our array.
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {   	 
    	// The row count comes from items alone. A null array gives an empty list.
    	return items != null ? items.length : 0;
    }

    /**
     * Since the data comes from an array, just returning the index is
     * sufficent to get at the data. If we were using a more complex data
     * structure, we would return whatever object represents one row in the
     * list.
     * 
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Use the array index as a unique id.
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {   	 
        return position;
    } 
    
    /**
     * Make a view to hold each row.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getView(final int positio, View convertView, ViewGroup parent) {
    	// A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;
	 // Remembered before inflation so the first row's parent is captured even on a fresh list.
	 if(container == null)
	     container = parent;
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // With a null root the row layout's own layout_ attributes are not applied.
            convertView = mInflater.inflate(R.layout.row_favourites, null);  
            
            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.text1FavouritesRow  = (TextView) convertView.findViewById(R.id.text1_favourites); 
            holder.text2FavouritesRow  = (TextView) convertView.findViewById(R.id.text2_favourites);  
            holder.iconFavouritesRow = (ImageView) convertView.findViewById(R.id.icon_favourites); 

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }     
        
        // Both text fields are cleared before they are set because convertView may be a recycled
        // row.
        freeTextMemory(holder.text1FavouritesRow); 
        
		holder.text1FavouritesRow.setText(items[positio]); 	
		freeTextMemory(holder.text2FavouritesRow);
		holder.text2FavouritesRow.setText(descripcion[positio]);  
		
		// The image name, url and bundle flag all come from the same position and must stay
		// aligned.
		LocalAssetsBitmapWorkerTask2.loadIcon(context, images[positio], holder.iconFavouritesRow, urls[positio], bundlePreps[positio]);  
        
        return convertView;
    }    
    
    /**
     * Nulls the activity, inflater, items, descripcion and images. getView must not run after
     * this.
     */
    public void cleanAdapter(){
	  	    context = null;	 
	  	    items = null;
	    	descripcion = null;
	    	images = null; 
	    	mInflater = null;
	    	
	    	unbindDrawables(container);
     }
 				   						
	/**
	 * Recursively clears background callbacks, then removes each group's children without
	 * requesting a layout.
	 */
	private void unbindDrawables(View view) {
	  	if(view != null)
		{
	    if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	          unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	    	((ViewGroup) view).removeAllViewsInLayout();
	    }
		}
	 }
    
    private void freeTextMemory(android.widget.TextView text){
    	if(text != null)
    		text.setText(null);
    }    

}
