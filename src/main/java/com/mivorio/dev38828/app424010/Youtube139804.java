/*
 * Activity that lists a YouTube feed, adding configuration and swipe gestures to
 * YouTubeActivityBase. The feed URL and title come from string resources. Items are bound by a
 * 16:9 AspectRatioAdapter, and the layout getters fix columns, span counts and span sizes. In
 * onCreate, the top pull gesture calls refreshFeed and the bottom swipe gesture calls
 * fetchFeed(true, true). prepareFeedLoad turns the top spinner on, and resetLoadingUi turns both
 * spinners off.
 */
package com.mivorio.dev38828.app424010;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube139804 extends com.mivorio.dev38828.app424010.YouTubeActivityBase {

    //region Services
    private static DefaultItemBindingUtils itemBindingUtils;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker =
            new MivorioActivity.ReachabilityChecker();
    //endregion

    //region Views
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Both layouts stay null when the inflated layout lacks their ids, and every use checks for
     * that.
     */
    private BottomSwipeRefreshLayout bottomSwipeRefreshLayout;
    //endregion

@Override
protected final String getFeedUrl() {
    return getString(R.string.Youtube139804_youtube_feed_url);
}

@Override
protected final void resetLoadingUi() {
    // Stop refreshing for both top and bottom swipe down layouts
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // The bottom spinner is reset only while the layout's refreshing flag is set and a list exists to
        // scroll.
        if ((bottomSwipeRefreshLayout != null) && bottomSwipeRefreshLayout.refreshing &&
                (recyclerView != null)) {
            // The 350 ms delay runs before the bottom spinner is turned off.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    bottomSwipeRefreshLayout.setRefreshing(false);
                    // After the spinner is hidden the list scrolls down by 64 dp, converted to
                    // pixels for this screen.
                    recyclerView.smoothScrollBy(0, DensityUtils.dpToPx(Youtube139804.this, 64.0F));
                }
            }, 350);
        }
}

@Override
protected final void prepareFeedLoad() {
    if (swipeRefreshLayout != null) {
        // Only the top spinner is shown here; the bottom one is shown by its own swipe gesture.
        swipeRefreshLayout.setRefreshing(true);
    }
}

@Override
protected RecyclerView.Adapter createAdapter() {
    // Every activity builds a new adapter with the fixed ratio string "16:9".
    return new AspectRatioAdapter(this, "16:9");
}

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Youtube139804_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "YouTube";
}

@Override
protected float getDecorationSize() {
    return 4.0f;
}

@Override
protected int getDecorationType() {
    return 1;
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
public ItemBindingUtils getItemBindingUtils() {
    // Created lazily on first call and stored statically, so later instances reuse the same
    // object.
    if (itemBindingUtils == null) {
        itemBindingUtils = new DefaultItemBindingUtils();
    }
    return itemBindingUtils;
}

@Override
protected int getLayoutColumns() {
    // Landscape allows up to 5 spans and portrait up to 4, with a minimum span size of 180.
    return 4;
}

@Override
protected boolean getLayoutMatchNaturalSpanSize() {
    return true;
}

@Override
protected float getLayoutMaxSpanSize() {
    return 0;
}

@Override
protected int getLayoutMaxSpansLandscape() {
    return 5;
}

@Override
protected int getLayoutMaxSpansPortrait() {
    return 4;
}

@Override
protected float getLayoutMinSpanSize() {
    return 180;
}

@Override
protected int getLayoutMinSpans() {
    return 4;
}

@Override
protected int getLayoutStyle() {
    return 0;
}

@Override
public String[] getParentClassNamesArray() {
    // The parent class names come from the array resource activity_000_classes, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isParentReachable() {
    // The string "material" is passed through unchanged to the shared checker.
    return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
public void onCreate(Bundle savedInstanceState) {
    // The base onCreate runs first; the view lookups below depend on the content layout it sets
    // up.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Youtube139804_activity_title);

    // Pull down listener for the swipe-down layout
    this.swipeRefreshLayout =
            ((SwipeRefreshLayout)findViewById(R.id.swipe_container));
    if (this.swipeRefreshLayout != null) {
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Pulling down on the top layout reloads the feed through the base class.
                refreshFeed();
            }
        });
    }

    // Swipe up listener for the bottom swipe-down layout
    this.bottomSwipeRefreshLayout =
            ((BottomSwipeRefreshLayout)findViewById(R.id.bottom_swipe_container));
    if (this.bottomSwipeRefreshLayout != null) {
        this.bottomSwipeRefreshLayout.setOnBottomRefreshListener(new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
            @Override
            public final void onBottomRefresh() {
                fetchFeed(true, true);
            }
        });
    }
    }

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
    // The menu is inflated first, then super's return value decides whether it is shown.
    return super.onCreateOptionsMenu(menu);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

}

@Override
protected void onResume() {
    super.onResume();

    }

@Override
public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

}

@Override
protected void setContentView() {
    // Supplies youtube_main, which must hold the swipe_container and bottom_swipe_container ids
    // that onCreate looks up.
    setContentView(R.layout.youtube_main);
}
}
