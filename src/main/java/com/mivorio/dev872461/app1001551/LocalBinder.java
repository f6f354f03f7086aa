/*
 * The binder a local service hands to the clients bound in its own process: it only holds a weak
 * reference to the service, which the client then calls directly.
 */
package com.mivorio.dev872461.app1001551;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<S> extends Binder {
    final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
