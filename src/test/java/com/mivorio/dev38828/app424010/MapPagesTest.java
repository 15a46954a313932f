/*
 * Checks the six map activities through one set of tests, looping over PAGES inside each. open
 * builds and lifts an activity and drains the main looper. The helpers then drive it from outside:
 * the JavaScript bridge is called by reflection, WebViewClient load callbacks are fired by hand,
 * and GPS fixes are fed through the shadow LocationManager. Results are read from the last URL the
 * WebView loaded, usually a javascript: call, and from the location listeners left registered. All
 * pages in a test share one Application and one location manager, so each test pauses or finishes
 * a page's requests before the next one runs.
 */
package com.mivorio.dev38828.app424010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;

/** The six map pages; each test runs its job through every page (they are six copies of one design). */
@RunWith(RobolectricTestRunner.class)
public class MapPagesTest {
    private static final Class<?>[] PAGES = {Map25759.class, Map25760.class, Map25761.class,
            Map25763.class, Map25764.class, Map26208.class};
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The bridge's answer to a requested fix is checked as this prefix plus "true)" when the
     * stored fix was replaced and "false)" when it was kept.
     */
    private static final String MARKER = "javascript:refreshCurrentLocationMarker(";
    private static final String HIDE = "javascript:hideMyLocation()";

    private Application app;
    private ShadowLocationManager locations;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        // Location on and GPS enabled in setUp, so each page sees an enabled provider; tests that
        // need permission grant it themselves.
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AdManager.initializeAds(app);
    }

    private Activity open(Class<?> page) {
        controller = Robolectric.buildActivity(page.asSubclass(Activity.class)).setup();
        // Drains work posted during creation so the page is fully set up before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.webViewMap);
    }

    private static ShadowWebView web(Activity page) {
        return shadowOf(webView(page));
    }

    private static Object bridge(Activity page, String name, Object... args) throws Exception {
        // Fetches the object the page registered under the JavaScript name "andromomap".
        Object bridge = web(page).getJavascriptInterface("andromomap");
        // Calls the first public method whose name matches, so overloads are not told apart; with
        // no match NoSuchMethodException is thrown.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls the bridge as the page does: on the WebView's own thread, not the main one. */
    private static void fromPage(final Activity page, final String name) throws Exception {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bridge(page, name);
                } catch (Exception e) {
                    // join only waits, so a failure on this thread is not rethrown to the test;
                    // the assertions that follow are what show it.
                    throw new RuntimeException(e);
                }
            }
        });
        thread.start();
        thread.join();
    }

    private static void pageStarted(Activity page) {
        // The shadow WebView loads no page, so the tests fire the client's start and finish
        // callbacks by hand to mark a load.
        web(page).getWebViewClient().onPageStarted(webView(page), "file:///android_asset/map.html", null);
    }

    private static void pageFinished(Activity page) {
        web(page).getWebViewClient().onPageFinished(webView(page), "file:///android_asset/map.html");
        // Idling lets work the page posts on load finish, such as the permission request or
        // rationale dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void simulate(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Longitude is the negated latitude, so one number checks both coordinates: 10.5 gives
        // -10.5.
        location.setLongitude(-latitude);
        // Accuracy 0 or less leaves the Location without accuracy, so hasAccuracy() stays false;
        // tests pass 0f for that case.
        if (accuracy > 0) {
            location.setAccuracy(accuracy);
        }
        // Stamped with the current time so the fix is recent when compared.
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        // Idling delivers the fix to the page's listener before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String asset(Activity page, String path) throws Exception {
        InputStream in = page.getAssets().open(path);
        try {
            // The \A delimiter makes the whole stream one token, so next() returns the full file.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    @Test
    public void homeScreenOpensEachPageWithTitleMapAndBanner() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.getWindow().getDecorView().findViewById(android.R.id.list);
        for (Class<?> page : PAGES) {
            String name = page.getSimpleName();
            int position = -1;
            for (int i = 0; i < list.getCount(); i++) {
                // Strips the first three characters of the class name: Map25759 becomes "Map
                // 25759". If no row matches, position stays -1; if several match, the last one is
                // used.
                if (("Map " + name.substring(3)).equals(list.getItemAtPosition(i))) {
                    position = i;
                }
            }
            list.performItemClick(null, position, position);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(page.getName(), started.getComponent().getClassName());
            ActivityInfo info = app.getPackageManager().getActivityInfo(started.getComponent(), 0);
            // The page must declare orientation in configChanges, so a rotation reaches
            // onConfigurationChanged below and does not recreate the activity.
            assertTrue(name, (info.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0);

            Activity map = Robolectric.buildActivity(page.asSubclass(Activity.class), started).setup().get();
            Toolbar toolbar = (Toolbar) map.findViewById(R.id.toolbar);
            assertEquals("Map " + name.substring(3), toolbar.getTitle().toString());
            assertEquals("file:///android_asset/" + name + "/map.html", web(map).getLastLoadedUrl());
            // Each page's html is read with the shared map.js, so the three JavaScript functions
            // the app calls may be defined in either file.
            String html = asset(map, name + "/map.html") + asset(map, "map.js");
            assertTrue(html.contains("../map.js") && html.contains("function refreshCurrentLocationMarker(")
                    && html.contains("function hideMyLocation(") && html.contains("function closeActiveInfoWindow("));
            LinearLayout banner = (LinearLayout) map.findViewById(R.id.contentAdLayout);
            assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

            map.onConfigurationChanged(new Configuration());
            shadowOf(Looper.getMainLooper()).idle();
            // A configuration change must close any open info window on the map.
            assertEquals("javascript:closeActiveInfoWindow()", web(map).getLastLoadedUrl());
        }
    }

    @Test
    public void firstFixIsStoredAndAskedForFixReachesThePage() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        for (Class<?> page : PAGES) {
            Activity map = open(page);
            // Permissions are already granted, so the finished load starts location updates
            // without a dialog.
            pageFinished(map);
            simulate(10.5, 50f);
            assertEquals(10.5, (Double) bridge(map, "getLatitude"), 0);
            assertEquals(-10.5, (Double) bridge(map, "getLongitude"), 0);
            // The first fix is stored without being asked for, and nothing is sent to the page.
            assertTrue(web(map).getLastLoadedUrl().endsWith("/map.html"));

            // Asked for: a fix at least 1 m better replaces the stored one.
            bridge(map, "refreshCurrentLocation");
            // 48.5 m against the stored 50 m is 1.5 m better, at least the 1 m needed, so the new
            // fix replaces the old one.
            simulate(11.5, 48.5f);
            assertEquals(page.getSimpleName(), MARKER + "true)", web(map).getLastLoadedUrl());
            assertEquals(11.5, (Double) bridge(map, "getLatitude"), 0);
            // Each request is answered once, then updates stop.
            assertTrue(locations.getLocationUpdateListeners().isEmpty());

            // Asked for on the bridge thread: the request is posted to the main thread.
            fromPage(map, "refreshCurrentLocation");
            // Right after the bridge call nothing is registered yet; the request waits on the main
            // looper until the idle below.
            assertTrue(locations.getLocationUpdateListeners().isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            // Accuracy 0 means no accuracy, which replaces the stored fix whatever its accuracy.
            simulate(12.5, 0f);
            assertEquals(page.getSimpleName(), 12.5, (Double) bridge(map, "getLatitude"), 0);
        }
    }

    @Test
    public void askedForFixKeepsTheStoredOneUnlessItIsAMetreBetter() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        for (Class<?> page : PAGES) {
            Activity map = open(page);
            pageFinished(map);
            simulate(20.0, 20f);
            bridge(map, "refreshCurrentLocation");
            // 19.5 m against 20 m is only 0.5 m better, so the stored 20.0 fix is kept and the
            // page is told false.
            simulate(21.0, 19.5f);
            assertEquals(page.getSimpleName(), MARKER + "false)", web(map).getLastLoadedUrl());
            assertEquals(20.0, (Double) bridge(map, "getLatitude"), 0);

            // A fix without accuracy always replaces it.
            bridge(map, "refreshCurrentLocation");
            simulate(22.0, 0f);
            assertEquals(MARKER + "true)", web(map).getLastLoadedUrl());
            assertEquals(22.0, (Double) bridge(map, "getLatitude"), 0);

            // Paused: updates stop and the WebView pauses.
            bridge(map, "refreshCurrentLocation");
            // An open request leaves a listener registered until a fix arrives or the page pauses.
            assertFalse(locations.getLocationUpdateListeners().isEmpty());
            controller.pause();
            assertTrue(locations.getLocationUpdateListeners().isEmpty());
            assertTrue(web(map).wasOnPauseCalled());
        }
    }

    @Test
    public void refusedPermissionHidesMyLocation() throws Exception {
        for (Class<?> page : PAGES) {
            Activity map = open(page);
            pageFinished(map);
            ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
            // Without granted permissions the load asks for both location permissions with request
            // code 1.
            assertEquals(1, request.requestCode);
            assertEquals(2, request.requestedPermissions.length);

            map.onRequestPermissionsResult(1, PERMISSIONS,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page.getSimpleName(), HIDE, web(map).getLastLoadedUrl());
            assertFalse((Boolean) bridge(map, "isLocationAvailable"));

            // An interrupted request (empty result) counts as refused; a full grant starts updates.
            webView(map).loadUrl("about:blank");
            map.onRequestPermissionsResult(1, new String[0], new int[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HIDE, web(map).getLastLoadedUrl());
            map.onRequestPermissionsResult(1, PERMISSIONS,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertFalse(locations.getLocationUpdateListeners().isEmpty());
            // Pausing removes the listener that the full grant started, so it does not carry into
            // the next page.
            controller.pause();
        }
    }

    @Test
    public void rationaleDialogRequestsOrRefuses() throws Exception {
        // The rationale flag is set for the coarse permission only, yet it is enough for the page
        // to show its dialog before requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        for (Class<?> page : PAGES) {
            Activity map = open(page);
            // After a load: OK requests the permissions.
            pageFinished(map);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // While the dialog is open no permission has been requested yet.
            assertNull(shadowOf(map).getLastRequestedPermission());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page.getSimpleName(), 1, shadowOf(map).getLastRequestedPermission().requestCode);

            // Asked for by the page: Cancel hides my location, and so does dismissing the dialog.
            bridge(map, "refreshCurrentLocation");
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HIDE, web(map).getLastLoadedUrl());
            // Blank page again so the dismissal's own hideMyLocation can be seen.
            webView(map).loadUrl("about:blank");
            bridge(map, "refreshCurrentLocation");
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HIDE, web(map).getLastLoadedUrl());
        }
    }

    @Test
    public void navigationHandsTheLocationToANavigationApp() throws Exception {
        // The URI carries latitude and longitude as q=lat,lng, the same pair passed to the bridge
        // calls below.
        Intent navigation = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=51.5,-0.25"));
        for (Class<?> page : PAGES) {
            Activity map = open(page);
            // With nothing registered to resolve the intent, the bridge reports no navigation app.
            assertFalse((Boolean) bridge(map, "isNavigationAppAvailable", 51.5, -0.25));
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "nav.app";
            info.activityInfo.name = "nav.app.Navigate";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, info);
            assertTrue((Boolean) bridge(map, "isNavigationAppAvailable", 51.5, -0.25));
            // The resolver is removed again before navigateToLocation; the activity start is still
            // recorded, so the check reads only the intent the page built.
            shadowOf(app.getPackageManager()).removeResolveInfosForIntent(navigation, "nav.app");

            bridge(map, "navigateToLocation", 51.5, -0.25);
            Intent started = shadowOf(map).getNextStartedActivity();
            assertEquals(page.getSimpleName(), navigation.getData(), started.getData());
            assertEquals(Intent.ACTION_VIEW, started.getAction());
        }
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloads() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        for (Class<?> page : PAGES) {
            Activity map = open(page);
            MenuItem refresh = ((Toolbar) map.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            pageStarted(map);
            // While a load is in progress the refresh item shows its expanded action view as
            // progress; the finished load collapses it.
            assertTrue(page.getSimpleName(), refresh.isActionViewExpanded());
            pageFinished(map);
            assertFalse(refresh.isActionViewExpanded());

            assertTrue(map.onOptionsItemSelected(refresh));
            // Choosing refresh returns true and reloads the WebView exactly once.
            assertEquals(1, web(map).getReloadInvocations());
            // Pausing stops the location updates this page started once permission was granted.
            controller.pause();
        }
    }
}
