/*
 * Callback for a cache entry's new state, keyed by the entry's uri.
 */
package com.mivorio.dev540217.app705188;

public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState newStatus);
}
