/*
 * Subclasses must call initialize before the configs are read, and they supply buildItem.
 * swapCursor resets the per-position store in the same step as the cursor, so a built item never
 * outlives the cursor that produced it. Views come from layoutConfig's layout, and when an aspect
 * ratio is given, the image's height is kept in step with its width.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView adapter over a Cursor. Each row is built into a ListItem by buildItem, kept per
 * position until the next cursor arrives, and shown by the activity's ItemBindingUtils. A new
 * cursor is compared with the old one through calculateDiff.
 */
public abstract class CursorItemAdapter extends RecyclerView.Adapter<ItemViewHolder>
{

    public static final class ImageConfig
    {
        public int mode;
    }

    public static final class ColorConfig
    {
        /**
         * 0 means none.
         */
        public int accentColor;
    }

    protected ItemLayout layoutConfig;
    /**
     * The aspect ratio of the item's image, "width:height".
     */
    protected String aspectRatio;
    protected ImageConfig imageConfig;
    protected ColorConfig colorConfig;
    private Cursor cursor;
    private ItemSparseArray items = new ItemSparseArray(0);

    public CursorItemAdapter(ItemLayout layoutConfig, String aspectRatio)
    {
        this.layoutConfig = layoutConfig;
        this.aspectRatio = aspectRatio;
    }

    /**
     * Sets up the image and colour settings; subclasses call it from their constructor.
     */
    protected void initialize()
    {
        imageConfig = new ImageConfig();
        colorConfig = new ColorConfig();
    }

    /**
     * The changes from the old rows to the new ones, null to redraw every row.
     */
    protected DiffUtil.DiffResult calculateDiff(Cursor oldCursor, Cursor newCursor, int oldIdColumn, int newIdColumn)
    {
        // The base version returns null, so swapCursor falls back to notifyDataSetChanged unless a
        // subclass computes a real diff.
        return null;
    }

    public abstract ListItem buildItem(Context context, Cursor cursor, int position);

    /**
     * The cursor moved to the row, null when the position is not a row.
     */
    public Cursor getItemCursor(int position)
    {
        // The cursor is shared, so a later call moves it again; read the row before asking for
        // another position.
        if (cursor == null || position < 0 || !cursor.moveToPosition(position))
        {
            return null;
        }
        return cursor;
    }

    /**
     * Shows the new cursor's rows. The old cursor is not closed: its loader owns it.
     */
    public void swapCursor(Cursor newCursor)
    {
        if (newCursor == cursor)
        {
            return;
        }
        Cursor oldCursor = cursor;
        DiffUtil.DiffResult diff = null;
        // A diff needs both cursors, an old one still open, and an _id column in each;
        // getColumnIndexOrThrow throws IllegalArgumentException if either lacks one.
        if (oldCursor != null && newCursor != null && !oldCursor.isClosed())
        {
            diff = calculateDiff(oldCursor, newCursor, oldCursor.getColumnIndexOrThrow("_id"), newCursor.getColumnIndexOrThrow("_id"));
        }
        // The new cursor and an empty item store are in place before any notification, because the
        // dispatch makes the RecyclerView read counts and rebind at once.
        cursor = newCursor;
        items = new ItemSparseArray(newCursor == null ? 0 : newCursor.getCount());
        if (diff != null)
        {
            diff.dispatchUpdatesTo(this);
        } else
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount()
    {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutConfig.layoutResId, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        // split must be above 0, so a missing colon or an empty width part skips the sizing.
        int split = aspectRatio == null ? -1 : aspectRatio.indexOf(':');
        if (holder.image != null && split > 0)
        {
            // Height over width, so "16:9" gives 9 / 16 = 0.5625. A non-numeric part throws
            // NumberFormatException here.
            final float ratio = Float.parseFloat(aspectRatio.substring(split + 1)) / Float.parseFloat(aspectRatio.substring(0, split));
            // The image keeps the aspect ratio: its height follows its width.
            holder.image.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    // At a width of 320 px and a ratio of 0.5625, the height becomes 180. Zero
                    // width is skipped, and an unchanged height keeps the listener from looping.
                    int height = Math.round((right - left) * ratio);
                    if (right > left && v.getLayoutParams().height != height)
                    {
                        v.getLayoutParams().height = height;
                        // The new height takes effect through a posted requestLayout, after the
                        // current layout pass ends rather than inside it.
                        v.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                v.requestLayout();
                            }
                        });
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position)
    {
        Context context = holder.itemView.getContext();
        // buildItem can receive a null cursor when the position is no longer a row; if it returns
        // null, holder.item is null and nothing is bound.
        ListItem item = (ListItem) items.get(position);
        if (item == null)
        {
            item = buildItem(context, getItemCursor(position), position);
            items.set(position, item);
        }
        holder.item = item;
        if (item != null)
        {
            // The activity's binder is used when the context is a MivorioRecyclerActivity that
            // returns one; otherwise each bind creates a new DefaultItemBindingUtils.
            ItemBindingUtils bindingUtils = context instanceof MivorioRecyclerActivity ? ((MivorioRecyclerActivity) context).getItemBindingUtils() : null;
            (bindingUtils != null ? bindingUtils : new DefaultItemBindingUtils()).bind(holder, item);
        }
    }
}
