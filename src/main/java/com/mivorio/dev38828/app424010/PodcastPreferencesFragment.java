/*
 * Builds the podcast preference screen from an XML resource and keeps each list preference's
 * summary showing its chosen entry label. The change listener is registered in onResume and
 * removed in onPause, so summaries are updated only while the fragment is resumed.
 */
package com.mivorio.dev38828.app424010;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Key shared by the list preference in the XML and by PodcastPreferences.getDefaultPlayMode.
     */
    static final String PREF_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.addPreferencesFromResource(R.xml.podcast_prefs);
        PreferencesHelper.setUp(this);
        this.playModePreference = (ListPreference) this.getPreferenceScreen()
                .findPreference(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored value must match one of the list's entries, because getEntry() is
        // dereferenced here to set the first summary.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Keys with no preference on this screen give null, and null fails the instanceof test, so
        // they are skipped.
        Preference pref = this.findPreference(key);
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference) pref).getEntry());
        }
    }
}
