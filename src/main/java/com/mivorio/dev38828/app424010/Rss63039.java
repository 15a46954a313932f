/*
 * A feed list screen built on RSSActivityBase. Its hooks supply this feed's url and title from
 * resources, a plain list of RssItemAdapter rows and media support turned off. Taps show an item's
 * content, and RSSClassicContentActivity is the detail class. setContentView runs during the base
 * onCreate and finds the swipe view before the first refresh. onCreate then wires a swipe to
 * refreshFeed, and the spinner is started and stopped through the two refresh hooks.
 */
package com.mivorio.dev38828.app424010;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss63039 extends RSSActivityBase {

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker =
            new MivorioActivity.ReachabilityChecker();

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected ItemClickAction getItemClickAction() {
        return ItemClickAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.Rss63039_rss_feed_url);
    }

    @Override
    protected boolean isMediaSupported() {
        return false;
    }

    @Override
    protected String getActivityType() {
        return "RSS";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Rss63039_activity_title);
    }

    @Override
    protected void stopRefreshing() {
        // The null checks cover a layout without swipe_container and any call made before
        // setContentView.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void prepareFeedUpdate() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected Intent getUpIntent() {
        // CLEAR_TOP with SINGLE_TOP returns to an existing instance of this screen and removes the
        // screens above it, instead of stacking a new one.
        return new Intent(this, Rss63039.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The activity serves as both the click listener and the share listener.
        return new RssItemAdapter(this, this);
    }

    @Override
    protected int getLayoutStyle() {
        // a plain list
        return 1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss63039_activity_title);
        if (swipeRefreshLayout != null) {
            // Wired after super.onCreate, which has already found the swipe view through
            // setContentView.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before super, which looks up the refresh item.
        getMenuInflater().inflate(R.menu.rss_content_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss63039_main);
        // Found here so that the first automatic refresh, during onCreate, shows the spinner.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    }
}
