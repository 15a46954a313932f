/*
 * Tests whether the bit with value 8 is set in an int.
 */
package com.mivorio.dev38828.app424010;

public final class FlagUtils
{

    public FlagUtils()
    {
    }

    public static boolean isFlagSet(int flags)
    {
        return (flags & 8) != 0;
    }
}
