/*
 * Static helpers that fold a long into an int and mix values by the multiply-by-31 scheme that
 * Arrays.hashCode also uses.
 */
package com.mivorio.dev38828.app424010;

import java.util.Arrays;

/**
 * Builds hash codes from values.
 */
public final class HashUtils
{

    private HashUtils()
    {
    }

    public static int hash(long value)
    {
        // XOR of the high and low 32 bits, e.g. 0x100000001 gives 1 ^ 1 = 0.
        return (int) (value ^ (value >>> 32));
    }

    public static int combine(int hash, Object value)
    {
        return 31 * hash + (value == null ? 0 : value.hashCode());
    }

    public static int hash(int seed, Object[] values)
    {
        return 31 * seed + Arrays.hashCode(values);
    }
}
