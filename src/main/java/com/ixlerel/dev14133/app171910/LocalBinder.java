package com.ixlerel.dev14133.app171910;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it only refers to the service.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
