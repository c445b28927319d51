/*
 * Lists notifications from parallel arrays of titles, texts and times, and marks the first
 * notifCount rows with a visible new indicator. The Activity is used only to obtain the inflater
 * and is not stored. getView recycles rows through a ViewHolder tag and remembers the first parent
 * so cleanAdapter can unbind it after dropping the arrays and inflater.
 */
package com.galtetia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtetia.makeapp.R;

public class RowNotificationAdapter extends BaseAdapter{
	
	
	private String[] items;
	private String[] descripcion;
	private String[] time;
	private LayoutInflater mInflater;
	/**
	 * Number of leading rows treated as new; zero or a negative value marks none.
	 */
	private int newNotifications;
	private ViewGroup container;
	
	public RowNotificationAdapter(Activity cont, String[] user, String[] text, String[] time, int notifCount){
		 this.items = user;
		 this.descripcion = text;
		 this.time  =  time;
		 mInflater = LayoutInflater.from(cont);
		 newNotifications=notifCount;
		 container=null;
	}

	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		
		if(container == null)	container = pParent;
		
		final ViewHolder vh;
	      if (pConvertView == null) {
	         // Inflates a row and caches its four child views only when the list has none to
	         // recycle.
	         pConvertView = mInflater.inflate(R.layout.row_notification2, null);
	         vh = new ViewHolder();
	         vh.titleNotificationRow = (TextView) pConvertView.findViewById(R.id.title_notification);
	         vh.descriptionNotificationRow = (TextView) pConvertView.findViewById(R.id.text_notification);
	         vh.timeNotificationtRow = (TextView) pConvertView.findViewById(R.id.time_notification);
	         vh.newNotificationRow = (TextView) pConvertView.findViewById(R.id.new_element_notification);
	         pConvertView.setTag(vh);
	      } 
	      else {
	         vh = (ViewHolder) pConvertView.getTag();
	      }	
	      
	      // Empties each TextView before giving it the row's value.
	      freeTextMemory(vh.titleNotificationRow); 
	      vh.titleNotificationRow.setText(items[pPosition]);
	      
	      freeTextMemory(vh.descriptionNotificationRow);
	      vh.descriptionNotificationRow.setText(descripcion[pPosition]);
	      
	      freeTextMemory(vh.timeNotificationtRow);
	      // time must have at least items.length entries, like descripcion.
	      vh.timeNotificationtRow.setText(time[pPosition]);
	      
	      // Shows the badge when pPosition+1 <= newNotifications: with newNotifications 3,
	      // positions 0 to 2 show it and position 3 onward hides it. Both branches set visibility
	      // because a recycled row may still carry the previous row's state.
	      if (pPosition+1 <= newNotifications)
		      vh.newNotificationRow.setVisibility(View.VISIBLE);
	      else
	    	  vh.newNotificationRow.setVisibility(View.GONE);
	      
	      return pConvertView;
	}
	
	@Override
	public int getCount(){
		// Row count comes from items; zero after cleanAdapter.
		return (items!=null?items.length:0);
	}
	
	@Override
	public Object getItem(int pPosition) {
		return pPosition;
	}

	
	public long getItemId(int pPosition) {
		return pPosition;
	}
	
	public void cleanAdapter(){
		items = null;
		descripcion = null;
		time = null;
		mInflater=null;
		// Unbinds the stored parent last; if getView never ran, container is null and nothing
		// happens.
		unbindDrawables(container);
	}
	
	/**
	 * Each child is recursed into, with its background callback cleared, before the group is
	 * emptied with removeAllViewsInLayout.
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
	
	/**
	 * A null TextView is ignored.
	 */
	private void freeTextMemory(TextView pText){
		if(pText!=null)pText.setText(null);
	}
	
	private static class ViewHolder { 
		  TextView titleNotificationRow; 
	      TextView descriptionNotificationRow;
	      TextView timeNotificationtRow; 
	      TextView newNotificationRow; 
	}
	
}
