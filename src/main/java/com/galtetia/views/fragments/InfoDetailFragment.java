package com.galtetia.views.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * 
 * @class InfoDetailFragment
 * @brief Fragment para mostrar un documento HTML de la base de datos o bien de una fuente externa
 */
public class InfoDetailFragment extends SherlockFragment{
	// CONSTANTES
	private static final String CSS_ABOUT_DESC = "file:///android_asset/css/AboutDetailView.css";
    // Datos de la clase
	private String webContent;
	private WebView myWebView;
	private ProgressDialog progressBar;
	private Preferences prefs;
	private ClientWebView clientListener;
	private LinearLayout linRoot;
	private String title;
	// Atributos de control
	private boolean outURL;
	
	/**
	 * newInstance.
	 * 
	 * @param title String, title for fragment detail view, 
	 * @param content String, web content for fragment detail view.
	 * @return InfoDetailFragment, fragment detail view.
	 */
	public static InfoDetailFragment newInstance(String title, String content){
		InfoDetailFragment idf = new InfoDetailFragment();
		Bundle args = new Bundle();
		args.putString("webContent", content);
		args.putString("title", title);
		idf.setArguments(args);
		return idf;
	}

	/**
	 * InfoDetailFragment.
	 * 
	 *  Default and unique constructor.
	 */
	public InfoDetailFragment(){
		super();
		setHasOptionsMenu(true);
		// With a retained instance, onCreate is not called again on configuration changes, so
		// webContent and title survive them.
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both fields become empty strings. With arguments but a missing key,
		// getString gives null.
		this.webContent = getArguments() != null ?  getArguments().getString("webContent") : "";
		this.title = getArguments() != null ? getArguments().getString("title") : "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.linRoot = (LinearLayout) inflater.inflate(R.layout.new_webview_detail, null);	
		return this.linRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData(this.linRoot);	
		loadContent();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	     switch (item.getItemId()) 
	     {
		     case R.id.reload:
		    	 // Reload always re-renders the stored content, not whatever page is currently
		    	 // shown.
		    	 myWebView.loadDataWithBaseURL("file:///data/data/" + getActivity().getPackageName(),adaptarColorWebText(this.webContent), "text/html", "utf-8", "");
		 		return true;
		 	case R.id.menuweb_atras:
		 		// Back first walks WebView history. Once history is empty, an external page leads
		 		// back to the stored HTML. Only after that does the activity get a back key.
		 		if(myWebView.canGoBack()){
		 			startDialog();
		 			myWebView.goBack();
		 		}else{
						if(!myWebView.canGoBack() && outURL){
							outURL = false;
							myWebView.loadDataWithBaseURL("file:///data/data/" + getActivity().getPackageName(),adaptarColorWebText(this.webContent), "text/html", "utf-8", "");
						}else{
							finish();
						}
					}
		 		return true;
		     default:		     
		         return super.onOptionsItemSelected(item);
	     }
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		getSherlockActivity().getSupportMenuInflater().inflate(R.menu.abs_menu_webdetail, menu);
		getActivity().setTitle(this.title);
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	/**
	 * initData. Inicializa los atributos de la clase.
	 * 
	 * @param content LinearLayout, layout root for fragment.
	 */
	private void initData(LinearLayout content){
		this.prefs = Preferences.getInstance(getActivity());
		getActivity().setTitle(this.title);
		this.myWebView = (WebView) content.findViewById(R.id.webView);
		this.myWebView.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API 11, hence the version guard.
		if(Build.VERSION.SDK_INT>=11){
			this.myWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		this.clientListener = new ClientWebView();
		this.myWebView.setWebViewClient(this.clientListener);
		this.myWebView.getSettings().setJavaScriptEnabled(true);
		this.myWebView.getSettings().setLoadsImagesAutomatically(true);
		this.myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.myWebView.getSettings().setSupportZoom(true);
		this.myWebView.getSettings().setBuiltInZoomControls(true);
		this.outURL = false;
	}
	
	/**
	 * loadContent. Carga el contenido para el fragment detail view.
	 */
	private void loadContent(){
		this.progressBar = ProgressDialog.show(getActivity(),"",this.getActivity().getResources().getString(R.string.load));
		this.progressBar.setCancelable(true);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		this.myWebView.setAnimation(anim);
		// The base URL under the app data directory gives the wrapped HTML a file: origin, so it
		// can reference the asset stylesheet linked by adaptarColorWebText.
		this.myWebView.loadDataWithBaseURL("file:///data/data/" + getActivity().getPackageName(),adaptarColorWebText(this.webContent), "text/html", "utf-8", "");
		this.progressBar.dismiss();
	}
	
	/**
	 * getWebContent. Getter para recuperar el contenido de texto de la página web del fragment.
	 * 
	 * @return String, web content.
	 */
	public String getWebContent(){
		return this.webContent;
	}
	
	/**
	 * setWebContent. Setter del contenido web para el fragment detail view.
	 * 
	 * @param web String, web content for fragment detail view.
	 */
	public void setWebContent(String web){
		this.webContent = web;
	}
	
	/**
	 * loadDatos. Carga en el webview los datos recuperados en el atributo webContent del fragment.
	 */
	public void loadDatos(){
		// Unlike loadDatosWithBaseURL, this loads the text unwrapped, so the app stylesheet is not
		// applied.
		this.myWebView.loadData(webContent, "text/html", "utf-8");
	}
	
	/**
	 * loadDatos. Carga en el webview los datos pasados como parámetro.
	 * 
	 * @param datos String, web content for fragment detail view.
	 */
	public void loadDatos(String datos){
		this.myWebView.loadData(datos, "text/html", "utf-8");
	}
	
	/**
	 * loadDatosWithBaseURL. Carga en el webview los datos pasados como parámetro con la hoja de estilos de la aplicación.
	 * 
	 * @param datos String, web content for fragment detail view.
	 */
	public void loadDatosWithBaseURL(String datos){
		this.myWebView.loadDataWithBaseURL("file:///data/data/" + getActivity().getPackageName(),adaptarColorWebText(datos), "text/html", "utf-8", "");
	}
	
	/**
	 * adaptarColorWebText. Envuelve el contenido web en un documento HTML que enlaza la hoja de estilos de la aplicación.
	 * 
	 * @param text String, web content to adapt.
	 * @return String, adapted web content.
	 */
	private String adaptarColorWebText(String text){
		// For example, "<p>Hola</p>" becomes a full document whose head links CSS_ABOUT_DESC and
		// whose body is exactly "<p>Hola</p>".
		String texto = "<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'><head><link rel='stylesheet' type='text/css' href='"
				+ InfoDetailFragment.CSS_ABOUT_DESC + "'></head><body>"+text+"</body></html>";
		return texto;
	}
	
	/**
	 * setOutURL. Setter para el atributo outURL, indica si el webview muestra una url externa.
	 * 
	 * @param valor boolean, out url for application launched.
	 */
	public void setOutURL(boolean valor){
		this.outURL = valor;
	}
	
	/**
	 * Muestra el progress bar
	 **/
	public void startDialog(){
		// Only re-shows a dialog when one was created before, in loadContent, and is not currently
		// showing. While progressBar is null, nothing is shown.
		if(null != progressBar && !progressBar.isShowing())
		{
			progressBar = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.load));
			progressBar.setCancelable(true);
		}
	}
	
	/**
	 * loadAttraction. Carga un atracción mediante su id.
	 * 
	 * @param idAtt int id from attraction requested.
	 */
	public void loadAttraction(int idAtt){
		aGuideDatabase bd = aGuideDatabase.getInstance(getActivity());
		if(bd.existsAttractionID(idAtt))
		{
			Bundle bundle = new Bundle();
			bundle.putInt("id", idAtt);
			bundle.putString("titulo", null);
			Intent intent = new Intent(getActivity(), AttractionDetailFragmentActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			// For an unknown id, this only hides the activity's progress indicator.
			setProgressBarGone();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		cleanInfoDetailFragment();
	}
	
	/**
	 * cleanInfoDetailFragment. Limpia y libera los recursos utilizados por el fragment.
	 */
	public void cleanInfoDetailFragment(){
		// After cleanup, methods that use myWebView or getActivity must not be called.
		this.myWebView = null;
		this.webContent = null;
		if(null != this.progressBar)
		{
			this.progressBar.dismiss();
			this.progressBar = null;
		}
		this.clientListener = null;
		this.prefs = null;
		this.linRoot = null;
		this.title = null;
	}
	
	/**
	 * setProgressBarGone. Oculta el progress bar de la actividad correspondiente.
	 */
	private void setProgressBarGone()
	{
		if(getSherlockActivity() != null)
		{
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void finish(){
		cleanInfoDetailFragment();
		// Cleans up first, then lets the activity handle a back key with a null event.
		getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
	
	/**
	 * @nestedclass ClientWebView
	 * @brief Clase que define los eventos del WebView
	 */
	private class ClientWebView extends WebViewClient
	{				
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Starts as true so the WebView never loads the URL on its own. Only the non-web
			// fallback below hands the decision back to the base class. When url or prefs is null,
			// the link is swallowed and nothing opens.
			boolean ret = true;
			if(url!= null && prefs != null)
			{
				// With status false, no link of any kind is followed, not even tel:, market or
				// attraction links; the user only gets the preferences error message.
				if(prefs.getStatus())
				{
					// Store links are always consumed here, even when no installed app can open
					// them.
					if(!isGooglePlayLink(url))
					{
						if (Utils.isLIGProtocolLink(url))
						{
							int idAttr = Utils.getAttractionFromLIGProtocol(url);
							// -1 means the link carries no attraction id, so it is tried as a
							// profile link next. If that also gives -1, the click does nothing.
							if(-1 != idAttr)
							{
								loadAttraction(idAttr);
							}
							else
							{
								/// Unico perfil disponible
								int idProfile = Utils.getProfileFromLIGProtocol(url);
								if(-1 != idProfile)
								{
									Utils.loadProfile(getSherlockActivity(), idProfile, false);
								}
							}
						}
						else if (!isPhoneLink(url) && !isMailLink(url))
						{					
							if(isWebLink(url)){
								startDialog();
								// Marks that the view now shows an external page, so the back item
								// can return to the local content once WebView history runs out.
								setOutURL(true);
								view.loadUrl(url);
							}else{
								ret = super.shouldOverrideUrlLoading(view, url);		    		
							}
						}
					}
				}
				else
				{
					prefs.messageError();
				}
			}
			return ret; 
		}
		
		public boolean isGooglePlayLink(String url)
		{
			boolean ret = false;
			if( url.startsWith("https://play.google.com/store/apps/details?id=") 
			|| url.startsWith("market://details?id=") )
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));		    		
				List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (list.size() > 0) 
				{
					startActivity(intent);
				}
				ret= true;
				setProgressBarGone();
			}
			return ret; 
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
			    String description, String failingUrl) 
		{
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Closes whichever dialog startDialog or loadContent left open. The base callback is
			// reached only when a dialog exists.
			if(progressBar != null){	
				if (progressBar.isShowing()) 
				{
						progressBar.dismiss();
				}
				super.onPageFinished(view, url);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) 
		{
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) 
		{
			// Every SSL error cancels the load, so a page with a certificate problem is never
			// displayed.
			handler.cancel();
		}
		
		/**
		 * isPhoneLink. Lanza el marcador de teléfono de Android para gestionar una llamada mediante un enlace.
		 * 
		 * @param url la url del enlace.
		 * @return boolean true si se llamó al marcador, en otro caso false.
		 */
		private boolean isPhoneLink(String url)
		{
			boolean ret = false;
			if (url.startsWith("tel:"))
			{
				Intent aIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url)); 
				startActivity(aIntent);
				ret = true;
			}
			return ret;
		}

		
		
		private boolean isMailLink(String url)
		{
			// Returns true for every mailto: link, including when status is false and no chooser
			// opens, so the caller never treats it as a web link.
			boolean ret = true;
			if (url.startsWith("mailto:"))
			{
				if(prefs.getStatus())
				{
					String email = url.substring(7);
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);			    
	
					// Add data to the intent, the receiving app will decide			    
					// what to do with it.			  
					String[] to = {email};			    
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
					emailIntent.setType("text/plain");
			
					startActivity(Intent.createChooser(emailIntent, "Email"));
				}
				else
				{
					prefs.messageError();
				}
			}
			else
			{
				ret = false;
			}
			return ret;
		}

		/**
		 * isWebLink. Determina si una url es un enlace web.
		 * 
		 * @param url String de la url a comprobar.
		 * @return boolean true si es un link web, en otro caso false.
		 */
		private boolean isWebLink(String url)
		{
			return (url.toLowerCase(Locale.getDefault()).startsWith("http://") || url.toLowerCase(Locale.getDefault()).startsWith("https://"));
		}
	}
}
