/*
 * Hosts a single WebView screen that opens a bundled asset page, a saved state or a start URL from
 * resources, and decides for each navigation whether it stays in the WebView or goes to another
 * app through an intent. The WebViewClient subclass sends every requested URL through one method
 * that checks schemes in a fixed order and records the last URL it saw, which it reuses when
 * about:blank is requested. The WebChromeClient subclass answers geolocation prompts and parks the
 * WebView callback and origin in activity fields until the runtime permission result arrives. Page
 * start and finish events set a loading flag that expands or collapses the refresh menu item.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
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

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused", "ConstantConditions"})
public class Website385720 extends MivorioActivity
{
    // Passed as the second argument to IntentFactory.buildUri for tel, sms/smsto and market links;
    // mailto, geo and vnd.youtube pass other literal values in that position instead.
    private static final int EXTERNAL_LINK_CODE = 5432;
    // Matched by exact string equality in handleUrlLoad, so only this directory URL itself takes
    // that branch, not a file beneath it.
    private static final String WEBKIT_ASSET_URL = "file:///android_asset/webkit/";

    // Requested together under request code 1, both on the first prompt and from the rationale
    // dialog's OK button; onRequestPermissionsResult grants location only if every entry comes
    // back granted.
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    // -1 means not yet resolved; onCreate asks ThemeResolver only while the value is still -1.
    int activityIndex = -1;
    WebView webView;
    // Static, so one checker serves every instance of this activity; isParentReachable queries it
    // with the key "material".
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    // Null until onCreateOptionsMenu runs, and every use checks for null, so page events that
    // arrive before the menu exists only update the loading flag.
    MenuItem refreshItem;

    private int pendingCode = -1;
    // When true, sms and smsto links skip their own branch, and every link that is not an action
    // or fixed-scheme link goes through the external-handling block in handleUrlLoad.
    private boolean externalHandling = false;
    // Set on page start and cleared on page finish; onCreateOptionsMenu reads it so a menu built
    // while a page is loading still shows the expanded refresh item.
    private boolean loading = false;

    // Installed on the WebView in onCreate to answer storage quota requests and geolocation
    // prompts.
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With geolocation disabled the origin is denied at once. If both location permissions are
         * already held, it is allowed at once. Otherwise the callback waits for the system
         * permission dialog or for an explanatory dialog shown first.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            String locationRequest;
            DialogInterface.OnClickListener locationRequestListener;
            DialogInterface.OnCancelListener locationCancelListener;
            if (Website385720.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website385720.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website385720.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The final false tells the WebView not to retain the decision, so the page is
                    // asked again the next time it requests location.
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before any request so that onRequestPermissionsResult and the dialog
                // listeners can answer later; a second prompt before the result arrives replaces
                // the first pair.
                Website385720.this.pendingGeoCallback = callback;
                Website385720.this.pendingGeoOrigin = origin;
                // The explanatory dialog below is reached only when the system says a rationale
                // should be shown for at least one of the two permissions.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website385720.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Website385720.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Not previously denied -- request permission
                    ActivityCompat.requestPermissions(Website385720.this, locationPermissions, 1);
                    return;
                }

                locationRequest = getString(com.mivorio.dev38828.app424010.R.string.location_permission_request);
                // One listener serves both buttons: OK repeats the permission request with code 1,
                // and Cancel denies the stored origin through the stored callback.
                locationRequestListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website385720.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Website385720.this.pendingGeoCallback.invoke(Website385720.this.pendingGeoOrigin, false, false);
                                break;
                            default:
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside tap denies the origin the same way
                // Cancel does, so the page gets an answer either way.
                locationCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Website385720.this.pendingGeoCallback.invoke(Website385720.this.pendingGeoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Website385720.this).setMessage(locationRequest).setPositiveButton(android.R.string.ok, locationRequestListener).setNegativeButton(android.R.string.cancel, locationRequestListener).setOnCancelListener(locationCancelListener).create().show();
            } else
                callback.invoke(origin, false, false);
        }
    }

    // Every navigation goes through handleUrlLoad, whichever shouldOverrideUrlLoading overload the
    // platform calls. The page start and finish callbacks also drive the refresh indicator and
    // cookie syncing.
    private final class UrlLoadingClient extends WebViewClient {

        /**
         * Updated by most branches of handleUrlLoad; the about:blank branch parses it again to
         * decide what to reopen or reload.
         */
        String lastUrl = "";

        /**
         * Records the URL before launching, so the about:blank branch sees it even if the launch
         * fails. Any exception from building or starting the intent shows a toast and yields
         * false.
         */
        private boolean startIntentFromUri(Uri url, String scheme) {
            Intent newIntent;
            lastUrl = url.toString();
            try {
                newIntent = IntentHelper.buildSmsIntent(url, scheme);
                startActivity(newIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.mivorio.dev38828.app424010.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Launches a plain intent with the given action and data. Passing 0 as errorMessage
         * suppresses the toast when no activity can take the intent.
         */
        private boolean startActionIntent(String actionName, Uri urlData, int errorMessage) {
            lastUrl = urlData.toString();
            try {
                Intent intent = new Intent(actionName, urlData);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * The order matters. Action links come first, then the fixed schemes, then external
         * handling, then the webkit asset URL and about:blank. Returning true means the WebView
         * does not load the URL itself.
         */
        private boolean handleUrlLoad(WebView view, Uri url) {
            Uri targetUri;
            String scheme = url.getScheme();
            String urlString = url.toString();
            // Links that UriUtils recognises are always consumed here. IntentHelper.openUri opens
            // them, and if it reports failure the toast shows the link's display name.
            if (UriUtils.isMivorioUri(url)) {
                if (!IntentHelper.openUri(Website385720.this, url))
                    Toast.makeText(getApplicationContext(), getString(com.mivorio.dev38828.app424010.R.string.failed_to_open_url, UriUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
                lastUrl = url.toString();
                return true;
            }
            // UriUtils.toDialUri rewrites the link first. ACTION_DIAL opens the dialer with the
            // number filled in and does not place the call.
            if ("tel".equals(scheme)) {
                targetUri = IntentFactory.buildUri(UriUtils.toDialUri(url), EXTERNAL_LINK_CODE);
                startActionIntent(Intent.ACTION_DIAL, targetUri, com.mivorio.dev38828.app424010.R.string.dialer_not_available);
                return true;
            }

            // With external handling on, sms links skip this branch. They then reach the external
            // block below, where canLoadInWebView decides their fate.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentFromUri(IntentFactory.buildUri(url, EXTERNAL_LINK_CODE), scheme);
                return true;
            }

            // Each fixed scheme below is always consumed, whether or not an app accepted the
            // intent, so the WebView never tries to render these schemes itself.
            if ("mailto".equals(scheme)) {
                targetUri = IntentFactory.buildUri(url, 5418);
                startActionIntent(Intent.ACTION_VIEW, targetUri, com.mivorio.dev38828.app424010.R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                targetUri = IntentFactory.buildUri(url, 5418);
                startActionIntent(Intent.ACTION_VIEW, targetUri, com.mivorio.dev38828.app424010.R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                targetUri = IntentFactory.buildUri(url, EXTERNAL_LINK_CODE);
                startActionIntent(Intent.ACTION_VIEW, targetUri, com.mivorio.dev38828.app424010.R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                targetUri = IntentFactory.buildUri(url, 5383);
                startActionIntent(Intent.ACTION_VIEW, targetUri, com.mivorio.dev38828.app424010.R.string.no_app_found_to_open_url);
                return true;
            }

            // Links that UriUtils says the WebView can load stay in it. Every other link is
            // rewritten by IntentFactory.toExternalUri and handed to IntentHelper.openUrl. This
            // block returns on every path, so the checks below it only run while external handling
            // is off.
            if (externalHandling) {
                String newUrlString = null;
                Uri newUrl = null;
                try {
                    if (UriUtils.canLoadInWebView(url)) {
                        lastUrl = urlString;
                        return false;
                    }
                    newUrl = IntentFactory.toExternalUri(url);
                    newUrlString = newUrl.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrlString);
                    } catch (ActivityNotFoundException err) {
                        Toast.makeText(getApplicationContext(), com.mivorio.dev38828.app424010.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrlString;
                    return true;
                } catch (Exception e) {
                    int toastStringId = 0;
                    Object[] stringArgs = null;
                    // canLoadInWebView is called again here. When it reports true, the display
                    // name is passed through formatForDisplay; otherwise the raw display name of
                    // the original link is used.
                    if (UriUtils.canLoadInWebView(url)) {
                        toastStringId = com.mivorio.dev38828.app424010.R.string.failed_to_open_url;
                        stringArgs = new Object[]{UriUtils.formatForDisplay(UriUtils.getDisplayName(url))};
                    } else if (newUrl != null) {
                        Toast.makeText(getApplicationContext(), getString(com.mivorio.dev38828.app424010.R.string.failed_to_open_url, UriUtils.getDisplayName(newUrl)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrlString;
                        return true;
                    } else {
                        toastStringId = com.mivorio.dev38828.app424010.R.string.failed_to_open_url;
                        stringArgs = new Object[]{UriUtils.getDisplayName(url)};
                    }
                    Toast.makeText(getApplicationContext(), getString(toastStringId, stringArgs), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                    return true;
                }
            }
            // The webkit asset URL always loads inside the WebView, even with external
            // handling on.
            if (WEBKIT_ASSET_URL.equals(urlString)) {
                return false;
            }
            // about:blank is never loaded as such. If lastUrl has one of the schemes handled
            // above, that link is dispatched again. For example, a blank load right after a tel
            // link opens the dialer a second time. Any other lastUrl is reloaded in the WebView.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri realUri = Uri.parse(lastUrl);
                boolean handled = false;
                if (realUri != null) {
                    String realScheme = realUri.getScheme();
                    if ("mivorio".equals(realScheme) ||
                            "tel".equals(realScheme) ||
                            "mailto".equals(realScheme) ||
                            "geo".equals(realScheme) ||
                            "market".equals(realScheme) ||
                            "vnd.youtube".equals(realScheme) ||
                            "sms".equals(realScheme) ||
                            "smsto".equals(realScheme)) {
                        handled = true;
                    }
                }
                if (handled) {
                    handleUrlLoad(view, realUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            // Any other URL is remembered and left for the WebView to load normally.
            lastUrl = urlString;
            return false;
        }

        /**
         * The request-based overload used from API 24; it passes the request's Uri straight to
         * handleUrlLoad.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoad(view, request.getUrl());
        }

        /**
         * The string overload; a null or empty URL is consumed without loading anything and stored
         * as lastUrl.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (urlString == null || urlString.equals(""))
            {
                lastUrl = urlString;
                return true;
            }
            return handleUrlLoad(view, Uri.parse(urlString));
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Overridden with an empty body, so load errors produce no toast or retry here.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before expanding the item so that a menu created during this load
            // also shows it expanded.
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Flushes cookies gathered during the load through the manager created in onCreate.
            CookieSyncManager.getInstance().sync();
        }
    }

    // The expanded action view of the refresh item serves as the loading indicator. It is
    // collapsed again in onPageFinished.
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // Calls a public no-argument WebView method by name through reflection. Reflection and
    // invocation failures are swallowed, so onPause and onResume carry on either way.
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // not available -- no big deal
            } catch (IllegalAccessException e) {
                // not available -- no big deal
            } catch (InvocationTargetException e) {
                // not available -- no big deal
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev38828.app424010.R.string.Website385720_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Read from a string array resource on every call.
        return getResources().getStringArray(com.mivorio.dev38828.app424010.R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev38828.app424010.R.layout.webview_main);
    }

    // geolocationEnabled gates both the WebView geolocation setting in onCreate and the prompt
    // handling in ChromeClient. zoomEnabled drives the four zoom and viewport settings applied in
    // onCreate.
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    // Pending geolocation request, filled by ChromeClient and cleared by
    // onRequestPermissionsResult once it answers.
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activityIndex must be resolved before anything that might depend on it.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }

        setToolbarTitle(com.mivorio.dev38828.app424010.R.string.Website385720_activity_title);

        // Must run before any CookieSyncManager.getInstance call, which happens in onResume,
        // onPause and onPageFinished.
        CookieSyncManager.createInstance(this);

        // Clients are installed before the first loadUrl at the end of this method, so the very
        // first navigation already goes through UrlLoadingClient.
        webView = (WebView) findViewById(com.mivorio.dev38828.app424010.R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content runs in compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works, but the on-screen zoom buttons stay hidden
        // because display controls are off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        //noinspection Java8LambdaCanBeUsed
        webView.setDownloadListener(new DownloadListener() {
            // Downloads go to another app. First comes an ACTION_VIEW with the reported MIME type.
            // If no activity matches, IntentHelper.openUrl is tried with the bare URL. A toast
            // appears only if that also finds nothing.
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException notFound) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException err) {
                        Toast.makeText(getApplicationContext(), com.mivorio.dev38828.app424010.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
        if (navigationPage != null && !navigationPage.equals("")) {
            String pageUrl = "file:///android_asset/Website385720" + navigationPage;
            webView.loadUrl(pageUrl);
        } else {
            // Saved state is restored only when no navigation page was given, so an explicit page
            // always wins over the previous history.
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(com.mivorio.dev38828.app424010.R.string.Website385720_webview_content));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so that history and the current page survive
        // recreation.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only once no earlier page
        // remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and cookie syncing while the activity is hidden; onResume reverses
        // both in the same order.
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev38828.app424010.R.menu.webview_options_menu, menu);
        // The item is captured here because page events may already have fired; if a load is in
        // progress, the indicator is expanded at once.
        refreshItem = menu.findItem(com.mivorio.dev38828.app424010.R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case com.mivorio.dev38828.app424010.R.id.refresh:
                // The refresh action is consumed even when the WebView is absent, so it never
                // reaches the superclass.
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean permissionsOk = true;
                    // Every entry must be granted. For example, [GRANTED, DENIED] denies the
                    // origin, and an empty array, as from an interrupted request, also counts as
                    // denial.
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                permissionsOk = false;
                                break;
                            }
                        }
                    } else {
                        permissionsOk = false;
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionsOk, false);
                    // Clearing the pair means a later result with code 1 and no pending prompt
                    // falls through to the superclass.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
