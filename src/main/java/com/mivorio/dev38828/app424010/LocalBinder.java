/*
 * Binder that holds the service only weakly, so the binder does not keep the service alive, and
 * get() may return null.
 */
package com.mivorio.dev38828.app424010;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
