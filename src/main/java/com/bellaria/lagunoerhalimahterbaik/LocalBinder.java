package com.bellaria.lagunoerhalimahterbaik;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
