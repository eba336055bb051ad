/*
 * Carries a service object to bound clients inside a Binder. Callers reach it through serviceRef
 * and must handle a null get().
 */
package com.lanrimex.banghajimp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it only carries a weak reference to its service, so get() can
 * yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
