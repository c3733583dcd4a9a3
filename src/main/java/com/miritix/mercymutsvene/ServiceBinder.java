/*
 * Generic over the service type, so a client casts the binder once and then reads the service
 * through serviceRef with no further cast.
 */
package com.miritix.mercymutsvene;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so
 * serviceRef.get() can be null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
