/*
 * Sets each list preference's summary on a screen to the label of its chosen entry.
 */
package com.mivorio.dev38828.app424010;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Common set-up of the app's preference screens.
 */
public final class PreferencesHelper {

    private PreferencesHelper() {
    }

    /**
     * Shows each list preference's chosen entry as its summary.
     */
    public static void setUp(PreferenceFragmentCompat fragment) {
        // A fragment with no screen yet gives null, and the loop then does nothing.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Only the screen's direct children are visited, so list preferences inside a category
        // keep their own summaries.
        for (int i = 0; screen != null && i < screen.getPreferenceCount(); i++) {
            Preference pref = screen.getPreference(i);
            if (pref instanceof ListPreference) {
                // Set once here; this code does not update the summary when the value changes
                // later.
                pref.setSummary(((ListPreference) pref).getEntry());
            }
        }
    }
}
