/*
 * Base activity. onCreate applies an optional theme from the intent, notifies Analytics and
 * AdManager, and asks the subclass for its layout. It then installs R.id.toolbar as the action
 * bar, with Up enabled for detail pages or pages with a reachable parent. Every lifecycle callback
 * and Back are forwarded to AdManager, and start and stop to Analytics; Up either finishes the
 * page or returns to HomeActivity.
 */
package com.mivorio.dev38828.app424010;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: installs the layout and the toolbar, handles Up, and forwards the
 * lifecycle to AdManager and Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Whether Up from a page leads to its parent (the home screen) in the given navigation style.
     */
    public static class ReachabilityChecker {
        public boolean isReachable(Activity activity, String style) {
            // Returns true for every activity and style; MivorioActivity itself does not consult
            // it.
            return true;
        }
    }

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 0, the default when the extra is absent, leaves the manifest theme in place.
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            // Must run before super.onCreate, because the theme has to be set before any view is
            // inflated.
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        AdManager.onActivityCreated(this);
        // Runs before the toolbar lookup, which needs the layout in place. A layout without
        // R.id.toolbar just gets no action bar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        // Sets both the activity title, which getActivityTitleForAnalytics reads, and the action
        // bar title.
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Runs when delayed ad loading ends; pages show their banners again.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Toolbar colour and its text colour, -1 for none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * The page has inflated its own menu already.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShared) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP reuses a HomeActivity already in the task and removes the activities
                // above it. finish() ends this page in either case.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and Up on a page that is neither a detail page nor one with a reachable
        // parent, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.onActivityStarted(this);
        // The screen label is the class's simple name plus the title, e.g. NewsPage (Latest).
        Analytics.onStart(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        // AdManager hears of pause, stop and destroy before super, and of start and resume after
        // it.
        AdManager.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        AdManager.onActivityStopped(this);
        Analytics.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AdManager.onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // AdManager is told before super, which by default finishes the activity.
        AdManager.onBackPressed(this);
        super.onBackPressed();
    }
}
