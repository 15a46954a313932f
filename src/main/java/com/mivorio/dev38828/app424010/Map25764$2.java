package com.mivorio.dev38828.app424010;

import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the refresh indicator while a page loads and, after each finished load, restarts the
 * location flow with a coarse first fix.
 */
final class Map25764$2 extends WebViewClient {
    final Map25764 mapActivity;

    Map25764$2(Map25764 map25764) {
        mapActivity = map25764;
    }

    @Override
    public final void onPageFinished(WebView webview, String url) {
            // Every finished load, reloads included, returns to first-fix mode, so the next fix is
            // stored quietly and stops updates.
            mapActivity.firstFix = true;
            mapActivity.pageLoading = false;
            // Same steps as refreshCurrentLocation: start updates if both permissions are granted
            // (0 is PERMISSION_GRANTED), show the rationale dialog if asked for, otherwise request
            // them.
            if(mapActivity.locationEnabled)
                if(ContextCompat.checkSelfPermission(mapActivity, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(mapActivity, "android.permission.ACCESS_COARSE_LOCATION") == 0)
                {
                    mapActivity.startLocationUpdates();
                } else
                if(ActivityCompat.shouldShowRequestPermissionRationale(mapActivity, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(mapActivity, "android.permission.ACCESS_COARSE_LOCATION"))
                {
                    String message = mapActivity.getString(R.string.location_permission_request);
                    android.content.DialogInterface.OnClickListener onclicklistener = new Map25764$3(mapActivity);
                    Map25764$4 cancelListener = new Map25764$4(mapActivity);
                    android.support.v7.app.c.a builder = new android.support.v7.app.c.a(mapActivity);
                    builder.b(message).a(onclicklistener).b(onclicklistener).a(cancelListener).a().show();
                } else
                {
                    ActivityCompat.requestPermissions(mapActivity, Map25764.locationPermissions, 1);
                }
            if(mapActivity.refreshMenuItem != null)
                android.support.v4.view.g.a(mapActivity.refreshMenuItem);
    }

    @Override
    public final void onPageStarted(WebView webview, String url, Bitmap bitmap) {
            mapActivity.pageLoading = true;
            mapActivity.updateRefreshItem();
    }
}
