/*
 * Shows a map page from the app's assets in a WebView and feeds it the device location through a
 * JavaScript bridge registered as "andromomap". Once the page finishes loading,
 * checkLocationPermission asks for location permission if needed, and startLocationUpdates
 * registers this activity as a LocationListener. The first fix after a load is taken at coarse
 * accuracy and stored silently. Later fixes, requested when the page calls refreshCurrentLocation,
 * use fine accuracy and trigger refreshCurrentLocationMarker on the page. Updates stop after each
 * handled fix and on pause. The flags firstFix, locationEnabled and pageLoading are shared between
 * the WebView callbacks, the bridge and the location callbacks.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Doubles as its own LocationListener, so the same instance is passed to requestLocationUpdates
 * and removeUpdates.
 */
public class Map25759 extends MivorioActivity implements LocationListener {

    /**
     * Request code that ties requestPermissions to the matching branch of
     * onRequestPermissionsResult; other codes fall through to the superclass.
     */
    private static final int PERMISSION_REQUEST_ID = 1;

    /**
     * -1 means unresolved; onCreate fills it from ThemeResolver only while it still holds -1.
     */
    int activityIndex = -1;
    private int savedIndex = -1;
    WebView mapView = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, and does nothing when
     * the view is null. A missing method or a failure inside the call is swallowed, so lifecycle
     * forwarding never throws from here.
     */
    private void callWebViewMethod(String methodName) {

        if (mapView != null) {
            try {
                // getMethod looks up only public methods that take no parameters, so names like
                // "onPause" must match exactly.
                final Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(mapView);
                }
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        callWebViewMethod("onPause");

        // Stops the listener while paused; onResume does not restart it, so updates resume only
        // after a page load or a refreshCurrentLocation call from the page.
        stopLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map25759_activity_title);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onBackPressed() {

        // allow base class to perform Activity back
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Posted to the UI thread because loadUrl must run there; the null check skips this if the
        // WebView was never found.
        if (mapView != null) {
            // if map already displayed then close any active info window
            runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              mapView.loadUrl("javascript:closeActiveInfoWindow()");
                                          }
                                      } );
        }
    }

    /**
     * Methods here are callable from page JavaScript as andromomap.name(...). WebView invokes them
     * on its own background thread, not the UI thread.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public boolean isLocationAvailable() {
            // True only when tracking is on and some fix, coarse or fine, has been stored.
            return locationEnabled && lastLocation != null;
        }

        @JavascriptInterface
        public double getLatitude() {

            if (locationEnabled && lastLocation != null) {
                return lastLocation.getLatitude();
            } else {
                // Returns 0 rather than failing when no fix exists, so the page should check
                // isLocationAvailable first to tell 0 from a real coordinate.
                return 0;
            }
        }

        @JavascriptInterface
        public double getLongitude() {

            if (locationEnabled && lastLocation != null) {
                return lastLocation.getLongitude();
            } else {
                return 0;
            }
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            // Hopped to the UI thread because this is called from the bridge thread and leads to
            // dialogs and LocationManager registration.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // indicate that application is requesting fresh location updates

                    if (locationEnabled) {
                        // Clearing firstFix makes startLocationUpdates ask for fine accuracy and
                        // makes the next onLocationChanged update the marker instead of storing
                        // silently.
                        firstFix = false;

                        checkLocationPermission();
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopLocationRequest() {

            if (locationEnabled) {
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            // check if a navigation app exists to support the google.navigation:
            // Uri scheme

            boolean isNavAppAvailable = false;
            if (locationEnabled) {
                PackageManager manager = getPackageManager();

                // Doubles are appended with their default string form, e.g. 51.5 and -0.12 give
                // "google.navigation:q=51.5,-0.12".
                Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                List<ResolveInfo> matchingActivities = manager.queryIntentActivities(navIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // Any activity able to handle that intent counts as a navigation app; with
                // tracking off the answer stays false.
                isNavAppAvailable = (matchingActivities.size() > 0);
            }

            return isNavAppAvailable;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {

            if (locationEnabled) {
                // Builds the same intent as isNavigationAppAvailable, so the page can check that
                // call first with the same coordinates.
                Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                startActivity(navIntent);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedParams) {

        super.onCreate(savedParams);

        // -1 means the activity index has not been resolved yet.
        if (activityIndex == -1) {

            // determine this activity's index
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }

        // set activity title
        setToolbarTitle(R.string.Map25759_activity_title);

        // display map in WebView
        mapView = (WebView) findViewById(R.id.webViewMap);

        if (mapView != null) {

            // enable javascript to display map and interaction
            mapView.getSettings().setJavaScriptEnabled(true);
            // Lets page scripts open windows without a user gesture.
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // register Java handler for andromomap.xxx methods in javascript
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // track page load progress and start location monitoring once loaded
            mapView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String urlStr, Bitmap favicon) {

                    // Marks the load as running so onCreateOptionsMenu can show the loading state
                    // if the menu is created mid-load.
                    pageLoading = true;
                    updateRefreshIcon();
                }

                @Override
                public void onPageFinished(WebView view, String urlStr) {

                    // Each finished load restarts the coarse-then-fine sequence, including loads
                    // triggered by the refresh menu item.
                    firstFix = true;
                    pageLoading = false;
                    // Permission and location work start only after the page has loaded, so the
                    // page's JavaScript functions exist before hideMyLocation or
                    // refreshCurrentLocationMarker are called.
                    checkLocationPermission();

                    // hide the refresh icon if toolbar available
                    if (refreshMenuItem != null) {
                        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }

            });

            // Loads the bundled map page; onPageStarted and onPageFinished above run for this
            // load.
            mapView.loadUrl("file:///android_asset/Map25759/map.html");
        }

        AdManager.showBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);

        // Kept as a field because the WebViewClient callbacks expand and collapse this item's
        // action view.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // onPageStarted may run before the menu exists, when refreshMenuItem is still null, so the
        // loading state is applied here instead.
        if (pageLoading) {
            // page load already in progress
            updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.showBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void setContentView() {
        // retrieve the native XML layout defined for this activity
        setContentView(R.layout.map_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.refresh:
                // reload the page to request fresh results
                mapView.reload();
                // The reload goes through onPageStarted and onPageFinished again, which resets
                // firstFix and re-checks permission.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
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

    ////////////////////////////////////////////////////////////////////////////
    //
    //      Name: updateRefreshIcon
    //
    //      Desc: Synchronize the action bar refresh icon with the WebView
    //            page load progress.
    //
    //      Para: None
    //
    protected final void updateRefreshIcon() {
        // Null until onCreateOptionsMenu runs, so calls made before then have no effect.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Both permissions are requested together, matching checkLocationPermission, which needs both
     * to be granted.
     */
    static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                                                         Manifest.permission.ACCESS_COARSE_LOCATION };
    MenuItem refreshMenuItem;

    /**
     * Best fix so far; startLocationUpdates overwrites it with the provider's last known location,
     * which may be null.
     */
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Gates every location path. It starts true and nothing shown here changes it, so setting it
     * false turns tracking and the bridge's location answers off.
     */
    boolean locationEnabled = true;
    /**
     * True means the next fix is the coarse first fix that is stored without touching the page.
     */
    boolean firstFix = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished.
     */
    boolean pageLoading = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        boolean permissionGranted = false;

        switch (requestCode) {

            case PERMISSION_REQUEST_ID:

                // An empty result array, as with an interrupted request, leaves permissionGranted
                // false and counts as a denial. Any single denied entry also denies.
                if (grantResults.length > 0) {

                        permissionGranted = true;
                        for (int res : grantResults) {

                            if (res != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }
                }

                if (permissionGranted) {
                    // start updating location information

                    startLocationUpdates();
                } else {
                    // permission(s) not granted
                    runOnUiThread(new Runnable()
                                  {
                                      public void run() {
                                          // Tells the page to drop its own-location display when
                                          // permission is refused.
                                          mapView.loadUrl("javascript:hideMyLocation()");
                                      } } );

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // starts location updates if permitted, otherwise asks the user for permission
    private void checkLocationPermission() {

        if (locationEnabled) {

            // Updates start only when both permissions are already held; otherwise the flow goes
            // through a rationale dialog or a direct request.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Map25759.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Map25759.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // permissions available so start monitoring location

                startLocationUpdates();
            } else {

                // If the system says a rationale should be shown for either permission, an
                // explanation dialog comes before the request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Map25759.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Map25759.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // explain to user and request permission

                    String rationaleMessage = getString(R.string.location_permission_request);

                    // Shared by both dialog buttons: OK goes on to the system request, and Cancel
                    // hides the location on the page.
                    DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                                case Dialog.BUTTON_POSITIVE:
                                    // user selected OK button, ask for permission now

                                    ActivityCompat.requestPermissions(Map25759.this,
                                            locationPermissions,
                                            PERMISSION_REQUEST_ID);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                    // user selected Cancel button, notify web page
                                    runOnUiThread(new Runnable() {
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            } });

                                    break;
                            }
                        }
                    };

                    // Closing the dialog with back or by touching outside counts like Cancel, so
                    // the page is told to hide its location either way.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // notify web page that permission was not granted
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mapView.loadUrl("javascript:hideMyLocation()");
                                } });
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Map25759.this);
                    dialogBuilder.setMessage(rationaleMessage);
                    dialogBuilder.setPositiveButton(android.R.string.ok, requestListener);
                    dialogBuilder.setNegativeButton(android.R.string.cancel, requestListener);
                    dialogBuilder.setOnCancelListener(cancelListener);
                    dialogBuilder.create().show();

                } else {
                    // OK to request permission now

                    ActivityCompat.requestPermissions(Map25759.this,
                            locationPermissions,
                            PERMISSION_REQUEST_ID);
                }
            }
        }
    }

    private void stopLocationUpdates() {

        // The null check covers calls made before startLocationUpdates has ever obtained a
        // manager, such as onPause early on.
        if (locationEnabled && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }


    final void startLocationUpdates() {

        if (locationEnabled) {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {

                Criteria criteria = new Criteria();

                // The first fix after a page load asks for coarse accuracy, and later refreshes
                // ask for fine.
                if (firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                // Passing true restricts the choice to enabled providers; if none fits, the result
                // is null and no updates are registered.
                String managerProvider = locationManager.getBestProvider(criteria, true);
                if (managerProvider != null) {
                    // Zero minimum time and distance ask for fixes as often as the provider gives
                    // them, since updates are removed after one is handled.
                    locationManager.requestLocationUpdates(managerProvider, 0,  0.0f, this);

                    // Seeds lastLocation right away so the bridge can answer before the first
                    // callback; the provider may return null.
                    lastLocation = locationManager.getLastKnownLocation(managerProvider);
                }
            }
        }
    }

    /**
     * Empty bodies are needed only to satisfy LocationListener.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onLocationChanged(Location location) {

        if (locationEnabled && location != null) {

            // A first fix is stored and updates stop without calling the page; the page gets a
            // marker only after it asks through refreshCurrentLocation.
            if (firstFix) {
                // first fix uses coarser accuracy

                lastLocation = location;

                stopLocationUpdates();
                firstFix = false;

            } else if (mapView != null) {

                Runnable runnable;

                // With no earlier fix to compare, any fix is accepted and the marker is moved.
                if (lastLocation == null) {

                    lastLocation = location;

                    runnable = new Runnable() {
                        public void run() {
                            // update marker denoting current location
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    };
                } else if (!location.hasAccuracy() || !lastLocation.hasAccuracy()) {
                    // basic change in position independent of accuracy

                    lastLocation = location;

                    runnable = new Runnable() {
                        public void run() {
                            // update marker denoting current location
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    };
                } else {
                    // have accuracy, determine if this fix is more accurate
                    // than the previous one

                    boolean locMoreAccurate =
                                (((int)(location.getAccuracy() - lastLocation.getAccuracy())) < 0);

                    // The float difference is truncated to int, so a fix must be at least one
                    // metre better to count. For example, 10.0 against 25.0 gives -15 and is
                    // accepted, but 12.5 against 13.2 gives -0.7, which truncates to 0 and is
                    // rejected.
                    if (locMoreAccurate) {
                        // since fix is more accurate update the marker

                        lastLocation = location;

                        runnable = new Runnable() {
                            public void run() {
                                // update marker denoting current location
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        };
                    } else {
                        // leave marker at last fix but refresh it

                        runnable = new Runnable() {
                            // The passed-in false asks the page to refresh the marker without
                            // moving it, since lastLocation was kept.
                            public void run() {
                                // refresh marker denoting current location
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        };
                    }
                }

                // The page call is posted to the UI thread, then updates stop, so each refresh
                // request produces one marker update.
                runOnUiThread(runnable);
                stopLocationUpdates();
            }
        }
    }
}
