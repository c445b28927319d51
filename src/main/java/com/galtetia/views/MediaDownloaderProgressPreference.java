/*
 * A preference row that embeds a small indeterminate spinner, created once per preference and
 * shown or hidden by callers through startProgressBar and stopProgressBar. onCreateView inflates
 * the row layout, and onBindView moves the same ProgressBar instance into the container of
 * whichever row view is currently bound. It detaches the spinner from its previous parent first,
 * since a view can have only one parent. Visibility is set on the single instance, so it carries
 * over when the row is rebound.
 */
package com.galtetia.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galtetia.makeapp.R;

public class MediaDownloaderProgressPreference extends Preference {
	
	private ProgressBar progressBar;
	private final String TAG = getClass().getName();

    public MediaDownloaderProgressPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreference(context);
	}

	public MediaDownloaderProgressPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPreference(context);
	}
	
	private void initPreference(Context context){
		// Created hidden, so the row shows no spinner until startProgressBar is called.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
    
    @Override
	protected View onCreateView(ViewGroup parent) {
    	RelativeLayout layout = null;
    	
    	try {
    		LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		layout = (RelativeLayout)mInflater.inflate(R.layout.media_downloader_progress_preference, parent, false);
    	} catch (Exception e) {
    		Log.e(TAG, "Error creating progressbar preference", e);
    	}
    
    	return layout;
    }
    
    @Override
	public void onBindView(View view){
    	
    	super.onBindView(view);
    	try {
    		ViewParent oldContainer = progressBar.getParent();
    		ViewGroup newContainer = (ViewGroup)view.findViewById(R.id.progressBarPrefContainer);
		
    		// Skipped when the spinner is already in this row's container; otherwise the container
    		// is emptied before the spinner is added.
    		if (oldContainer != newContainer) {
    			// remove the progressbar from old container
    			if (oldContainer != null) {
    				((ViewGroup)oldContainer).removeView(progressBar);
    			}
			
    			newContainer.removeAllViews();
    			newContainer.addView(progressBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		}   
    	} catch (Exception ex) {
    		Log.e(TAG, "Error binding view: " + ex.toString());
    	}
	}
    
    
    /**
     * Only changes visibility; the spinner appears in the row once onBindView has placed it in a
     * container.
     */
    public void startProgressBar(){
    	if(progressBar != null)
    		progressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides the currently displayed progress bar (if any).
     * If You call this, make sure that you have previously called {@link #startProgressBar()} at some point.
     */
    public void stopProgressBar(){
    	if(progressBar != null)
    		progressBar.setVisibility(View.GONE);
    }
}
