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
        // Every pooled array has the same capacity, poolSize.
        return new ItemSparseArray(poolSize);
    }

    protected final void clear(Object obj)
    {
        obj = (ItemSparseArray)obj;
        // Null out the stored items from the end so the array can be reused
        if(((ItemSparseArray) (obj)).items != null)
        {
            do
            {
                if(((ItemSparseArray) (obj)).size <= 0)
                    break;
                ItemSparseArray itemsparsearray = ((ItemSparseArray) (obj));
                itemsparsearray.items[itemsparsearray.size - 1] = null;
                itemsparsearray.size--;
            } while(true);
        }
    }

    protected final Object[] newArray(int i)
    {
        return(new ItemSparseArray[i]);
    }
}
