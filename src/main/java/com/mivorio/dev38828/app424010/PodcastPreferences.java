/*
 * Hosts the podcast settings screen: onCreate puts a PodcastPreferencesFragment into the content
 * container and sets up the toolbar as an action bar with an up button that closes the activity,
 * while onStart and onStop report to Analytics and AdManager. The static getDefaultPlayMode reads
 * back the play mode that the fragment stores in the default shared preferences.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.onCreate(this);
        this.setContentView(R.layout.podcast_preferences_layout);
        // Using replace instead of add means a fragment already in the container, such as one
        // restored after recreation, is swapped out rather than stacked under a second copy.
        this.getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // If the layout has no toolbar, the support action bar set up by the theme is used, if
        // there is one.
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the screen, but the item still goes to super, whose result
        // is returned.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static PlayerMode getDefaultPlayMode(Context ctx) {

        PlayerMode mode = PlayerMode.STREAM;
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(ctx);

        if (prefs != null) {
            // The value must be a PlayerMode constant name: a missing key gives STREAM, and a
            // stored "STREAM" gives PlayerMode.STREAM, but any other string makes valueOf throw
            // IllegalArgumentException.
            mode = PlayerMode.valueOf(prefs.getString(
                    PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE,
                    PlayerMode.STREAM.name()));
        }
        return mode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onStart(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
        Analytics.onStop(this);
    }
}
