/*
 * Lazy holder: INSTANCE is built only when Holder is initialized.
 */
package com.mivorio.dev38828.app424010;

public final class Singleton
{

private Singleton()
{
}

static final class Holder
{
    public static final Singleton INSTANCE = new Singleton();
}
}
