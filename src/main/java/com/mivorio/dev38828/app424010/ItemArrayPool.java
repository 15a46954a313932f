/*
 * Supplies ItemSparseArray objects to the ObjectPool hooks: create builds one with the
 * constructor's capacity, and clear empties one for reuse.
 */
package com.mivorio.dev38828.app424010;

import android.support.v7.widget.RecyclerView;

public final class ItemArrayPool extends ObjectPool
{
    public RecyclerView.AdapterDataObserver observer;
    private int poolSize;

    public ItemArrayPool(int poolSize)
    {
        this.poolSize = poolSize;
    }

    protected final Object create()
    {
        return new ItemSparseArray(poolSize);
    }

    protected final void clear(Object pooled)
    {
        ItemSparseArray array = (ItemSparseArray) pooled;
        // Null out the stored items from the end so the array can be reused
        if(array.items != null)
        {
            // Walks size down to zero, nulling each used slot; e.g. size 3 clears slots 2, 1, 0
            // and ends at size 0.
            do
            {
                if(array.size <= 0)
                    break;
                array.items[array.size - 1] = null;
                array.size--;
            } while(true);
        }
    }

    protected final Object[] newArray(int size)
    {
        return(new ItemSparseArray[size]);
    }
}
