/*
 * Shows the detail screen for one attraction. A background task fetches the attraction's JSON from
 * the web service when prefs.getStatus() allows it, and falls back to the local database
 * otherwise. showAll then fills the name and category lines, an image pager, an HTML description
 * in a WebView, an expandable "more info" list and a gallery of related sub-attraction categories.
 * The attItem field set by the task is the shared state that the menu actions, the WebView link
 * routing and the image click handler all read afterwards. Lifecycle order matters: onCreate reads
 * the arguments, onCreateView inflates linRoot, and onActivityCreated starts the loader. onDestroy
 * cancels the loader and drops every view and helper reference.
 */
package com.galtetia.views.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannedString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.blundell.tut.SimpleLoaderImageView;
import com.facebook.android.FacebookInfoPost;
import com.facebook.android.FacebookInstance;
import com.galtetia.adapters.MoreInfoAttractionListBaseAdapter;
import com.galtetia.adapters.ZoomGallery;
import com.galtetia.adapters.ZoomGalleryAdapter;
import com.galtetia.api.model.AttractionDetailParserJSON;
import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.PanoramaJSON;
import com.galtetia.cache.AttractionDetailCache;
import com.galtetia.customdialog.AudioPlayerLayout;
import com.galtetia.customized.RobotoTextView;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.AttractionList;
import com.galtetia.model.CategoryList;
import com.galtetia.prestashop.ui.AddToCarryDialog;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;
import com.galtetia.views.CategoryRelatedAttractionsDetail;
import com.galtetia.views.PanoramaActivity;
import com.galtetia.webservices.WSHttp;
import com.twitter.android.TwitterInstance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class AttractionDetailFragment extends SherlockFragment {

	private aGuideDatabase bbdd;
	private Preferences prefs;
	private LinearLayout ll;
	private TextView tv2;
	private TextView tv3;
	private WebView desc;

	private ProgressDialog progressDialog;
	private Intent viewer;
	private Intent webViewer;
	private Bundle imgBundle;
	private static final String CSS_INFO_DESC = "file:///android_asset/css/AttractionDetailView.css";
	/**
	 * Set by loadAttraction(String, int) from whether attItem has medias. showAll uses it to
	 * choose between building the pager and hiding the image container, and GalleryPagerAdapter
	 * checks it again for its count and pages.
	 */
	private boolean hayImagenes = false;

	private AttractionJSON attItem;

	/**
	 * Index of the image page. loadAttraction resets it to 0, and restoreGallery updates it from
	 * the gallery activity's result.
	 */
	private int currentIndex;

	private ViewPager swipe;

	private int idAttraction;

	private RelativeLayout linRoot;

	private LinearLayout musicPlayerLayout;

	private AudioPlayerLayout musicPlayer;
	/**
	 * Serves both as a message code and as the last index of panoLoader. The array therefore has
	 * seven slots: indexes 0 to 5 for the per-side messages and 6 for the finish flag.
	 */
	private static final int FINISH_PANO_HANDLER = 6;

	private Handler panoHandler;
	/**
	 * Index 6 starts true and is cleared only by a cancel. The panorama opens only when all seven
	 * slots are true.
	 */
	private boolean[] panoLoader;
	/**
	 * True while a panorama load is pending. showAll restarts the load when the view is rebuilt
	 * and this is still set. It is cleared just before opening the activity, so one load opens the
	 * activity at most once.
	 */
	private boolean panoStarted;

	private String title;

	private GetDataTask loader;

	private Vector<SimpleLoaderImageView> vectorImgsView;

	/**
	 * When true, the slider_options item is hidden. onCreate overwrites the default with the
	 * "showMenu" argument, which a Bundle reports as false when arguments exist but lack that key.
	 */
	private boolean noShowMenu = true;

	/**
	 * setHasOptionsMenu(true) makes the host call onPrepareOptionsMenu. setRetainInstance(true)
	 * keeps this instance and its fields across configuration changes. onCreateView and
	 * onActivityCreated still run again then, so initData restarts the loader for the new view.
	 */
	public AttractionDetailFragment() {
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	/**
	 * A non-null "name" becomes the activity title in onCreate. It also stops
	 * loadAttraction(String, int) from replacing the title with the attraction's own name.
	 */
	public static AttractionDetailFragment newInstance(int idAttraction,
			String title) {
		AttractionDetailFragment f = new AttractionDetailFragment();

		Bundle args = new Bundle();
		args.putInt("idAttraction", idAttraction);
		args.putString("name", title);
		f.setArguments(args);

		return f;
	}

	public boolean isNoShowMenu() {
		return noShowMenu;
	}

	public void setNoShowMenu(boolean noShowMenu) {
		this.noShowMenu = noShowMenu;
	}

	// IMPLEMENTATION OF MENU EVENTS
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the four ids below count as handled here; any other id gets the result of the
		// superclass.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.favorites:
			// The favourites label is looked up in the database for the current language. When
			// that returns null it falls back to the string resource, and it is then inserted into
			// the confirmation text.
			String titleFav = bbdd.getTitleFromMenuItem("favourites",
					prefs.getDefaultLanguage());
			if (titleFav == null) {
				titleFav = getResources().getString(R.string.menu_favourites);
			}
			// Before the loader has set attItem, choosing Favourites does nothing.
			if (attItem!=null){
				initAddFavouriteAlert(attItem.getName(), titleFav);
			}
			break;
		case R.id.facebook_post:
			// Each sharing action is gated by prefs.getStatus(); when the status is false,
			// messageError is called instead.
			if (prefs.getStatus()) {
				facebookSelected();
			} else {
				prefs.messageError();
			}
			break;
		case R.id.twitter_post:
			if (prefs.getStatus()) {
				twitterSelected();
			} else {
				prefs.messageError();
			}
			break;
		case R.id.google_plus_post:
			if (prefs.getStatus()) {
				googlePlusSelected();
			} else {
				prefs.messageError();
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing and re-inflating on every prepare lets the item visibility follow the current
		// prefs and noShowMenu values each time the menu is shown.
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(
				R.menu.abs_menu_attraction_detail, menu);
		// prefs is null before initData runs and after cleanAttractionDetailFragment, so the
		// favourites check is skipped in those windows.
		if (prefs != null) {
			if (!prefs.getFauvoriteEnabled()) {
				if (menu.findItem(R.id.favorites) != null) {
					menu.findItem(R.id.favorites).setVisible(false);
				}
			}
		}
		
		if (noShowMenu) {
			if (menu.findItem(R.id.slider_options) != null) {
				menu.findItem(R.id.slider_options).setVisible(false);
			}
		}
		if (attItem!=null){
			getActivity().setTitle(attItem.getName());
		}
	}

	private void facebookSelected() {
		// The Facebook singleton receives the activity, the post info and prefs before
		// startShareFacebook. The guide name for the current language fills two of the post's text
		// fields, and the saved link and icon fill the rest.
		if (attItem != null) {
			FacebookInstance.getInstance(getActivity()).setActivity(
					getActivity());
			String appName = bbdd.getGuideName(prefs.getDefaultLanguage());
			FacebookInstance
					.getInstance(getActivity())
					.setInfoPost(
							new FacebookInfoPost(prefs.getSaveFacebookLink(),
									attItem.getName(), appName, appName, prefs
											.getSaveFacebookIcon()));

			FacebookInstance.getInstance(getActivity()).setPrefs(prefs);
			FacebookInstance.getInstance(getActivity()).startShareFacebook();
		}
	}

	private void twitterSelected() {
		// setOnlyAuth(false) is set before starting, so the call goes on to share rather than stop
		// after authenticating.
		TwitterInstance.getInstance(getActivity()).setActivity(getActivity());
		TwitterInstance.getInstance(getActivity()).setOnlyAuth(false);
		TwitterInstance.getInstance(getActivity()).startShareTwitter();
	}

	private void googlePlusSelected() {
		// The share intent is limited to the Google+ package and wrapped in a chooser titled with
		// the google_plus string.
		Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
				.setType("text/plain")
				.getIntent()
				.setPackage("com.google.android.apps.plus");
		startActivity(Intent.createChooser(shareIntent,
				getResources().getString(R.string.google_plus)));
	}

	public void onResume() {
		super.onResume();
		// The player is re-attached to its layout only when both references exist; onPause pauses
		// it, and cleanup closes it.
		if (musicPlayer != null) {
			if (musicPlayerLayout != null) {
				musicPlayer.restorePlayer(getActivity(), musicPlayerLayout);
			}
		}
	}

	public void onPause() {
		super.onPause();
		if (musicPlayer != null) {
			musicPlayer.pausePlayer();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the defaults are attraction id 1, menu items hidden and no title.
		this.idAttraction = getArguments() != null ? getArguments().getInt(
				"idAttraction") : 1;
		this.noShowMenu = getArguments() != null ? getArguments().getBoolean(
				"showMenu") : true;
		this.title = getArguments() != null ? getArguments().getString("name")
				: null;
		if (title != null) {
			getActivity().setTitle(title);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent. The root is kept in linRoot because initData, showAll and the
		// loader all look up views inside it.
		linRoot = (RelativeLayout) inflater.inflate(
				R.layout.new_pull_to_refresh_attraction_detail_all_scroll_view, null);
		return linRoot;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader starts here every time the view is created, so a retained instance reloads
		// its data into the rebuilt view.
		initData(linRoot);
	}

	private void initData(RelativeLayout linRoot) {

		// prefs and bbdd must exist before the loader starts, because the task, showAll and the
		// menu code all read both.
		prefs = Preferences.getInstance(getActivity());
		bbdd = aGuideDatabase.getInstance(getActivity());

		imgBundle = new Bundle();
		// Both intents are built once and reused. Each launch copies imgBundle into them as
		// extras.
		viewer = new Intent(getActivity(), SherlockSwipeGallery.class);
		webViewer = new Intent(getActivity(), WebDetailActivity.class);
		init(linRoot);

		// The task captures the attraction id and the language current at this moment; its result
		// arrives in onPostExecute on the UI thread.
		loader = new GetDataTask(idAttraction, prefs.getDefaultLanguage(),
				linRoot);
		loader.execute();

	}

	private void init(RelativeLayout linRoot) {
		ll = (LinearLayout) linRoot.findViewById(R.id.linear_layout_id);
		musicPlayerLayout = (LinearLayout) linRoot
				.findViewById(R.id.audio_player_layout_attraction_detail);
	}

	private void loadWebView(LinearLayout lin, String texto) {
		// The progress bar is hidden again right after loadDataWithBaseURL returns, while the
		// WebView keeps rendering asynchronously. The client is installed before loading so that
		// link taps in the description go through shouldOverrideUrlLoading.
		setProgressBarVisible();
		desc = (WebView) lin.findViewById(R.id.webview_attractions);
		// Fully transparent (alpha 0), so the layout behind shows through the description.
		desc.setBackgroundColor(0x00000000);
		desc.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software rendering is only requested on Honeycomb and later, the API level where
			// setLayerType exists.
			desc.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		desc.getSettings().setSupportZoom(true);
		desc.getSettings().setBuiltInZoomControls(true);
		desc.getSettings().setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// These two settings exist only from Jelly Bean on, hence the version check.
			desc.getSettings().setAllowFileAccessFromFileURLs(false);
			desc.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		desc.getSettings().setPluginState(WebSettings.PluginState.ON);
		ClientWebView clientListener = new ClientWebView();
		desc.setWebViewClient(clientListener);
		loadLocalData(desc, texto);
		setProgressBarGone();
	}

	/**
	 * Routes every link tapped inside the description. Most routes start another activity instead
	 * of letting the WebView navigate.
	 */
	private class ClientWebView extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any SSL error cancels the request instead of proceeding with it.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Checks run in a fixed order, and each isX helper both tests and acts. First Google
			// Play links, then LIG protocol links (attraction id first, then profile id, with -1
			// meaning none), then tel: links (dialled without the status check). Only after those,
			// when status allows, come mailto: links and http/https links. For example, "tel:123"
			// starts the dialler and ends here, returning true.
			if (url != null) {
				if (!isGooglePlayLink(url)) {
					if (Utils.isLIGProtocolLink(url)) {
						int id = Utils.getAttractionFromLIGProtocol(url);
						if (id != -1) {
							loadAttraction(id,null);
						} else {
							id = Utils.getProfileFromLIGProtocol(url);
							if (id != -1) {
								Utils.loadProfile(getSherlockActivity(), id,
										false);
							}
						}
					} else {
						if (!isPhoneLink(url)) {
							if (prefs.getStatus()) {

								if (!isMailLink(url)) {
									// WEB LINK
									if (isWebLink(url)) {
										loadWeb(url);
									} else {
										// The only path that defers to the base class, for non-web
										// schemes that none of the checks above matched. Every
										// other path returns true, so the WebView does not load
										// the URL itself.
										return super.shouldOverrideUrlLoading(
												view, url);
									}
								}
							} else {
								prefs.messageError();
							}
						}
					}
				}
			}

			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// On a load error the stored description is reloaded so the view keeps its text, and
			// the error description is shown in a toast if the fragment is still attached.
			if (attItem != null) {
				loadLocalData(desc, attItem.getDescription());
			}
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "ERROR - " + description,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Page finished
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {

		}

		/**
		 * Starts the dialler as a side effect and returns true, so the caller stops there for any
		 * tel: link.
		 */
		private boolean isPhoneLink(String url) {
			boolean handled = false;
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse(url));
				startActivity(intent);
				handled = true;
			}
			return handled;
		}

		private boolean isWebLink(String url) {
			return url.toLowerCase(Locale.getDefault()).startsWith("http://")
					|| url.toLowerCase(Locale.getDefault())
							.startsWith("https://");
		}

		private boolean isMailLink(String url) {
			// Returns true for any mailto: link, even when the status is false and only
			// messageError runs, so the caller never treats it as a web link. substring(7) drops
			// the seven characters of "mailto:"; for example, "mailto:info@x" becomes "info@x".
			boolean handled = true;
			if (url.startsWith("mailto:")) {

				if (prefs.getStatus()) {
					String address = url.substring(7);
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					String[] recipients = { address };
					emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
					emailIntent.setType("text/plain");
					startActivity(Intent.createChooser(emailIntent, "Email"));
				} else {
					prefs.messageError();
				}

			} else {
				handled = false;
			}
			return handled;
		}

		public void loadWeb(String url) {
			// imgBundle is shared with the image click handler, so it is cleared first. The URL is
			// used both as the page and as the title, and return_activity is 0.
			imgBundle.clear();
			imgBundle.putString("webPage", url);
			imgBundle.putString("titulo", url);
			imgBundle.putInt("return_activity", 0);
			webViewer.putExtras(imgBundle);
			startActivity(webViewer);
		}

		// RETURN TRUE IF THIS IS A GOOGLE PLAY LINK
		public boolean isGooglePlayLink(String url) {
			boolean handled = false;
			// Returns true for any store link, whether or not something can open it. The intent is
			// started only if queryIntentActivities finds at least one match.
			if (url.startsWith("https://play.google.com/store/apps/details?id=")
					|| url.startsWith("market://details?id=")) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				final List<ResolveInfo> list = getActivity()
						.getPackageManager().queryIntentActivities(marketIntent,
								PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0) {
					startActivity(marketIntent);
				}
				setProgressBarGone();
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Wraps the description fragment in a full HTML document that links the asset CSS. A null view
	 * or null data does nothing. Every caller passes desc, which is also the view that is animated
	 * and loaded here.
	 */
	private void loadLocalData(WebView webView, String data) {
		if (webView != null) {
			if (data != null) {
				String webContent = "<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'>"
						+ "<head><link rel='stylesheet' type='text/css' href='"
						+ CSS_INFO_DESC
						+ "'>"
						+ "</head>"
						+ "<body>"
						+ adaptarColorWebText(data)
						+ "</body></html>";

				Animation in = AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in);
				desc.setAnimation(in);
				// The file base URL under the app's data directory resolves relative links in the
				// content. The empty last argument is the history URL.
				desc.loadDataWithBaseURL("file:///data/data/"
						+ getActivity().getPackageName(), webContent,
						"text/html", "utf-8", "");
			}
		}
	}

	/**
	 * Currently only delegates to adaptarUTF8.
	 */
	private String adaptarColorWebText(String text) {
		return adaptarUTF8(text);
	}

	private void loadImageSwitcher(RelativeLayout linRoot) {
		// One page is kept on each side of the current one. The adapter reads attItem and
		// hayImagenes, so this runs only after loadAttraction has set them.
		swipe = (ViewPager) linRoot.findViewById(R.id.swipe_attraction_detail);
		swipe.setAdapter(new GalleryPagerAdapter(attItem));
		swipe.setOffscreenPageLimit(1);
		swipe.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Disallow the touch request for parent scroll on touch of
				// child view
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					swipe.getParent().requestDisallowInterceptTouchEvent(true);
				} else if (state == ViewPager.SCROLL_STATE_IDLE) {
					swipe.getParent()
							.requestDisallowInterceptTouchEvent(false);
				}
			}
		});
	}

	private void showAll(RelativeLayout linRoot) {

		// Runs only from onPostExecute, after attItem has been assigned; the name and category
		// lines read it directly.
		tv2 = (TextView) linRoot.findViewById(R.id.text2_attractions_view);
		tv2.setText(attItem.getName());
		tv3 = (TextView) linRoot.findViewById(R.id.text3_attractions_view);
		// A null category string is shown as "-"; otherwise it is upper-cased with the default
		// locale.
		if (attItem.getCategories() != null) {
			tv3.setText(attItem.getCategories().toUpperCase(Locale.getDefault()));
		} else {
			tv3.setText("-");
		}
		if (hayImagenes) {
			loadImageSwitcher(linRoot);
		} else {
			// Without images the whole image container is removed from the layout instead of
			// showing an empty pager.
			RelativeLayout relLayout = (RelativeLayout) linRoot
					.findViewById(R.id.container_linear_layout_id);
			relLayout.setVisibility(View.GONE);
		}

		if (attItem != null) {
			loadWebView(ll, attItem.getDescription());
		}

		// Also builds or hides the related-services gallery.
		loadMoreInfoData(linRoot);

		// Restarts a panorama load that was still pending when the view was rebuilt.
		if (panoStarted) {
			loadPanoramaOnDemmand();
		}
	}

	private void showEditDialog(AttractionJSON item) {
		// Shows the cart dialog for the given item under a fixed fragment tag.
		FragmentManager fm = getFragmentManager();
		AddToCarryDialog editNameDialog = new AddToCarryDialog(item);
		editNameDialog.show(fm, "fragment_edit_name");
	}

	@SuppressWarnings("unused")
	private String adaptarUTF8(String inicial) {
		SpannedString spannedString = new SpannedString(inicial);
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(
				spannedString);
		Linkify.addLinks(spannable, Linkify.ALL);
		return spannable.toString();
	}

	/**
	 * The adapter receives a heading string, an arrow drawable and the parallel moreInfo and
	 * images arrays. Index i of one array belongs to index i of the other.
	 */
	private void extendedListMoreInfo(RelativeLayout linRoot,
			String[] moreInfo, int[] images) {
		final ExpandableListView elv = (ExpandableListView) linRoot
				.findViewById(R.id.attraction_detail_masinfo_list);
		final MoreInfoAttractionListBaseAdapter moreInfoAdapter = new MoreInfoAttractionListBaseAdapter(
				getActivity(),
				getResources().getString(R.string.button_more_info),
				R.drawable.flecha, moreInfo, images);
		elv.setAdapter(moreInfoAdapter);
		// The height helper runs at setup and again after every expand and collapse, before the
		// scroll view is moved.
		MoreInfoAttractionListBaseAdapter.setListViewHeightBasedOnChildren(elv);
		final ScrollView scroll = (ScrollView) linRoot
				.findViewById(R.id.attraction_detail_scroll_view);
		// Starts the screen scrolled to the top once the list is set up.
		scroll.fullScroll(View.FOCUS_UP);
		elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				MoreInfoAttractionListBaseAdapter.setListViewHeightBasedOnChildren(elv);
				// Posting runs the scroll after the current event is handled, so it applies to the
				// updated list height. Expanding scrolls to the bottom and collapsing to the top.
				scroll.post(new Runnable() {
					@Override
					public void run() {
						scroll.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
		});

		elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				MoreInfoAttractionListBaseAdapter.setListViewHeightBasedOnChildren(elv);
				scroll.post(new Runnable() {
					@Override
					public void run() {
						scroll.fullScroll(View.FOCUS_UP);
					}
				});
			}
		});

		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// loadMoreInfoAction switches on this value as one of the drawable ids placed in
				// images.
				int option = (Integer) moreInfoAdapter.getChild(groupPosition,
						childPosition);
				loadMoreInfoAction(option);
				return true;
			}
		});
	}

	/**
	 * Works in two passes. The first counts the fields that are present to size the arrays. The
	 * second fills them in a fixed order: address, phone, email, url, rates, schedules. For
	 * example, an item with only an address and an email gives i = 2, photos = {direccion, email},
	 * and moreInfo holds those two strings.
	 */
	private void loadMoreInfoData(RelativeLayout linRoot) {
		int[] photos;
		String[] moreInfo;

		boolean hasAddress = false;
		boolean hasPhone = false;
		boolean hasEmail = false;
		boolean hasUrl = false;
		boolean hasRates = false;
		boolean hasSchedules = false;

		int i = 0;
		String trim;
		if (attItem != null) {
			if (attItem.getAddress() != null) {
				trim = attItem.getAddress().trim();
				if (!trim.equals("")) {
					hasAddress = true;
					i++;
				}
			}
			if (attItem.getPhone() != null) {
				trim = attItem.getPhone().trim();
				// Phone is treated as absent only when it is exactly "-" after trimming, so an
				// empty phone string still counts as present.
				if (!trim.equals("-")) {
					hasPhone = true;
					i++;
				}
			}
			if (attItem.getEmail() != null) {
				trim = attItem.getEmail().trim();
				if (!trim.equals("")) {
					hasEmail = true;
					i++;
				}
			}
			if (attItem.getUrl() != null) {
				trim = attItem.getUrl().trim();
				if (!trim.equals("")) {
					hasUrl = true;
					i++;
				}
			}
			if (attItem.getRates() != null) {
				// Rates count only when the list is non-empty and its first item has an admission
				// value; schedules, below, need a date on their first item.
				if (attItem.getRates().getCount() > 0) {
					if (attItem.getRates().getRateItem(0).getAdmission() != null) {
						hasRates = true;
						i++;
					}
				}
			}
			if (attItem.getSchedules() != null) {
				if (attItem.getSchedules().getCount() > 0) {
					if (attItem.getSchedules().getScheduleJSON(0).getDate() != null) {
						hasSchedules = true;
						i++;
					}
				}
			}
		}

		// Sized from the first pass, so the second pass fills exactly i slots with no gaps.
		photos = new int[i];
		moreInfo = new String[i];

		i = 0;
		if (hasAddress) {
			photos[i] = R.drawable.direccion;
			moreInfo[i] = attItem.getAddress();
			i++;
		}
		if (hasPhone) {
			photos[i] = R.drawable.telefono;
			moreInfo[i] = attItem.getPhone();
			i++;
		}
		if (hasEmail) {
			photos[i] = R.drawable.email;
			moreInfo[i] = attItem.getEmail();
			i++;
		}
		if (hasUrl) {
			photos[i] = R.drawable.url_2;
			moreInfo[i] = attItem.getUrl();
			i++;
		}
		if (hasRates) {
			photos[i] = R.drawable.precio;
			String[] rates = attItem.getRates().getAdmissionPrice();
			String preus = "";
			// Rates are joined with newlines between them and none at the end; for example, ["5
			// €", "3 €"] becomes "5 €\n3 €".
			for (int ind = 0; ind < rates.length; ind++) {
				preus = preus + rates[ind];
				if (ind != rates.length - 1) {
					preus = preus + "\n";
				}
			}
			moreInfo[i] = preus;
			i++;
		}
		if (hasSchedules) {
			photos[i] = R.drawable.calendario_2;
			String[] dias = attItem.getSchedules().getScheduleJSONDates();
			String[] horas = attItem.getSchedules().getScheduleJSONTimes();
			String horaris = "";
			// Each line is "date  -  time". horas is read at the same index as dias, so the two
			// arrays are walked in parallel; for example, "Mon  -  10:00\nTue  -  11:00".
			for (int ind = 0; ind < dias.length; ind++) {
				horaris = horaris + dias[ind] + "  -  ";
				horaris = horaris + horas[ind];
				if (ind != dias.length - 1) {
					horaris = horaris + "\n";
				}
			}
			moreInfo[i] = horaris;
		}

		// Related services are built whether or not any more-info rows exist.
		showRelatedServices(linRoot);

		// When no field is present, the whole more-info section is hidden.
		if (photos.length > 0) {
			extendedListMoreInfo(linRoot, moreInfo, photos);
		} else {
			LinearLayout moreInfoLayout = (LinearLayout) linRoot
					.findViewById(R.id.attraction_detail_more_info);
			moreInfoLayout.setVisibility(LinearLayout.GONE);
		}
	}

	private void loadMoreInfoAction(int option) {
		// Only address, phone, email and url rows have an action; tapping a rates or schedules row
		// reaches the default case and does nothing.
		switch (option) {
		case R.drawable.direccion:
			openMap(attItem.getAddress());
			break;
		case R.drawable.telefono:
			callNumber(attItem.getPhone());
			break;
		case R.drawable.email:
			sendEmail(attItem.getEmail());
			break;
		case R.drawable.url_2:
			openBrowser(attItem.getUrl());
			break;
		default:
			break;
		}
	}

	private void sendEmail(String url) {
		if (prefs.getStatus()) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			String[] recipients = { url };
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
			emailIntent.setType("text/plain");
			startActivity(Intent.createChooser(emailIntent, "Email"));
		} else {
			prefs.messageError();
		}
	}

	private void openBrowser(String url) {
		if (prefs.getStatus()) {
			Intent browserIntent = new Intent(
					Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		} else {
			prefs.messageError();
		}
	}

	/**
	 * Opens the dialler without the status check, like tel: links in the description; the phone
	 * text is appended as-is after "tel:".
	 */
	private void callNumber(String phone) {
		String uri = "tel:" + phone;
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
	}

	/**
	 * Uses a geo URI centred on 0,0 with the address as the search query. It is gated by
	 * prefs.getStatus() like the email and browser actions.
	 */
	private void openMap(String address) {
		if (prefs.getStatus()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address));
			startActivity(intent);
		} else {
			prefs.messageError();
		}

	}

	/**
	 * Runs on the loader's background thread. A null response yields null, which onPostExecute
	 * treats as a failure and answers with the database fallback.
	 */
	private AttractionJSON getAttDetailResponse(String resp) {
		AttractionJSON aItem = null;
		if (resp != null) {
			AttractionDetailParserJSON parser = new AttractionDetailParserJSON(
					resp, prefs.getDefaultLanguage());
			parser.parseAttractionDetailJSON();
			aItem = parser.getAttractionJSON();
		}
		return aItem;
	}

	/**
	 * Stamps the id onto attItem and derives hayImagenes from its medias before showAll reads
	 * them. It also resets the page index and hides the audio player layout. The attraction's name
	 * becomes the title only when no title argument was given.
	 */
	public void loadAttraction(String idioma, int id) {
		if (attItem != null) {
			attItem.setId(id);
			if (attItem.getMedias() != null) {
				hayImagenes = true;
			} else {
				hayImagenes = false;
			}
		}

		this.currentIndex = 0;
		if (musicPlayerLayout != null) {
			musicPlayerLayout.setVisibility(View.GONE);
		}
		if (attItem!=null){
			if (title==null){
				getActivity().setTitle(attItem.getName());
			}
		}
	}

	private void showRelatedServices(RelativeLayout linRoot) {
		// The gallery is built only when the database has sub-attraction categories for this
		// attraction and language; otherwise its container is hidden.
		boolean exist = bbdd.existsSubAttractionsCategoriesFromAttraction(
				idAttraction, prefs.getDefaultLanguage());
		if (exist) {
			CategoryList subAttractionsCategories = bbdd
					.getSubAttractionsCategoriesFromAttraction(idAttraction,
							prefs.getDefaultLanguage());
			scrollingSubAttractions(linRoot,
					subAttractionsCategories.getCategoryItemTitulos(),
					subAttractionsCategories.getCategoryItemIconos(),
					subAttractionsCategories.getCategoryItemIDs(),
					getChildIndex(), idAttraction);
		} else {
			LinearLayout layoutSubAtractions = (LinearLayout) linRoot
					.findViewById(R.id.related_services_subattractions_switcher);
				layoutSubAtractions.setVisibility(View.GONE);
		}
	}

	private int getChildIndex() {
		return 0;
	}

	/**
	 * Titles, icons and ids are parallel arrays indexed by gallery position. The TextSwitcher's
	 * factory is set before setSelection triggers onItemSelected, because setCurrentText needs the
	 * factory's views.
	 */
	private void scrollingSubAttractions(final RelativeLayout linRoot,
			final String[] nameCategories, String[] catIconList,
			final int[] catIDList, int position, final int idAtt) {
		final ZoomGallery g = (ZoomGallery) linRoot
				.findViewById(R.id.related_services_gallery_subattractions);
		final TextSwitcher textSwitcher = (TextSwitcher) linRoot
				.findViewById(R.id.related_services_switcher_category_name);
		textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				// create new textView and set the properties like color, size,
				// etc
				RobotoTextView myText = new RobotoTextView(getActivity(), "font/Roboto-Light.ttf");
				myText.setTextAppearance(getActivity(),
						android.R.attr.textAppearanceMedium);
				myText.setTextColor(getResources().getColor(R.color.Text));
				myText.setGravity(Gravity.CENTER);

				return myText;
			}
		});

		Animation in = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out);

		textSwitcher.setInAnimation(in);
		textSwitcher.setOutAnimation(out);

		g.setAdapter(new ZoomGalleryAdapter(getActivity(), catIconList));

		g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked position selects both the category id and its name.
				int ID = catIDList[position];
				startCategoryListOrCategoryDetail(ID, idAttraction,
						prefs.getDefaultLanguage(), nameCategories[position]);
			}
		});
		g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				textSwitcher.setCurrentText(nameCategories[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Selecting item 0 shows the first category name. setCallbackDuringFling(false) delays
		// selection callbacks until a fling ends, so the name is not switched for every item
		// passing by.
		g.setSelection(0);
		g.setCallbackDuringFling(false);
	}

	public void loadAttraction(int idAtt, String name) {
		// Opens a new detail activity only when the id exists locally; otherwise it just hides the
		// progress bar. Links in the description and single-item categories both come here.
		boolean exist = bbdd.existsAttractionID(idAtt);
		if (exist) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", idAtt);
			bundle.putString("titulo", name);
			Intent intent = new Intent(getActivity(),
					AttractionDetailFragmentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			setProgressBarGone();
		}
	}

	/**
	 * Prepares the dialog, the flags and the Handler, then checks each cube side. A side already
	 * on storage reports at once. A missing side is downloaded on its own thread, which reports
	 * only when the bitmap is non-null. A missing side while the status is false reports anyway. A
	 * failed download or a null URL sends nothing, so the dialog waits until cancelled. For
	 * example, with all six sides stored, six messages arrive and the one that fills the last slot
	 * opens the panorama.
	 */
	public void loadPanoramaOnDemmand() {

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(0);
		panoLoader = new boolean[FINISH_PANO_HANDLER + 1];
		panoLoader[FINISH_PANO_HANDLER] = true;
		panoStarted = true;
		// Created on the UI thread, so handleMessage runs there. The download threads use it to
		// hand their results back. panoLoader is null-checked because cleanup can clear it while
		// messages are still queued.
		panoHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (panoLoader != null) {
						panoLoader[0] = true;
					}
					break;

				case 1:
					if (panoLoader != null) {
						panoLoader[1] = true;
					}
					break;
				case 2:
					if (panoLoader != null) {
						panoLoader[2] = true;
					}
					break;
				case 3:
					if (panoLoader != null) {
						panoLoader[3] = true;
					}
					break;
				case 4:
					if (panoLoader != null) {
						panoLoader[4] = true;
					}
					break;
				case 5:
					if (panoLoader != null) {
						panoLoader[5] = true;
					}
					break;
				case FINISH_PANO_HANDLER:
					if (panoLoader != null) {
						panoLoader[FINISH_PANO_HANDLER] = false;
					}
					break;
				}
				if (panoLoader != null) {
					if (panoLoader[FINISH_PANO_HANDLER]) {
						boolean ok = true;
						for (int i = 0; i < panoLoader.length; i++) {
							if (!panoLoader[i]) {
								ok = false;
							}
						}
						if (ok) {
							if (panoStarted) {
								panoStarted = false;
								openPanoramaActivity();
							}
						}
					}
				}
			}
		};
		// Cancelling sends FINISH_PANO_HANDLER, which clears slot 6. Side messages that arrive
		// later can then never complete the set and open the activity.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dialog != null) {
					dialog.cancel();
					if (panoHandler != null) {
						panoHandler.sendEmptyMessage(FINISH_PANO_HANDLER);
					}
					panoStarted = false;
				}
			}
		});
		progressDialog.show();
		if (attItem != null) {
			if (attItem.getPanorama() != null) {
				final PanoramaJSON pano = attItem.getPanorama();
				if (attItem.getPanorama().allImages()) {
					for (int i = 0; i < PanoramaActivity.sides.length; i++) {
						final int index = i;
						if (!AssetsUtils.existsImageInSD(getActivity(),
								pano.getUrlPanoramaSide(PanoramaActivity.sides[i]))) {
							if (prefs.getStatus()) {
								final String url = pano
										.getUrlPanoramaSide(PanoramaActivity.sides[i]);
								if (url != null) {
									Thread panoramaThread = new Thread() {
										public void run() {
											Bitmap panorama = AssetsUtils
													.downloadImage(url);
											if (panorama != null) {
												if (panoHandler != null) {
													panoHandler
															.sendEmptyMessage(index);
												}
											}
										}
									};
									panoramaThread.start();
								}
							} else {
								if (panoHandler != null) {
									panoHandler.sendEmptyMessage(index);
								}
							}
						} else {
							if (panoHandler != null) {
								panoHandler.sendEmptyMessage(index);
							}
						}
					}
				}
			}

		}
	}

	private void openPanoramaActivity() {
		// Started for the REQUEST_PANORAMA result; restorePanorama dismisses the dialog
		// afterwards.
		Bundle panoramaBundle = new Bundle();
		panoramaBundle.putInt("idAtt", idAttraction);

		Intent panoramaViewer = new Intent(getActivity(),
				PanoramaActivity.class);
		panoramaViewer.putExtras(panoramaBundle);
		startActivityForResult(panoramaViewer, AttractionDetailFragmentActivity.REQUEST_PANORAMA);
	}

	public void startCategoryListOrCategoryDetail(int idCat, int idAtt,
			String idioma, String nameSubCat) {
		AttractionList attList = bbdd.getDatosSubAttractionByCategoryList(
				idCat, idAtt, idioma);
		// A category with exactly one sub-attraction opens that attraction directly. Any other
		// count opens the list activity with the category id, the parent id and the category name
		// as the action bar title.
		if (attList.getCount() == 1) {
			loadAttraction(attList.getAttractionItem(0).getId(), attList
					.getAttractionItem(0).getTitulo());
		} else {
			Bundle bundleCatDetail = new Bundle();
			bundleCatDetail.putInt("IDCat", idCat);
			bundleCatDetail.putInt("id", idAtt);
			bundleCatDetail.putString("title_actionbar", nameSubCat);
			Intent callCatDetail = new Intent(getActivity(),
					CategoryRelatedAttractionsDetail.class);
			callCatDetail.putExtras(bundleCatDetail);
			startActivity(callCatDetail);
		}
		// The list is cleaned after either branch, since only its first item's id and title were
		// needed.
		attList.cleanList();
	}

	public void restoreGallery(Intent data) {
		if (swipe != null) {
			if (data != null) {
				// Reads the image index returned by the gallery activity and moves the pager there
				// with animation.
				currentIndex = data.getExtras().getInt("currentImage");
				if (swipe != null) {
					swipe.setCurrentItem(currentIndex, true);
				}
			}
		}
	}

	/**
	 * Ends a panorama round. It clears panoStarted so that a later showAll does not start loading
	 * again.
	 */
	public void restorePanorama() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		panoStarted = false;
	}

	private void initAddFavouriteAlert(String nameAttraction, String nameFavMenu) {
		AddFavourite add = new AddFavourite();
		NoAddFavourite noAdd = new NoAddFavourite();
		// Not cancelable, so the dialog closes only through Yes or No. The message is formatted
		// with the attraction name and the favourites label.
		Dialog addAlert = new AlertDialog.Builder(getActivity()).setTitle(
				R.string.menu_favourites).setMessage(
				getResources().getString(R.string.add_favourite_dialog_title,
						nameAttraction, nameFavMenu)).setCancelable(false)
				.setPositiveButton(R.string.si, add).setNegativeButton(
						R.string.no, noAdd).setIcon(R.drawable.favourite)
				.create();

		addAlert.show();
	}

	private class AddFavourite implements
			android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The toast depends on the database result: true shows add_favourite_exist and false
			// shows add_favourite_ok.
			boolean added = aGuideDatabase.getInstance(getActivity()).addFavouriteItem(attItem.getId());
			if (added) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(),
							R.string.add_favourite_exist, Toast.LENGTH_LONG).show();
				}
			} else {
				if (getActivity() != null) {
					Toast.makeText(getActivity(),
							R.string.add_favourite_ok, Toast.LENGTH_LONG).show();
				}
			}
			setProgressBarGone();
		}

	}

	private class NoAddFavourite implements
			android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			setProgressBarGone();
		}

	}

	/**
	 * Loads one attraction off the UI thread. onPreExecute shows both spinners and hides the
	 * content, doInBackground fetches and parses, and onPostExecute sets attItem, builds the views
	 * and reveals the content.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, AttractionJSON> {
		int idAtt;
		String lang;
		private RelativeLayout contentView;
		private RelativeLayout linRoot;
		private ProgressBar pBar;

		public GetDataTask(int idAtt, String lang, RelativeLayout linRoot) {
			this.idAtt = idAtt;
			this.lang = lang;
			this.linRoot = linRoot;
		}

		@Override
		protected void onPreExecute() {
			setProgressBarVisible();
			if (linRoot != null) {
				pBar = (ProgressBar) linRoot
						.findViewById(R.id.activity_circle_progress_attraction_detail);
				if (pBar != null) {
					pBar.setVisibility(View.VISIBLE);
				}
				contentView = (RelativeLayout) linRoot
						.findViewById(R.id.attraction_detail_root);
				if (contentView != null) {
					contentView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected AttractionJSON doInBackground(Void... params) {
			// prefs is re-obtained if it is null.
			if (prefs==null){
				prefs = Preferences.getInstance(getActivity());
			}
			// When the status is false, nothing is fetched, and the null result leads to the error
			// toast and the database fallback.
			if (prefs.getStatus()) {
				if (!isCancelled()) {
					try {
						String resp = WSHttp.getAttractionDetailJSON(
								prefs.getIdGuide(), lang, idAtt);
						// attItem is set from the result in onPostExecute, on the UI thread.
						return getAttDetailResponse(resp);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(AttractionJSON result) {
			// A cancelled task does no view work; onCancelled only hides the action bar spinner.
			if (!isCancelled()) {
				if (result == null) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(),
								R.string.notification_list_error,
								Toast.LENGTH_LONG).show();
					}
					// The fallback builds attItem in steps: base data, more info, rates, schedules
					// and panorama. Each call takes the item built so far and returns it.
					attItem = bbdd.getAttractionJSONDataFromNM(idAttraction,
							prefs.getDefaultLanguage());

					attItem = bbdd.getMasInfoAttractionList(attItem,
							prefs.getDefaultLanguage(), idAttraction);

					attItem = bbdd.getRatesAttractionList(attItem,
							idAttraction, prefs.getDefaultLanguage());

					attItem = bbdd.getScheduleAttractionList(attItem,
							idAttraction, prefs.getDefaultLanguage());
					attItem = bbdd.getPanoramaAttractionList(attItem,
							idAttraction);

					if (linRoot != null) {
						loadAttraction(prefs.getDefaultLanguage(), idAttraction);
						showAll(linRoot);
					}
					if (contentView != null) {
						contentView.setVisibility(View.VISIBLE);
						contentView = null;
					}
				} else {
					attItem = result;
					// A fresh web result is written into the local database through the cache,
					// which is what the fallback reads later.
					loadDataFromCache(result);
					if (linRoot != null) {
						loadAttraction(lang, idAtt);
						showAll(linRoot);
					}
					if (contentView != null) {
						contentView.setVisibility(View.VISIBLE);
						contentView = null;
					}
				}
				// Both spinners are cleared whichever branch ran.
				if (pBar != null) {
					pBar.setVisibility(View.GONE);
					pBar = null;
				}
				setProgressBarGone();
				super.onPostExecute(result);

			}
		}

		protected void onCancelled() {
			setProgressBarGone();
		}

	}

	private void loadDataFromCache(AttractionJSON datosAtt) {
		// The cache needs the application context, so the upload is skipped when the fragment is
		// no longer attached.
		if (getSherlockActivity() != null) {
			uploadCache(datosAtt);
		}
	}

	private boolean uploadCache(AttractionJSON datosAtt) {
		// Returns whatever uploadAttractionDetailDB reports; the cache object is cleaned right
		// after the upload.
		AttractionDetailCache attDetailCache = new AttractionDetailCache(
				getSherlockActivity().getApplicationContext(), idAttraction,
				datosAtt, -1L);
		boolean error = attDetailCache.uploadAttractionDetailDB();
		attDetailCache.cleanAttractionDetailCache();
		return error;
	}

	private void setProgressBarVisible() {
		// Guarded because the task, the WebView client and the dialogs can call this when no
		// activity is attached.
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					true);
		}
	}

	private void setProgressBarGone() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cleanAttractionDetailFragment();
	}

	/**
	 * Cancels the loader with interruption and releases views, helpers and the player. Dismissing
	 * the progress dialog keeps it from staying on the destroyed activity. With panoHandler null,
	 * messages from download threads that finish later are dropped.
	 */
	public void cleanAttractionDetailFragment() {
		if (loader != null) {
			// The reference is cleared only when the task was not already cancelled.
			if (!loader.isCancelled()) {
				loader.cancel(true);
				loader = null;
			}
		}
		linRoot = null;
		imgBundle = null;
		viewer = null;
		webViewer = null;
		ll = null;
		tv2 = null;
		tv3 = null;
		desc = null;
		prefs = null;
		bbdd = null;
		if (swipe != null) {
			swipe.removeAllViews();
		}
		swipe = null;
		if (vectorImgsView != null) {
			for (SimpleLoaderImageView i : vectorImgsView) {
				i.deallocLoaderImageView();
			}
			vectorImgsView.clear();
			vectorImgsView = null;
		}
		if (musicPlayer != null) {
			musicPlayer.closePlayer();
			musicPlayer = null;
		}
		musicPlayerLayout = null;

		panoHandler = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		panoLoader = null;
	}

	public class GalleryPagerAdapter extends PagerAdapter {

		private AttractionJSON attItem;
		private DisplayMetrics metrics;

		/**
		 * Screen metrics are read once here, so every page requests its image at full screen size.
		 */
		public GalleryPagerAdapter(AttractionJSON attItem) {
			this.attItem = attItem;
			metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
		}

		@Override
		public int getCount() {
			// The page count is the number of medias, and zero when there are no images or no
			// item.
			if (hayImagenes && attItem != null && attItem.getMedias() != null) {
				return attItem.getMedias().getCount();
			}
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the page view itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {

			SimpleLoaderImageView image = null;
			// Each page is a loader view for one media URL. It uses the shared memory cache and is
			// centred without cropping. A tap opens the full gallery at this position.
			if (attItem != null && hayImagenes) {
				String url = attItem.getMedias().getMediaItem(position)
						.getUrl();
				image = new SimpleLoaderImageView(getActivity(), url,
						metrics.widthPixels, metrics.heightPixels,
						MemoryCache.getInstance(getActivity())
								.getMemoryCache());
				if (image.getImageView() != null) {
					image.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

					image.getProgressBar().setPadding(5, 5, 5, 5);
					image.getImageView().setOnClickListener(
							new OnImageClick(position));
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

	}

	/**
	 * Fills imgBundle with the name, all media URLs and the tapped position.
	 * startActivityForResult is called on the activity rather than the fragment, so the
	 * REQUEST_GALLERY result goes to the host activity.
	 */
	public class OnImageClick implements View.OnClickListener {

		private int position;

		public OnImageClick(int i) {
			this.position = i;
		}

		@Override
		public void onClick(View v) {
			imgBundle.clear();
			imgBundle.putString("nombre", attItem.getName());
			imgBundle.putStringArray("name",
					attItem.getMedias().getMediasItemUrls());
			imgBundle.putInt("currentImage", position);
			viewer.putExtras(imgBundle);
			getActivity()
					.startActivityForResult(viewer, AttractionDetailFragmentActivity.REQUEST_GALLERY);
		}
	}

	/**
	 * Returns null until the loader has finished, and after the fallback if the database has no
	 * data.
	 */
	public AttractionJSON getAttractionJSON() {
		return attItem;
	}

}
