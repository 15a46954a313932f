/*
 * Hosts one WebView that opens either a bundled asset page named by the NAVIGATION_PAGE intent
 * extra or a configured start URL, and restores its history when the activity is recreated.
 * NavigationWebViewClient decides for each link whether the WebView loads it or an external app
 * handles it, and records the last handled URL in lastUrl so that an about:blank navigation can
 * replay it. WebChromeEventClient answers geolocation prompts by parking the WebView callback and
 * origin in fields until the dialog or onRequestPermissionsResult (request code 1) completes them.
 * Page start and finish events toggle pageLoading, and the refresh menu item shows the loading
 * state whether the menu or the page comes first. Lifecycle hooks pause and resume the WebView and
 * start or stop cookie syncing.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website307098 extends MivorioActivity {

	WebView webView;
	/**
	 * The value -1 means not yet resolved; onCreate replaces it with the index from ThemeResolver.
	 */
	int activityIndex = -1;
	/**
	 * Stays null until onCreateOptionsMenu runs, so showLoadingIndicator and onPageFinished skip
	 * the indicator until then.
	 */
	MenuItem refreshItem;
	
	private int savedState = -1;
	/**
	 * When true, sms links and any URL the WebView should not load are handed to an external app;
	 * when false, sms links go to launchUri and other URLs load inside the WebView.
	 */
	private boolean externalLinkMode = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the loading indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the prompt handler; while
	 * false, every page request for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the pending prompt between onGeolocationPermissionsShowPrompt and the dialog or
	 * permission result; onRequestPermissionsResult resets it to null after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are always requested together with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it by reflection; if the
	 * method is absent or throws, the exception is swallowed and the call does nothing.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if(webView!=null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch(NoSuchMethodException e) {}
			catch(IllegalAccessException e) {}
			catch(InvocationTargetException e) {}
		}
	}
	
	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// -1 means the index has not been resolved yet, so the lookup happens at most once per
		// instance.
		if(activityIndex == -1)
			activityIndex = ThemeResolver.resolveActivityIndex(this);
		
		// Set the toolbar title
		setToolbarTitle(R.string.Website307098_activity_title);

		// initialize the cookie manager
		CookieSyncManager.createInstance(this);

		// The layout set by setContentView must supply webView1 here and contentAdLayout below.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeEventClient());
		if(geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
			
		webView.setWebViewClient(new NavigationWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Puts web databases under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true); 
		// Mixed-content mode and third-party cookies are only set on Lollipop or later, where
		// these settings exist.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)	
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// One flag drives built-in zoom, zoom support, overview mode and wide viewport together,
		// while the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);		
		
		// A download first tries ACTION_VIEW with the URL and its MIME type, then falls back to
		// IntentHelper.openUrl, and shows a toast only when both find no activity.
		webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) 
            {
 				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
 				browserIntent.setDataAndType(Uri.parse(url), mimetype);
 				try
 				{
 					startActivity(browserIntent);
 				}
 				catch(ActivityNotFoundException e)
 				{
 					try
 					{
 						IntentHelper.openUrl(webView.getContext(), url);
 					}
 					catch(ActivityNotFoundException err)
 					{
 						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
 					}
 				}
            }
        });
		
        String resUrl = "";
        Intent intent = getIntent();
        if(intent != null)
        	resUrl = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
        if(resUrl == null || resUrl.equals(""))
        {
        	if(savedInstanceState!=null)
        		webView.restoreState(savedInstanceState);
        	else
        		webView.loadUrl(getString(R.string.Website307098_webview_content)); 
        }
        else 
        {
        	// Build the URL with a file://android_asset/ src.
        	resUrl = "file:///android_asset/Website307098" + resUrl;
			webView.loadUrl(resUrl);
        }
        
		// Show an ad
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBannerAdWithDirection(this, contentLayout, ViewUtils.ScrollDirection.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// Kept so that page callbacks can expand or collapse its action view later.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}
		
    /**
     * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}		
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
		
			case R.id.refresh:
		        if(webView!=null)
		        	webView.reload();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the back/forward list that onCreate passes to restoreState when no asset extra is
		// present.
		webView.saveState(savedInstanceState);
	}
	
	private final class WebChromeEventClient extends WebChromeClient
	{
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	      // Grants twice the size the page asked for, so an estimate of 5 MB raises the quota to
	      // 10 MB.
	      quotaUpdater.updateQuota(estimatedSize * 2);
	    }
	    
	    /**
	     * The outcomes are: deny when geolocation is off; allow without retaining when both
	     * permissions are already granted; otherwise ask, with a rationale dialog first if the
	     * system recommends one.
	     */
	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	    	// honour the geolocation permissions property
	    	if(!geolocationEnabled)
	    	{
	    		callback.invoke(origin, false, false);
	    		return;
	    	}
	    	
	        // already allowed? don't ask again
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website307098.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Website307098.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
                return;
            }
            else
            {
            	// Stored before either branch because the answer arrives later, from the dialog
            	// listener or from onRequestPermissionsResult.
            	geoCallback = callback;
            	geoOrigin = origin;
            	if(ActivityCompat.shouldShowRequestPermissionRationale(Website307098.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            			ActivityCompat.shouldShowRequestPermissionRationale(Website307098.this, Manifest.permission.ACCESS_COARSE_LOCATION))
            	{
                	final String message = getString(R.string.location_permission_request);
                	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                		@Override
                		public void onClick(DialogInterface dialog,int which) {
                			// OK starts the runtime permission request, Cancel denies the pending
                			// prompt, and any other button does nothing.
                			switch (which) {
                    			case DialogInterface.BUTTON_POSITIVE: 
                    				ActivityCompat.requestPermissions(Website307098.this, locationPermissions, 1);
                    				break;
                    			case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                    				break;
                			}
                		}                     			
                	};                	

                	new android.support.v7.app.AlertDialog.Builder(Website307098.this)
	        			.setMessage(message)
	        			.setPositiveButton(android.R.string.ok, okListener)
	        			.setNegativeButton(android.R.string.cancel, okListener)
	        			.setOnCancelListener(new DialogInterface.OnCancelListener() 
	        			{
	    					@Override
	    					public void onCancel(DialogInterface dialog) 
	    					{
	                        	geoCallback.invoke(geoOrigin, false, false);
	    					}        				
	        			})
	        			.create()
	        			.show();
            	}
            	else
            	{
                    ActivityCompat.requestPermissions(Website307098.this, locationPermissions, 1);                		
            	}
            }
	    }

	}
	
	private final class NavigationWebViewClient extends WebViewClient {
		
		/**
		 * Updated by every handled navigation and by the helper launches; the about:blank branch
		 * replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Load errors are deliberately left unhandled, so the WebView shows its default content
		 * for them.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// ignoring WebView errors
		}

		@Override
		public void onLoadResource(WebView view, String url) 
		{
		}

		/**
		 * Newer WebViews call this overload; it routes the request URI through the same
		 * handleUrlLoading logic as the string overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Null or empty URLs are consumed here so the WebView never tries to load them.
			if(url==null || url.equals(""))
			{
				// stop bad urls from crashing the WebView
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}
		
		@SuppressLint("DefaultLocale")
		private boolean handleUrlLoading(WebView view, Uri uri)
		{			

			// Returns true when the link was handled here and the WebView must not load it, and
			// false to let the WebView load it. App links are checked first, then the fixed
			// schemes, then external-link mode, then the webkit asset and about:blank cases.
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Intercept app links
			if(UriUtils.isMivorioUri(uri))
			{
				if(!IntentHelper.openUri(Website307098.this,  uri))
		        	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
			
			// always process tel, mailto, geo and market urls
			if("tel".equals(scheme))
			{
				// Dial rather than call, so the user still confirms the number in the dialer.
				Uri callUri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
				return true;
			}
			else if(!externalLinkMode && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				Uri emailUri = IntentFactory.buildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)) {
					launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
			}
			else if("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme))
			{
				Uri playerUri = IntentFactory.buildUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, playerUri, R.string.no_app_found_to_open_url);
				return true;
			}
			// Handle external link mode.
			// All other URLs are opened externally.
		    else if(externalLinkMode)
		    {
		        // ensure the user sees a toast if there is no browser app found on the device.

				Uri resUri = null;
				String resUrl = null;
		    	try
		    	{
		    		// Handle internal urls
		    		if(UriUtils.canLoadInWebView(uri))
		    		{
		    			lastUrl = url;
		    			return false;
		    		}

		    		// Any URL the WebView should not load is converted and opened externally. A
		    		// missing browser only shows a toast, and the link still counts as handled.
		    		resUri = IntentFactory.toExternalUri(uri);
		    		resUrl = resUri.toString();
		    		try
		    		{
			    		IntentHelper.openUrl(view.getContext(), resUrl);
		    		}
			    	catch(ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
		    		lastUrl = resUrl;
		    		return true;
				}
		    	catch(Exception e)
		    	{
		    		// fall through and report the failure below
		    	}

	    		// The message names the original URL when it was WebView-loadable or no external
	    		// URI was built, and names the converted URI if one exists; every case returns
	    		// true.
	    		if(UriUtils.canLoadInWebView(uri))
	    			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
	    		else if(resUri != null)
	    		{
	    			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(resUri)), Toast.LENGTH_SHORT).show();
	    			lastUrl = resUrl;
	    			return true;
	    		}
	    		else
	    			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				
		    	lastUrl = url;
				return true;
		    }
			
			// Don't intercept the WebView's own webkit asset url
			if("file:///android_asset/webkit/".equals(url))
				return false;
			
			// On about:blank, re-run or reload the last url
			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean isAppUrl = false;
				if(lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					isAppUrl =  "mivorio".equals(lastScheme) || 
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme);
				}
				
				if(isAppUrl)
				{
					// The last URL was an app url. Re-run the app URL processing logic 
					handleUrlLoading(view, lastUri);
					return true;
				}
				
				view.loadUrl(lastUrl);
				return true;				
			}
			
			// An ordinary link is recorded, then loaded by the WebView itself.
			lastUrl = url;
			return false;
		}
		
		/**
		 * Records lastUrl before trying, so about:blank can replay the link even when no SMS app
		 * was found.
		 */
		private boolean launchUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.buildSmsIntent(uri, scheme);
				startActivity(intent);
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;			
		}

		/**
		 * Also records lastUrl first. An errorResourceId of 0 suppresses the toast, and the
		 * returned false is not used by handleUrlLoading, which returns true regardless.
		 */
		private boolean launchIntent(String action, Uri uri, int errorResourceId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch(Exception e) 
			{
				if(errorResourceId != 0)
					Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			return true;			
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Clears the loading state, collapses the indicator if the menu exists, and flushes
			// cookies to storage.
			pageLoading = false;
			if(refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Also called before the menu exists; showLoadingIndicator then does nothing, and
			// onCreateOptionsMenu catches up through pageLoading.
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	};
			
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Only answers a pending geolocation prompt for request code 1. Access is allowed only if
		// the result array is non-empty and every entry is granted, so [GRANTED, DENIED] or an
		// empty array denies. The fields are cleared so a later result cannot answer the same
		// prompt twice.
		if(requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
	        boolean allowed = grantResults.length > 0;
	        for (int result : grantResults) 
	        {
	            if (result != PackageManager.PERMISSION_GRANTED) {
	                allowed = false;
	                break;
	            }
	        }

	        geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;			
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reflection lets this compile and run even where WebView lacks onPause or onResume; in
		// that case it simply skips the call.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Handle the back key. Go back through the WebView history
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back first walks the WebView history and only reaches the activity's own handling when
        // there is no page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
        {
        	webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website307098_activity_title);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		// Repeats the banner setup from onCreate when the base class triggers a deferred ad load.
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBannerAdWithDirection(this, contentLayout, ViewUtils.ScrollDirection.NONE, false);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}
}
