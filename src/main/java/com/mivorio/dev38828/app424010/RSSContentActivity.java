/*
 * Base for the detail screen that pages through one channel's feed items. onCreate reads the
 * extras set by the list screen, builds the pager and adapter through subclass hooks, and starts
 * loader 1. Each load hands the cursor to the adapter and jumps to the requested position. The
 * options menu comes from the subclass plus a share item added here, and up navigation uses the
 * UP_INTENT passed in when there is one.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener {

    private Intent upIntent;
    /**
     * Shown in the toolbar and reported to analytics; onCreate replaces a null value with an empty
     * string.
     */
    String activityTitle        = "";
    boolean openLinkInApp       = false;

    private boolean suppressAdMob;
    private boolean suppressAds;

    int selectedPosition        = -1;
    /**
     * channelId and position keep 0 and -1 when the intent has no extras; when extras exist but
     * the keys are missing, they become -1 and 0 instead.
     */
    private long channelId      = 0;
    private int position        = -1;
    /**
     * When set, the item query is also limited by the date stored for this channel in shared
     * preferences.
     */
    private boolean onlyShowFeedItems = false;

    protected ViewPager pager;
    protected RssFragmentPagerAdapter pagerAdapter;

    /**
     * Returns the first non-empty value among content, description and summary, or an empty string
     * when all three are null or empty.
     */
    protected static String getContentText(Cursor cursor) {
        String text = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (text == null || text.equals("")) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (text == null || text.equals("")) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (text == null) {
                text = "";
            }
        }
        return text;
    }

    @Override
    public final void onPageSelected(int position) {

    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    protected abstract ViewPager createPager();

    protected abstract RssFragmentPagerAdapter createPagerAdapter();

    protected abstract int getOptionsMenuResId();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            position = bundle.getInt("POSITION", 0);
            channelId = bundle.getLong("CHANNELID", -1);
            activityTitle = bundle.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = bundle.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = bundle.getBoolean("SUPPRESS_ADS", false);
            upIntent = bundle.getParcelable("UP_INTENT");
            onlyShowFeedItems = bundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }
        if (activityTitle == null) {
            activityTitle = "";
        }
        setToolbarTitle(activityTitle);
        // The pager and adapter are created before initLoader, since onLoadFinished hands the
        // cursor to the adapter and moves the pager.
        pager = createPager();
        // Keeps two pages on each side of the current one alive, so neighbouring pages are ready
        // when swiping.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        getSupportLoaderManager().initLoader(1, null, this);
        if (!suppressAds) {
            AdManager.showBannerAdWithDirection(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                    ViewUtils.ScrollDirection.NONE, suppressAdMob);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        String[] selectionArgs;
        String selection;
        final String channelStr = Long.toString(channelId);

        // Example: for channel 7 with a stored date D, the selection becomes channel_id = ? AND
        // last_update >= ? with arguments 7 and D; without a stored date, only the channel filter
        // applies.
        if (this.onlyShowFeedItems) {
            selection = "channel_id = ?";
            selectionArgs = new String[] {channelStr};
            final SharedPreferences sp = getSharedPreferences("com.mivorio.dev38828.app424010.RssRefreshDates", Context.MODE_PRIVATE);
            String lastUpdate = null;
            if (sp != null) {
                lastUpdate = sp.getString(channelStr, null);
            }
            if (lastUpdate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[] {channelStr, lastUpdate};
            }
        } else {
            selection = "channel_id = ?";
            selectionArgs = new String[] { channelStr };
        }

        return new CursorLoader(this, FeedProvider.ItemsTable.CONTENT_URI, projection,
                selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(getOptionsMenuResId(), menu);
        // The share item is added after the subclass menu, so every menu variant gets it, shown as
        // an action with a share icon.
        final MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds) {
            AdManager.showBannerAdWithDirection(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                ViewUtils.ScrollDirection.NONE, suppressAdMob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader,
                               final Cursor cursor) {
        if (cursorLoader.getId() != 1) {
            return;
        }
        if (pagerAdapter != null) {
            pagerAdapter.setCursor(cursor);
        }
        if (pager != null) {
            // Runs on every load, so a reload returns the pager to the position passed in, without
            // animation.
            pager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case 1:
            default: {
                // Any loader id clears the adapter's cursor.
                pagerAdapter.setCursor(null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Prefers the explicit UP_INTENT from the list screen and otherwise falls back to
                // the default handling.
                if (upIntent != null) {
                    ActivityLauncher.launch(this, upIntent);
                    result = true;
                    break;
                }
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.share: {
                // Shares the item on screen as plain text, sent directly without a chooser.
                // Nothing is sent when no cursor is loaded or it is empty, but the item still
                // counts as handled.
                int currentItem = pager.getCurrentItem();
                Intent i = null;
                Cursor cursor = pagerAdapter.getCursor();
                if (currentItem >= 0 && cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToPosition(currentItem);
                        final int titleColumn = cursor.getColumnIndexOrThrow("title");
                        String title = cursor.getString(titleColumn);
                        final int urlColumn = cursor.getColumnIndexOrThrow("link");
                        String url = cursor.getString(urlColumn);
                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        // Example: title "News" and link L give "News: L"; an empty or missing title
                        // gives just L.
                        i.putExtra(Intent.EXTRA_TEXT, (title == null || title.equals("") ? "" : title + ": ") + url);
                    }
                }
                if (i != null) {
                    startActivity(i);
                }
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
