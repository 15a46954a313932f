/*
 * Shows a map page bundled in the app's assets inside a WebView and feeds it the device location.
 * The page reads the stored fix through a JavaScript bridge and asks for navigation or a fresh
 * fix, while the activity calls page functions by loading javascript: URLs. Each page load sets
 * firstFix, checks both location permissions, and starts coarse updates whose first fix is stored
 * without telling the page. A refresh from the page clears firstFix, so updates use fine accuracy
 * and the page is told whether the fix improved. The permission dialogs and requests here all use
 * request code 1, and their results come back to onRequestPermissionsResult.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Map View Activity
 */
public class Map25764 extends MivorioActivity implements LocationListener {

    // String that contains location permissions
    static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    // ReachabilityChecker used to decide whether the parent Activity is
    // reachable
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();

    // Activity index resolved in onCreate, -1 until it has been resolved
    int activityIndex = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null; its action view is
     * expanded while a page loads and collapsed when loading finishes.
     */
    MenuItem refreshMenuItem;

    private int pendingId = -1;

    // WebView used to display HTML content
    WebView webView = null;

    // Last fixed location
    private Location lastLocation = null;

    // LocationManager used to request location updates
    private LocationManager locationManager = null;

    // Flag indicating that location updates are supported
    boolean locationEnabled = true;

    // Set to true when we are waiting for the first location fix
    boolean firstFix = true;

    // Set to true when page is loading
    boolean pageLoading = false;

    // Signature for JavaScript interface class

    public class JavaScriptInterface {
        /**
         * Called from page script and not on the UI thread; true only once a fix has been stored
         * in lastLocation.
         */
        @JavascriptInterface
        public boolean isLocationAvailable() {
            return locationEnabled && (lastLocation != null);
        }

        /**
         * A missing fix returns 0.0, which is also a real coordinate, so the page can only tell
         * the two apart through isLocationAvailable.
         */
        @JavascriptInterface
        public double getLatitude() {
            if (!locationEnabled || (lastLocation == null))
                return 0.0;
            return lastLocation.getLatitude();
        }

        @JavascriptInterface
        public double getLongitude() {
            if (!locationEnabled || (lastLocation == null))
                return 0.0;
            return lastLocation.getLongitude();
        }

        /**
         * Java's double formatting builds the query, so latitude 48.85 and longitude 2.35 give
         * "q=48.85,2.35"; a non-empty list means navigateToLocation's intent has at least one
         * default handler.
         */
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            // Verify if Google Navigation application is installed on the
            // target device
            if (!locationEnabled)
                return false;

            String url = "google.navigation:q=" + latitude + "," + longitude;
            Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> activities = getPackageManager().queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return activities.size() > 0;
        }

        /**
         * Starts the same view intent without checking for a handler; the page can call
         * isNavigationAppAvailable first to learn whether one exists.
         */
        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {

            // Launch Google Navigation application
            if (!locationEnabled)
                return;

            String url = "google.navigation:q=" + latitude + "," + longitude;
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(myIntent);
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            // Bridge calls arrive off the UI thread, so the dialog and the permission request are
            // posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Obtain an updated location fix
                    if (!locationEnabled)
                        return;

                    // Clearing firstFix first makes startLocationUpdates ask for fine accuracy and
                    // sends the next fix down onLocationChanged's compare-and-notify path.
                    firstFix = false;
                    if (!locationEnabled)
                        return;

                    // Updates start only when both permissions are granted; otherwise the user
                    // sees a rationale or the system request.
                    if ((ContextCompat.checkSelfPermission(Map25764.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(Map25764.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                        // We have already obtained ACCESS_FINE_LOCATION and
                        // ACCESS_COARSE_LOCATION permission. We can start location
                        // updates.
                        startLocationUpdates();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(Map25764.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Map25764.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // User has denied this permission before. Show an explanatory
                        // dialog.
                        String message = getString(R.string.location_permission_request);

                        // One listener serves both buttons and tells them apart by the button id
                        // it receives.
                        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The result comes back to onRequestPermissionsResult under
                                    // code 1.
                                    ActivityCompat.requestPermissions(Map25764.this,
                                            locationPermissions, 1);
                                    break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or a tap outside hides the location
                        // marker, as Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Map25764.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No permissions granted to use location yet. Request
                        // location permissions.
                        ActivityCompat.requestPermissions(Map25764.this, locationPermissions, 1);
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (!locationEnabled)
                return;
            stopLocationUpdates();
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView; when the lookup or call throws, the exception is swallowed and nothing happens.
     */
    @SuppressLint("NewApi")
    private void invokeWebViewMethod(String name) {
        if (webView == null)
            return;
        try {
            Method method = WebView.class.getMethod(name);
            if (method != null) {
                method.invoke(webView);
            }
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * A null manager means startLocationUpdates never got one, so there is nothing to remove;
     * otherwise this listener is unregistered.
     */
    private void stopLocationUpdates() {
        if (!locationEnabled || (locationManager == null))
            return;

        locationManager.removeUpdates(this);
    }

    /**
     * Callers run this only after both permissions are granted. It fetches the manager again on
     * each call, and getBestProvider with true considers only enabled providers.
     */
    final void startLocationUpdates() {
        if (!locationEnabled)
            return;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;

        // Get the best location provider
        Criteria criteria = new Criteria();
        // A fresh page load wants a quick coarse fix, and a refresh requested by the page wants a
        // fine one.
        if (firstFix)
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        else
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String locationProvider = locationManager.getBestProvider(criteria, true);
        // When no enabled provider matches, nothing is requested and lastLocation keeps its
        // earlier value.
        if (locationProvider != null) {
            // Request location updates
            locationManager.requestLocationUpdates(locationProvider, 0L, 0.0f, this);
            // Zero time and zero distance limits deliver every fix, and the stored fix is seeded
            // from the provider's last known location, which may be null.
            lastLocation = locationManager.getLastKnownLocation(locationProvider);
        }
    }

    /**
     * Shows the refresh item's action view while the page loads; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem == null)
            return;

        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    /**
     * Instance part of the MivorioActivity class
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Instance part of the Activity class
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a rotation or other configuration change, the page is asked to close any open info
        // window.
        super.onConfigurationChanged(newConfig);
        if (webView == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:closeActiveInfoWindow()");
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means the index has not been resolved yet.
        if (activityIndex == -1)
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        setToolbarTitle(R.string.Map25764_activity_title);

        // If the layout has no view with this id, the bridge, client and page load are all
        // skipped.
        webView = (WebView) findViewById(R.id.webViewMap);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // Page script reaches the bridge methods through the global name "andromomap".
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // The client raises pageLoading when a load starts, then starts the location flow when
            // the load finishes.
            webView.setWebViewClient(new PageLoadClient(this));
            webView.loadUrl("file:///android_asset/Map25764/map.html");
        }
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.map_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A load that began before the menu existed still gets its loading indicator here.
        if (pageLoading)
            updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!locationEnabled || (location == null))
            return;

        // The first fix after a page load is stored without notifying the page, and updates stop;
        // the page can still read it through the bridge getters.
        if (firstFix) {
            lastLocation = location;
            stopLocationUpdates();
            firstFix = false;
            return;
        }

        if (webView == null)
            return;

        final boolean locationImproved;
        // Accuracy is a radius in meters, so smaller is better; when either fix has no accuracy,
        // the new fix is accepted.
        if (lastLocation == null) {
            lastLocation = location;
            locationImproved = true;
        } else if (!location.hasAccuracy() || !lastLocation.hasAccuracy()) {
            lastLocation = location;
            locationImproved = true;
        } else {
            // The difference is truncated to int: new 10.0 against old 25.0 gives -15, so the fix
            // improved, but 20.4 against 20.9 gives (int) -0.5 = 0, so it did not.
            locationImproved = ((int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0);
            if (locationImproved) {
                lastLocation = location;
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's refreshCurrentLocationMarker receives the literal true or false.
                webView.loadUrl("javascript:refreshCurrentLocationMarker(" +
                        (locationImproved ? "true" : "false") + ")");
            }
        });

        // Each refresh takes a single fix, then stops listening.
        stopLocationUpdates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            // Reloading fires onPageStarted and onPageFinished again, which resets firstFix and
            // reruns the permission check.
            webView.reload();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Call onPause on the webview
        invokeWebViewMethod("onPause");
        // Updates stop while the activity is paused, and onResume does not restart them; the next
        // start comes from a page load or a refresh.
        stopLocationUpdates();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        // Code 1 is the only request code used by this class's permission requests.
        case 1:
            // If request is cancelled, the result arrays are empty.

            boolean permissionsGranted = true;
            // An empty result array means the request was cancelled, which counts as a denial, and
            // a single denied entry also counts as a denial.
            if (grantResults.length > 0) {

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            } else {
                permissionsGranted = false;
            }

            if (permissionsGranted) {
                startLocationUpdates();

            } else {
                // When permission is denied, the page hides its location marker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView through the reflective helper, pairing the onPause call.
        invokeWebViewMethod("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Instance part of the MivorioActivity class
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map25764_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static and shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Holds the activity directly so the page load callbacks can update its loading and location
     * state.
     */
    static final class PageLoadClient extends WebViewClient {
        final Map25764 mapActivity;

        PageLoadClient(Map25764 activity) {
            mapActivity = activity;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
                // Each finished load starts over with a coarse, silent first fix.
                mapActivity.firstFix = true;
                mapActivity.pageLoading = false;
                // Same steps as refreshCurrentLocation: start updates if both permissions are granted,
                // show the rationale dialog if asked for, otherwise request them.
                if(mapActivity.locationEnabled)
                    if(ContextCompat.checkSelfPermission(mapActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mapActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        // Both permissions are already granted, so the coarse updates start at
                        // once.
                        mapActivity.startLocationUpdates();
                    } else
                    if(ActivityCompat.shouldShowRequestPermissionRationale(mapActivity, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(mapActivity, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // The rationale dialog uses named listener classes that do the same as the
                        // inline listeners in refreshCurrentLocation.
                        String message = mapActivity.getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener clickListener = new RationaleClickListener(mapActivity);
                        RationaleCancelListener cancelListener = new RationaleCancelListener(mapActivity);
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mapActivity);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    } else
                    {
                        // When no rationale is needed, the system permission request goes straight
                        // out with code 1.
                        ActivityCompat.requestPermissions(mapActivity, Map25764.locationPermissions, 1);
                    }
                // The menu may not exist yet, so the null check guards the collapse of the loading
                // indicator.
                if(mapActivity.refreshMenuItem != null)
                    android.support.v4.view.MenuItemCompat.collapseActionView(mapActivity.refreshMenuItem);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
                mapActivity.pageLoading = true;
                // Expands the refresh item's action view when the menu already exists; otherwise
                // onCreateOptionsMenu does it.
                mapActivity.updateRefreshItem();
        }
    }

    /**
     * Rationale dialog buttons: BUTTON_NEGATIVE hides the marker; BUTTON_POSITIVE requests both
     * permissions with code 1.
     */
    static final class RationaleClickListener
        implements android.content.DialogInterface.OnClickListener {
        /**
         * Dialog callbacks reach the WebView and permission APIs through this reference.
         */
        final Map25764 mapActivity;

        RationaleClickListener(Map25764 activity) {
            mapActivity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
                // Any button other than the two handled here does nothing.
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    mapActivity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            mapActivity.webView.loadUrl("javascript:hideMyLocation()");
                        }

                    });
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(mapActivity, Map25764.locationPermissions, 1);
                    break;
            }
        }
    }

    /**
     * Treats dismissing the rationale dialog as a refusal and hides the page's location marker.
     */
    static final class RationaleCancelListener
        implements android.content.DialogInterface.OnCancelListener {
        final Map25764 mapActivity;

        RationaleCancelListener(Map25764 activity) {
            mapActivity = activity;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
                mapActivity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            mapActivity.webView.loadUrl("javascript:hideMyLocation()");
                        }

                });
        }
    }
}
