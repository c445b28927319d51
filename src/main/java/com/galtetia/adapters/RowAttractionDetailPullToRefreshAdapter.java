/*
 * Feeds a PullToRefreshListView with a single row that shows the detail of one attraction: name
 * and categories, an image pager, an optional on-demand panorama, a description WebView,
 * related-category icons and an expandable more-info list. getView binds the row, loadAttraction
 * resets per-attraction state, and showAll fills each section through loadWebView,
 * loadImageSwitcher, loadMoreInfoData and showRelatedServices. Fields such as swipe, desc and ll
 * point at views from the latest getView call, and later helpers and the public restore methods
 * reuse them. cleanAdapter releases every reference; after it, getCount returns 0 and context is
 * null.
 */
package com.galtetia.adapters;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.blundell.tut.SimpleLoaderImageView;
import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.PanoramaJSON;
import com.galtetia.customdialog.AudioPlayerLayout;
import com.galtetia.customized.RobotoTextView;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.AttractionList;
import com.galtetia.model.CategoryList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.AssetsUtils;
import com.galtetia.utils.Utils;
import com.galtetia.views.CategoryRelatedAttractionsDetail;
import com.galtetia.views.OnlinePanoramaActivity;
import com.galtetia.views.fragments.AttractionDetailFragmentActivity;
import com.galtetia.views.fragments.SherlockSwipeGallery;
import com.galtetia.views.fragments.WebDetailActivity;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * @class RowAttractionDetailPullToRefreshAdapter.
 */
public class RowAttractionDetailPullToRefreshAdapter extends BaseAdapter {
    /**
     * The attraction being shown; getCount returns 1 while it is non-null, so nulling it empties
     * the list.
     */
    private AttractionJSON attItem;
    /**
     * Attraction id used for the web description query, the related-category lookup and the
     * panorama result bundle.
     */
    private int idAttraction;

	/**
	 * Host activity used to inflate views, start activities and set the title and progress bar;
	 * cleanAdapter sets it to null.
	 */
	private SherlockFragmentActivity context;
	private LayoutInflater mInflater;
	private Intent viewer;
	private Intent webViewer;
    /**
     * One bundle reused by OnImageClick and ClientWebView.loadWeb; each clears it before filling
     * it, so extras never carry over between launches.
     */
    private Bundle imgBundle;
    private Vector<SimpleLoaderImageView> vectorImgsView;
    private TextView tv2;
    private TextView tv3;
    private WebView desc;
    private ScrollView scroll;
    private Preferences prefs;
    private aGuideDatabase bbdd;
    private LinearLayout ll;
    private LinearLayout musicPlayerLayout;
    private AudioPlayerLayout musicPlayer;
    private String title;
    /**
     * Pager from the most recent getView; restoreGallery and cleanAdapter act on this reference.
     */
    private ViewPager swipe;
    /**
     * Index of the image shown in the pager; restoreGallery sets it from the gallery's result and
     * loadAttraction resets it to 0.
     */
    private int currentIndex;
    /**
     * Set by loadAttraction from whether the attraction has medias; showAll and
     * GalleryPagerAdapter read it to show or hide the image pager.
     */
    private boolean hayImagenes = false;
    private PullToRefreshListView ptr;
    /**
     * First parent passed to getView, kept so that cleanAdapter can unbind drawables from the
     * whole list tree.
     */
    private ViewGroup container;

    //Handler Multihilos
    private boolean[] panoLoader;
    /**
     * Serves both as the message code that cancels a panorama load and as the index of the last
     * slot in panoLoader.
     */
    private static final int FINISH_PANO_HANDLER = 6;
    /**
     * Receives one message per panorama side that is ready, plus the cancel message, and opens the
     * panorama once every slot in panoLoader is true.
     */
    private Handler panoHandler;

    //Dialog
    private ProgressDialog progressDialog;


	/**
	 * Stylesheet that loadLocalData links into the generated HTML, read from the app's assets
	 * folder.
	 */
	private static final String CSS_INFO_DESC = "file:///android_asset/css/AttractionDetailView.css"; //CSS web View

	/**
	 * Only stores collaborators and builds the gallery and web intents; no views are touched until
	 * the list calls getView.
	 */
	public RowAttractionDetailPullToRefreshAdapter(SherlockFragmentActivity cont, AttractionJSON attJSON, int idAtt, PullToRefreshListView ptr) {
        context = cont;
		attItem = attJSON;
        idAttraction = idAtt;
        this.ptr = ptr;
		// Inflater, preferences and database are fetched once here and reused by every bind and
		// click handler.
		mInflater = LayoutInflater.from(cont);
        container = null;
		prefs = Preferences.getInstance(context);
		bbdd = aGuideDatabase.getInstance(context);

		//Imagenes
		imgBundle = new Bundle();
		// Intent reused for every image tap; OnImageClick replaces its extras before each launch.
		viewer = new Intent(context,SherlockSwipeGallery.class);
		//Web
		webViewer = new Intent(context,WebDetailActivity.class);
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only the first parent is remembered, so cleanAdapter later walks the view tree the list
        // was first attached to.
        if(container == null)
            container = parent;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.new_row_attraction_detail, null);
            holder = new ViewHolder();
            holder.swipe = (ViewPager) convertView.findViewById(R.id.swipe_attraction_detail);
            holder.tv2 = (TextView) convertView.findViewById(R.id.text2_attractions_view);
            holder.tv3 = (TextView) convertView.findViewById(R.id.text3_attractions_view);
            holder.desc = (WebView) convertView.findViewById(R.id.webview_attractions);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //Swipe Container
        swipe = holder.swipe;
        // Published to fields so that loadWebView, loadImageSwitcher and restoreGallery reach the
        // views of this bind.
        desc = holder.desc;
        // Text is cleared before new text is set, so stale content from a recycled view is dropped
        // first.
        freeTextMemory(holder.tv2);
        holder.tv2.setText(attItem.getName());
        freeTextMemory(holder.tv3);
        if(attItem.getCategories() != null)
            holder.tv3.setText(attItem.getCategories());
        else
            holder.tv3.setText("-");

        ll = (LinearLayout) convertView.findViewById(R.id.linear_layout_id);
        musicPlayerLayout = (LinearLayout) convertView.findViewById(R.id.audio_player_layout_attraction_detail);
        //Load Attraction
        if(attItem != null) {
		    // loadAttraction must run before showAll because it sets hayImagenes, which decides
		    // whether the image pager is shown.
		    loadAttraction(prefs.getDefaultLanguage(), idAttraction);
            showAll(convertView);
        }

        // Measures the content with no constraints to get its natural height; if the list is
        // taller, the row is stretched to fill it.
        ll.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int rowHeight = ll.getMeasuredHeight();
        // Example: a parent measured at 1200 px with content measuring 900 px gives the row a
        // minimum height of 1200 px; content at 1500 px is left unchanged.
        if(parent.getMeasuredHeight() > rowHeight)
            ll.setMinimumHeight(parent.getMeasuredHeight());

		return convertView;
	}

    @Override
	public int getCount() {
		return (attItem != null?1:0);
	}

    @Override
	public Object getItem(int position) {
		return position;
	}

    @Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Releases views, intents, the music player, the progress dialog and the image loaders, then
	 * unbinds drawables from the remembered list container. Afterwards context and attItem are
	 * null, so getCount is 0 and the methods that use them are no longer valid.
	 */
	public void cleanAdapter() {
		context = null;
        attItem = null;
		mInflater = null;
        imgBundle = null;
        viewer = null;
        webViewer = null;
        ll = null;
        tv2 = null;
        tv3 = null;
        desc = null;
        prefs = null;
        bbdd = null;
        if(attItem != null) {
            attItem.cleanJSON();
            attItem = null;
        }
        if(swipe != null) {
            swipe.removeAllViews();
            swipe = null;
        }
        // Each image loader is deallocated before the vector is cleared, so loaders do not keep
        // their bitmaps after the screen closes.
        if(vectorImgsView != null) {
            for(SimpleLoaderImageView imgs:vectorImgsView)
                imgs.deallocLoaderImageView();
            vectorImgsView.clear();
            vectorImgsView = null;
        }
        if(musicPlayer != null) {
            musicPlayer.closePlayer();
            musicPlayer = null;
        }
        musicPlayerLayout = null;
        // Dropping the handler makes any late download thread skip sending its message, because
        // each send is guarded by a null check.
        panoHandler = null;
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        panoLoader = null;

        unbindDrawables(container);
        ptr = null;
	}

    /**
     * Walks the tree depth-first, detaching each background drawable's callback so the drawable no
     * longer refers to its view. Each group is emptied only after its children have been visited.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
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

    private void freeTextMemory(TextView text) {
        if(text != null)
            text.setText(null);
    }

	/**
	 * Resets state for the attraction: assigns the id, derives hayImagenes from whether medias
	 * exist, resets the pager index, hides the audio layout and sets the activity title from the
	 * name while the title field is null.
	 */
	public void loadAttraction(String idioma, int id) {
		if(attItem != null) {
            attItem.setId(id);
            hayImagenes = attItem.getMedias() != null;
        }
		
		currentIndex = 0;
        if(musicPlayerLayout != null) {
                musicPlayerLayout.setVisibility(RelativeLayout.GONE);
        }
		if(attItem != null && title == null) {
            context.setTitle(attItem.getName());
        }
	}
	
	/**
	 * Fills the row's sections in order: texts, panorama button, image pager, description web
	 * view, then the more-info and related-services lists.
	 */
	public void showAll(View linRoot){
        tv2 = (TextView) linRoot.findViewById(R.id.text2_attractions_view);
		tv2.setText(attItem.getName());
		tv3 = (TextView) linRoot.findViewById(R.id.text3_attractions_view);
		if(attItem.getCategories() != null)
			tv3.setText(attItem.getCategories());
		else
			tv3.setText("-");

        ImageButton loadPano = (ImageButton) linRoot.findViewById(R.id.load_panorama);
        LinearLayout panoContainer = (LinearLayout) linRoot.findViewById(R.id.container_load_panorama_attractions_view);
        PanoramaJSON panoJSON = attItem.getPanorama();
        if(panoJSON != null) {
            // The panorama button is wired only when the panorama has all its images; otherwise
            // the whole panorama container is hidden.
            if(panoJSON.allImages()) {
                loadPano.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadPanoramaOnDemmand();
                    }
                });
            } else {
                panoContainer.setVisibility(LinearLayout.GONE);
            }
        } else {
            panoContainer.setVisibility(LinearLayout.GONE);
        }

        // With no medias the image container is hidden, so loadImageSwitcher runs only when there
        // is something to page through.
        if(hayImagenes) {
            loadImageSwitcher(linRoot);
        } else {
            LinearLayout lin = (LinearLayout) linRoot.findViewById(R.id.container_linear_layout_id);
            lin.setVisibility(RelativeLayout.GONE);
        }
		
		//CARGA WEB
		if(attItem != null) {
            loadWebView(ll,attItem.getDescription());
        }
        //Load More Info Attraction
        loadMoreInfoData(linRoot);
	}

    /**
     * Shows a cancelable spinner, then makes each of the panorama sides available, either from the
     * SD card, by downloading it on its own thread, or by passing the remote URL when
     * prefs.getStatus() is false. Each side that is ready posts its index to panoHandler. The
     * handler opens OnlinePanoramaActivity once all six side flags and the not-cancelled flag are
     * true.
     */
    public void loadPanoramaOnDemmand() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Six panorama sides plus a final "not cancelled" flag
        panoLoader = new boolean[7];
        panoLoader[FINISH_PANO_HANDLER] = true;
        // Filled by index from each side's branch, with the local file name after a download or
        // the original URL otherwise, and passed whole to the panorama activity.
        final String[] urls = new String[6];
        // The handler is created on the calling thread, so the download threads' messages are
        // handled there and the flag checks run on one thread.
        panoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        if(panoLoader != null)
                             panoLoader[0] = true;
                        }
                        break;
                    case 1: {
                        if(panoLoader != null)
                            panoLoader[1] = true;
                        }
                        break;
                    case 2: {
                        if(panoLoader != null)
                            panoLoader[2] = true;
                        }
                        break;
                    case 3: {
                        if(panoLoader != null)
                            panoLoader[3] = true;
                        }
                        break;
                    case 4: {
                        if(panoLoader != null)
                            panoLoader[4] = true;
                        }
                        break;
                    case 5: {
                        if(panoLoader != null)
                            panoLoader[5] = true;
                        }
                        break;
                    // A cancel clears the not-cancelled slot, so the check below can no longer
                    // pass and later side messages are ignored.
                    case FINISH_PANO_HANDLER: {
                        if(panoLoader != null)
                            panoLoader[FINISH_PANO_HANDLER] = false;
                        }
                        break;
                    default:
                        break;
                   }
                // Every slot must be true: six sides plus the flag at index 6. A side whose
                // download returned no bitmap never posts its index, so its slot stays false.
                if(panoLoader != null && panoLoader[FINISH_PANO_HANDLER]) {
                    boolean ok = true;
                    for(int i = 0; i < panoLoader.length; i++)
                       if(!panoLoader[i])
                           ok = false;
                    if(ok)
                        openPanoramaActivity(urls);
                }
            }
        };
        // Cancelling the dialog posts the finish code, so downloads still running cannot open the
        // panorama afterwards.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(dialog != null) {
                    dialog.cancel();
                    if(panoHandler != null)
                        panoHandler.sendEmptyMessage(FINISH_PANO_HANDLER);
                }
            }
        });
        progressDialog.show();

        final String root = AssetsUtils.getSDPath(context);
        if(attItem != null && attItem.getPanorama() != null) {
            PanoramaJSON pano = attItem.getPanorama();
            if(pano.allImages()) {
                for(int i = 0; i < OnlinePanoramaActivity.sides.length; i++) {
                    final int index = i;
                    // Side names come from OnlinePanoramaActivity.sides, and the loop index
                    // doubles as the message code and the panoLoader slot.
                    final String url = pano.getUrlPanoramaSide(OnlinePanoramaActivity.sides[i]);
                    //Si Existe en la SD no hace falta guardar
                    if(!AssetsUtils.existsImageInSD(context,url)) {
                        if(prefs.getStatus()) {
                            if(url != null) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Runs off the main thread; only a non-null bitmap records
                                        // its local name, is stored, and signals the handler.
                                        Bitmap bitmap = AssetsUtils.downloadImage(url);
                                        if(bitmap != null) {
                                            String localUrl = Utils.getCurrentTimeMilisFromImg(url);
                                            urls[index] = localUrl;
                                            storeImageOnSDCard(bitmap,root+localUrl,localUrl,Utils.getExtension(url));
                                            if(panoHandler != null)
                                                panoHandler.sendEmptyMessage(index);
                                        }
                                    }
                                }.start();
                            }
                        } else {
                            // With prefs.getStatus() false and no local copy, the remote URL is
                            // handed on unchanged and the side counts as ready.
                            urls[index] = url;
                            if(panoHandler != null)
                                panoHandler.sendEmptyMessage(index);

                        }
                    } else {
                        urls[index] = url;
                        if(panoHandler != null)
                            panoHandler.sendEmptyMessage(index);
                    }
                }
            }
        }
    }

    /**
     * Saves only when AssetsUtils reports the SD card as enabled; otherwise the bitmap is not
     * stored and the local name recorded in urls still goes to the panorama activity.
     */
    private void storeImageOnSDCard(Bitmap bitmap, String fullname, String name, String mimeType) {
        if(AssetsUtils.isSDCardEnabled())
            AssetsUtils.saveFile(context,60, Preferences.getInstance(context),bitmap,fullname,name,mimeType,false);
    }

    /**
     * Passes the attraction id and the six side paths, and starts the panorama for a result under
     * REQUEST_PANORAMA.
     */
    private void openPanoramaActivity(String[] urlSides) {
        Bundle panoramaBundle = new Bundle();
        panoramaBundle.putInt("idAtt",idAttraction);
        panoramaBundle.putStringArray("sides",urlSides);
        Intent panoramaViewer = new Intent(context,OnlinePanoramaActivity.class);
        panoramaViewer.putExtras(panoramaBundle);
        context.startActivityForResult(panoramaViewer,AttractionDetailFragmentActivity.REQUEST_PANORAMA);
    }

    /**
     * Looks up the attractions under the chosen category. Exactly one result opens that
     * attraction's detail directly; any other count opens the category list screen with the
     * category id, attraction id and title. The lookup list is cleaned in both cases.
     */
    public void startCategoryListOrCategoryDetail(int idCat, int idAtt, String idioma, String nameSubCat) {
		AttractionList attList = bbdd.getDatosSubAttractionByCategoryList(idCat, idAtt, idioma);
		//SI SOLO HAY UNA ATTRACTION -> ATTRACTION DETAIL
		if(attList.getCount() == 1) {
            loadAttraction(attList.getAttractionItem(0).getId(), attList.getAttractionItem(0).getTitulo());
		} else {
			Bundle bundleCatDetail = new Bundle();
			bundleCatDetail.putInt("IDCat",idCat);
			bundleCatDetail.putInt("id",idAtt);
            bundleCatDetail.putString("title_actionbar",nameSubCat);

			Intent callCatDetail = new Intent(context,CategoryRelatedAttractionsDetail.class);
			callCatDetail.putExtras(bundleCatDetail);
			context.startActivity(callCatDetail);
		}
        attList.cleanList();
	}

	/**
	 * Paired with OnImageClick: reads the currentImage extra returned by the gallery and scrolls
	 * the pager to it, so the row shows the image the user left on.
	 */
	public void restoreGallery(Intent data) {
        if(swipe != null && data != null) {
            currentIndex = data.getExtras().getInt("currentImage");
            if(swipe != null)
                swipe.setCurrentItem(currentIndex,true);
        }
    }

    /**
     * Dismisses the loading dialog that loadPanoramaOnDemmand left open, because the handler
     * starts the panorama activity without dismissing it.
     */
    public void restorePanorama() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Configures the description WebView with a transparent background, zoom controls, JavaScript,
     * plugins and software layers from Honeycomb on. It then loads either local HTML built from
     * the text, when the database has no base URL, or the server page for this attraction and
     * language.
     */
    private void loadWebView(LinearLayout lin, String texto) {
        setProgressBarVisible();

        desc.setBackgroundColor(Color.TRANSPARENT);
        desc.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            desc.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        desc.getSettings().setSupportZoom(true);
        desc.getSettings().setBuiltInZoomControls(true);
        desc.getSettings().setJavaScriptEnabled(true);
        desc.getSettings().setPluginState(WebSettings.PluginState.ON);

        ClientWebView clientListener = new ClientWebView();
        desc.setWebViewClient(clientListener);

        String baseUrl = bbdd.getBaseUrl();

        if(baseUrl == null) {
            loadLocalData(desc, texto);
        } else {
            //El Ultimo caracter debe ser '/'
            if(!baseUrl.substring(baseUrl.length()-1).equals("/"))
                baseUrl+="/";
            baseUrl += "AttractionDetailViewController.php?attr=" + idAttraction + "&lang=" + prefs.getDefaultLanguage();

            desc.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            desc.loadUrl(baseUrl);
        }
        // The progress bar is hidden as soon as loading starts, since both load calls return
        // without waiting for the page.
        setProgressBarGone();
	}
	
	/**
	 * Wraps the text in an HTML page that links the asset stylesheet and loads it with the app
	 * data directory as base URL; does nothing when either argument is null.
	 */
	private void loadLocalData(WebView webView, String data) {
		if(webView != null && data !=null) {
            String webContent = "<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'><head>" +
                    "<link rel='stylesheet' type='text/css' href='"+CSS_INFO_DESC+"'></head>" +
                    "<body>"+adaptarColorWebText(data)+"</body></html>";
            // Loads into the desc field, not the webView parameter; all callers pass desc.
            desc.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            desc.loadDataWithBaseURL("file:///data/data/"+context.getPackageName(),webContent, "text/html", "utf-8","");
        }
	}

    private String adaptarColorWebText(String text) {
        return adaptarUTF8(text);
    }
	
	/**
	 * Gives the pager a GalleryPagerAdapter and keeps one page on each side alive.
	 */
	private void loadImageSwitcher(View linRoot) {
        swipe.setAdapter(new GalleryPagerAdapter(attItem));
        swipe.setOffscreenPageLimit(1);
        swipe.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if(swipe != null) {
                         // While the user drags, the parent list is told not to intercept touches,
                         // so horizontal swipes stay with the pager instead of starting a pull or
                         // scroll; it may intercept again once the pager is idle.
                         if(state == ViewPager.SCROLL_STATE_DRAGGING){
                            swipe.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    else if(state == ViewPager.SCROLL_STATE_IDLE){
                        swipe.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
            }
        });
	}

    /**
     * Builds one image view per media of the attraction, sized to the screen and backed by the
     * shared memory cache.
     */
    public class GalleryPagerAdapter extends PagerAdapter {
        private AttractionJSON attItem;
        private DisplayMetrics metrics;

        public GalleryPagerAdapter(AttractionJSON attItem) {
            this.attItem = attItem;
            metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        public int getCount() {
            // Zero unless hayImagenes is set and medias exist; otherwise the number of media
            // items.
            return (hayImagenes && attItem != null && attItem.getMedias() != null?attItem.getMedias().getCount():0);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The page object is the view itself, which is why isViewFromObject compares by
            // identity.
            SimpleLoaderImageView image = null;
            if(attItem != null && hayImagenes) {
                String url = attItem.getMedias().getMediaItem(position).getUrl();
                image = new SimpleLoaderImageView(context,url,
                        metrics.widthPixels, metrics.heightPixels,
                        MemoryCache.getInstance(context).getMemoryCache());

                if(image.getImageView() != null) {
                    image.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    image.getProgressBar().setPadding(5,5,5,5);

                    // Each image gets a click handler holding its own position, so the gallery
                    // opens at the tapped image.
                    image.getImageView().setOnClickListener(new OnImageClick(position));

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
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Opens the full-screen gallery for a result, passing the attraction name, every media URL and
     * the tapped index. restoreGallery later reads the index back under the same currentImage key.
     */
    public class OnImageClick implements View.OnClickListener {
        private int position;

        public OnImageClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            imgBundle.clear();
            imgBundle.putString("nombre",attItem.getName());
            imgBundle.putStringArray("name",attItem.getMedias().getMediasItemUrls());
            //Notar el cambio de imagen
            imgBundle.putInt("currentImage",position);
            viewer.putExtras(imgBundle);
            context.startActivityForResult(viewer, AttractionDetailFragmentActivity.REQUEST_GALLERY);
        }
    }

    /**
     * Shows the more-info entries as a single expanded group whose height is set from its
     * children, so the list fits inside the outer row; then asks the pull-to-refresh list to
     * redraw.
     */
    private void extendedListMoreInfo(View linRoot, String[] moreInfo, int[] images) {
        ExpandableListView elv = (ExpandableListView) linRoot.findViewById(R.id.attraction_detail_masinfo_list);
        final MoreInfoAttractionListBaseAdapter moreInfoAdapter = new MoreInfoAttractionListBaseAdapter(context,context.getResources().getString(R.string.button_more_info),R.drawable.flecha, moreInfo, images);
        elv.setAdapter(moreInfoAdapter);
        elv.expandGroup(0);
        MoreInfoAttractionListBaseAdapter.setListViewHeightBasedOnChildren(elv);
        if(ptr != null)
            ptr.invalidate();

        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true; // This way the expander cannot be collapsed
            }
        });
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child value is compared against the same drawable ids used as icons, so the
                // icon of an entry also selects its action.
                int option = (Integer) moreInfoAdapter.getChild(groupPosition,childPosition);
                loadMoreInfoAction(option);
                return true;
            }
        });
    }

    /**
     * Builds the more-info entries in two passes: first it counts which fields carry data, then it
     * allocates arrays of exactly that size and fills them in a fixed order (address, phone,
     * email, video, URL, rates, schedules). Example: only an address and a phone give two entries,
     * with icons direccion and telefono.
     */
    private void loadMoreInfoData(View linRoot) {
        boolean hasEmail = false;
        boolean hasUrl = false;
        boolean hasPhone = false;
        boolean hasAddress = false;
        boolean hasVideo = false;
        boolean hasRates = false;
        boolean hasSchedules = false;

        int i = 0;
        if(attItem != null) {
            if(attItem.getAddress() != null) {
                String trim = attItem.getAddress().trim();
                if(!trim.equals("")) {
                    hasAddress = true;
                    i++;
                }
            }
            if(attItem.getPhone() != null) {
                String trim = attItem.getPhone().trim();
                // The phone entry is skipped when it trims to a dash; the other text fields are
                // skipped when they trim to empty.
                if(!trim.equals("-")) {
                    hasPhone = true;
                    i++;
                }
            }
            if(attItem.getEmail() != null) {
                String trim = attItem.getEmail().trim();
                if(!trim.equals("")) {
                    hasEmail = true;
                    i++;
                }
            }
            if(attItem.getVideoUrl() != null) {
                String trim = attItem.getVideoUrl().trim();
                if(!trim.equals("")) {
                    hasVideo = true;
                    i++;
                }
            }
            if(attItem.getUrl() != null) {
                String trim = attItem.getUrl().trim();
                if(!trim.equals("")) {
                    hasUrl = true;
                    i++;
                }
            }
            if(attItem.getRates() != null) {
                // Rates count only when the first rate has an admission value; schedules likewise
                // need a date on their first entry.
                if(attItem.getRates().getCount() > 0) {
                    if(attItem.getRates().getRateItem(0).getAdmission() != null) {
                        hasRates = true;
                        i++;
                    }
                }
            }
            if(attItem.getSchedules() != null) {
                if(attItem.getSchedules().getCount() > 0) {
                    if(attItem.getSchedules().getScheduleJSON(0).getDate() != null) {
                        hasSchedules = true;
                        i++;
                    }
                }
            }
        }

        int[] photos = new int[i];
        String[] moreInfo = new String[i];
        i = 0;
        if(hasAddress) {
            photos[i] = R.drawable.direccion;
            moreInfo[i] = attItem.getAddress();
            i++;
        }
        if(hasPhone) {
            photos[i] = R.drawable.telefono;
            moreInfo[i] = attItem.getPhone();
            i++;
        }
        if(hasEmail) {
            photos[i] = R.drawable.email;
            moreInfo[i] = attItem.getEmail();
            i++;
        }
        if(hasVideo) {
            photos[i] = R.drawable.youtube;
            moreInfo[i] = "Video";
            i++;
        }
        if(hasUrl) {
            photos[i] = R.drawable.url_2;
            moreInfo[i] = attItem.getUrl();
            i++;
        }
        if(hasRates) {
            photos[i] = R.drawable.precio;
            String[] rates = attItem.getRates().getAdmissionPrice();
            String preus = "";
            for(int index = 0; index < rates.length; index++) {
                preus += rates[index];
                if(index != rates.length-1)
                    preus += "\n";
            }
            moreInfo[i] = preus;
            i++;
        }
        if(hasSchedules) {
            photos[i] = R.drawable.calendario_2;
            String[] dias = attItem.getSchedules().getScheduleJSONDates();
            String[] horas = attItem.getSchedules().getScheduleJSONTimes();
            String horaris = "";
            // Pairs each date with the time at the same index, for example Monday  -  10:00, one
            // pair per line.
            for(int index = 0; index < dias.length; index++) {
                horaris += dias[index];
                horaris += "  -  ";
                horaris += horas[index];
                if(index != dias.length-1)
                    horaris += "\n";
            }
            // Last entry, so the counter is not advanced.
            moreInfo[i] = horaris;
        }

        //Related Services (Category IDS, Name, Icons)
        showRelatedServices(linRoot);
        // With no entries the more-info block is hidden instead of showing an empty list.
        if(photos.length > 0)
            extendedListMoreInfo(linRoot,moreInfo,photos);
        else {
            LinearLayout moreInfoLayout = (LinearLayout) linRoot.findViewById(R.id.attraction_detail_more_info);
            moreInfoLayout.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * Maps an entry's icon id to its action; rates, schedules and unknown ids have no case and do
     * nothing.
     */
    private void loadMoreInfoAction(int option) {
        switch(option) {
            case R.drawable.direccion:
                openMap(attItem.getAddress());
                break;
            case R.drawable.telefono:
                callNumber(attItem.getPhone());
                break;
            case R.drawable.email:
                sendEmail(attItem.getEmail());
                break;
            case R.drawable.youtube:
                openVideoYoutube(attItem.getVideoUrl());
                break;
            case R.drawable.url_2:
                openBrowser(attItem.getUrl());
                break;
            default:
                break;
        }
    }

    /**
     * Opens a chooser for a plain-text message addressed to the given recipient when
     * prefs.getStatus() is true; otherwise shows the preferences error message.
     */
    private void sendEmail(String url) {
		if(prefs.getStatus()) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String[] recipients = {url};
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
            emailIntent.setType("text/plain");
            context.startActivity( Intent.createChooser(emailIntent, "Email"));
		}
        else {
            prefs.messageError();
		}
	}

	/**
	 * Starts the view intent only if some activity can handle it, and shows an error toast
	 * otherwise.
	 */
	private void openVideoYoutube(String url) {
        if(prefs.getStatus()) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager mgr = context.getPackageManager();
            List<ResolveInfo> list = mgr.queryIntentActivities(i,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if(list.size() > 0)
                context.startActivity(i);
            else {
                if(context != null)
                    Toast.makeText(context, "ERROR - YoutubePlayer", Toast.LENGTH_SHORT).show();
            }
		}
        else {
            prefs.messageError();
		}
	}

	private void openBrowser(String url) {
		if(prefs.getStatus()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        }
        else {
            prefs.messageError();
		}
	}

	/**
	 * Opens the dialer with the number filled in; unlike the other actions, this one does not
	 * check prefs.getStatus().
	 */
	private void callNumber(String phone) {
		String toDial = "tel:"+phone;
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(toDial)));
	}

	/**
	 * Passes the address as a query to a geo URI with coordinates 0,0, so the map app searches for
	 * the address text.
	 */
	private void openMap(String address) {
		if(prefs.getStatus()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+address));
            context.startActivity(intent);
		}
        else {
            prefs.messageError();
		}
	}

    /**
     * Opens a new detail screen for the attraction if the database has its id; otherwise it only
     * hides the progress bar. Not the same as the two-argument loadAttraction(String, int) above,
     * which resets this adapter's own state.
     */
    public void loadAttraction(int idAtt, String name) {
        if(bbdd.existsAttractionID(idAtt)) {
            Bundle bundle = new Bundle();
            //Carga los datos del servicio
            bundle.putInt("id",idAtt);
            bundle.putString("titulo", name);
            Intent intent = new Intent(context,AttractionDetailFragmentActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            setProgressBarGone();
        }
    }

    /**
     * Fills the related-services gallery with titles, icons and ids of the sub-attraction
     * categories for this attraction and language, or hides that block when there are none.
     */
    private void showRelatedServices(View linRoot) {
        if(bbdd.existsSubAttractionsCategoriesFromAttraction(idAttraction,prefs.getDefaultLanguage())) {
            CategoryList subAttractionsCategories = bbdd.getSubAttractionsCategoriesFromAttraction(idAttraction,prefs.getDefaultLanguage());
            scrollingSubAttractions(linRoot,subAttractionsCategories.getCategoryItemTitulos(), subAttractionsCategories.getCategoryItemIconos(), subAttractionsCategories.getCategoryItemIDs(), getChildIndex(), idAttraction);
        } else {
            LinearLayout linRelatedServices = (LinearLayout) linRoot.findViewById(R.id.related_services_subattractions_switcher);
            linRelatedServices.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * Binds the icon gallery and the category-name switcher. Selecting an icon shows its name, and
     * clicking it opens the matching category through startCategoryListOrCategoryDetail. The three
     * arrays are read with the same position, so they must be parallel.
     */
    private void scrollingSubAttractions(View linRoot, final String[] nameCategories, String[] catIconList, final int[] catIDList, int position, final int idAtt) {
        //Galeria de íconos (Iconos de categorias sobre Atraccion seleccionada)
        ZoomGallery g = (ZoomGallery) linRoot.findViewById(R.id.related_services_gallery_subattractions);
        final TextSwitcher textSwitcher = (TextSwitcher) linRoot.findViewById(R.id.related_services_switcher_category_name);
        // ViewSwitcher accepts at most two children, so old views are removed before setFactory
        // adds its two new ones; otherwise binding the row again would fail.
        textSwitcher.removeAllViews();
        textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                RobotoTextView t = new RobotoTextView(context,"font/Roboto-Light.ttf");
                t.setTextAppearance(context, android.R.attr.textAppearanceMedium);
                t.setTextColor(context.getResources().getColor(R.color.Text));
                t.setGravity(Gravity.CENTER);
                return t;
            }
        });

        Animation in = AnimationUtils.loadAnimation(context,android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(context,android.R.anim.fade_out);
        textSwitcher.setInAnimation(in);
        textSwitcher.setOutAnimation(out);

        g.setAdapter(new ZoomGalleryAdapter(context,catIconList));
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int ID = catIDList[position];
                startCategoryListOrCategoryDetail(ID,idAttraction,prefs.getDefaultLanguage(), nameCategories[position]);
            }
        });
        g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int position, long reason) {
                textSwitcher.setCurrentText(nameCategories[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Selecting the first icon shows its name at once; setCallbackDuringFling(false) delays
        // selection callbacks until a fling stops.
        g.setSelection(0);
        g.setCallbackDuringFling(false);
    }

	/**
	 * Always returns 0; the related-services gallery starts at its first item.
	 */
	private int getChildIndex() {
		int index = 0;
		
		return index;
	}

    private void setProgressBarVisible() {
        if(context != null)
            context.setSupportProgressBarIndeterminateVisibility(true);
    }

    private void setProgressBarGone() {
        if(context != null)
            context.setSupportProgressBarIndeterminateVisibility(false);
    }

    /**************************/
    /** Clases de soporte **/
    /**************************/
    private String adaptarUTF8(String inicial){
        SpannedString ss = new SpannedString(inicial);
        Spannable sp = Spannable.Factory.getInstance().newSpannable(ss);
        Linkify.addLinks(sp, Linkify.ALL);
        return sp.toString();
    }

    /****************/
    /**** MUSICA ****/
    /****************/
    public void restoreMusic() {
        if(musicPlayer != null && musicPlayerLayout != null)
            musicPlayer.restorePlayer(context, musicPlayerLayout);
    }

    public void pauseMusic() {
        if(musicPlayer != null)
            musicPlayer.pausePlayer();
    }

    /**
     * Keeps description links inside the app: special schemes are routed to intents or attraction
     * screens, and SSL errors and load errors are handled locally.
     */
    private class ClientWebView extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null && !isGooglePlayLink(url)) {
                if(Utils.isLIGProtocolLink(url)) {
                    // A link using the app's own protocol opens an attraction when it carries an
                    // attraction id, or else a profile; -1 means no id was found.
                    int id = Utils.getAttractionFromLIGProtocol(url);
                    if(id != -1) {
                        loadAttraction(id,null);
                    } else {
                        id = Utils.getProfileFromLIGProtocol(url);
                        if(id != -1)
                            Utils.loadProfile(context,id,false);
                    }
                } else if(!isPhoneLink(url)) {
                        if(prefs.getStatus()) {
                            if(!isMailLink(url)) {
                                if(isWebLink(url)){
                                    openBrowser(url);
                                } else
                                    return super.shouldOverrideUrlLoading(view, url);
                            }
                        }
                        else {
                            prefs.messageError();
                        }
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the description falls back to the local text, and a toast shows the
            // error description.
            if(attItem != null) {
                loadLocalData(desc, attItem.getDescription());
            }
            if(context != null) {
                Toast.makeText(context,"ERROR - "+description,Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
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
         * Opens the dialer for tel: links, as well as reporting them.
         */
        private boolean isPhoneLink(String url) {
            if(url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
            return false;
        }

        private boolean isWebLink(String url) {
            return (url.toLowerCase(Locale.getDefault()).startsWith("http://") || url.toLowerCase(Locale.getDefault()).startsWith("https://"));
        }

        private boolean isMailLink(String url) {
            if(url.startsWith("mailto:")) {
                if(prefs.getStatus()) {
                    // Drops the seven-character mailto: prefix, leaving the recipient part for the
                    // email intent.
                    String address = url.substring(7);
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    String[] recipients = {address};
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                    emailIntent.setType("text/plain");
                    context.startActivity(Intent.createChooser(emailIntent, "Email"));
                }
                else {
                    prefs.messageError();
                }
                return true;
            }
            return false;
        }

        /**
         * Opens WebDetailActivity through the shared bundle, using the URL as both page and title
         * with return_activity 0.
         */
        public void loadWeb(String url) {
            imgBundle.clear();
            imgBundle.putString("webPage",url);
            imgBundle.putString("titulo",url);
            imgBundle.putInt("return_activity",0);
            webViewer.putExtras(imgBundle);
            context.startActivity(webViewer);
        }

        /**
         * Recognises store links by prefix, opens them if some activity can handle them, and
         * returns true either way, so the WebView never loads them.
         */
        public boolean isGooglePlayLink(String packId){
            if(packId.startsWith("https://play.google.com/store/apps/details?id=")
                    || packId.startsWith("market://details?id=")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(packId));
                PackageManager mgr = context.getPackageManager();
                List<ResolveInfo> list = mgr.queryIntentActivities(i,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if(list.size() > 0)
                    context.startActivity(i);
                setProgressBarGone();
                return true;
            }
            return false;
        }
    }

    /**
     * Caches the row's view lookups on the convert view's tag, so a recycled row skips
     * findViewById.
     */
    private static class ViewHolder {
        private TextView tv2;
        private TextView tv3;
        private WebView desc;
        private ViewPager swipe;
    }
}
