package com.galtetia.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.galtetia.customdialog.AudioPlayerLayout;
import com.galtetia.makeapp.R;
import com.galtetia.utils.AssetsUtils;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Detail of one attraction (extras "id" and "titulo"): the attraction's content fragment, its
 * options (MenuDetailFragment) in a side menu opened from the action bar, and its audio guide.
 */
public class AttractionDetailFragmentActivity extends BaseDetailActivity {

	/** Request code of the photo gallery, which returns the image shown. */
	public static final int REQUEST_GALLERY = 1;
	/** Request code of the panorama. */
	public static final int REQUEST_PANORAMA = 2;

	private Fragment mContent;
	private MenuDetailFragment menuDetail;
	private SlidingMenu slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}

		// Content above, options menu behind
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setContent(getLayoutInflater().inflate(R.layout.abs_detail_content_frame, null));
		slidingMenu.setMenu(getLayoutInflater().inflate(R.layout.menu_frame, null));
		slidingMenu.setBehindOffset(getResources().getDisplayMetrics().widthPixels / 4);
		setContentView(slidingMenu);
		setSlidingMenu(slidingMenu);

		if (mContent == null) {
			// Online the detail refreshes from the server on a pull; offline it is read from the guide.
			if (getPreferences().getStatus()) {
				mContent = PullToRefreshAttractionDetailFragment.newInstance(idAttraction, nameAttraction);
			} else {
				mContent = AttractionDetailFragment.newInstance(idAttraction, nameAttraction);
			}
			switchContent(mContent);
		}
		menuDetail = MenuDetailFragment.newInstance(idAttraction);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuDetail).commit();

		// Audio guide
		musicPlayerLayout = (LinearLayout) findViewById(R.id.detail_audio_player);
		String lang = getPreferences().getDefaultLanguage();
		if (getDatabase().existsAudios(idAttraction, lang)) {
			musicPlayer = new AudioPlayerLayout(this, getDatabase().getAudiosFromAttraction(idAttraction, lang).getAudioItemUrls());
		}

		AssetsUtils.loadSecondaryBackground((LinearLayout) findViewById(R.id.detail_content_frame_view_root), this);
		prepareAds();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadNewAd();
		// The options menu is built by now; without options the action item and the slide go.
		if (menuDetail != null && menuDetail.noOptionsAvailable()) {
			setNoShowMenu(mContent);
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			invalidateOptionsMenu();
		}
		if (musicPlayer != null && musicPlayerLayout != null) {
			musicPlayer.restorePlayer(this, musicPlayerLayout);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (musicPlayer != null) {
			musicPlayer.pausePlayer();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mContent != null && mContent.isAdded()) {
			getSupportFragmentManager().putFragment(outState, "mContent", mContent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.slider_options) {
			slidingMenu.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts the fragment in the detail frame in place of the current content.
	 */
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		switchContent(fragment, R.id.detail_content_frame);
		invalidateOptionsMenu();
		// A fragment chosen in the options menu (the comments) shows with the menu closed.
		if (slidingMenu != null) {
			slidingMenu.showContent();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		if (requestCode == REQUEST_GALLERY) {
			if (mContent instanceof PullToRefreshAttractionDetailFragment) {
				((PullToRefreshAttractionDetailFragment) mContent).restoreGallery(data);
			} else if (mContent instanceof AttractionDetailFragment) {
				((AttractionDetailFragment) mContent).restoreGallery(data);
			}
		} else if (requestCode == REQUEST_PANORAMA) {
			if (mContent instanceof PullToRefreshAttractionDetailFragment) {
				((PullToRefreshAttractionDetailFragment) mContent).restorePanorama();
			} else if (mContent instanceof AttractionDetailFragment) {
				((AttractionDetailFragment) mContent).restorePanorama();
			}
		}
	}

	private void setNoShowMenu(Fragment content) {
		if (content instanceof PullToRefreshAttractionDetailFragment) {
			((PullToRefreshAttractionDetailFragment) content).setNoShowMenu(true);
		} else if (content instanceof AttractionDetailFragment) {
			((AttractionDetailFragment) content).setNoShowMenu(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (menuDetail != null) {
			menuDetail.cleanMenuDetailFragment();
			menuDetail = null;
		}
		mContent = null;
		slidingMenu = null;
	}
}
