/*
 * Shows a swipeable pager of images whose URLs and starting index come from the launching intent's
 * "name" and "currentImage" extras. Each page is a LoaderImageView sized to the screen and backed
 * by the shared memory cache. A linear ad is shown when the stored status and the ads flag are
 * both true; it is created in onCreate and refreshed in onResume. Across a configuration change, a
 * retained GalleryImages object restores the current page. Leaving through the back key or the
 * back menu item returns the current index with result code 1 and releases the pager.
 */
package com.galtetia.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.blundell.tut.LoaderImageView;
import com.google.ads.AdView;
import com.galtetia.ads.ABSAdManagerListener;
import com.galtetia.ads.AdManager;
import com.galtetia.handlechanges.GalleryImages;
import com.galtetia.memory.MemoryCache;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;
import com.slidingmenu.lib.R;

/**
 * This class is the SherlockActivity which allows us to swipe images in the
 * gallery
 * 
 */
public class SherlockSwipeGallery extends SherlockActivity {

	private ViewPager swipe;
	private String[] nameArray;
	private int position;
	private Intent settings;
	private AdView adView;
	private LinearLayout adContainer;
	private ABSAdManagerListener adListener;
	private Preferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		prefs = Preferences.getInstance(this);
		setContentView(com.galtetia.makeapp.R.layout.new_swipe_gallery_activity);
		settings = new Intent(this, SherelockPreferenceSettings.class);
		// The extras bundle is required; the array and index are read from it directly.
		Bundle bundle = getIntent().getExtras();
		nameArray = bundle.getStringArray("name");
		position = bundle.getInt("currentImage");

		boolean status = false;

		if (prefs.getStatus() && prefs.getADSEnabled()) {
			status = true;
		}

		adListener = new ABSAdManagerListener(this.getSherlock());
		// enableLinearAd returns the container to use, so the field is reassigned from its result.
		adContainer = AdManager.enableLinearAd(this, status, adContainer,
				com.galtetia.makeapp.R.id.adView_linear);
		adView = AdManager.onCreateAd(this, status, adContainer, adListener,
				prefs.getADMOBKey());

		swipe = (ViewPager) findViewById(com.galtetia.makeapp.R.id.swipe_viewer_detail);
		swipe.setAdapter(new GalleryPagerAdapter(this, nameArray));
		// Keeps one page on each side of the current page alive.
		swipe.setOffscreenPageLimit(1);

		// This is non-null only when the activity is recreated after
		// onRetainNonConfigurationInstance; on a first launch it is null and the intent's index is
		// used.
		GalleryImages backupGallery = (GalleryImages) getLastNonConfigurationInstance();

		if (backupGallery == null) {
			loadImages(nameArray);
			swipe.setCurrentItem(position, true);

		} else {
			loadImages(backupGallery.getImages());
			swipe.setCurrentItem(backupGallery.getCurrentImage(), true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean status = false;

		if (prefs.getStatus() && prefs.getADSEnabled()) {
			status = true;
		}

		adContainer = AdManager.enableLinearAd(this, status, adContainer,
				com.galtetia.makeapp.R.id.adView_linear);

		// The ad is refreshed only when ads apply; the current location is passed along with the
		// key.
		if (status) {
			adView = AdManager.onResumeAd(this, status, adContainer, adView,
					adListener, ARLocationManager.getInstance(this)
							.getLocation(), prefs.getADMOBKey());
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Falls back to page 0 if the pager has already been released.
		int i = (swipe != null) ? swipe.getCurrentItem() : 0;
		GalleryImages galleryBackup = new GalleryImages(i, nameArray, null);
		return galleryBackup;
	}

	@Override
	public void onDestroy() {
		cleanSwipeGallery();
		super.onDestroy();
		unbindDrawables(findViewById(com.galtetia.makeapp.R.id.new_swipe_gallery_activity_root));
	}

	private void unbindDrawables(View view) {
		if ((view != null)) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	private void eraseGallery() {
		if (swipe != null) {
			swipe.removeAllViews();
			// Nulling swipe makes setResult report index 0, so setResult must run before this
			// method.
			swipe = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.submenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case com.galtetia.makeapp.R.id.atras_submenu:
			// The result is set before the pager is erased so that the real current index is
			// returned.
			setResult();
			eraseGallery();
			finish();
			break;
		case com.galtetia.makeapp.R.id.settings_submenu:
			startActivity(settings);
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult();
			eraseGallery();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void loadImages(String[] imgs) {
		nameArray = imgs;
	}

	/**
	 * The background chosen depends on the orientation; it is reloaded on every configuration
	 * change.
	 */
	private void loadBackground(boolean landscape) {
		RelativeLayout linRoot = (RelativeLayout) findViewById(com.galtetia.makeapp.R.id.new_swipe_gallery_activity_root);
		AssetsUtils.loadBackground(landscape, linRoot, this);
	}

	private void loadBackgroundOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			loadBackground(false);
		} else {
			loadBackground(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadBackgroundOrientation();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public class GalleryPagerAdapter extends PagerAdapter {

		private String[] urls;
		private Context context;
		private DisplayMetrics metrics;

		public GalleryPagerAdapter(Context _context, String[] _urls) {
			urls = _urls;
			context = _context;
			metrics = new DisplayMetrics();
			// Screen size is captured once here and used as the load size for every page.
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}

		@Override
		public int getCount() {
			// A null URL array yields zero pages.
			return (urls != null) ? urls.length : 0;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			LoaderImageView image = null;

			if (urls != null) {
				String url = urls[position];

				image = new LoaderImageView(context, url, metrics.widthPixels,
						metrics.heightPixels, MemoryCache.getInstance(
								SherlockSwipeGallery.this).getMemoryCache());

				// Scaling, padding and loading are applied only when the loader created an image
				// view.
				if (image.getImageView() != null) {
					image.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					image.getProgressBar().setPadding(5, 5, 5, 5);
					image.setImageDrawable(url);
				}
			}

			((ViewPager) container).addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its view itself.
			return view == object;
		}

	}

	/**
	 * Releases the references and the ad resources
	 */
	private void cleanSwipeGallery() {
		settings = null;
		nameArray = null;

		// The ad view is destroyed before its reference is dropped, and the listener is cleared
		// before being released.
		if (adView != null) {
			adView.destroy();
		}

		adView = null;

		if (adListener != null) {
			adListener.clearAdListener();
			adListener = null;
		}

		adContainer = null;
		prefs = null;
	}

	/**
	 * Returns the currently shown image position to the caller
	 */
	private void setResult() {
		Intent in = new Intent();
		in.putExtra("currentImage", (swipe != null) ? swipe.getCurrentItem()
				: 0);
		// Returns result code 1 with the shown index under "currentImage"; if the pager was
		// already released, the index is 0.
		setResult(1, in);
	}
}
