package com.mivorio.dev38828.app424010;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Rationale dialog buttons: -2 is BUTTON_NEGATIVE and hides the marker; -1 is BUTTON_POSITIVE and
 * requests both permissions with code 1.
 */
final class Map25764$3
    implements android.content.DialogInterface.OnClickListener {
    final Map25764 mapActivity;

    Map25764$3(Map25764 map25764) {
        mapActivity = map25764;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
            switch(i) {
            case -2:
                mapActivity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        mapActivity.webView.loadUrl("javascript:hideMyLocation()");
                    }

                });
                return;
            case -1:
                ActivityCompat.requestPermissions(mapActivity, Map25764.locationPermissions, 1);
                break;
        }
    }
}
