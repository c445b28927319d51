package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetia.adapters.efficientloader.LocalAssetsBitmapWorkerTask2;
import com.galtetia.makeapp.R;

/**
 * Adapter over parallel arrays. Row i reads items, images, urls and bundlePreps at index i, so
 * each array must be at least as long as items.
 */
public class RowAttractionsAdapter extends BaseAdapter { 
	
	private LayoutInflater mInflater;
	private String[] items; 
	private String[] images; 
	private boolean[] bundlePreps;
	private Activity context; 
	private String[] urls;
	private static class ViewHolder {
		TextView text1AttractionRow;
		ImageView iconAttractionRow;  
	}
	/**
	 * First parent seen by getView, kept only so cleanAdapter can unbind its children.
	 */
	private ViewGroup container;   
	
    /**
     * Setup the context, and the arrays backing the rows.
     * @param cont context to inflate views into
     */
	public RowAttractionsAdapter(Activity cont, String[] elem,  String[] imgs, String[] urls, boolean[] bundlePreps) {    	
        this.context = cont;  
        this.items = elem;   
        this.images = imgs;   
        this.urls = urls;
        this.bundlePreps = bundlePreps;
  	    mInflater = LayoutInflater.from(cont);  
  	  this.container = null;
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

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
	 if(container == null)
	     container = parent;   

        if (convertView == null) {
            // With a null root the row layout's own layout_ attributes are not applied.
            convertView = mInflater.inflate(R.layout.row_featured, null);  
            
            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.text1AttractionRow  = (TextView) convertView.findViewById(R.id.text1_features); 
            holder.iconAttractionRow = (ImageView) convertView.findViewById(R.id.icon_features); 

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }     
        
        // Cleared first because convertView may be a recycled row.
        freeTextMemory(holder.text1AttractionRow); 
		holder.text1AttractionRow.setText(items[positio]);   
		
		// All four arrays are indexed with the same position, so they must stay aligned.
		LocalAssetsBitmapWorkerTask2.loadIcon(context, images[positio], holder.iconAttractionRow, urls[positio], bundlePreps[positio]);
        
        return convertView;
    }        
	 	
	   private void freeTextMemory(android.widget.TextView text){
	    	if(text != null)
	    		text.setText(null);
	    }    
   /**
    * Nulls the activity, inflater, arrays and urls. getView must not run after this, since it uses
    * the inflater and arrays.
    */
   public void cleanAdapter(){
	  	    context = null;	 
	  	    items = null;
	    	images = null; 
	    	bundlePreps = null;
	    	mInflater = null;
	    	urls = null;
	    	
	    	unbindDrawables(container);
     }
 				   						
	/**
	 * Recursively clears background callbacks and removes children from every group in the tree.
	 */
	private void unbindDrawables(View view) {
		if(view != null){		    		    	
		    	if (view.getBackground() != null) { 
					view.getBackground().setCallback(null);    
		    	}
		    	if (view instanceof ViewGroup) {
		    		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { 
		    			unbindDrawables(((ViewGroup) view).getChildAt(i));    
		    		}
		    	    // AdapterView throws UnsupportedOperationException from removeAllViews, so its
		    	    // children go through removeAllViewsInLayout instead.
		    	    if(view instanceof AdapterView<?>)
	    			      ((ViewGroup) view).removeAllViewsInLayout();
		    	    else 
	    			      ((ViewGroup) view).removeAllViews();
		    	} 
	    }
	 } 
   
    

}
