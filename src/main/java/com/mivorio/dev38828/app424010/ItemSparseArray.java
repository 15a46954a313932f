/*
 * Fixed-capacity Item array that is allocated on the first set, with size one past the highest
 * index given a non-null item.
 */
package com.mivorio.dev38828.app424010;

import java.util.Arrays;

public final class ItemSparseArray
    implements IndexedItems
{
  int size;
  private int capacity;
  Item items[];

  public ItemSparseArray()
  {
    this(10);
  }

  public ItemSparseArray(int capacity)
  {
    this.capacity = capacity;
  }

  public final Item get(int i)
  {
    // Reads before allocation or at or beyond size return null instead of throwing.
    if(i < 0 || i >= size || items == null)
      return null;
    else
      return items[i];
  }

  public final void set(int i, Item item)
  {
    if(i < 0)
      return;
    // Indexes at or past capacity are dropped silently, because the array never grows.
    if(i >= capacity)
      return;
    if(items == null)
      items = new Item[capacity];
    items[i] = item;
    // size only grows: set(4, x) gives size 5, and a later set(4, null) keeps size 5 while get(4)
    // returns null.
    if(item != null && i >= size)
      size = i + 1;
  }

  public final boolean equals(Object obj)
  {
    if(obj == this)
      return true;
    if(obj == null)
      return false;
    if(!getClass().equals(obj.getClass()))
      return false;
    ItemSparseArray other = (ItemSparseArray)obj;
    return EqualityUtils.equal(size, other.size) && Arrays.equals(items, other.items);
  }

  public final int hashCode()
  {
    return HashUtils.hash(0x353 + size, items);
  }

  public final String toString()
  {
    String s = (new StringBuilder()).append(getClass().getName()).append("{").toString();
    for(int i = 0; i < size; i++)
    {
      if(i > 0)
        s = (new StringBuilder()).append(s).append(", ").toString();
      // Null slots below size print as "i:null", e.g. "{0:null, 1:...}" after class name.
      if(items[i] == null)
        s = (new StringBuilder()).append(s).append(i).append(":null").toString();
      else
        s = (new StringBuilder()).append(s).append(i).append(":").append(items[i].toString()).toString();
    }

    return (new StringBuilder()).append(s).append("}").toString();
  }
}
