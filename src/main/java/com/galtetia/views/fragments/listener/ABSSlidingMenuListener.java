package com.galtetia.views.fragments.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.galtetia.ar.GalteTiaARActivity;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.multimedia.PhotoActivity;
import com.galtetia.prestashop.ui.HistoricalCarryFragment;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.GeneralMapsFragment;
import com.galtetia.views.fragments.InfoFragment;
import com.galtetia.views.fragments.PullToRefreshCategoryFragment;
import com.galtetia.views.fragments.PullToRefreshFavoritesFragment;
import com.galtetia.views.fragments.PullToRefreshFeaturedAttractionsFragment;
import com.galtetia.views.fragments.PullToRefreshInfoFragment;
import com.galtetia.views.fragments.PullToRefreshNearByFragment;
import com.galtetia.views.fragments.PullToRefreshSwipeCommentsTopFragment;
import com.galtetia.views.fragments.SlidingMenuFragmentActivity;
import com.galtetia.views.fragments.social.UserProfileActivity;
import com.galtetia.views.fragments.social.UserSearchFragment;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Class for handling the Sliding Menu option chooser.
 * It creates the view/fragment associated with the user selection
 */
public class ABSSlidingMenuListener implements AdapterView.OnItemClickListener {
	
	/**
	 * Sliding menu associated
	 */
	private SlidingMenuFragmentActivity smfa;
	
	/**
	 * Database instance
	 */
	private aGuideDatabase bd;
	
	/**
	 * User's preferences
	 */
	private Preferences prefs;
	
	/**
	 * Return activity identifier
	 */
	private int returnActivity;
	
	private Fragment newContent;
	
	/**
	 * Indicates if there are indoor maps to show
	 */
	private boolean hayIndoorMaps;
	
	/**
	 * Constructor
	 * @param fa Fragment activity which contain the listener
	 * @param bd Database instance for retrieve data if it is necessary
	 * @param prefs User's preferences instance
	 * @param actv Auto complete text view for clean its text data if the sliding menu is closed
	 */
	public ABSSlidingMenuListener(final FragmentActivity fa, aGuideDatabase bd, Preferences prefs, final AutoCompleteTextView actv) {
		// Only a SlidingMenuFragmentActivity gets the close listener. Otherwise smfa stays null
		// and clicks are ignored.
		if(fa != null && fa instanceof SlidingMenuFragmentActivity) {
			smfa = (SlidingMenuFragmentActivity) fa;
			// The selected fragment is not swapped in at click time. It is swapped in here, once
			// the menu has finished closing.
			smfa.getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {

				@Override
				public void onClosed() {
					if(smfa != null) {
						smfa.invalidateOptionsMenu();
						// A null newContent means the menu closed without a selection that
						// produced a fragment, so the current content stays.
						if(newContent != null) {
							if(actv != null) {
								actv.setText("");
								actv.clearListSelection();
								// Clears the search box and hides the keyboard so neither carries
								// over into the new screen.
								InputMethodManager imm = (InputMethodManager) fa.getSystemService(Context.INPUT_METHOD_SERVICE);
						        imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
							}
							smfa.switchContent(newContent);
							// Reset so a later close without a new selection does not switch the
							// same fragment in again.
							newContent = null;
						}
					}
				}
			});
		}
		this.bd = bd;
		this.prefs = prefs;
		// Stays -1 until setReturnActivity is called.
		returnActivity = -1;
		newContent = null;
		if(bd != null) {
			// Read once here, so maps added later are not seen by this listener. With a null bd
			// the flag stays false and indoor maps always shows the toast.
			hayIndoorMaps = bd.existsMaps();
		}
	}
	
	/**
	 * Sets the identifier of the return activity
	 * @param rA Parent activity identifier
	 */
	public void setReturnActivity(int rA) {
		returnActivity = rA;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(view != null && smfa != null) {
			// The clicked row's content description is the option tag matched in loadActivity.
			newContent = loadActivity(smfa, view.getContentDescription().toString());
			// A null result means another activity was started or a toast was shown, so the menu
			// is left open.
			if(newContent != null)
				switchFragment();
		}
	}
	
	/**
	 * Loads a new view according to the sliding menu optionn choose
	 * @param fa Fragment activity parent which creates the view/fragment
	 * @param activityID A string tag identifier of the subactivity to load
	 * @return New content (fragment) for loading in the parent
	 */
	public Fragment loadActivity(FragmentActivity fa, final String activityID) {
		Fragment newContent = null;
		
		// A null tag falls through to the category list below.
		if(activityID != null) {
			
			if(activityID.equalsIgnoreCase("attractions")){//Attractions list
				newContent = startCategoryListOrCategoryDetail();
			}
			else if(activityID.equalsIgnoreCase("infos")){//Infos
				newContent = startInfoListOrInfoDetail(returnActivity);
			}
			else if(activityID.equalsIgnoreCase("featured")){//Featured attractions
				newContent = PullToRefreshFeaturedAttractionsFragment.newInstance();
			}
			else if(activityID.equalsIgnoreCase("near_by")){//Near by attractions
				newContent = PullToRefreshNearByFragment.newInstance(fa);
			}
			else if(activityID.equalsIgnoreCase("ar")){//Augmented reality
				// Options that start a separate activity return null so nothing is switched into
				// the sliding content.
				Intent intent = Utils.createIntent(fa, GalteTiaARActivity.class);
				fa.startActivity(intent);
				return null;
			}
			else if(activityID.equalsIgnoreCase("favourites")){//Favourite attractions and infos
				newContent = PullToRefreshFavoritesFragment.newInstance();
			}
			else if(activityID.equalsIgnoreCase("cart")){//Cart
				newContent = HistoricalCarryFragment.newInstance(smfa);
			}
			else if(activityID.equalsIgnoreCase("indoor_maps")){//Indoor maps, if there is any
				if(!hayIndoorMaps) {
					Toast.makeText(fa, R.string.no_indoor_maps, Toast.LENGTH_LONG).show();
					return null;
				}
				newContent = GeneralMapsFragment.newInstance();
			}
			else if(activityID.equalsIgnoreCase("funny_photo")) {//Funny Photo
				Intent intent = new Intent(Utils.createIntent(fa, PhotoActivity.class));
				fa.startActivity(intent);
				return null;
			}
			else if(activityID.equalsIgnoreCase("top_comments")) {//Top comments
				newContent = PullToRefreshSwipeCommentsTopFragment.newInstance();
			}
			else if(activityID.equalsIgnoreCase("profile")) {//User profile
				Bundle params = new Bundle();
				// Profile id priority: app user id, then Twitter id, else 0. The stored ids are
				// strings parsed to int.
				if(prefs.getAppUserId() != null) {
					params.putInt("idProfile", Integer.valueOf(prefs.getAppUserId()));
				} else if(prefs.getAppUserTwitterId() != null) {//Twitter user id
					params.putInt("idProfile", Integer.valueOf(prefs.getAppUserTwitterId()));
				} else {
					//No user id available
					params.putInt("idProfile", 0);
				}
				params.putBoolean("myProfile", true);
				Intent intent = new Intent(fa, UserProfileActivity.class);
				intent.putExtras(params);
				fa.startActivity(intent);
				return null;
			}
			else if(activityID.equalsIgnoreCase("search_users")) {//Searching of users
				newContent = UserSearchFragment.newInstance();
			}
			else{
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example"));
				fa.startActivity(browser);
				return null;
			}
		}
		// Fallback to the category list whenever no branch produced a fragment.
		if(newContent == null)
			newContent = startCategoryListOrCategoryDetail();
		return newContent;
	}
	
	private Fragment startCategoryListOrCategoryDetail() {
		return PullToRefreshCategoryFragment.newInstance(smfa);
	}
	
	private Fragment startInfoListOrInfoDetail(int returnActivity) {
		Fragment f;
		if(prefs.getStatus()){
			f = PullToRefreshInfoFragment.newInstance(smfa);
		}
		else{
			f = InfoFragment.newInstance(smfa);
		}
		return f;
	}
	
	/**
	 * Shows the main content; the pending fragment is switched in once the
	 * sliding menu has closed
	 */
	private void switchFragment() {
		if(smfa != null) {
			// Closing the menu fires onClosed, which performs the actual switch.
			smfa.getSlidingMenu().showContent();
		}
	}
	
	/**
	 * Cleans instances
	 */
	public void cleanABSSlidingMenuListener() {
		bd = null;
		// With smfa null, both onItemClick and onClosed become no-ops.
		smfa = null;
		prefs = null;
		newContent = null;
	}
	
}
