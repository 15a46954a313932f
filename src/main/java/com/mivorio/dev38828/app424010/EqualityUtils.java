/*
 * Two nulls are equal, null never equals non-null, and otherwise a.equals(b) decides; longs
 * compare by value.
 */
package com.mivorio.dev38828.app424010;

/**
 * Null-safe equality of values.
 */
public final class EqualityUtils
{

    private EqualityUtils()
    {
    }

    public static boolean equal(long a, long b)
    {
        return a == b;
    }

    public static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
