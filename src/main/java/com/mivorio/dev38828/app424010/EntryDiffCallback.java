/*
 * Copies two entry cursors into lists of EntryRow so that DiffUtil can compare them without
 * touching the cursors again. Rows count as the same item when their ids match, and as unchanged
 * when id, title, description, pubdate and thumb are all equal. The id column indices come from
 * the caller; the other columns are looked up by name and throw if absent. The copy walks every
 * row, leaving both cursors positioned after their last row.
 */
package com.mivorio.dev38828.app424010;

import android.database.Cursor;
import android.support.v7.util.DiffUtil;

import java.util.ArrayList;
import java.util.List;

public final class EntryDiffCallback extends DiffUtil.Callback
{
    private final List<EntryRow> newItems;
    private final List<EntryRow> oldItems;
    
    public EntryDiffCallback(Cursor oldCursor, Cursor newCursor, int oldIdColumn, int newIdColumn)
    {
        oldItems = new ArrayList<>(oldCursor.getCount());
        newItems = new ArrayList<>(newCursor.getCount());
        int titleColumn = oldCursor.getColumnIndexOrThrow("title");
        int descriptionColumn = oldCursor.getColumnIndexOrThrow("description");
        int pubDateColumn = oldCursor.getColumnIndexOrThrow("pubdate");
        int thumbColumn = oldCursor.getColumnIndexOrThrow("thumb");
        for (oldCursor.moveToFirst(); !oldCursor.isAfterLast(); oldCursor.moveToNext())
        {
            oldItems.add(new EntryRow(oldCursor.getLong(oldIdColumn), oldCursor.getString(titleColumn), oldCursor.getString(descriptionColumn), oldCursor.getString(pubDateColumn), oldCursor.getString(thumbColumn)));
        }

        int newTitleColumn = newCursor.getColumnIndexOrThrow("title");
        int newDescriptionColumn = newCursor.getColumnIndexOrThrow("description");
        int newPubDateColumn = newCursor.getColumnIndexOrThrow("pubdate");
        int newThumbColumn = newCursor.getColumnIndexOrThrow("thumb");
        for (newCursor.moveToFirst(); !newCursor.isAfterLast(); newCursor.moveToNext())
        {
            newItems.add(new EntryRow(newCursor.getLong(newIdColumn), newCursor.getString(newTitleColumn), newCursor.getString(newDescriptionColumn), newCursor.getString(newPubDateColumn), newCursor.getString(newThumbColumn)));
        }

    }
    
    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition)
    {
        // Compares the full rows, including the id.
        return newItems.get(newItemPosition).equals(oldItems.get(oldItemPosition));
    }
    
    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition)
    {
        // Identity rests only on the id, so an edited row with the same id is reported as changed
        // rather than replaced.
        return newItems.get(newItemPosition).id == oldItems.get(oldItemPosition).id;
    }
    
    @Override
    public final Object getChangePayload(int oldItemPosition, int newItemPosition)
    {
        // The default payload is null, so changed rows are rebound in full.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
    
    @Override
    public final int getNewListSize()
    {
        if (newItems != null)
        {
            return newItems.size();
        } else
        {
            return 0;
        }
    }
    
    @Override
    public final int getOldListSize()
    {
        if (oldItems != null)
        {
            return oldItems.size();
        } else
        {
            return 0;
        }
    }

    /**
     * Immutable snapshot of one entry row, with value equality over all five columns.
     */
    public static final class EntryRow
    {

        public final String description;
        /**
         * Zero means the hash is not yet computed. A row whose real hash is 0 is recomputed on
         * every call. Concurrent computation is harmless because each thread stores the same
         * value.
         */
        private volatile int hash;
        public final long id;
        public final String pubDate;
        public final String thumbUrl;
        public final String title;

        @Override
        public final boolean equals(Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            if (!(obj instanceof EntryRow))
            {
                return false;
            } else
            {
                EntryRow other = (EntryRow)obj;
                return EqualityUtils.equal(id, other.id) && EqualityUtils.equal(title, other.title) && EqualityUtils.equal(description, other.description) && EqualityUtils.equal(pubDate, other.pubDate) && EqualityUtils.equal(thumbUrl, other.thumbUrl);
            }
        }

        @Override
        public final int hashCode()
        {
            int cached = hash;
            int result = cached;
            // The hash is computed lazily and cached
            if (cached == 0)
            {
                result = HashUtils.hash(id);
                result = HashUtils.combine(result, title);
                result = HashUtils.combine(result, description);
                result = HashUtils.combine(result, pubDate);
                result = HashUtils.combine(result, thumbUrl);
                hash = result;
            }
            return result;
        }

        public EntryRow(long id, String title, String description, String pubDate, String thumbUrl)
        {
            this.id = id;
            this.title = title;
            this.description = description;
            this.pubDate = pubDate;
            this.thumbUrl = thumbUrl;
        }
    }

}
