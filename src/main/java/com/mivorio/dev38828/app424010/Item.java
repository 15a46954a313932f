package com.mivorio.dev38828.app424010;

/**
 * An element of a list, stored by position in an IndexedItems store.
 */
public interface Item
{
}
