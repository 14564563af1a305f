package com.solrino.bestdjremix;

import android.os.Binder;

/**
 * Returned by onBind of a local service; a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
