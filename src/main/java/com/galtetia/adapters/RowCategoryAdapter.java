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

/**
 * Adapter over parallel arrays items, descripcion, count and img. Row i reads index i of each, so
 * every array must be at least as long as items.
 */
public class RowCategoryAdapter extends BaseAdapter { 
	
	private LayoutInflater mInflater;
	private String[] items; 
	private String[] descripcion;   
	private String[] count;    
	private String[] img;
	private Activity context;
	private static class ViewHolder {
		TextView text1CategoryRow;
		TextView text2CategoryRow;       
		TextView countCategoryRow; 
		ImageView iconCategoryRow;  
	} 
	/**
	 * First parent seen by getView, kept only so cleanAdapter can unbind its children.
	 */
	private ViewGroup container;   
	
    /**
     * Setup the context, and the arrays backing the rows.
     * @param cont context to inflate views into
     */
	public RowCategoryAdapter(Activity cont, String[] elem, String[]des, String[] total, String[]imgs) {    	
        this.context = cont; 
        this.container = null;
        this.items = elem;  
        this.descripcion = des;  
        this.count = total;   
        this.img = imgs;   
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
            convertView = mInflater.inflate(R.layout.row_category, null);  
            
            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.text1CategoryRow  = (TextView) convertView.findViewById(R.id.text1_category); 
            holder.text2CategoryRow  = (TextView) convertView.findViewById(R.id.text2_category);
            holder.countCategoryRow  = (TextView) convertView.findViewById(R.id.max_category);
            holder.iconCategoryRow = (ImageView) convertView.findViewById(R.id.icon_category);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }     
        
        // Each text field is cleared before it is set because convertView may be a recycled row.
        freeTextMemory(holder.text1CategoryRow); 
		holder.text1CategoryRow.setText(items[positio]); 
		freeTextMemory(holder.text2CategoryRow); 
		holder.text2CategoryRow.setText(descripcion[positio]);   
		freeTextMemory(holder.countCategoryRow); 
		holder.countCategoryRow.setText(count[positio]);
		
		// The icon comes from the local asset named in img at this position.
		LocalAssetsBitmapWorkerTask.loadIcon(context, img[positio], holder.iconCategoryRow);

        
        return convertView;
    }
    
    /**
     * Nulls the activity, inflater and all four arrays. getView must not run after this.
     */
    public void cleanAdapter(){
	  	    context = null;	 
	  	    items = null;
	    	descripcion = null;
	    	count = null;
	    	img = null; 
	    	mInflater = null;
	    	
	    	unbindDrawables(container);
     }
 				   					
    private void freeTextMemory(android.widget.TextView text){
    	if(text != null)
    		text.setText(null);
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

}
