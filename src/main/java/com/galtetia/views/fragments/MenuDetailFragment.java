package com.galtetia.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galtetia.adapters.RowSlidingMenuOptionsAdapter;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.AttractionInfo;
import com.galtetia.model.OptionsList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.BundleParams;
import com.galtetia.views.fragments.listener.ABSAttractionDetailMenuListener;

/**
 * It loads the menu detail.
 *
 */
public class MenuDetailFragment extends Fragment {
		
		private Preferences prefs; //It stores application preferences.
		private aGuideDatabase bd; //It manages data base.
		private LinearLayout linRoot; //It manages the main layout of the activity.
		private OptionsList optionsList; //It contains information of the selected options.
		private int idAttraction; //It contains attraction identifier.
		
		/**
		 * It creates new fragment.
		 * @param idAttraction
		 * @return
		 */
		public static MenuDetailFragment newInstance (int idAttraction) {
			MenuDetailFragment f = new MenuDetailFragment();
			
			// It stores the attraction identifier in the fragment arguments.
			Bundle args = new Bundle();
			args.putInt("idAttraction", idAttraction);
			f.setArguments(args);
			return f;
		}
	    
        @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // With no arguments the fragment falls back to attraction id 1, so newInstance is the
	        // way to pass a real id.
	        idAttraction = getArguments() != null ? getArguments().getInt("idAttraction") : 1;
		}
        
        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	//It inflates the layout of the right sliding menu.
        	linRoot = (LinearLayout) inflater.inflate(R.layout.abs_sliding_menu_item_right, null);        	
        	return linRoot;
        }
        
        @Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			//It initializes the data.
			prefs = Preferences.getInstance(getActivity());
			bd = aGuideDatabase.getInstance(getActivity());
			optionsList = new OptionsList();
			
			//Add Google Maps options.
			if (prefs.getMapsEnable()) {optionsList.addOptionItem(1,getResources().getString(R.string.load_google_maps),R.drawable.mapa);}
			
			//It checks if there are indoor maps.
			if (bd.existsMapsFromAttraction(idAttraction)) {optionsList.addOptionItem(BundleParams.ID_INDOOR_MAPS,getResources().getString(R.string.load_indoor_maps), R.drawable.mapainterior);}
			
			//It checks if there are gallery.
			AttractionInfo aInfo = bd.getMasInfoAttractionList(prefs.getDefaultLanguage(), idAttraction);
			// The gallery row appears whenever the image list is non-null, even if it is empty.
			if (aInfo != null && aInfo.getImagenes() != null){optionsList.addOptionItem(BundleParams.ID_GALLERY,getResources().getString(R.string.load_gallery), R.drawable.img);}
			
			//It checks if there are a panorama view.
			if (bd.existPanoramaFromAttraction(idAttraction)) {optionsList.addOptionItem(BundleParams.ID_PANORAMAS,getResources().getString(R.string.load_panorama), R.drawable.panorama);}
			
			//The attraction's comments come from the guide server, so they are offered online only.
			if (prefs.getStatus()) {optionsList.addOptionItem(BundleParams.ID_COMMENTS,getResources().getString(R.string.load_comments), R.drawable.top_comments);}
			
			//It creates the options list.
			if (optionsList.getCount()>0) {
		    	//It creates the custom ADAPTER.
			    RowSlidingMenuOptionsAdapter rowSlidingMenuOptions = new RowSlidingMenuOptionsAdapter(getActivity(),
			    		optionsList.getOptionItemTitulos(),
			    		optionsList.getOptionItemIconos(),
			    		optionsList.getOptionItemIDs());
			    
			    ListView lv = (ListView) linRoot.findViewById(R.id.sliding_list_menu_right);
		    	lv.setVerticalScrollBarEnabled(false);
		    	lv.setVerticalFadingEdgeEnabled(false);   			    	 
		        lv.setCacheColorHint(0); //set optimization for scrolling items
				lv.setTextFilterEnabled(true);
			    lv.setAdapter(rowSlidingMenuOptions);
	
			    // The listener gets the same database, preferences and attraction id used to build
			    // the rows.
			    ABSAttractionDetailMenuListener l = new ABSAttractionDetailMenuListener(getActivity(),bd,prefs,idAttraction);
			    lv.setOnItemClickListener(l);
			}			
		}
		
		/**
		 * It cleans MenuDetailFragment.
		 */
		public void cleanMenuDetailFragment(){
			// After cleanup optionsList is null, so noOptionsAvailable reports false rather than
			// true.
			prefs = null;
			bd = null;
			linRoot = null;
			if (optionsList != null){
				optionsList.cleanList();
				optionsList = null;
			}			
		}
		
		/**
		 * It checks if there are not options available.
		 * @return
		 */
		public boolean noOptionsAvailable(){
			// This is true only after onActivityCreated has built an empty list. It is false
			// before that and after cleanMenuDetailFragment.
			return optionsList!=null && optionsList.getCount() == 0;
		}
}
