/*
 * Scheme tests and conversions on android.net.Uri. Each test compares a constant against the
 * scheme, so a Uri with no scheme fails every test.
 */
package com.mivorio.dev38828.app424010;

import android.net.Uri;

/**
 * Tests and display texts for the links the WebView pages route.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * True for the app's own links, scheme "mivorio" (opened by IntentHelper.openUri).
     */
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * The tel: Uri to dial for a tel: link.
     */
    public static Uri toDialUri(Uri uri) {
        // For example, "tel:123" keeps "123" as the decoded scheme-specific part and is rebuilt as
        // a tel Uri with no fragment.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /**
     * True for local content (file, about, data, javascript) that the WebView loads itself.
     */
    public static boolean canLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
    }

    public static String getDisplayName(Uri uri) {
        // Returns the whole Uri, scheme included, without decoding it.
        return uri.toString();
    }

    /**
     * Decodes %-escapes so that a link reads plainly in a message.
     */
    public static String formatForDisplay(String text) {
        return Uri.decode(text);
    }
}
