/*
 * Shows HTML content in a WebView inside a toolbar activity, loading a bundled asset page named by
 * the launch intent, a saved WebView state, or a default URL from a string resource, in that order
 * of preference. LinkWebViewClient decides for each link whether the WebView loads it or an
 * outside app (dialer, SMS, mail, maps, store, video or a generic viewer) receives it. It
 * remembers the last link in lastUrl so that a cancelled about:blank load can replay it. Page
 * start and finish toggle the loading flag and the refresh item's action view, which
 * onCreateOptionsMenu reapplies if the menu is created late. ChromeWebClient answers location
 * prompts, parking the callback and origin in shared fields until onRequestPermissionsResult
 * (request code 1) answers and clears them.
 */
package com.mivorio.dev38828.app424010;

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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.lang.reflect.Method;

public class Html22900 extends MivorioActivity {
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
     * the on-screen zoom buttons stay hidden either way, so only pinch zoom is affected.
     */
    private boolean zoomEnabled = true;
    /**
     * When false, every page location prompt is denied at once and the WebView's geolocation
     * setting is left at its default.
     */
    private boolean geolocationEnabled = false;
    /**
     * Changes routing in shouldHandleUrl: when true, sms and smsto links skip the SMS branch, and
     * any link not matched by an earlier scheme goes through the external-handler branch, so the
     * asset and about:blank cases are not reached.
     */
    private boolean useExternalHandler = false;
    private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Set only while a location permission request is outstanding; onRequestPermissionsResult
     * checks both for null to recognise its own request and clears them after answering.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver once.
     */
    int activityIndex = -1;

    WebView webView;
    /**
     * True between onPageStarted and onPageFinished; lets onCreateOptionsMenu restore the spinner
     * if a load began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Needs refreshItem, which is null until the options menu is created, so calls made before
     * then have no visible effect.
     */
    protected final void showLoading() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * Last link this client handled or let load; starts empty and is what the about:blank
         * branch parses and replays.
         */
        String lastUrl = "";

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldHandleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: the load is cancelled and lastUrl takes that null
            // or empty value.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return shouldHandleUrl(view, uri);
            }

            lastUrl = url;
            return true;
        }

        /**
         * Returns true when the link is consumed here, which cancels the WebView load, and false
         * when the WebView should load it. Branches are tried in order and the first match wins;
         * for example, tel:555 goes to the dialer even when useExternalHandler is set.
         */
        private boolean shouldHandleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String linkUrl = uri.toString();

            // Checked before any scheme test, so these URIs are never loaded by the WebView, even
            // when opening them fails; a failure only shows a toast.
            if (UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Html22900.this, uri)) {
                    Toast.makeText(Html22900.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is rewritten by UriUtils.toDialUri first; ACTION_DIAL opens the
                // dialer with the number filled in rather than placing a call.
                startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startActivityForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // The mailto, geo, market and vnd.youtube branches each hand a rebuilt URI to
                // ACTION_VIEW and return true even when no app accepts it, so the page never tries
                // to load these schemes itself.
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useExternalHandler) {
                // Grab the URI
                Uri resolvedUri = null;
                // Any exception from canLoadInWebView, toExternalUri or openUrl other than
                // ActivityNotFoundException lands in the empty catch and falls through to the
                // toast chain below; a missing app inside is caught first and still counts as
                // handled.
                try {
                    // URIs that UriUtils.canLoadInWebView accepts are left for the WebView to load
                    // (false), but they still become lastUrl.
                    if (UriUtils.canLoadInWebView(uri)) {
                        lastUrl = linkUrl;
                        return false;
                    }

                    // If toExternalUri throws, resolvedUri stays null and the fallback below reports
                    // the original uri. A failure after resolving reports the resolved name
                    // instead.
                    resolvedUri = IntentFactory.toExternalUri(uri);
                    linkUrl = resolvedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), linkUrl);
                    }
                    catch (ActivityNotFoundException err) {
                        Toast.makeText(Html22900.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = linkUrl;
                    return true;
                }
                catch (Exception err) {
                }

                // After an exception, the toast names the formatted original URI if it is
                // WebView-loadable, the resolved URI if resolution succeeded, and otherwise the
                // original URI. Only the resolved case records linkUrl as lastUrl; the other two
                // record the original URI.
                if (UriUtils.canLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else if (resolvedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(resolvedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = linkUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(linkUrl)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(linkUrl)) {
                // this cancels the page load so we have to reload the last link
                uri = Uri.parse(lastUrl);

                // Replays lastUrl: if its scheme is one of those listed below, it is routed
                // through shouldHandleUrl again so that an app is launched; otherwise the WebView
                // reloads it. In both cases the about:blank load itself is cancelled.
                boolean isAction = false;
                if (uri != null) {
                    scheme = uri.getScheme();
                    isAction = (
                            "mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme)
                    );
                }

                if (isAction) {
                    shouldHandleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Default case: record the link and let the WebView load it, for example an ordinary
            // https page.
            lastUrl = linkUrl;
            return false;
        }

        /**
         * Records lastUrl before trying, so a failed launch still leaves it set; any exception
         * from building or starting the intent becomes a generic toast and a false result.
         */
        private boolean startActivityForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.buildSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with a plain action intent; a message id of 0 suppresses the toast. Callers
         * in shouldHandleUrl ignore the boolean and report the link as handled regardless.
         */
        private boolean startActivityWithFallback(String action, Uri uri, int secondaryFailMessageResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html22900.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (secondaryFailMessageResId != 0) {
                    Toast.makeText(Html22900.this.getApplicationContext(), secondaryFailMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the action view that showLoading expanded,
            // then flushes cookies to storage.
            Html22900.this.loading = false;

            if (Html22900.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html22900.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html22900.this.loading = true;
            Html22900.this.showLoading();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    };

    private final class ChromeWebClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota. The current and total usage figures are not consulted.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third invoke argument is false in every call here, so no answer is retained and
            // the prompt comes back on the page's next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check if the user has already granted us access
            if (ContextCompat.checkSelfPermission(Html22900.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html22900.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Save the callback so we can use it when the user returns
            pendingCallback = callback;
            pendingOrigin = origin;

            // Show a rationale before requesting the permissions
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html22900.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html22900.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String rationale = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK starts the same request as the no-rationale path, using request code
                        // 1, which onRequestPermissionsResult filters on; Cancel denies at once
                        // without a system prompt.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html22900.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingCallback.invoke(pendingOrigin, false, false);
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html22900.this);
                builder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside touch denies just
                                // like Cancel, so the page still receives an answer.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No rationale needed, fire off the standard request
                ActivityCompat.requestPermissions(Html22900.this, locationPermissions, 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An index that is already set is kept; only the -1 sentinel triggers resolution.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }

        setToolbarTitle(R.string.Html22900_activity_title);
        // The cookie sync manager must exist before onPause, onResume and onPageFinished fetch it
        // with getInstance.
        android.webkit.CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie control exist only from Lollipop on, so older
        // devices keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that can view the URL with its MIME type; if none exists,
        // IntentHelper.openUrl is tried with the bare URL, and a toast appears only if that also
        // finds no app.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {startActivity(intent);}
                catch (android.content.ActivityNotFoundException ex) {
                    // No application can handle this file
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException err) {
                        Toast.makeText(Html22900.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String navigationPage = "";

        // Check to see if we have navigation pages to load
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html22900" + navigationPage;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Restores the history saved by onSaveInstanceState; this is skipped whenever a
                // navigation page is given, so that page loads fresh.
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Html22900_webview_content);
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Invokes a public no-argument WebView method by name via reflection; a null webView, or any
     * lookup or invocation failure, is silently ignored.
     */
    private void callWebViewMethod(String name){
        if (webView==null)
            return;
        try{
            Method method = WebView.class.getMethod(name);
            method.invoke(webView);
        }
        catch (NoSuchMethodException e) {}
        catch (IllegalAccessException e) {}
        catch (InvocationTargetException e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        // Pauses the WebView and stops background cookie syncing while the activity is hidden;
        // onResume restarts both.
        CookieSyncManager.getInstance().stopSync();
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
        webView.saveState(outState);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the activity when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html22900_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // A load that started before the menu existed found refreshItem null in showLoading; this
        // reapplies the spinner now that the item exists.
        if (loading) {
            showLoading();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloading triggers onPageStarted again, which expands the refresh item until the
            // page finishes.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Any other request code, or a missing parked callback, goes to the superclass unchanged.
        if (requestCode != 1 || pendingCallback == null || pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The first non-granted entry decides: [GRANTED, DENIED] denies and [GRANTED, GRANTED]
        // allows. An empty array, as when the request is interrupted, also denies.
        if (grantResults.length > 0 ) {
            int result = PackageManager.PERMISSION_GRANTED;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = grantResult;
                    break;
                }
            }

            if (result == PackageManager.PERMISSION_GRANTED) {
                pendingCallback.invoke(pendingOrigin, true, false);
            } else {
                pendingCallback.invoke(pendingOrigin, false, false);
            }
        } else {
            pendingCallback.invoke(pendingOrigin, false, false);
        }

        // Clearing both means that a later result with code 1 and no new prompt falls through to
        // the superclass.
        pendingCallback = null;
        pendingOrigin = null;
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.webView1, which onCreate looks up and configures.
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }
};
