/*
 * Backs a view pager with a cursor. A subclass builds each page from the row at its position, and
 * swapping the cursor refreshes the page count.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page a row of the cursor.
 */
public abstract class RssFragmentPagerAdapter extends FragmentStatePagerAdapter {

    protected final Context context;
    /**
     * The old cursor is not closed when replaced; closing it stays with whoever supplied it.
     */
    private Cursor cursor;

    public RssFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    /**
     * The page for the row the cursor stands on.
     */
    public abstract Fragment getFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // The cursor moves again on the next call, so getFragment must read the row now and not
        // keep the cursor. getCount is 0 for a null cursor, so no page is asked for before
        // setCursor.
        cursor.moveToPosition(position);
        return getFragment(cursor);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }
}
