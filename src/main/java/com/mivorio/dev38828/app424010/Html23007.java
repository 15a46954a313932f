/*
 * Hosts a WebView screen that loads either an asset page named by the launching intent, a saved
 * WebView state, or a default URL from resources, and then decides link by link where each
 * navigation goes. WebClient.handleUrl sends app-specific URIs and the tel, sms/smsto, mailto,
 * geo, market and vnd.youtube schemes to other activities. When openExternally is set, URLs the
 * WebView cannot load go to an outside app; otherwise the page loads in place. lastUrl is shared
 * by every routing path so that an about:blank navigation can replay the previous target.
 * ChromeClient holds WebView geolocation prompts in pendingGeoCallback and pendingGeoOrigin until
 * a dialog or onRequestPermissionsResult answers them.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html23007 extends MivorioActivity {
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Passed whole to requestPermissions, and onRequestPermissionsResult treats the request as
     * granted only if every entry in this array comes back granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    WebView webView;
    MenuItem refreshMenuItem;
    int activityIndex = -1;
    private int stateCode = -1;
    /**
     * Only ever false in this class, so sms/smsto links go through launchUri and the
     * openExternally branch of handleUrl is not entered.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * spinner for a load that began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while false, every site prompt is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method or a failing call is dropped silently, and nothing happens while webView is
     * still null.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // method not available on this WebView; ignore
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator; before the options menu is
     * inflated the item is null and this does nothing, which is why the loading flag is kept.
     */
    protected final void showLoading() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html23007_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means "not resolved yet", so the index is resolved only once per activity instance.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }
        setToolbarTitle(R.string.Html23007_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished, since the legacy getInstance throws IllegalStateException if no instance
        // was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the very first navigation already
        // passes through them.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so for this app it is
        // "/data/data/com.mivorio.dev38828.app424010/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These calls only exist from Lollipop on; on older devices mixed content and third-party
        // cookies keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // setPluginState is not available at ECLAIR_MR1 and below, so the call is guarded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden even when zoomEnabled turns on built-in (pinch)
        // zoom.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView never downloads itself. The URL first goes to any app registered for its
        // MIME type, then to IntentHelper.openUrl, and a toast appears only if both raise
        // ActivityNotFoundException.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (android.content.ActivityNotFoundException err) {
                        Toast.makeText(Html23007.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Precedence is a non-empty page extra, then the saved state, then the default URL.
        // getStringExtra returns null when the extra is absent, and the null check below covers
        // that.
        String pagePath = "";
        {
            Intent intent = getIntent();
            if (intent != null) {
                pagePath = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
            }
        }

        if (pagePath != null && !pagePath.equals("")) {
            String fullPagePath = "file:///android_asset/Html23007" + pagePath;
            webView.loadUrl(fullPagePath);
        } else {
            if (savedInstanceState != null) {
                // Only reached without a page extra, so on recreation a page extra wins over the
                // saved history.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html23007_webview_content));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that showLoading and onPageFinished can expand and collapse it later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) showLoading();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is nothing to go back to does the
        // key reach the activity's default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Returns true even when webView is null, so the refresh selection is always consumed
        // here.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the reflective onResume call and startSync in onResume, so the WebView and
        // cookie syncing are paused only while the activity is in the background.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Filled only when a permission request or rationale dialog is about to be shown, and read
     * later by onRequestPermissionsResult and the dialog listeners.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A location result is consumed here only while a WebView callback is waiting; otherwise
        // it is passed to the superclass.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // Empty results, as from an interrupted request, count as denied; [GRANTED, DENIED]
            // also gives false because of the early break.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The final false tells the WebView not to remember the decision, so the same origin
            // is asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimate with no upper bound or prompt; for example, an estimate of
            // 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted for the origin to be
                // allowed at once.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html23007.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html23007.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before either the request or the dialog, because both answer the callback
                // later from other methods.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When neither permission needs a rationale, the system request is made directly;
                // otherwise the explanatory dialog comes first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html23007.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html23007.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html23007.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    return;
                }
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel denies the origin at once, while OK leads to the system
                                // request, whose answer arrives in onRequestPermissionsResult.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html23007.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch denies, just like the
                // negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html23007.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
                return;
            }
            // Reached only when geolocationEnabled is false: the prompt is denied without any UI.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * lastUrl records the most recent navigation target from every routing path; the about:blank
     * case replays it.
     */
    private final class WebClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI before trying to launch; any exception from building or starting the
         * intent shows a toast and returns false, though handleUrl still reports the link as
         * handled.
         */
        private boolean launchUri(Uri uri, String originalScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.buildSmsIntent(uri, originalScheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load. The
         * checks run in order: app-specific URIs, then fixed schemes, then openExternally, then
         * the special URLs.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();

            // App-specific URIs are always consumed; a failed open only shows a toast with the
            // URI's display name.
            if (UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Html23007.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // URLs the WebView can load stay in place; any other URL is translated and handed to
            // an outside app.
            if (openExternally) {
                Uri translated = null;
                try {
                    if (UriUtils.canLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    translated = IntentFactory.toExternalUri(uri);
                    url = translated.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(Html23007.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.canLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                    } else if (translated != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(translated)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri last = Uri.parse(lastUrl);
                boolean handled = false;
                if (last != null) {
                    String lastScheme = last.getScheme();
                    // Mirrors the schemes handled above, plus "mivorio".
                    handled = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (handled) {
                    handleUrl(view, last);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary links are recorded and left to the WebView.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records the URI even if the launch fails; a fallbackResId of 0 suppresses the toast, and
         * the boolean result is not read by the callers here.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackResId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackResId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears loading before collapsing the indicator, so a menu inflated afterwards does
            // not show it, then flushes cookies to storage.
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag first, so the spinner still appears in onCreateOptionsMenu if the menu
            // is not yet inflated.
            loading = true;
            showLoading();

        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used from API 24; older versions call the String overload below, and both end in
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so nothing loads, and lastUrl is set to that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }
}
