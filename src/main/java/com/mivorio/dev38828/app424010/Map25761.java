/*
 * Hosts a WebView that loads a bundled map page and feeds it the device location. The page calls
 * back into Java through the interface registered as "andromomap" to read lastLocation and ask for
 * a refresh. Java drives the page by loading "javascript:" URLs such as
 * refreshCurrentLocationMarker and hideMyLocation. Each finished page load checks or requests
 * location permission and starts updates; onLocationChanged then stores a fix and stops updates,
 * so each request yields one accepted update. The needsInitialFix flag chooses between a quiet
 * coarse first fix and later fine fixes that refresh the marker.
 */
package com.mivorio.dev38828.app424010;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Acts as its own LocationListener, so startLocationUpdates and stopLocationUpdates register and
 * remove this same instance.
 */
public class Map25761 extends MivorioActivity implements LocationListener {
	/**
	 * Page script calls these methods off the UI thread, so anything that touches views or dialogs
	 * goes through runOnUiThread. The getters read the shared lastLocation field directly.
	 */
	public class JavaScriptInterface {
		/**
		 * Returns 0.0 when there is no location yet; the page can call isLocationAvailable to tell
		 * that case apart from a real latitude of zero.
		 */
		@JavascriptInterface
		public double getLatitude() {
			return (locationEnabled && lastLocation != null) ? lastLocation.getLatitude() : 0.0;
		}
		
		@JavascriptInterface
		public double getLongitude() {
			return (locationEnabled && lastLocation != null) ? lastLocation.getLongitude() : 0.0;			
		}

		/**
		 * True only after startLocationUpdates or onLocationChanged has stored a non-null location
		 * and location is enabled.
		 */
		@JavascriptInterface
		public boolean isLocationAvailable() {
			return locationEnabled && lastLocation != null;
		}

		/**
		 * Builds a google.navigation URI, so lat 1.5 and lng 2.25 give
		 * "google.navigation:q=1.5,2.25", and reports whether any installed activity accepts it as
		 * a default ACTION_VIEW target.
		 */
		@JavascriptInterface
		public boolean isNavigationAppAvailable(double lat, double lng) {
			if (!locationEnabled) {
				return false;
			}

			Intent intent = new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse ("google.navigation:q=" + lat + "," + lng));

			PackageManager manager = getPackageManager();
			return manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
		}
		
		/**
		 * Launches the same intent that isNavigationAppAvailable checks for a handler.
		 */
		@JavascriptInterface
		public void navigateToLocation(double lat, double lng) {
			if (!locationEnabled) {
				return;
			}

			Intent intent = new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse ("google.navigation:q=" + lat + "," + lng));
			startActivity(intent);
		}

		/**
		 * Clears needsInitialFix before starting, so the request uses fine accuracy and the next
		 * update takes the marker-refresh path in onLocationChanged rather than the silent
		 * first-fix path. Permission handling matches onPageFinished: with both permissions
		 * granted updates start, with a rationale due a dialog comes first, otherwise the system
		 * prompt appears directly.
		 */
		@JavascriptInterface
		public void refreshCurrentLocation() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (locationEnabled) {
                        needsInitialFix = false;
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(Map25761.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                android.support.v4.content.ContextCompat.checkSelfPermission(Map25761.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            startLocationUpdates();
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(Map25761.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(Map25761.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            String message = getString(R.string.location_permission_request);
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Request code 1 is the one onRequestPermissionsResult
                                            // handles itself, starting updates or hiding the
                                            // location.
                                            ActivityCompat.requestPermissions(Map25761.this, locationPermissions, 1);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //If the user said "No", hide the current location on the map
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mapView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                            break;
                                    }
                                }
                            };
                            // Dismissing the dialog without a button goes through the cancel
                            // listener and ends the same way as the negative button.
                            new AlertDialog.Builder(Map25761.this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, onClickListener)
                                    .setNegativeButton(android.R.string.cancel, onClickListener)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            //If the user canceled the request, hide the current location on the map
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mapView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                        }
                                    })
                                    .create().show();
                        } else {
                            ActivityCompat.requestPermissions(Map25761.this, locationPermissions, 1);
                        }
                    }
                }
            });
		}
		
		/**
		 * Lets the page end an active location request before a fix arrives.
		 */
		@JavascriptInterface
		public void stopLocationRequest() {
			if (!locationEnabled) {
				return;
			}

			stopLocationUpdates();
		}
	}

	/**
	 * -1 means not yet resolved; onCreate fills it in only while it still holds -1.
	 */
	int activityIndex = -1;
	private int pendingIndex = -1;
	
	WebView mapView = null;
	/**
	 * Shared between the page callbacks and the location callbacks. startLocationUpdates sets it
	 * from the provider's last known fix, which can be null, and onLocationChanged replaces it.
	 */
	private Location lastLocation = null;
	private LocationManager locationManager = null;
	/**
	 * Every location path checks this first; when false, the interface reports no location and no
	 * updates are started.
	 */
	boolean locationEnabled = true;
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Set true at each page finish, so the first fix after a load is coarse and stored without
     * refreshing the marker; false afterwards, so later fixes are fine and shown.
     */
    boolean needsInitialFix = true;
    /**
     * Lets onCreateOptionsMenu start the refresh animation if loading began before the menu
     * existed.
     */
    boolean pageLoading = false;
    MenuItem refreshItem;

    /**
     * Looks up a public no-argument WebView method by name and invokes it on mapView. A missing or
     * failing method is caught and ignored, so the call becomes a no-op rather than an exception.
     */
    private void callWebViewMethod(String methodName) {
		if (mapView == null) {
			return;
		}
		try {
			Method method = WebView.class.getMethod(methodName);
			if (method != null) {
				method.invoke(mapView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
    /**
     * Unregisters this listener; does nothing until startLocationUpdates has obtained a manager.
     */
    private void stopLocationUpdates() {
        if (!locationEnabled) {
            return;
        }

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Picks the best enabled provider for the accuracy chosen by needsInitialFix and registers
     * with zero minimum time and distance, so the first available update is delivered. Returns
     * early without a manager or a provider, leaving lastLocation unchanged. Callers in this class
     * reach it only after both location permissions are confirmed granted.
     */
    final void startLocationUpdates() {
        if (!locationEnabled) {
            return;
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        Criteria criteria = new Criteria();
        if (needsInitialFix) {
            //Use coarse accuracy for the initial fix
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        } else {
            //Use fine accuracy for later updates
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }
        String provider = locationManager.getBestProvider(criteria, true);
        //If there is no location provider available, exit
        if (provider == null) {
            return;
        }
        // The last known fix is read right after registering, so lastLocation can be usable at
        // once while the fresh update still arrives later through onLocationChanged.
        locationManager.requestLocationUpdates(provider, 0, 0, this);
        lastLocation = locationManager.getLastKnownLocation(provider);


    }

    /**
     * Expands the refresh item's action view while the page loads; onPageFinished collapses it
     * again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Map25761_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Map";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Loads closeActiveInfoWindow into the page on every configuration change the activity handles
	 * itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    //Force the info window to close when the configuration changes
	    if (mapView == null) {
	    	return;
		}
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
				mapView.loadUrl("javascript:closeActiveInfoWindow()");
	        }
	    });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Pauses the WebView and stops location updates so none are delivered while paused. onResume
	 * does not restart them; a new request comes from a page load or from the page's
	 * refreshCurrentLocation call.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
        stopLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    /**
     * JavaScript and the "andromomap" interface are set up before the first load, and
     * setPageLoadListener runs before loadUrl so that load already reaches onPageStarted and
     * onPageFinished.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }
        setToolbarTitle(R.string.Map25761_activity_title);

    	mapView=(WebView) findViewById(R.id.webViewMap);

        if (mapView != null) {
			mapView.getSettings().setJavaScriptEnabled(true);
			mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

			setPageLoadListener();
			mapView.loadUrl("file:///android_asset/Map25761/map.html");
        }

		//Setup the ads
		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The menu can be built after loading has begun, so pageLoading replays the animation that
     * onPageStarted could not show while refreshItem was still null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		//Setup the ads
		AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	/**
	 * Listener to check for location changes.
	 */
	@Override
	public void onLocationChanged(final Location location) {
		// On the first fix after a page load, the location is stored and updates stop without
		// touching the page, which can read the location through getLatitude. Later fixes decide
		// whether to replace lastLocation and refresh the marker with or without a spread, then
		// stop updates so each request yields one accepted location.
		if (!locationEnabled) {
			return;
		}

        if (location == null) {
            return;
        }

        if (needsInitialFix) {
            lastLocation = location;
            stopLocationUpdates();
            needsInitialFix = false;
            return;
        }

        if (mapView == null) {
            return;
        }

        Runnable runnable;
        //If there was no prior position, store this one and show it with a spread
        if (lastLocation == null) {
            lastLocation = location;
            runnable = new Runnable() {
                @Override
                public void run() {
                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                }
            };
        } else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {
            // getAccuracy is a radius in metres, so smaller is better. The difference is truncated
            // toward zero before the test: 5 against 20 gives -15 and the new fix wins, but 10.4
            // against 10.9 gives -0.5, which truncates to 0, so the new fix counts as no better.
            if ((int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0) {
                //If the new location is more accurate than the prior one, store
                // this position and use it as the prior one
                lastLocation = location;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                    }
                };
            } else {
                //If the new location is not more accurate than the prior one, don't
                // store the position and refresh the marker without a spread
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                    }
                };
            }
        } else {
            //If either location has no accuracy, just use the new
            // position and show it with a spread
            lastLocation = location;
            runnable = new Runnable() {
                @Override
                public void run() {
                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                }
            };
        }
		// Posted to the UI thread because the WebView is driven from there.
		runOnUiThread(runnable);

        stopLocationUpdates();
	}

        /**
         * Reloading restarts the page, so onPageFinished resets needsInitialFix and runs the
         * permission and location sequence again.
         */
        @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			mapView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProviderDisabled(String provider) {
		//Do nothing
	}

	@Override
	public void onProviderEnabled (String provider) {
		//Do nothing
	}

    /**
     * @param requestCode  int: The request code passed in
     *                     requestPermissions(android.app.Activity, String[], int)
     * @param permissions  String: The requested permissions. Never null.
     * @param grantResults int: The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED.  Never null.
     * @see android.app.Activity#requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one every requestPermissions call in this class uses; any other code is
        // passed to the superclass.
        if (requestCode == 1) {
            // Starts false for an empty result array, which the platform returns when the request
            // is interrupted, so that case is handled like a denial.
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                startLocationUpdates();
            } else {
                //If the user denied permissions, hide the current location on the map
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	public void onStatusChanged (String provider,
			int status,
			Bundle extras) {
		//Do nothing
	}

	/**
	 * Tracks loading for the refresh animation and starts the location sequence only once the page
	 * has finished loading.
	 */
	private void setPageLoadListener() {
        WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pageLoading = true;
                startRefreshAnimation();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
                // Each finished load, including reloads from the refresh item, starts again with a
                // coarse, silent first fix.
                needsInitialFix = true;
				pageLoading = false;
	            if (locationEnabled) {
                	if (android.support.v4.content.ContextCompat.checkSelfPermission(Map25761.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            android.support.v4.content.ContextCompat.checkSelfPermission(Map25761.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        startLocationUpdates();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(Map25761.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Map25761.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map25761.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //If the user said "No", hide the current location on the map
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                        break;
                                }
                            }
                        };
                        // Same rationale dialog as in refreshCurrentLocation; both buttons and a
                        // cancel lead either to a permission request with code 1 or to
                        // hideMyLocation.
                        new AlertDialog.Builder(Map25761.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        //If the user canceled the request, hide the current location on the map
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                })
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Map25761.this, locationPermissions, 1);
                    }
                }
                // Collapses the action view expanded in onPageStarted; refreshItem stays null
                // until the options menu has been created.
                if (refreshItem != null) {
                    MenuItemCompat.collapseActionView(refreshItem);
                }
			}
		};
		mapView.setWebViewClient(webViewClient);
	}
}
