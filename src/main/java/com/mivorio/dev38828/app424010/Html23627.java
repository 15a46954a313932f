/*
 * Hosts a WebView that shows bundled HTML pages inside a toolbar activity and routes link clicks:
 * links with custom schemes go to other apps through intents, and other links load in place.
 * onCreate configures the WebView and attaches a ChromeClient for database quota and geolocation
 * prompts and a UrlLoadingClient for navigation and load progress. It then picks the start page
 * from an intent extra, saved state or a string resource. The loading flag and refreshItem link
 * the options menu and the page callbacks, so the refresh animation shows whichever happens first.
 * A geolocation prompt that needs a runtime permission parks its callback and origin in fields
 * until onRequestPermissionsResult answers request code 1.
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
import java.lang.reflect.Method;

public class Html23627 extends MivorioActivity {

    /**
     * Set in onCreate from the layout inflated by setContentView(); onKeyDown and
     * onSaveInstanceState use it without a null check, so they rely on onCreate having run.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; startRefreshAnimation and onPageFinished check for null
     * before touching it.
     */
    MenuItem refreshItem;
    /**
     * -1 is the sentinel for an unresolved index; onCreate resolves it once through ThemeResolver.
     */
    int activityIndex = -1;

    private int lastRequestCode = -1;
    /**
     * When true, sms and smsto links skip the SMS editor branch, and links the WebView cannot load
     * are converted and handed to another app instead of loading in place.
     */
    private boolean openExternally = false;
    /**
     * Set true by onPageStarted and false by onPageFinished, so a menu built mid-load can still
     * start the refresh animation.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds the five zoom and viewport settings in onCreate together, so they switch on or off as
     * a group.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the single prompt awaiting a runtime permission result; a newer prompt overwrites it,
     * and the result handler clears it after answering.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Both permissions are requested together under request code 1, which is the case handled in
     * onRequestPermissionsResult.
     */
    private static String locationPermissions[] = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        // Does nothing while webView is unset.
        if (webView != null) {
            try {
                // getMethod looks up a public method by name with no parameters; on a platform
                // without it, NoSuchMethodException makes the call a no-op, and exceptions thrown
                // by the method itself are swallowed as InvocationTargetException.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html23627_activity_title);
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 means the activity index has not been resolved yet.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }
        setToolbarTitle(R.string.Html23627_activity_title);

        // The instance must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance(), which throws IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance are API 21 methods, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app as ACTION_VIEW with the reported MIME type; if none
        // accepts that type, the bare URL is opened, and a toast appears only when that also
        // fails.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException anfe) {
                    // No app handles this file type, so open the URL directly
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the test below checks
        // for null as well as the empty string.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
        }
        if (pageName != null && !pageName.equals("")) {
            String url = "file:///android_asset/Html23627" + pageName;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html23627_webview_content));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // onPageStarted can fire before the menu exists; in that case loading is already true and
        // the animation starts here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through the WebView history first; the activity handles the key only when
        // there is no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemId = item.getItemId();
        if (menuItemId == R.id.refresh) {
            if (webView != null) {
                // Reloading triggers onPageStarted, which starts the refresh animation.
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean resolvedRequest = false;
        switch (requestCode) {
            // Request code 1 is the one used for the location permissions in ChromeClient.
            case 1: {
                // With no parked prompt, resolvedRequest stays false and the superclass gets the
                // result.
                if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                    resolvedRequest = true;
                    // Permission counts as granted only when there is at least one result and all
                    // are granted; an empty array denies, and [GRANTED, DENIED] also denies.
                    boolean permissionGranted = grantResults.length > 0;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }
                    // retain is false, so the origin is asked again on its next prompt; the fields
                    // are cleared afterwards so a later result cannot answer the same callback
                    // twice.
                    pendingLocationCallback.invoke(pendingLocationOrigin, permissionGranted, false);
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                }
                break;
            }
        }

        if (!resolvedRequest) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history is written into the same bundle that onCreate passes to
        // restoreState.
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

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();


    private final class ChromeClient extends WebChromeClient {

        /**
         * For example, an estimatedSize of 5,000,000 bytes sets a quota of 10,000,000;
         * currentQuota and totalUsedQuota are not consulted.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size as the new quota
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html23627.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html23627.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already held, so the origin is allowed at once
                    // without being remembered.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request or dialog so that the result handler and the
                    // dialog listeners can answer the prompt later.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // The permission is requested directly when neither permission needs a
                    // rationale; otherwise a dialog explains the request first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html23627.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html23627.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Just request the permission
                        ActivityCompat.requestPermissions(Html23627.this,	locationPermissions, 1);
                    } else {
                        // Display a dialog explaining the request before asking for the permission
                        String message = getString(R.string.location_permission_request);
                        // OK requests the permissions, with the answer arriving in
                        // onRequestPermissionsResult; Cancel denies immediately.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html23627.this,	locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or an outside tap also denies the prompt.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html23627.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    }
                }
            } else {
                // Geolocation is disabled, so every origin is refused without asking.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it, and tracks page start and finish
     * for the refresh animation and cookie sync.
     */
    private final class UrlLoadingClient extends WebViewClient {

        /**
         * Most recent URL seen or handed off, used to recover when the WebView later navigates to
         * about:blank.
         */
        String lastUrl = "";

        /**
         * Returns true when the app has dealt with the URL and the WebView must not load it, and
         * false to let it load. Checks run in order: UriUtils.isMivorioUri, the fixed schemes, the
         * openExternally path, and then asset, blank and default handling.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String url = uri.toString();

            String scheme = uri.getScheme();

            if (UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Html23627.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // tel links are converted through UriUtils.toDialUri and sent as ACTION_DIAL, which
            // opens the dialer without placing the call.
            if ("tel".equals(scheme)) {
                // Use the dialer application
                launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Open the SMS editor
                launchUri(IntentFactory.buildUri(uri, 5432), scheme);

                return true;
            }
            else if ("mailto".equals(scheme)) {
                // Open the email editor
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);

                return true;
            }
            else if ("geo".equals(scheme)) {
                // Display a location in a mapping application
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;
            }
            else if ("market".equals(scheme)) {
                // Display a product page in the Play Store app or other market app
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                // Open a video in the YouTube app or other video app
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);

                return true;
            }

            // Only URIs that UriUtils.canLoadInWebView accepts stay in the WebView here; others
            // are converted by IntentFactory.toExternalUri and opened elsewhere.
            if (openExternally) {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (UriUtils.canLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                }
                catch (Exception e) {
                    // The toast names the formatted original URI if it was loadable, the fallback
                    // URI if one was built (recording it as lastUrl), or else the original URI;
                    // the load is blocked in every case.
                    if (UriUtils.canLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }

            // This exact asset URL loads in place without updating lastUrl.
            if( "file:///android_asset/webkit/".equals(url) ) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page after an externally handled link: repeat the previous link
                Uri lastUri = Uri.parse(lastUrl);
                // A blank page whose lastUrl has one of the schemes sent to other apps above is
                // re-dispatched through handleUrl, relaunching that app; for example, a lastUrl
                // with the tel scheme opens the dialer again.
                boolean handledScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    if ("mivorio".equals(lastScheme)) {
                        handledScheme = true;
                    }
                    else if ("tel".equals(lastScheme)) {
                        handledScheme = true;
                    }
                    else if ("mailto".equals(lastScheme)) {
                        handledScheme = true;
                    }
                    else if ("geo".equals(lastScheme)) {
                        handledScheme = true;
                    }
                    else if ("market".equals(lastScheme)) {
                        handledScheme = true;
                    }
                    else if ("vnd.youtube".equals(lastScheme)) {
                        handledScheme = true;
                    }
                    else if ("sms".equals(lastScheme)) {
                        handledScheme = true;
                    }
                    else if ("smsto".equals(lastScheme)) {
                        handledScheme = true;
                    }
                }

                if (handledScheme) {
                    handleUrl(view, lastUri);
                    return true;
                }

                // Any other lastUrl is reloaded in the WebView, and true is returned so the blank
                // page itself is not loaded.
                view.loadUrl(lastUrl);
            } else {
                // Every other URL is recorded and loads normally in the WebView.
                lastUrl = url;
                return false;
            }

            return true;
        }

        /**
         * lastUrl is recorded before the launch, so about:blank recovery can find it even when no
         * app accepts the intent. A resource id of 0 suppresses the error toast.
         */
        private boolean launchAction(String action, Uri uri, int resourceIdForMissingExternalAppError) {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (resourceIdForMissingExternalAppError != 0) {
                    Toast.makeText(getApplicationContext(), resourceIdForMissingExternalAppError, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchAction, but the intent comes from IntentHelper.buildSmsIntent using the
         * scheme, and failure always shows the generic toast.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.buildSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch( Exception e )
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * This API 24 overload delegates to handleUrl with the request's Uri, so both overloads
         * share one routing path.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // Null or empty URLs are recorded and blocked instead of being parsed.
            if (url != null && !url.equals(""))
            {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // Sets the flag before animating so a menu created later in this load also shows the
            // animation.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes the cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }
}
