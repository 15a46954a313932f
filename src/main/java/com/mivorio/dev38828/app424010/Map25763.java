/*
 * Shows a map page bundled in the app's assets inside a WebView and feeds it the device location
 * through a JavaScript bridge named "andromomap". Each finished page load checks the location
 * permissions, which may show a rationale dialog first, and then asks the LocationManager for
 * updates from the best enabled provider. Fixes are kept in lastLocation, which the bridge getters
 * read. The first fix after a load is coarse and stored silently. Later fixes are requested by the
 * page through refreshCurrentLocation at fine accuracy and call refreshCurrentLocationMarker in
 * the page. Updates are removed once a fix is handled and when the activity pauses.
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
 * Its fields are shared between UI thread callbacks and the bridge methods, which the WebView
 * calls on its own background thread.
 */
public class Map25763 extends MivorioActivity implements LocationListener {
	/**
	 * Both entries are requested together under request code 1, and location is used only when
	 * both are granted.
	 */
	static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    //Activity index, loaded once in onCreate
    int activityIndex = -1;

    private int lastIndex = -1;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    WebView webView = null;
    /**
     * Written by startLocationUpdates and onLocationChanged and read by the bridge, so it stays
     * null until a provider has given a fix.
     */
    private Location lastLocation = null;
    /**
     * Fetched only in startLocationUpdates, so stopLocationUpdates does nothing before the first
     * start.
     */
    private LocationManager locationManager = null;

    /**
     * Null until onCreateOptionsMenu runs, so each use of it checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Every location path in the activity and in the bridge checks this first. With it false, the
     * bridge reports no location and returns 0 coordinates.
     */
    boolean locationEnabled = true;
    /**
     * When true, the next request uses coarse accuracy and the next fix is stored without touching
     * the page marker. It is set true on each page finish and cleared by refreshCurrentLocation or
     * by that first fix.
     */
    boolean firstFixPending = true;
    /**
     * Lets onCreateOptionsMenu start the refresh indicator when the menu is built while a load is
     * already running.
     */
    boolean pageLoading = false;

    /**
     * Methods the map page calls from JavaScript, with work that needs the UI thread posted to it.
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public boolean isLocationAvailable() {
            return locationEnabled && (lastLocation != null);
        }

        @JavascriptInterface
        public double getLatitude() {
            // Returns 0 when no fix exists, and 0,0 is itself a valid point, so the page needs
            // isLocationAvailable to tell the cases apart.
            return (locationEnabled && (lastLocation != null)) ? lastLocation.getLatitude() : 0;
        }

        @JavascriptInterface
        public double getLongitude() {
            return (locationEnabled && (lastLocation != null)) ? lastLocation.getLongitude() : 0;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            // Builds a google.navigation URI such as "google.navigation:q=48.1,11.5" and reports
            // whether any default-category activity resolves it. It reports false whenever
            // location is disabled.
            boolean result = false;

            if (locationEnabled) {
                Intent navigationIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + latitude +
                              "," +
                              longitude)
                );

                List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(
                    navigationIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                );

                result = (resolveInfos.size() > 0);
            }

            return result;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                Intent navigationIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + latitude +
                              "," +
                              longitude)
                );

                // The page should ask isNavigationAppAvailable first, because startActivity throws
                // when no activity handles the URI.
                startActivity(navigationIntent);
            }
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            // Posted to the UI thread because the permission check may show a dialog and request
            // permissions.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (locationEnabled) {
                        // Clearing the flag makes the request use fine accuracy and makes the next
                        // fix update the page marker.
                        firstFixPending = false;
                        checkLocationPermission();
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                // Runs directly on the bridge thread and removes updates from the current manager.
                stopLocationUpdates();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


	@Override
	protected boolean isToolbarEnabled() {
			return true;
	}

    /**
     * Looks up a public no-argument WebView method by name and invokes it, dropping any lookup or
     * invocation failure. Used to forward onPause and onResume.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
		    try {
                Method method = WebView.class.getMethod(methodName);

                if (method != null) {
                    method.invoke(webView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    // Starts location updates if permission is granted, otherwise asks for it
    private void checkLocationPermission() {
        if (locationEnabled) {
            // Both permissions must be granted to start updates. Otherwise the system's rationale
            // answer decides between an explaining dialog and a direct request.
            if ((android.support.v4.content.ContextCompat.checkSelfPermission(Map25763.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (android.support.v4.content.ContextCompat.checkSelfPermission(Map25763.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                startLocationUpdates();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(Map25763.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                       ActivityCompat.shouldShowRequestPermissionRationale(Map25763.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int selection) {
                        switch (selection) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 1 is handled by case 1 in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Map25763.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Cancel tells the page to hide the current location
                                        // marker instead of waiting for a fix.
                                        webView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                                break;
                        }
                    }
                };

                // Back or an outside tap cancels the dialog without firing the negative button, so
                // it gets its own listener that also hides the marker.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:hideMyLocation()");
                            }
                        });
                    }
                };

                String message = Map25763.this.getString(R.string.location_permission_request);

                new android.support.v7.app.AlertDialog.Builder(Map25763.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .setOnCancelListener(onCancelListener)
                    .create()
                    .show();
            } else {
                // Without a rationale the request goes out at once, and the result arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Map25763.this, locationPermissions, 1);
            }
        }
    }

    private void stopLocationUpdates() {
        if (locationEnabled && (locationManager != null)) {
            locationManager.removeUpdates(Map25763.this);
        }
    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            // The manager is fetched again on each start and kept for stopLocationUpdates.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                Criteria criteria = new Criteria();

                // The first fix after a page load only needs a rough position, while
                // page-requested refreshes ask for fine accuracy.
                if (firstFixPending) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                // With enabledOnly true, null means no enabled provider matches, and then nothing
                // is requested and lastLocation is left unchanged.
                String locationProvider = locationManager.getBestProvider(criteria, true);

                if (locationProvider != null) {
                    // Zero time and distance deliver every fix; onLocationChanged removes the
                    // updates once it has handled one.
                    locationManager.requestLocationUpdates(
                        locationProvider,
                        0,				//minimum updating-time allowed
                        0.0f,			//minimum change in distance
                        Map25763.this
                    );

                    // The last known fix, possibly null, answers bridge calls until a new fix
                    // arrives. A null here sends the next non-first fix down the lastLocation ==
                    // null branch.
                    lastLocation = locationManager.getLastKnownLocation(locationProvider);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads, and onPageFinished collapses it.
     * Before the menu exists it does nothing, and onCreateOptionsMenu catches up through
     * pageLoading.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        if (webView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Closes any open info window in the page after the configuration change.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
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
	protected void onPause() {
		super.onPause();
        // Pauses the WebView, then removes location updates so none arrive while the activity is
        // paused.
        callWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Location updates are not restarted here; they restart on the next page load or page
        // refresh request.
        callWebViewMethod("onResume");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load the activity index
        if (activityIndex == -1) {
            //Only load the index if it hasn't already been set
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }

        setToolbarTitle(R.string.Map25763_activity_title);

        // If the layout has no such view, all WebView setup and the page load are skipped.
        webView = (WebView) findViewById(R.id.webViewMap);

        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Exposed to the page's JavaScript as the global object "andromomap".
            webView.addJavascriptInterface(new JavaScriptInterface(),"andromomap");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageLoading = true;
                    startRefreshing();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each finished load, including a reload from the refresh item, resets to a
                    // silent coarse first fix before checking permissions.
                    firstFixPending = true;

                    pageLoading = false;

                    checkLocationPermission();

                    if (refreshItem != null) {
                        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
                    }
                }
            });

            String mapUrl = "file:///android_asset/Map25763/map.html";

            webView.loadUrl(mapUrl);
        }

        // Places a banner ad into the content ad layout.
        AdManager.showBannerAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Location is granted only if the result array is non-empty and every entry is granted. An
        // empty array, as from an interrupted request, counts as denied and hides the marker;
        // other request codes go to the superclass.
        switch (requestCode) {
            case 1:
                boolean permissionGranted = false;

                if (grantResults.length > 0) {
                    permissionGranted = true;

                    for (int permissionResult : grantResults) {
                        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }
                }

                if (permissionGranted) {
                    startLocationUpdates();
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.map_options_menu, menu);

		// Kept so page callbacks can expand and collapse the refresh item.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
            startRefreshing();
		}

        return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                result = true;
                // Reloading runs onPageStarted and onPageFinished again, so location is checked
                // afresh.
                webView.reload();
                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Map";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Map25763_activity_title);
	}

    @Override
    public void onLocationChanged(Location location) {
        // A first pending fix is stored silently and ends updates. Later fixes update the page
        // marker, and passing true means lastLocation was replaced.
        if (locationEnabled && (location != null)) {
            if (firstFixPending) {
                lastLocation = location;
                stopLocationUpdates();
                firstFixPending = false;
            } else {
                if (webView != null) {
                    Runnable runnable;

                    if (lastLocation == null) {
                        lastLocation = location;
                        runnable = new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        };
                    } else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
                        // The difference in meters is truncated toward zero, so accuracy must
                        // improve by at least a whole meter. For example, 19.0 against 20.5 gives
                        // -1.5, then -1, and counts as improved, while 20.0 against 20.8 gives
                        // -0.8, then 0, and keeps the old fix.
                        boolean accuracyImproved = ((int) (location.getAccuracy() - lastLocation.getAccuracy())) < 0;

                        if (accuracyImproved) {
                            lastLocation = location;
                            runnable = new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            };
                        } else {
                            // The older, more accurate fix is kept, but the page is still told to
                            // refresh its marker, with false.
                            runnable = new Runnable() {
                                public void run() {
                                    webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            };
                        }
                    } else {
                        // Without accuracy on both fixes there is no comparison, so the newer one
                        // simply replaces the old.
                        lastLocation = location;
                        runnable = new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        };
                    }

                    runOnUiThread(runnable);
                    // Only one fix is handled per request, so updates are removed after it.
                    stopLocationUpdates();
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        //Nothing
    }

    @Override
    public void onProviderEnabled(String provider) {
        //Nothing
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //Nothing
    }

    @Override
    protected boolean isDetailActivity() {
        // This is not a detail screen for the base activity.
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass handles the delayed load, the banner is placed into the content ad
        // layout again.
        super.onDelayedAdLoad();

        AdManager.showBannerAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

}
