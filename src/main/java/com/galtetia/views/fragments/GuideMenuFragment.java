/*
 * Shows the guide's sliding menu as a list. onCreateView inflates the root layout and keeps it in
 * linRoot; onActivityCreated, which runs later, reads the default language from Preferences, loads
 * that language's menu list, builds a row adapter from its titles, API ids and item ids, and binds
 * it to the list view inside linRoot. onDestroy drops both stored references.
 */
package com.galtetia.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.galtetia.adapters.RowSlidingGuideMenuAdapter;
import com.galtetia.makeapp.R;
import com.galtetia.model.GuideMenuList;
import com.galtetia.store.GuideMenuSlider;
import com.galtetia.store.Preferences;

public class GuideMenuFragment extends SherlockFragment {
	private LinearLayout linRoot;
	private Preferences prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		linRoot = (LinearLayout)inflater.inflate(R.layout.abs_sliding_guide_menu_item, null);
		return linRoot;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// linRoot must already be set by onCreateView here, since the list view is looked up
		// inside it below.
		prefs = Preferences.getInstance(getActivity());
		GuideMenuList mL = GuideMenuSlider.getInstance(getActivity(), prefs.getDefaultLanguage()).getMenuList();
		RowSlidingGuideMenuAdapter rowSlidingMenu = new RowSlidingGuideMenuAdapter(getActivity(), mL.getGuideMenuItemTitles(), mL.getGuideMenuItemApiIds(), mL.getGuideMenuItemIDs());		
	    ListView lv = (ListView) linRoot.findViewById(R.id.sliding_list_menu);
	    lv.setVerticalScrollBarEnabled(false);
	    lv.setVerticalFadingEdgeEnabled(false);
	    // A cache color hint of 0 is transparent, so the layout background stays visible while the
	    // list scrolls.
	    lv.setCacheColorHint(0);
	    lv.setTextFilterEnabled(true);
	    lv.setAdapter(rowSlidingMenu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		prefs=null;
		linRoot=null;
	}
	
	
}
