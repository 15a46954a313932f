/*
 * Shows a map page from the app's assets in a WebView and supplies it with the device location.
 * The page reads location state through JavaScriptInterface, registered as "andromomap", and the
 * activity calls page functions back through javascript: URLs. Each finished page load calls
 * startupLocationServices, which checks or requests both location permissions. Once permission is
 * granted, startLocationUpdates registers this activity as listener, and onLocationChanged stores
 * the fix, updates the page marker and stops updates again. The fields firstFix, lastLocation,
 * locationEnabled and pageLoading carry state between these steps and the page, and refreshItem
 * shows a page load as an expanded action view.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map25760 extends MivorioActivity implements LocationListener {

  /**
   * Both entries are checked and requested together, and startupLocationServices indexes them as
   * [0] and [1], so that code relies on this order and count.
   */
  static String[] permissions = new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Static, so one checker serves every instance of this activity.
   */
  private static ReachabilityChecker parentChecker = new ReachabilityChecker();

  /**
   * Set in onCreateOptionsMenu and null until the menu exists, so every use checks it first.
   */
  MenuItem refreshItem;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Map25760_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Map";
  }

  int activityIndex = -1;

  @Override
  protected boolean isDetailActivity() {
    return false;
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
  public void onBackPressed() {
    super.onBackPressed();
  }

  private int pendingIndex = -1;

  WebView webView = null;

  /**
   * Most recent accepted fix, read by the page through JavaScriptInterface; null means the page is
   * told no location is available.
   */
  private Location lastLocation = null;
  /**
   * Assigned only by startLocationUpdates, so stopLocationUpdates does nothing before the first
   * start.
   */
  private LocationManager locationManager = null;

  /**
   * Checked by every location path and interface method; it starts true and no method of this
   * class assigns it.
   */
  boolean locationEnabled = true;
  boolean firstFix = true;
  /**
   * True between onPageStarted and onPageFinished, so a menu built mid-load can still show the
   * loading state.
   */
  boolean pageLoading = false;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Whenever the configuration changes, for example on rotation, the page is asked to close any
    // open info window.
    if (webView != null) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          webView.loadUrl("javascript:closeActiveInfoWindow()");
        }
      });
    }
  }

  /**
   * WebView calls these methods on its own background thread, not the UI thread, so
   * refreshCurrentLocation posts its work with runOnUiThread.
   */
  public class JavaScriptInterface {
    @JavascriptInterface
    public boolean isLocationAvailable() {
      // getLatitude and getLongitude return 0 when this is false, so the page should check this
      // first to tell a real fix from no fix.
      return locationEnabled && lastLocation != null;
    }

    @JavascriptInterface
    public double getLatitude() {
      return (locationEnabled && lastLocation != null ? lastLocation.getLatitude() : 0);
    }

    @JavascriptInterface
    public double getLongitude() {
      return (locationEnabled && lastLocation != null ? lastLocation.getLongitude() : 0);
    }

    @JavascriptInterface
    public boolean isNavigationAppAvailable(double latitude, double longitude) {
      if (!locationEnabled) {
        return false;
      }

      // The URI carries the raw doubles, so latitude 48.5 and longitude 2.25 give q=48.5,2.25; the
      // result is true only if at least one activity matches with MATCH_DEFAULT_ONLY.
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("google.navigation:q=" + latitude + "," + longitude));
      PackageManager packageManager = getPackageManager();
      List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      return (activities.size() > 0);
    }

    @JavascriptInterface
    public void navigateToLocation(double latitude, double longitude) {
      if (locationEnabled) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        Map25760.this.startActivity(intent);
      }
    }

    @JavascriptInterface
    public void refreshCurrentLocation() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (locationEnabled) {
            // Clearing firstFix makes this request use fine accuracy and sends its fix straight to
            // the marker update.
            firstFix = false;
            Map25760.this.startupLocationServices();
          }
        }
      });
    }

    @JavascriptInterface
    public void stopLocationRequest() {
      if (locationEnabled) {
        // Runs directly on the bridge thread and only unregisters this listener.
        Map25760.this.stopLocationUpdates();
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.map_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The index is resolved only while activityIndex still holds its -1 default.
    if (this.activityIndex == -1) {
      this.activityIndex = ThemeResolver.resolveActivityIndex(this);
    }

    setToolbarTitle(R.string.Map25760_activity_title);

    // Without a view of this id, no page is loaded and location never starts, because only
    // onPageFinished calls startupLocationServices.
    webView = (WebView) this.findViewById(R.id.webViewMap);
    if (webView != null) {
      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      // Registered before loadUrl, so the page script can use the "andromomap" object from its
      // first load.
      webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
      // Both SDK branches install clients with the same behavior, so a change must be made in
      // both.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        webView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            // Each finished load resets firstFix, so the first request after it is coarse and
            // only primes lastLocation.
            firstFix = true;
            pageLoading = false;
            // Location starts only after the page has finished, so the page functions called from
            // onLocationChanged exist when the first marker refresh arrives.
            startupLocationServices();
            if (refreshItem != null) {
              // Collapsing the action view ends the loading indicator that onPageStarted expanded.
              MenuItemCompat.collapseActionView(refreshItem);
            }
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showRefreshIcon();
          }
        });
      }
      else {
        webView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            firstFix = true;
            pageLoading = false;
            startupLocationServices();
            if (refreshItem != null) {
              MenuItemCompat.collapseActionView(refreshItem);
            }
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showRefreshIcon();
          }
        });
      }

      // The map page is a local asset in the map's own folder.
      webView.loadUrl("file:///android_asset/Map25760/map.html");
    }

    // onDelayedAdLoad repeats this same call into the same layout.
    AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.map_options_menu, menu);

    refreshItem = menu.findItem(R.id.refresh);
    // An onPageStarted that fired before the menu existed found refreshItem null, so the loading
    // state is applied here instead.
    if (pageLoading) {
      showRefreshIcon();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        // Reloading runs onPageStarted and onPageFinished again, which resets firstFix and
        // restarts location.
        webView.reload();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected final void showRefreshIcon() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  // Starts location updates once both location permissions are granted, otherwise asks for them.
  private void startupLocationServices() {
    if (!locationEnabled) {
      return;
    }

    // Both permissions must be granted; if only one is granted, the request branches below run
    // again.
    if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
      startLocationUpdates();
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
        || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
      new AlertDialog.Builder(this)
              .setMessage(getString(R.string.location_permission_request))
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      // Request code 1 is the case handled in onRequestPermissionsResult.
                      ActivityCompat.requestPermissions(Map25760.this,
                              permissions,
                              1);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          webView.loadUrl("javascript:hideMyLocation()");
                        }
                      });
                      break;
                  }
                }
              })
              .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(Map25760.this,
                              permissions,
                              1);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          webView.loadUrl("javascript:hideMyLocation()");
                        }
                      });
                      break;
                  }
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      webView.loadUrl("javascript:hideMyLocation()");
                    }
                  });
                }
              })
              .create().show();
    } else {
      // No rationale is due here, so the system prompt is requested directly and its answer
      // arrives in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, permissions, 1);
    }
  }

  /**
   * Runs only after both permissions are confirmed, by the check in startupLocationServices or by
   * a grant in onRequestPermissionsResult.
   */
  final void startLocationUpdates() {
    if (!locationEnabled) {
      return;
    }

    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (locationManager != null) {
      // The first request uses coarse accuracy, later ones fine accuracy.
      Criteria criteria = new Criteria();
      if (firstFix) {
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
      }
      else {
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
      }
      // With enabledOnly true, this is null when no enabled provider fits the criteria, and then
      // nothing is requested and lastLocation is kept.
      final String bestProvider = locationManager.getBestProvider(criteria, true);
      if (bestProvider != null) {
        // A minimum time and distance of 0 deliver fixes as fast as the provider sends them;
        // onLocationChanged removes the listener after it handles one.
        locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
        // Overwrites lastLocation with the cached fix, which can be null, so the page may see no
        // location until onLocationChanged runs.
        lastLocation = locationManager.getLastKnownLocation(bestProvider);
      }
    }
  }

  private void stopLocationUpdates() {
    if (!locationEnabled) {
      return;
    }

    if (locationManager != null) {
      // Unregisters this listener from every provider it was requested on.
      locationManager.removeUpdates(this);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // An empty result, as when the request is interrupted, counts as denied, and so does any
        // single denial: {GRANTED, DENIED} gives false.
        boolean permissionGranted = false;
        if (grantResults.length > 0) {
          permissionGranted = true;
          for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
              permissionGranted = false;
              break;
            }
          }
        }

        if (permissionGranted) {
          // Calls startLocationUpdates directly, since the grant already covers the permission
          // check in startupLocationServices.
          startLocationUpdates();
        }
        else {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              webView.loadUrl("javascript:hideMyLocation()");
            }
          });
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if (!locationEnabled || location == null) {
      return;
    }

    // With firstFix set, the first fix after a page load is stored without refreshing the
    // marker. Updates stop and the flag is cleared, so the next request uses fine accuracy and its
    // fix goes to the marker branch below.
    if (firstFix) {
      lastLocation = location;
      stopLocationUpdates();
      firstFix = false;
      return;
    }

    if (webView != null) {
      // The one-element array holds the runnable that the branches below choose; every branch
      // replaces the initial value.
      Runnable[] locationChangedRefreshOperation =
          new Runnable[]{
              new Runnable() {
                @Override
                public void run() {
                  webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                }
              }
          };

      // With no earlier fix, the new one is accepted and the marker is refreshed with true.
      if (lastLocation == null) {
        lastLocation = location;
        locationChangedRefreshOperation[0] = new Runnable() {
          @Override
          public void run() {
            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
          }
        };
      }
      else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
        // Accuracy is a radius in meters where smaller is better, and the difference is cast to
        // int before the test. 12.0 against 20.0 gives -8, so the new fix wins. 19.5 against 20.0
        // gives (int) -0.5 = 0, so the old fix is kept.
        boolean moreAccurate = (int)(location.getAccuracy() - lastLocation.getAccuracy()) < 0;
        if (moreAccurate) {
          lastLocation = location;
          locationChangedRefreshOperation[0] = new Runnable() {
            @Override
            public void run() {
              webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
            }
          };
        } else {
          // The older, more accurate fix stays in lastLocation, and the page gets false for this
          // update.
          locationChangedRefreshOperation[0] = new Runnable() {
            @Override
            public void run() {
              webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
            }
          };
        }
      }
      else {
        // When either fix has no accuracy, the newer fix always replaces the older one.
        lastLocation = location;
        locationChangedRefreshOperation[0] = new Runnable() {
          @Override
          public void run() {
            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
          }
        };
      }
      runOnUiThread(locationChangedRefreshOperation[0]);

      // Each request yields one marker update; the next needs a page load or a
      // refreshCurrentLocation call from the page.
      stopLocationUpdates();
    }
  }

  @Override
  public void onProviderDisabled(String provider) {}

  @Override
  public void onProviderEnabled(String provider) {}

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  protected void onPause() {
    super.onPause();
    // Pausing also stops location updates, and onResume does not restart them; they start again
    // only on the next page load or refresh request from the page.
    invokeWebViewMethod("onPause");
    stopLocationUpdates();
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
  }

  // Calls a no-argument WebView method by name, ignoring it where it is unavailable.
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        // getMethod finds only public methods, inherited ones included, that take no arguments;
        // exceptions thrown inside the invoked method are swallowed as InvocationTargetException.
        Method method = WebView.class.getMethod(methodName);
        if (method != null) {
          method.invoke(webView);
        }
      }
      catch (NoSuchMethodException e) {
      }
      catch (IllegalAccessException e) {
      }
      catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Repeats the banner setup from onCreate when the base class signals a delayed ad load.
    AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
}
