/*
 * Builds the RecyclerView's layout manager from the width and orientation of the current
 * configuration, adds even spacing when asked, and installs the subclass's adapter. All of this
 * happens in onCreate, after MivorioActivity has set the layout. Subclasses tune the grid by
 * overriding the getLayout and getDecoration hooks; the defaults give a one-column grid with no
 * spacing.
 */
package com.mivorio.dev38828.app424010;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A page showing a list in R.id.recycler: a grid laid out from the getLayout* hooks (layout style
 * 0; any other style is a plain list), spaced by the getDecoration* hooks, with the adapter from
 * createAdapter(). swapCursor hands a cursor to that adapter.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity
{
    /**
     * Created on first use and shared by every instance of every subclass.
     */
    private static ItemBindingUtils defaultItemBindingUtils;

    protected RecyclerView recyclerView;
    /**
     * Stays null when the layout has no R.id.recycler, which makes swapCursor a no-op.
     */
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * Space around each item in dp, used when the decoration type is not 0.
     */
    protected float getDecorationSize()
    {
        return 0;
    }

    /**
     * 0 for none, else items are spaced by the decoration size.
     */
    protected int getDecorationType()
    {
        return 0;
    }

    public ItemBindingUtils getItemBindingUtils()
    {
        if (defaultItemBindingUtils == null)
        {
            defaultItemBindingUtils = new DefaultItemBindingUtils();
        }
        return defaultItemBindingUtils;
    }

    /**
     * The span count when no minimum span size is given.
     */
    protected int getLayoutColumns()
    {
        return 1;
    }

    /**
     * Whether an item spans as many spans as make it about the minimum span size wide.
     */
    protected boolean getLayoutMatchNaturalSpanSize()
    {
        return false;
    }

    /**
     * The widest span in dp, 0 for no limit.
     */
    protected float getLayoutMaxSpanSize()
    {
        return 0;
    }

    protected int getLayoutMaxSpansLandscape()
    {
        return 1;
    }

    protected int getLayoutMaxSpansPortrait()
    {
        return 1;
    }

    /**
     * The narrowest span in dp, 0 for none.
     */
    protected float getLayoutMinSpanSize()
    {
        return 0;
    }

    protected int getLayoutMinSpans()
    {
        return 1;
    }

    protected int getLayoutStyle()
    {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is already in place here, because super.onCreate called setContentView().
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null)
        {
            recyclerView.setLayoutManager(createLayoutManager());
            if (getDecorationType() != 0)
            {
                // Half the size goes on every side, so neighbours sit a full size apart and the
                // outer edge gets half: 8 dp gives 4 dp around each item.
                final int space = DensityUtils.dpToPx(this, getDecorationSize() / 2);
                recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
                {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
                    {
                        outRect.set(space, space, space, space);
                    }
                });
            }
            adapter = createAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    private RecyclerView.LayoutManager createLayoutManager()
    {
        if (getLayoutStyle() != 0)
        {
            return new LinearLayoutManager(this);
        }
        Configuration configuration = getResources().getConfiguration();
        float widthDp = configuration.screenWidthDp;
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spans = getLayoutColumns();
        if (getLayoutMinSpanSize() > 0)
        {
            // Fits as many minimum-width spans as the width allows: 360 dp at 120 dp gives 3.
            spans = (int) (widthDp / getLayoutMinSpanSize());
        }
        if (getLayoutMaxSpanSize() > 0)
        {
            // Adds spans until none is wider than the maximum: 800 dp at 300 dp gives ceil(2.67) =
            // 3.
            spans = Math.max(spans, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
        }
        // Capped by the orientation's maximum, then raised to the minimum span count, and never
        // below 1, even when screenWidthDp is 0. E.g. 3 spans with a portrait maximum of 2 gives
        // 2.
        final int spanCount = Math.max(1, Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans)));
        GridLayoutManager manager = new GridLayoutManager(this, spanCount);
        if (getLayoutMatchNaturalSpanSize() && getLayoutMinSpanSize() > 0)
        {
            // As many items a row as fit at the minimum span size, at least one.
            int perRow = Math.min(spanCount, Math.max(1, (int) (widthDp / getLayoutMinSpanSize())));
            // Integer division: 6 spans with 3 items a row gives each item 2 spans. 4 spans with 3
            // a row gives 1 span, so 4 items share a row.
            final int itemSpans = spanCount / perRow;
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
            {
                @Override
                public int getSpanSize(int position)
                {
                    return itemSpans;
                }
            });
        }
        return manager;
    }

    /**
     * Hands the cursor (null on reset) to the adapter.
     */
    protected void swapCursor(Cursor cursor)
    {
        // Any other adapter, or none, ignores the cursor.
        if (adapter instanceof CursorItemAdapter)
        {
            ((CursorItemAdapter) adapter).swapCursor(cursor);
        }
    }
}
