/*
 * Wraps a service for bound clients without keeping the service alive.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients: it leads back to the service itself.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * get() returns null once the service has been garbage-collected.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(final S service) {
        serviceRef = new WeakReference<>(service);
    }
}
