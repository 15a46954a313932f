/*
 * Shows bundled HTML pages or a configured start URL in a WebView and sends links it cannot or
 * should not load (dial, mail, map, store, video, SMS and app-specific URIs) to other apps through
 * intents. onCreate configures the WebView and attaches ChromeClient for storage quota and
 * geolocation prompts and WebClient for page progress and link routing. It then picks the page
 * from the launching intent, from saved state or from a string resource. WebClient drives the
 * shared loading flag and the refresh menu item. Geolocation prompts keep their callback and
 * origin in fields until the permission result or the rationale dialog answers them.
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

public class Html23603 extends MivorioActivity {

   /**
    * Shared by all instances and created in the static initializer; isParentReachable queries it
    * with the key "material".
    */
   private static MivorioActivity.ReachabilityChecker parentChecker;
   MenuItem refreshItem;
   WebView webView;
   /**
    * Package-visible; when it is still -1 at creation, onCreate fills it from ThemeResolver.
    */
   int activityIndex = -1;
   private int lastIndex = -1;
   /**
    * When true, sms and smsto links take the generic branch of overrideUrlLoading, and
    * unrecognised links go through the external-intent fallback instead of loading in the WebView.
    */
   private boolean useIntentFallback = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can show
    * progress at once.
    */
   private boolean loading = false;
   /**
    * Gates both the WebView geolocation setting and the prompt handler; while false, every origin
    * is denied.
    */
   private boolean geolocationEnabled = false;
   /**
    * Drives the five zoom and viewport settings together in onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Held together with pendingGeoOrigin while a permission request or rationale dialog is open;
    * onRequestPermissionsResult answers only when both are non-null and then clears both.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   /**
    * Request code shared by both requestPermissions calls and the check in
    * onRequestPermissionsResult; they must stay equal or the pending callback is never answered.
    */
   private static final int MY_REQUEST_PERMISSIONS_LOCATION = 1;
   private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Html23603_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "HTML Archive";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Class names come from the activity_000_classes string array resource.
    */
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // -1 means no activity index has been resolved yet.
      if(this.activityIndex == -1) {
         this.activityIndex = ThemeResolver.resolveActivityIndex(this);
      }

      this.setToolbarTitle(R.string.Html23603_activity_title);
      // The sync manager must exist before onPause, onResume and onPageFinished call
      // CookieSyncManager.getInstance.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Html23603.ChromeClient());
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Html23603.WebClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // Database path is derived from the package name, for example "/data/data/" + package +
      // "/databases/".
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      // Mixed-content mode and third-party cookie acceptance are only set on Lollipop and later,
      // where these APIs exist.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      // On-screen zoom buttons stay hidden even when zoomEnabled turns on built-in zoom, so only
      // pinch zoom is offered.
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // Downloads are handed to another app: first ACTION_VIEW with the URL and MIME type, then
      // IntentHelper.openUrl, and a toast if neither finds an activity.
      this.webView.setDownloadListener(new DownloadListener() {
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);

            try {
               Html23603.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               try {
                  IntentHelper.openUrl(Html23603.this.webView.getContext(), url);
               } catch (ActivityNotFoundException err) {
                  Toast.makeText(Html23603.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
            }
         }
      });
      // The navigation-page extra wins over saved state, and saved state wins over the default URL
      // resource.
      String page = "";
      Intent intent = this.getIntent();
      if(intent != null) {
         page = intent.getStringExtra(IntentHelper.NAVIGATION_PAGE);
      }

      if(page != null && !page.equals("")) {
         String pageUrl = "file:///android_asset/Html23603" + page;
         this.webView.loadUrl(pageUrl);
      } else if(savedInstanceState != null) {
         // Restores back/forward history written by saveState in onSaveInstanceState.
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Html23603_webview_content));
      }
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
      this.refreshItem = menu.findItem(R.id.refresh);
      // The menu can be inflated after onPageStarted has already fired; the loading flag replays
      // the progress state onto the new item.
      if(this.loading) {
         this.showRefreshing();
      }

      return super.onCreateOptionsMenu(menu);
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
   }

   protected void onDestroy() {
      super.onDestroy();
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;
      // Back walks the WebView history first; only when there is none does the activity handle the
      // key.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
         this.webView.goBack();
         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      if(item.getItemId() == R.id.refresh) {
         // The menu can be used before onCreate has set webView, so a missing view is skipped but
         // the item still counts as handled.
         if(this.webView != null) {
            this.webView.reload();
         }

         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   protected void onPause() {
      super.onPause();
      // Forwards pause to the WebView so page timers and media stop, then stops cookie syncing
      // until onResume.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code matches the one passed to requestPermissions in ChromeClient.
      if(requestCode == MY_REQUEST_PERMISSIONS_LOCATION && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
         // Granted only when there is at least one result and every result is PERMISSION_GRANTED.
         // An empty array, as from a cancelled request, counts as denied.
         boolean granted = grantResults.length > 0;
         // Example: results {GRANTED, DENIED} give granted = false at index 1; {GRANTED, GRANTED}
         // keep it true.
         int count = grantResults.length;

         for(int index = 0; index < count; ++index) {
            if(grantResults[index] != PackageManager.PERMISSION_GRANTED) {
               granted = false;
               break;
            }
         }

         // The retain argument is false, so the WebView asks again the next time the origin
         // requests location.
         this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
         this.pendingGeoCallback = null;
         this.pendingGeoOrigin = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   protected void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
   }

   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Pairs with restoreState in onCreate, which runs only when no navigation-page extra is
      // given.
      this.webView.saveState(outState);
   }

   protected void onStart() {
      super.onStart();
   }

   protected void onStop() {
      super.onStop();
   }

   protected void setContentView() {
      this.setContentView(R.layout.webview_main);
   }

   /**
    * Shows the refresh item as an expanded action view during a load; onPageFinished collapses it.
    */
   protected final void showRefreshing() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      }

   }

   /**
    * Looks up a public no-argument WebView method by name and calls it. Lookup or call failures
    * are swallowed, so an absent method is a no-op.
    */
   private void invokeWebViewMethod(String methodName) {
      if(this.webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException e) {
            // method not available on this WebView; ignore
         } catch (IllegalAccessException e) {
            // ignore
         } catch (InvocationTargetException e) {
            // ignore
         }
      }
   }

   static {
      Html23603.parentChecker = new MivorioActivity.ReachabilityChecker();
   }

   /**
    * Runs on WebView callbacks and reads and writes the outer activity's geolocation fields.
    */
   private final class ChromeClient extends WebChromeClient {
      private ChromeClient() {
      }

      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the estimated size: an estimate of 5 MB yields a new quota of 10 MB,
         // whatever the current quota.
         quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
      }

      public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if(Html23603.this.geolocationEnabled) {
            // If either the fine or the coarse permission is missing, the decision waits for the
            // user; otherwise the origin is allowed at once.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Html23603.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Html23603.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               Html23603.this.pendingGeoCallback = callback;
               Html23603.this.pendingGeoOrigin = origin;
               // A rationale dialog is shown first when the system advises an explanation for
               // either permission; otherwise the system request goes out directly.
               if(!ActivityCompat.shouldShowRequestPermissionRationale(Html23603.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html23603.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  ActivityCompat.requestPermissions(Html23603.this, Html23603.locationPermissions, MY_REQUEST_PERMISSIONS_LOCATION);
               } else {
                  String message = Html23603.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                           // The negative button denies the origin. The positive button goes on to
                           // the system permission request.
                           case DialogInterface.BUTTON_NEGATIVE:
                              Html23603.this.pendingGeoCallback.invoke(Html23603.this.pendingGeoOrigin, false, false);
                              break;
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html23603.this, Html23603.locationPermissions, MY_REQUEST_PERMISSIONS_LOCATION);
                        }

                     }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button denies the origin, the same as
                        // the negative button.
                        Html23603.this.pendingGeoCallback.invoke(Html23603.this.pendingGeoOrigin, false, false);
                     }
                  };
                  (new android.support.v7.app.AlertDialog.Builder(Html23603.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
               }
            } else {
               // Both permissions are already held, so the origin is allowed without asking;
               // retain is false.
               callback.invoke(origin, true, false);
            }
         } else {
            callback.invoke(origin, false, false);
         }

      }
   }

   /**
    * Routes each navigation either into the WebView or out to other apps, and remembers in lastUrl
    * the last address it handled.
    */
   private final class WebClient extends WebViewClient {
      /**
       * Read when the page navigates to about:blank, to dispatch or reload what came before.
       */
      String lastUrl = "";

      private WebClient() {
      }

      /**
       * Records the URI before trying so an about:blank replay can resend it; returns false and
       * shows a toast when no activity can take the SMS intent.
       */
      private boolean openSms(Uri uri, String scheme) {
         boolean started = true;
         this.lastUrl = uri.toString();

         try {
            Intent intent = IntentHelper.buildSmsIntent(uri, scheme);
            Html23603.this.startActivity(intent);
         } catch (Exception e) {
            Toast.makeText(Html23603.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            started = false;
         }

         return started;
      }

      /**
       * Checks run in a fixed order: app-specific URIs, then tel, then an SMS split that depends
       * on useIntentFallback, then the other known schemes and special URLs. A true result means
       * the WebView does not load the URL itself.
       */
      private boolean overrideUrlLoading(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         boolean result;
         // A toast names the URI when IntentHelper cannot open it, but the link is consumed either
         // way.
         if(UriUtils.isMivorioUri(uri)) {
            if(!IntentHelper.openUri(Html23603.this, uri)) {
               Toast.makeText(Html23603.this.getApplicationContext(), Html23603.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            result = true;
         } else if("tel".equals(scheme)) {
            // tel links are converted to a dial URI and opened with ACTION_DIAL, which shows the
            // dialer without placing the call.
            this.openWithAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            result = true;
         } else if(Html23603.this.useIntentFallback || !"sms".equals(scheme) && !"smsto".equals(scheme)) {
            if("mailto".equals(scheme)) {
               this.openWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
               result = true;
            } else if("geo".equals(scheme)) {
               this.openWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
               result = true;
            } else if("market".equals(scheme)) {
               this.openWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
               result = true;
            } else if("vnd.youtube".equals(scheme)) {
               this.openWithAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
               result = true;
            } else if(Html23603.this.useIntentFallback) {
               Uri externalUri = null;
               String externalUrl = null;

               openExternal: {
                  try {
                     if(UriUtils.canLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                     }

                     externalUri = IntentFactory.toExternalUri(uri);
                     externalUrl = externalUri.toString();
                  } catch (Exception e) {
                     break openExternal;
                  }

                  try {
                     try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                     } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html23603.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                     }

                     this.lastUrl = externalUrl;
                     return true;
                  } catch (Exception e) {
                     // fall through to the failure message below
                  }
               }

               // Failure toast text depends on how far the attempt got: the formatted original
               // name, the converted external URI (which becomes lastUrl), or the raw original.
               if(UriUtils.canLoadInWebView(uri)) {
                  Toast.makeText(Html23603.this.getApplicationContext(), Html23603.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
               } else if(externalUri != null) {
                  Toast.makeText(Html23603.this.getApplicationContext(), Html23603.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(externalUri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = externalUrl;
                  return true;
               } else {
                  Toast.makeText(Html23603.this.getApplicationContext(), Html23603.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
               }

               this.lastUrl = url;
               result = true;
            } else if("file:///android_asset/webkit/".equals(url)) {
               result = false;
            } else if("about:blank".equalsIgnoreCase(url)) {
               Uri lastUri = Uri.parse(this.lastUrl);
               boolean handledScheme;
               // Uri.parse on a non-null string returns an object, so this guard only covers a
               // null result.
               if(lastUri == null) {
                  handledScheme = false;
               } else {
                  String lastScheme = lastUri.getScheme();
                  // This list has to match the schemes routed out of the WebView above, plus
                  // "mivorio". A scheme added to the routing but not here would be reloaded into
                  // the WebView instead of being dispatched again.
                  if(!"mivorio".equals(lastScheme) && !"tel".equals(lastScheme) && !"mailto".equals(lastScheme) && !"geo".equals(lastScheme) && !"market".equals(lastScheme) && !"vnd.youtube".equals(lastScheme) && !"sms".equals(lastScheme) && !"smsto".equals(lastScheme)) {
                     handledScheme = false;
                  } else {
                     handledScheme = true;
                  }
               }

               if(handledScheme) {
                  // Recursion is bounded because lastUri is never about:blank here: its scheme is
                  // one from the routed list.
                  this.overrideUrlLoading(view, lastUri);
                  result = true;
               } else {
                  view.loadUrl(this.lastUrl);
                  result = true;
               }
            } else {
               // Ordinary links load in the WebView, and lastUrl follows them.
               this.lastUrl = url;
               result = false;
            }
         } else {
            this.openSms(IntentFactory.buildUri(uri, 5432), scheme);
            result = true;
         }

         return result;
      }

      /**
       * lastUrl is recorded before the attempt, so even a failed launch is what an about:blank
       * replay resends. Returns false on failure; a zero errorMessageId suppresses the toast.
       */
      private boolean openWithAction(String action, Uri uri, int errorMessageId) {
         this.lastUrl = uri.toString();

         boolean started;
         try {
            Intent intent = new Intent(action, uri);
            Html23603.this.startActivity(intent);
            started = true;
         } catch (Exception e) {
            started = false;
            if(errorMessageId != 0) {
               Toast.makeText(Html23603.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
               started = false;
            }
         }

         return started;
      }

      public final void onLoadResource(WebView view, String url) {
      }

      /**
       * Ends the loading state begun in onPageStarted, collapses the refresh item, and flushes
       * cookies to storage.
       */
      public final void onPageFinished(WebView view, String url) {
         Html23603.this.loading = false;
         if(Html23603.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(Html23603.this.refreshItem);
         }

         CookieSyncManager.getInstance().sync();
      }

      /**
       * Sets loading before showRefreshing so a menu inflated later replays the same state.
       */
      public final void onPageStarted(WebView view, String url, Bitmap favicon) {
         Html23603.this.loading = true;
         Html23603.this.showRefreshing();
      }

      public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }

      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      /**
       * API 24 and later pass a request whose Uri is routed directly, without re-parsing a string.
       */
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.overrideUrlLoading(view, request.getUrl());
      }

      /**
       * Legacy string overload: null or empty URLs are consumed without loading, and lastUrl takes
       * that value.
       */
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         boolean result;
         if(url != null && !url.equals("")) {
            result = this.overrideUrlLoading(view, Uri.parse(url));
         } else {
            this.lastUrl = url;
            result = true;
         }

         return result;
      }
   }
}
