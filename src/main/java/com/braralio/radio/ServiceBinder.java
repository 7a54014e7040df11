/*
 * A binder that holds its service only weakly. Clients call serviceRef.get(), which gives null
 * once the service has been collected.
 */
package com.braralio.radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients; a weak reference, so a bound client doesn't keep
 * a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
