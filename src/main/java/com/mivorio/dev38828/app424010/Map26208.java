/*
 * An activity that shows a bundled HTML map in a WebView and supplies it with the device location
 * through a JavaScript bridge. When the page loads, the activity checks the location permissions,
 * showing a rationale dialog when the system asks for one. It then requests updates from the best
 * enabled provider. Each fix arrives in onLocationChanged, which stores it in currentLocation and
 * stops updates, and outside the first-fix mode it tells the page through javascript: URLs. The
 * bridge methods, the listener and the lifecycle callbacks all share the locationEnabled,
 * awaitingFirstFix and currentLocation fields.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map26208 extends MivorioActivity implements LocationListener
{
    /**
     * One checker is shared by every instance of this class; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Both permissions are always requested together under request code 1, which is the only code
     * that onRequestPermissionsResult handles itself.
     */
    static String[] locationPermissions =
            { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshMenuItem;

    int activityIndex = -1;
    private int pendingIndex = -1;
    WebView webView = null;

    private Location currentLocation = null;
    private LocationManager locationManager = null;

    /**
     * Gates every location path: the bridge getters, the permission check, starting and stopping
     * updates, and the listener.
     */
    boolean locationEnabled = true;
    /**
     * True selects a coarse provider, and the first fix is stored without calling the page. False
     * selects a fine provider and reports each fix to the page. onPageFinished sets it to true;
     * refreshCurrentLocation and the first handled fix set it to false.
     */
    boolean awaitingFirstFix = true;
    /**
     * True between onPageStarted and onPageFinished, so a menu created in the middle of a load can
     * still expand the refresh item.
     */
    boolean pageLoading = false;

    /**
     * Registered under the name "andromomap". WebView calls these methods on a background thread,
     * which is why refreshCurrentLocation posts its work to the UI thread.
     */
    public class JavaScriptInterface
    {
        @JavascriptInterface
        public boolean isLocationAvailable()
        {
            // The page should check this before reading coordinates, because the getters return
            // 0.0 both when there is no fix and for a real coordinate of zero.
            if (!locationEnabled || currentLocation == null)
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        @JavascriptInterface
        public double getLatitude()
        {
            // Returns 0.0 when location is disabled or no fix is stored; the same 0.0 is also a
            // valid latitude.
            if (!locationEnabled || currentLocation == null)
            {
                return 0.0;
            }
            else
            {
                return currentLocation.getLatitude();
            }
        }

        @JavascriptInterface
        public double getLongitude()
        {
            if (!locationEnabled || currentLocation == null)
            {
                return 0.0;
            }
            else
            {
                return currentLocation.getLongitude();
            }
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude)
        {
            if (!locationEnabled)
            {
                return false;
            }
            else
            {
                // Builds the URI from Double.toString values: latitude 48.85 and longitude 2.35
                // give "google.navigation:q=48.85,2.35", while very small values such as 0.0001
                // appear as "1.0E-4".
                String destString = "google.navigation:q=" + latitude + "," + longitude;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destString));
                // Returns true only if at least one activity matches the view intent as a
                // default-category handler.
                return (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()
                        > 0);
            }
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude)
        {
            if (locationEnabled)
            {
                // Uses the same URI form as isNavigationAppAvailable and hands it to whichever app
                // resolves the intent.
                String destString = "google.navigation:q=" + latitude + "," + longitude;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destString));
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void refreshCurrentLocation()
        {
            // The permission check may show a dialog and starts updates, so it runs on the UI
            // thread. Clearing awaitingFirstFix first makes the next start ask for fine accuracy
            // and report fixes to the page.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (locationEnabled)
                    {
                        awaitingFirstFix = false;
                        checkLocationPermission();
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopLocationRequest()
        {
            if (locationEnabled)
            {
                stopLocationUpdates();
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is swallowed, so a wrong name silently does nothing.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(methodName);
                if (method != null)
                {
                    method.invoke(webView);
                }
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    private void checkLocationPermission()
    {
        if (locationEnabled)
        {
            // Check for permissions
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // No explanation needed; request the permission
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    // Request location permission. The result will be received
                    // in onRequestPermissionsResult()
                    ActivityCompat.requestPermissions(this,
                            locationPermissions, 1);
                }
                else
                {
                    // Reached when the system wants a rationale for either permission. OK asks
                    // again; Cancel or dismissing the dialog tells the page to hide its location
                    // marker.
                    String permissionRequestMessage = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Only the positive and negative buttons are handled; any other id
                            // does nothing.
                            switch (id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Map26208.this,
                                            locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            webView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    webView.loadUrl("javascript:hideMyLocation()");
                                }
                            });
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionRequestMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener).create()
                            .show();
                }
            }
            else
            {
                // Permission already granted; start location updates
                startLocationUpdates();
            }
        }
    }

    private void stopLocationUpdates()
    {
        // locationManager stays null until startLocationUpdates runs, so removing updates before
        // then is skipped.
        if (locationEnabled && locationManager != null)
        {
            locationManager.removeUpdates(this);
        }
    }

    final void startLocationUpdates()
    {
        if (!locationEnabled)
        {
            return;
        }

        // The manager is fetched again on every start rather than kept from an earlier one.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null)
        {
            return;
        }

        Criteria criteria = new Criteria();
        // A page load leaves awaitingFirstFix true, so a coarse provider is chosen. After
        // refreshCurrentLocation it is false, so a fine provider is chosen.
        if (awaitingFirstFix)
        {
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        else
        {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }
        // With enabledOnly set to true this returns null when no enabled provider fits; then
        // nothing is requested and currentLocation keeps its old value.
        String provider = locationManager.getBestProvider(criteria, true);

        if (provider != null)
        {
            // Request updates every time the location has changed
            locationManager.requestLocationUpdates(provider, 0, 0, this);

            // Start from the last known location of this provider
            currentLocation = locationManager.getLastKnownLocation(provider);
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem()
    {
        if (refreshMenuItem == null)
        {
            return;
        }

        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Map26208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Map";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker rather than to per-instance state.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (webView != null)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Closes any open info window on the map after a configuration change such as
                    // rotation.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 means the activity index has not been resolved yet.
        if (activityIndex == -1)
        {
            // Resolved once per instance, before the toolbar and views are set up.
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }

        setToolbarTitle(R.string.Map26208_activity_title);

        webView = (WebView) findViewById(R.id.webViewMap);

        if (webView != null)
        {
            // The map page needs JavaScript both for itself and to reach the bridge registered
            // below.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The page reaches these methods as window globals, for example
            // andromomap.getLatitude().
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, final String url)
                {
                    // Every load, including a reload from the refresh item, resets to coarse
                    // first-fix mode and starts the permission check, so location requests begin
                    // again.
                    awaitingFirstFix = true;
                    pageLoading = false;

                    checkLocationPermission();

                    if (refreshMenuItem != null)
                    {
                        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    pageLoading = true;
                    // If the menu does not exist yet, this does nothing; onCreateOptionsMenu
                    // covers that case using pageLoading.
                    updateRefreshItem();
                }
            });

            // Loading this asset triggers onPageStarted and then onPageFinished, which starts the
            // location flow.
            webView.loadUrl("file:///android_asset/Map26208/map.html");
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);

        // Covers a load that started before the menu existed, when onPageStarted found
        // refreshMenuItem null.
        if (pageLoading)
        {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (locationEnabled && location != null)
        {
            // The first fix after a page load is stored without any JavaScript call, and updates
            // stop. The page can read it through the bridge getters.
            if (awaitingFirstFix)
            {
                currentLocation = location;

                stopLocationUpdates();

                awaitingFirstFix = false;
            }
            else if (webView != null)
            {
                Runnable locationUpdatedJs;

                // The argument to refreshCurrentLocationMarker is true when the stored location
                // was replaced and false when the old one was kept.
                if (currentLocation == null)
                {
                    currentLocation = location;

                    locationUpdatedJs = new Runnable()
                    {
                        public void run()
                        {
                            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    };
                }
                else if (location.hasAccuracy() && currentLocation.hasAccuracy())
                {
                    // Accuracy is a radius in metres, so smaller is better, and the difference is
                    // truncated toward zero. A new accuracy of 5 against 20 gives -15, so the fix
                    // is replaced and true is passed. 12.5 against 13.2 gives -0.7, which
                    // truncates to 0, so the old fix is kept and false is passed.
                    if ((int) (location.getAccuracy() - currentLocation.getAccuracy()) < 0)
                    {
                        currentLocation = location;
                        locationUpdatedJs = new Runnable()
                        {
                            public void run()
                            {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        };
                    }
                    else
                    {
                        locationUpdatedJs = new Runnable()
                        {
                            public void run()
                            {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }
                        };
                    }
                }
                else
                {
                    // If either fix lacks an accuracy value, the new fix replaces the stored one
                    // without comparison.
                    currentLocation = location;
                    locationUpdatedJs = new Runnable()
                    {
                        public void run()
                        {
                            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    };
                }

                // The WebView must be driven from the UI thread, while this callback may arrive on
                // another thread.
                runOnUiThread(locationUpdatedJs);

                // Updates stop after each reported fix; a new round starts only through
                // checkLocationPermission, called on page finish or from refreshCurrentLocation.
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0)
                {
                    // Every entry must be granted, so fine and coarse location are both required
                    // before updates start.
                    boolean grantedAll = true;

                    for (int grantResult : grantResults)
                    {
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                        {
                            grantedAll = false;
                            break;
                        }
                    }

                    if (grantedAll)
                    {
                        // Permission is granted; start location updates
                        startLocationUpdates();
                    }
                    else
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                webView.loadUrl("javascript:hideMyLocation()");
                            }
                        });
                    }
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }

                return;
            }
        }

        // Request codes other than 1 go to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // A reload runs onPageStarted and onPageFinished again, which restarts location in
                // coarse first-fix mode.
                webView.reload();
                return true;
            }

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView through reflection, then stops location updates so none arrive while
        // the activity is paused.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only the WebView is resumed; location updates restart only on the next page load or
        // refresh request.
        invokeWebViewMethod("onResume");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // Supplies the map_main layout, which holds the webViewMap and contentAdLayout views
        // looked up in onCreate.
        setContentView(R.layout.map_main);
    }

}
