/*
 * Two static Uri helpers: one returns its argument as it is, the other lower-cases only the
 * scheme.
 */
package com.mivorio.dev38828.app424010;

import android.net.Uri;

/**
 * Prepares link Uris for the intents the WebView pages start.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The Uri to use as intent data; code is an opaque tag of the caller, the Uri comes back unchanged.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /**
     * The form of a link to hand to another app: its scheme normalised to lower case, as intent
     * filters match it.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
