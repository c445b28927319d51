/*
 * Hosts the app's main screen: a sliding menu behind a single content frame, whose visible
 * fragment is tracked alongside the fragment manager. switchContent swaps the top-level section
 * without history, while addContent pushes a detail screen onto the back stack and remembers the
 * previous fragment. The back key then pops that stack and restores the remembered fragment by
 * hand, with an extra slot so an OSM-then-Google-maps chain unwinds two levels. On destroy, each
 * tracked fragment gets its type-specific cleanup and view trees are stripped of drawable
 * callbacks.
 */
package com.galtetia.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.makeapp.R;
import com.galtetia.prestashop.ui.HistoricalCarryDetailFragment;
import com.galtetia.prestashop.ui.HistoricalCarryFragment;
import com.galtetia.store.MenuSlider;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.views.fragments.listener.ABSSlidingMenuListener;
import com.galtetia.views.fragments.social.UserSearchFragment;

public class SlidingMenuFragmentActivity extends BaseActivity {
	/**
	 * Fragment currently in content_frame; every navigation method and the back handler rewrite
	 * it, so it must stay in step with the fragment manager's transactions.
	 */
	private Fragment mContent;
	/**
	 * Fragment shown before the last addContent call; only one level is remembered, so a second
	 * addContent overwrites it.
	 */
	private Fragment mBackContent;
	/**
	 * Second back level used only when Google maps is opened from OSM. Trace: list, then OSM
	 * (back=list, maps=null), then Google (maps=list, back=OSM); back from Google gives
	 * content=OSM and back=list.
	 */
	private Fragment mBackMaps;

	private Fragment menuContent;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only mContent and menuContent are written to the saved state, so the back slots start
		// empty after a recreate.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
			menuContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "menuContent");

		}
		if (mContent == null) {
			// default content de la aplicación
			mContent = loadFirstItem();
		}

		if (menuContent == null) {
			menuContent = new MenuFragment();
		}

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		// The behind layout is set first so R.id.menu_frame exists when the menu fragment is
		// placed into it.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuContent).commit();
		// set the Content View
		setContentView(R.layout.abs_content_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent, "init").commit();
		// Runs after setContentView because it looks the root view up inside abs_content_frame.
		loadBackground(R.id.content_frame_view_root);

		prepareAds();

	}

	private void loadBackground(int resFrameLayoutId) {
		// The root view must be a LinearLayout, otherwise this cast throws.
		LinearLayout linRoot = (LinearLayout) findViewById(resFrameLayoutId);
		AssetsUtils.loadBackground(linRoot, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadNewAd();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.
	 * Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			getSupportFragmentManager().putFragment(outState, "menuContent",
					menuContent);
			// putFragment needs a fragment attached to the manager, so a content fragment not yet
			// added is skipped rather than saved.
			if (mContent != null && mContent.isAdded()) {
				getSupportFragmentManager().putFragment(outState, "mContent",
						mContent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}

	/**
	 * Replaces the top-level section without adding a back stack entry; the old fragment is
	 * cleaned first because it will not be shown again.
	 */
	public void switchContent(Fragment fragment) {

		if (mContent != null) {
			cleanFragment(mContent);
		}

		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.replace(R.id.content_frame, fragment, "init").commit();

		resetContador();
		loadNewAd();

	}

	public void addContent(Fragment fragment) {
		// Only the OSM to Google maps step keeps the older back fragment; any other push discards
		// it.
		if (mContent instanceof OSMFragment
				&& fragment instanceof GoogleMapsFragment) {
			mBackMaps = mBackContent;
		} else {
			mBackMaps = null;
		}
		mBackContent = mContent;

		mContent = fragment;
		// Unlike switchContent, this goes on the back stack, so the back handler can pop it and
		// fall back to mBackContent.
		getSupportFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.replace(R.id.content_frame, fragment)
				.addToBackStack("init").commit();
		resetContador();
		loadNewAd();
	}

	/**
	 * Builds the fragment for the first sliding menu item in the default language, or a category
	 * fragment when no first item is returned.
	 */
	private Fragment loadFirstItem() {
		ABSSlidingMenuListener menu = new ABSSlidingMenuListener(this,
				getDatabase(), getPreferences(), null);
		String itemList = MenuSlider.getInstance(this,
				getPreferences().getDefaultLanguage()).getFirstMenuItem();

		if (itemList != null && menu != null) {
			return menu.loadActivity(this, itemList);
		} else {
			return CategoryFragment.newInstance(this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the sliding menu is open the content fragment's own action items are hidden, and
		// shown again once the menu closes.
		if (mContent != null) {

			if (getSlidingMenu().isMenuShowing()) {
				mContent.setHasOptionsMenu(false);

			} else {
				mContent.setHasOptionsMenu(true);

			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// With nothing remembered to return to, the platform back handling runs instead.
			if (mContent == null || mBackContent == null) {
				return super.onKeyDown(keyCode, event);
			}

			// Each detail type below pops the back stack, cleans the leaving fragment and makes
			// the remembered fragment current; returning true stops the platform from also
			// handling back.
			if (mContent instanceof PullToRefreshCategoryDetailFragment) {
				getSupportFragmentManager().popBackStack();
				cleanFragment(mContent);

				mContent = mBackContent;

				// When the remembered fragment is itself a category detail, a new category list
				// instance is assigned to mContent; no transaction is committed here.
				if (mContent instanceof PullToRefreshCategoryDetailFragment) {
					PullToRefreshCategoryFragment cf = PullToRefreshCategoryFragment
							.newInstance(this);
					mContent = cf;

				}
				return true;
			} else if (mContent instanceof PullToRefreshNearByDetailFragment) {
				getSupportFragmentManager().popBackStack();
				cleanFragment(mContent);

				mContent = mBackContent;

				if (mContent instanceof PullToRefreshNearByDetailFragment) {
					PullToRefreshNearByFragment nbF = PullToRefreshNearByFragment
							.newInstance(this);
					mContent = nbF;

				}

				// The near-by list gets its category selection cleared when it becomes current
				// again.
				if (mContent instanceof PullToRefreshNearByFragment) {
					((PullToRefreshNearByFragment) mContent)
							.clearAllCategories();
				}
				return true;
			} else if (mContent instanceof InfoDetailFragment) {
				getSupportFragmentManager().popBackStack();
				cleanFragment(mContent);
				mContent = mBackContent;
				return true;
			} else if (mContent instanceof WebDetailFragment) {
				getSupportFragmentManager().popBackStack();
				cleanFragment(mContent);
				mContent = mBackContent;
				return true;
			} else if (mContent instanceof HistoricalCarryDetailFragment) {
				getSupportFragmentManager().popBackStack();
				cleanFragment(mContent);
				mContent = mBackContent;
				return true;
			} else if (mContent instanceof OSMFragment) {
				getSupportFragmentManager().popBackStack();
				cleanFragment(mContent);
				mContent = mBackContent;
				return true;
			} else if (mContent instanceof GoogleMapsFragment) {
				// From the OSM chain described at mBackMaps, the back slot moves down one level
				// and the extra slot is emptied.
				if (mBackMaps != null) {
					getSupportFragmentManager().popBackStack();
					cleanFragment(mContent);
					mContent = mBackContent;
					mBackContent = mBackMaps;
					mBackMaps = null;
				} else {
					getSupportFragmentManager().popBackStack();
					cleanFragment(mContent);
					mContent = mBackContent;
				}

				return true;
			}

			else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleans tracked fragments, then strips drawable callbacks from both the content and menu
		// view trees.
		cleanSlidingMenuFragmentActivity();
		unbindDrawables(findViewById(R.id.content_frame_view_root));
		unbindDrawables(findViewById(R.id.menu_frame));
	}

	private void cleanSlidingMenuFragmentActivity() {
		if (mContent != null) {
			cleanFragment(mContent);
			mContent = null;
		}

		if (mBackContent != null) {

			cleanFragment(mBackContent);
			mBackContent = null;
		}
		if (menuContent != null) {
			menuContent = null;
		}
	}

	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				// Children are unbound before removeAllViews, because once removed they can no
				// longer be reached through this group.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	/**
	 * Calls the cleanup method of the first type that matches; fragments of any other type are
	 * left untouched.
	 */
	private void cleanFragment(Fragment fragment) {
		if (fragment instanceof PullToRefreshFeaturedAttractionsFragment) {
			((PullToRefreshFeaturedAttractionsFragment) fragment)
					.cleanFeaturedDetailFragment();
		} else if (fragment instanceof PullToRefreshCategoryFragment) {
			((PullToRefreshCategoryFragment) fragment)
					.cleanPullToRefresCategoryFragment();

		} else if (fragment instanceof PullToRefreshCategoryDetailFragment) {
			((PullToRefreshCategoryDetailFragment) fragment)
					.cleanPullToRefreshCategoryDetailFragment();

		} else if (fragment instanceof PullToRefreshInfoFragment) {
			((PullToRefreshInfoFragment) fragment)
					.cleanPullToRefreshInfoFragment();
		} else if (fragment instanceof PullToRefreshFavoritesFragment) {
			((PullToRefreshFavoritesFragment) fragment)
					.cleanFavoritesDetailFragment();
		} else if (fragment instanceof PullToRefreshSwipeCommentsTopFragment) {
			((PullToRefreshSwipeCommentsTopFragment) fragment)
					.cleanCommentsTopFragment();
		} else if (fragment instanceof UserSearchFragment) {
			((UserSearchFragment) fragment).cleanUserSearchFragment();
		} else if (fragment instanceof HistoricalCarryFragment) {
			((HistoricalCarryFragment) fragment).cleanHistoricalCarryFragment();
		} else if (fragment instanceof HistoricalCarryDetailFragment) {
			((HistoricalCarryDetailFragment) fragment)
					.cleanHistoricalCarryDetailDetailFragment();
		} else if (fragment instanceof PullToRefreshNearByFragment) {
			((PullToRefreshNearByFragment) fragment).cleanNearByFragment();
		} else if (fragment instanceof GamesPullToRefreshFeaturedFragment) {
			((GamesPullToRefreshFeaturedFragment) fragment)
					.cleanPullToRefreshFeaturedFragment();
		} else if (fragment instanceof PullToRefreshNearByDetailFragment) {
			((PullToRefreshNearByDetailFragment) fragment).cleanNearByDetailFragment();
		}else if (fragment instanceof InfoDetailFragment) {
			((InfoDetailFragment) fragment).cleanInfoDetailFragment();
		}else if (fragment instanceof WebDetailFragment) {
			((WebDetailFragment) fragment).cleanWebDetailFragment();
		}else if (fragment instanceof GeneralMapsFragment) {
			((GeneralMapsFragment) fragment).cleanGeneralMapsFragment();
		}else if (fragment instanceof OSMFragment) {
			((OSMFragment) fragment).cleanOSMFragment();
		}else if (fragment instanceof GoogleMapsFragment) {
			((GoogleMapsFragment) fragment).cleanGoogleMapsFragment();
		}

	}

}
