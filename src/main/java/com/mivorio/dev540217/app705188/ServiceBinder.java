/*
 * A Binder that holds its service through a WeakReference, so the binder alone does not keep the
 * service reachable.
 */
package com.mivorio.dev540217.app705188;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a reference to the service rather than the service itself.
 */
public class ServiceBinder<S> extends Binder {
	/**
	 * get() may return null once the service has been collected, so clients must check.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
