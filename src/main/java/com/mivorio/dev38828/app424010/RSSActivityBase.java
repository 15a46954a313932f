/*
 * Shows the items of one feed as a list and keeps that feed fresh. On create and on each resume,
 * it inserts a channel row for the subclass's feed URL and reads back the row at the returned URI.
 * From the stored last-update time it then decides whether to start RssService, and it opens
 * loader 1 for the channel's items. Two broadcast receivers compare broadcast URLs with feedUrl to
 * track a running refresh, toggling the refresh menu item; the response receiver also stamps the
 * channel's last_update when the service reports the feed processed. A non-null responseReceiver
 * marks a refresh in flight and blocks new ones until it is cleared, and onPause tears all of this
 * down and stops the service.
 */
package com.mivorio.dev38828.app424010;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        RssItemAdapter.OnItemClickListener, RssItemAdapter.OnItemShareListener {

    /**
     * This activity's own feed URL. Both receivers compare broadcast URLs against it.
     */
    private String feedUrl;
    /**
     * Index used to get the title passed to detail screens; -1 means not yet resolved, so onCreate
     * resolves it only once.
     */
    int activityIndex = -1;
    /**
     * Set from the channel URI in refreshFeed and stays -1 until a channel row has been read back;
     * the item loader and both last_update writes filter on it.
     */
    private long channelId = -1;

    /**
     * Non-null exactly while registered, so the null checks make registering and unregistering
     * safe to repeat.
     */
    private RSSStartReceiver startReceiver;
    /**
     * Non-null while a refresh is in flight; refreshFeed does nothing until
     * unregisterResponseReceiver clears it.
     */
    private RSSResponseReceiver responseReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can show the
     * refreshing state late.
     */
    private boolean refreshPending;


    /**
     * Called from both onCreate and onResume; after onCreate has registered, the null check turns
     * the onResume call into a no-op.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.mivorio.dev38828.app424010.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    public enum ItemClickAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }

    /**
     * Chooses what onItemClick does with a tapped row.
     */
    protected abstract ItemClickAction getItemClickAction();

    /**
     * Negative positions are ignored. Both in-app actions start the subclass's detail activity
     * with the same extras and differ only in OPEN_LINK_IN_APP. The browser action hands the row's
     * link to IntentHelper and shows a toast if no app can open it, leaving intent null so no
     * detail screen starts.
     */
    @Override
    public final void onItemClick(final Cursor cursor, final int position) {
        if (position >= 0) {
            final int urlColumn = cursor.getColumnIndexOrThrow("link");
            final String url = cursor.getString(urlColumn);
            Intent intent = null;
            switch (getItemClickAction()) {
                case SHOW_RSS_CONTENT:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                case OPEN_LINK_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                case OPEN_LINK_IN_BROWSER:
                    try {
                        IntentHelper.openUrl(this, url);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
            // These are the extras RSSContentActivity.onCreate reads; POSITION and CHANNELID let
            // it reload the same channel's items and page to the tapped row.
            if (intent != null) {
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ThemeResolver.getTitle(this, activityIndex));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss63039);
                try {
                    ActivityLauncher.launch(this, intent);
                } catch (ActivityNotFoundException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Starts a background refresh of this activity's feed when one is due; nothing happens while a
     * refresh is running or when the feed URL is null or empty. With forceRefresh the age check
     * and prepareFeedUpdate are skipped. Otherwise the feed refreshes only when last_update is
     * null, empty, unparseable, or more than five minutes old.
     */
    public final void refreshFeed(final boolean forceRefresh) {
        boolean needsUpdate = false;
        if (responseReceiver == null) {
            if (feedUrl != null && !feedUrl.equals("")) {
                final ContentResolver cr = getContentResolver();
                final ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);
                // The returned URI identifies the channel row; its id becomes channelId, which the
                // item loader and the last_update writes use.
                final Uri newUri = cr.insert(FeedProvider.ChannelsTable.CONTENT_URI, values);
                final String now = DateParser.now();
                final Cursor channelCursor = cr.query(newUri, null, null, null, null);
                // If the row cannot be read back, needsUpdate stays false, channelId keeps its old
                // value and no service starts.
                if (channelCursor != null && channelCursor.moveToFirst()) {
                    channelId = ContentUris.parseId(newUri);
                    if (!forceRefresh) {
                        final int lastUpdateColumn = channelCursor
                                .getColumnIndexOrThrow("last_update");
                        final String date = channelCursor.getString(lastUpdateColumn);
                        if (date != null && !date.equals("")) {
                            final Date lastUpdate = DateParser.parse(date);
                            if (lastUpdate != null) {
                                // only refresh when the last update is more than five minutes old
                                final Calendar cal = Calendar.getInstance();
                                cal.setTime(lastUpdate);
                                cal.add(Calendar.MINUTE, 5);
                                final Date newDate = cal.getTime();
                                final Date dateNow = DateParser.parse(now);
                                // The -1 default treats the feed as stale when either date fails
                                // to parse. Example: a last update at 10:00 gives 10:05; at 10:03
                                // compare is positive and the refresh is skipped, while at 10:06
                                // it is negative and the refresh runs.
                                int compare = -1;
                                if (newDate != null && dateNow != null) {
                                    compare = newDate.compareTo(dateNow);
                                }
                                if (compare >= 0) {
                                    needsUpdate = false; // skip this feed
                                } else {
                                    needsUpdate = true;
                                }
                            } else {
                                needsUpdate = true;
                            }
                        } else {
                            needsUpdate = true;
                        }
                    } else {
                        needsUpdate = true;
                    }
                    channelCursor.close();
                }
                if (needsUpdate) {
                    if (!forceRefresh) {
                        prepareFeedUpdate();
                    }
                    // The response receiver is registered before the service starts, so the
                    // FEED_PROCESSED broadcast for this URL can be received; its presence blocks
                    // further refreshFeed calls until that broadcast arrives.
                    final IntentFilter updateFilter = new IntentFilter("com.mivorio.dev38828.app424010.intent.action.FEED_PROCESSED");
                    updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    responseReceiver = new RSSResponseReceiver();
                    registerReceiver(responseReceiver, updateFilter);

                    // Blanking last_update means that if this refresh never completes, the next
                    // non-forced call sees an empty date and refreshes again; the response
                    // receiver writes the real time on success.
                    final ContentValues blankValues = new ContentValues();
                    blankValues.put("last_update", "");
                    cr.update(FeedProvider.ChannelsTable.CONTENT_URI, blankValues,
                                          "_id=?",
                                          new String[]{channelId + ""});
                    final Intent rssService = new Intent(this, RssService.class);
                    rssService.putExtra("URL", feedUrl);
                    rssService.putExtra("CHANNEL_ID", channelId);
                    rssService.putExtra("MEDIA_SUPPORT", isMediaSupported());
                    rssService.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                    startService(rssService);
                } else {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    protected abstract String getFeedUrl();

    /**
     * Negative positions are ignored. The share text is the title and link joined by ": ", or the
     * link alone when the title is null or empty, offered through a chooser.
     */
    @Override
    public final void onItemShare(final Cursor cursor, final int position) {
        if (position >= 0) {
            final Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            final int urlColumn = cursor.getColumnIndexOrThrow("link");
            final String url = cursor.getString(urlColumn);
            i.putExtra(Intent.EXTRA_TEXT, (title == null || title.equals("") ? "" : title + ": ") + url);
            startActivity(Intent.createChooser(i, getString(R.string.share_using)));
        }
    }

    protected abstract boolean isMediaSupported();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    /**
     * Hook run by enableRefreshItem each time the refreshing state ends.
     */
    protected abstract void stopRefreshing();

    /**
     * Hook run before a non-forced refresh starts its service; forced refreshes skip it.
     */
    protected abstract void prepareFeedUpdate();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getActivityType();
    }

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Clearing the field is what lets refreshFeed start another refresh.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Shows the refreshing state by expanding the refresh item's action view. Before the menu
     * exists, it only records refreshPending so that onCreateOptionsMenu can apply the state
     * later.
     */
    protected final void disableRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // menu not created yet, disable once it is
            refreshPending = true;
        }
    }

    /**
     * Ends the refreshing state: collapses the item if present, calls the stopRefreshing hook and
     * drops any pending request.
     */
    protected final void enableRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        stopRefreshing();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * refreshFeed runs before initLoader so that channelId is already set when onCreateLoader
     * builds its selection; the loader is started only for a non-empty feed URL.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolveActivityIndex(this);
        }
        registerStartReceiver();
        refreshFeed(false);
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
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

        String selection = "channel_id = ?";
        final String[] selectionArgs = { Long.toString(channelId) };
        return new CursorLoader(this, FeedProvider.ItemsTable.CONTENT_URI, projection,
                selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Applies the refreshing state now if a refresh started before the menu existed.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            disableRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader,
                               final Cursor cursor) {
        // Only loader 1 feeds the list; other ids are ignored.
        if (cursorLoader.getId() != 1) {
            return;
        }
        swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
        // Drops the cursor the loader is about to close, so the list stops using it.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // A forced refresh bypasses the five-minute check but still does nothing while a
                // refresh is already running.
                refreshFeed(true);
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(menuItem);
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases everything a refresh holds: both receivers, the menu item's refreshing state
        // and the service itself. onResume re-registers the start receiver and checks again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        enableRefreshItem();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        // Runs the non-forced check on every return to the foreground, since onPause cancelled any
        // refresh in progress.
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows the refreshing state when the service announces it is starting this activity's feed;
     * broadcasts for other URLs are ignored.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                disableRefreshItem();
            }
        }
    }

    /**
     * For this feed's URL, a true STARTING extra keeps the refreshing state. Otherwise the state
     * is cleared, the receiver unregisters itself, and the channel's last_update is set to now,
     * which starts the next five-minute window.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean isStarting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev38828.app424010.intent.action.FEED_STARTING")) {
                disableRefreshItem();
            } else if (url != null && url.equals(feedUrl)) {
                if (isStarting) {
                    disableRefreshItem();
                } else {
                    enableRefreshItem();
                    unregisterResponseReceiver();
                    final String now = DateParser.now();
                    final ContentResolver cr = getContentResolver();
                    final ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    cr.update(FeedProvider.ChannelsTable.CONTENT_URI, values,
                                          "_id=?",
                                          new String[]{channelId + ""});
                }
            }
        }
    }

}
