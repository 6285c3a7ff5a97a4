/*
 * Lets a bound client get the service object itself through the binder, held weakly so the binder
 * never keeps the service alive.
 */
package com.miritix.rebeccamalope;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service returns from onBind: it hands the service itself to the
 * activity that binds it. The reference is weak, so it may resolve to null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
