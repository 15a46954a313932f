/*
 * Read and write access to Item slots by integer index.
 */
package com.mivorio.dev38828.app424010;

public interface IndexedItems
{

    public abstract Item get(int i);

    public abstract void set(int i, Item item);
}
