/*
 * Wraps a service so onBind can return it, letting a client in the same process cast the binder
 * and get the same instance back.
 */
package com.ralrolin.djmixermusic2020;

import android.app.Service;
import android.os.Binder;

/**
 * Hands its service to a client bound in the same process.
 */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
