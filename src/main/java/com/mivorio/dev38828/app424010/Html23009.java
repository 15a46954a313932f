/*
 * Shows HTML content in a WebView inside the toolbar activity provided by MivorioActivity.
 * onCreate configures the WebView's JavaScript, storage, zoom and cookie settings. It installs
 * UrlHandlingClient, which sends special-scheme links to other apps, and GeoChromeClient, which
 * handles storage quota and geolocation prompts. It then loads a bundled asset named by the
 * launching intent, the saved WebView state, or a default URL. Geolocation prompts that need a
 * runtime permission keep their callback and origin in fields until onRequestPermissionsResult
 * answers request code 1, and the pageLoading flag lets a menu created mid-load still show the
 * refresh animation.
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
import android.view.MenuInflater;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html23009 extends MivorioActivity {
    private int cachedIndex = -1;
    /**
     * Decides how URLs are routed: while false, sms and smsto links go to openIntentUri; while
     * true, those links and any other unmatched URL go through the fallback branch of handleUrl
     * instead.
     */
    private boolean fallbackEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restart the
     * refresh animation if the menu is inflated while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates geolocation twice: it enables the WebView setting in onCreate, and when false
     * GeoChromeClient denies every prompt without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied to five zoom and viewport settings in onCreate; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt that waits for a runtime permission answer;
     * onRequestPermissionsResult completes it and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested together with request code 1, the same code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    WebView webView;
    MenuItem refreshItem;
    /**
     * Stays -1 until onCreate resolves it through ThemeResolver.
     */
    int activityIndex = -1;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html23009_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Html23009.parentChecker.isReachable(this, "material");
    }

    // Invoke a no-argument WebView method by name via reflection, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods; every reflective failure is swallowed so
                // the activity's lifecycle callback still finishes.
                android.webkit.WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * refreshItem is null until the options menu exists, so a load that starts earlier only
     * records pageLoading and leaves the animation to onCreateOptionsMenu.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index is resolved only once, while activityIndex still holds the -1 sentinel.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }
        setToolbarTitle(R.string.Html23009_activity_title);
        // Creates the sync manager here because onResume, onPause and onPageFinished all call
        // CookieSyncManager.getInstance and depend on it existing.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);

        // Geolocation prompts reach GeoChromeClient, but location only works when
        // geolocationEnabled also turns the setting on.
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlHandlingClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name, so the database folder sits under the app's own
        // data directory.
        webView.getSettings().setDatabasePath((new StringBuilder()).
        	append("/data/data/").append(getPackageName()).append("/databases/").toString());
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies only exist from Lollipop on, so older devices
        // skip both calls.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

    	// A download first tries an app that can view the URL with its MIME type, then a general
    	// URL opener through IntentHelper, and only if both find no app shows a toast.
    	webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent,
	    		final String contentDisposition, final String mimetype, final long contentLength) {
	            
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfE) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                            Toast.LENGTH_SHORT).show();
                    }
                }
	    	}
    	});
        
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
	        pageName = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
        }
        // A saved WebView state is restored only when the intent names no page, so an explicit
        // page always wins over the previous history.
        if (pageName == null || pageName.equals("")) {
	        if (savedInstanceState != null) {
	        	webView.restoreState(savedInstanceState);
	        } else {
	        	webView.loadUrl(getString(R.string.Html23009_webview_content));
	        }
        } else {
	        String resource = "file:///android_asset/Html23009" + pageName;
	        webView.loadUrl(resource);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Keeps the menu item for startRefreshAnimation and onPageFinished, which expand and
		// collapse it.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.refresh) {
	        if (webView != null) {
	            // Reloading fires onPageStarted again, which expands the refresh item until
	            // onPageFinished collapses it.
	            webView.reload();
	        }
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		// Paired with stopSync in onPause, so cookies are synced only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Feeds the restoreState call in onCreate when the activity is recreated without a page
		// name.
		webView.saveState (outState);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Only handles results when a geolocation prompt is waiting; any other request code goes
        // to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean grantedAll = false;
            // An empty result array, which a cancelled request can produce, leaves grantedAll
            // false so the page is denied.
            if (grantResults.length > 0) {
                grantedAll = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grantedAll = false;
                        break;
                    }
                }
            }
            // The last argument false means the WebView does not remember the decision, so later
            // prompts for the same origin ask again.
            pendingGeoCallback.invoke(pendingGeoOrigin, grantedAll, false);
            // Clearing both fields means a later result cannot answer the same prompt twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the activity once there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    /**
     * currentUrl records the last URL this client handled or redirected to. The about:blank branch
     * of handleUrl reads it to decide what to reload or re-dispatch.
     */
    final private class UrlHandlingClient extends WebViewClient {
    	String currentUrl = "";

        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer WebView versions call this request-based overload; it shares handleUrl with
            // the string overload used before API N.
            return handleUrl(view, request.getUrl());
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView never tries to load it.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when this client has dealt with the URL, so the WebView does not load it,
		 * and false to let the WebView load it itself. Branches are tested in order, so Mivorio
		 * URIs are matched before any scheme check.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            if (UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Html23009.this, uri)) {
	                Toast.makeText(getApplicationContext(), 
	                	getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)),
	                	Toast.LENGTH_SHORT).show();
                }
                // Recorded even when opening failed, so a following about:blank re-dispatches this
                // URI through the first branch again.
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links are first converted by UriUtils.toDialUri and then opened with
                // ACTION_DIAL, which shows the number without placing the call.
                startActionWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            } else if (!fallbackEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            } else if (fallbackEnabled) {
            	Uri fallbackUri = null;
                try {
                	if (UriUtils.canLoadInWebView(uri)) {
                		currentUrl = urlStr;
                		return false;
                	}
                	fallbackUri = IntentFactory.toExternalUri(uri);
                	String fallback = fallbackUri.toString();
		            try {
		                IntentHelper.openUrl(view.getContext(), fallback);
		            } catch (android.content.ActivityNotFoundException e) {
		                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
		                	Toast.LENGTH_SHORT).show();
		            }
                	currentUrl = fallback;
                	return true;
                } catch (Exception e) {
	                if (UriUtils.canLoadInWebView(uri)) {
	                    Toast.makeText(getApplicationContext(), 
	                    	getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))),
	                    	Toast.LENGTH_SHORT).show();
	                } else if (fallbackUri != null) {
	                    Toast.makeText(getApplicationContext(), 
	                    	getString(R.string.failed_to_open_url, UriUtils.getDisplayName(fallbackUri)),
	                    	Toast.LENGTH_SHORT).show();
                		// After a failure on the converted URI it still becomes currentUrl, and
                		// the method returns true so the WebView does not load the original.
                		currentUrl = fallbackUri.toString();
                		return true;
                	} else {
	                    Toast.makeText(getApplicationContext(), 
	                    	getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)),
	                    	Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = urlStr;
		    	}
		    	return true;            	
            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
            	return false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
		    	scheme = null;
	    		Uri uriCached = Uri.parse(currentUrl);
	    		if (uriCached != null) {
	    			scheme = uriCached.getScheme();
	    		}
	    		// Re-dispatch the last special-scheme URL instead of showing the blank page
	    		if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
	    			|| "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
		            || "sms".equals(scheme) || "smsto".equals(scheme)) {
	    			handleUrl(view, uriCached);
	    		} else {
	    			view.loadUrl(currentUrl);
	    		}
            	return true;
            }
            // Any other URL is remembered and left for the WebView to load.
            currentUrl = urlStr;
            return false;
		}

		/**
		 * Records the target before the attempt so about:blank can replay it even after a failure;
		 * a failMsgId of 0 suppresses the toast.
		 */
		private boolean startActionWithFallback(String action, Uri uri, int failMsgId) {
			currentUrl = uri.toString();
            try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
            } catch (Exception e) {
                if (failMsgId != 0) {
	                Toast.makeText(getApplicationContext(), failMsgId, Toast.LENGTH_SHORT).show();
	            }
                return false;
            }
		}

	    /**
	     * Builds the SMS intent through IntentHelper from the URI and its scheme; any failure,
	     * including a missing app, ends in the same toast.
	     */
	    private boolean openIntentUri(Uri uri, String schemeName) {
    		currentUrl = uri.toString();
            try {
				Intent intent = IntentHelper.buildSmsIntent(uri, schemeName);
				startActivity(intent);
				return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                    Toast.LENGTH_SHORT).show();
                return false;
            }
        }

    	/**
    	 * The signature matches WebViewClient.onPageStarted, so the WebView calls it at the start
    	 * of each page load and the refresh animation starts.
    	 */
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		pageLoading = true;
    		startRefreshAnimation();
    	}

        @Override
        public void onPageFinished(WebView view, String url) {
			pageLoading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // Syncs at the end of each load so cookies set by the page are written without waiting
            // for the periodic sync.
            CookieSyncManager.getInstance ().sync ();
        }

    	public void onLoadResource(WebView view, String url) {

    	}

    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	}

        @SuppressLint("NewApi")
	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
	    }
    }

    private final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, so a request estimated at 5,000,000 bytes gets a
            // 10,000,000-byte quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both fine and coarse location must already be granted for the prompt to be answered
            // at once without asking the user.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html23009.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html23009.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before the dialog or request, because the answer arrives later in a listener
            // or in onRequestPermissionsResult.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // The explanation dialog is shown only when Android reports that a rationale is due
            // for either permission; otherwise the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html23009.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html23009.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                final String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel denies the prompt at once; OK starts the permission request,
                        // whose answer goes to onRequestPermissionsResult with code 1.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html23009.this, locationPermissions, 1);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button counts as a denial.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html23009.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(Html23009.this, locationPermissions, 1);
            }
        }
    }

}
