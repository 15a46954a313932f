/*
 * Declares the hooks a subclass fills in to make, reset and store pooled objects.
 */
package com.mivorio.dev38828.app424010;

/**
 * A pool of reusable objects. Subclasses make, clear and hold the pooled objects.
 */
public abstract class ObjectPool
{

    protected abstract Object create();

    protected abstract void clear(Object pooled);

    protected abstract Object[] newArray(int size);
}
