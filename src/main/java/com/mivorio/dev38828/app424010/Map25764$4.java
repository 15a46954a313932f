package com.mivorio.dev38828.app424010;

import android.content.DialogInterface;

/**
 * Dismissing the rationale dialog without a button hides the location marker, the same as the
 * negative button.
 */
final class Map25764$4
    implements android.content.DialogInterface.OnCancelListener {
    final Map25764 mapActivity;

    Map25764$4(Map25764 map25764) {
        mapActivity = map25764;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
            mapActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        mapActivity.webView.loadUrl("javascript:hideMyLocation()");
                    }

            });
    }
}
