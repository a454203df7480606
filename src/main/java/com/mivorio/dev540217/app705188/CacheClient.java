/*
 * An interface to the audio cache, where every call names an entry by its item URI. The status and
 * saved setters create missing entries, and a single optional StatusListener hears status changes.
 */
package com.mivorio.dev540217.app705188;

/**
 * The audio cache, by item URI. The setters create the item when it is not there yet.
 */
public interface CacheClient {
	CacheItem getCacheItem(String uri);

	String getCacheDirectory();

	/**
	 * True when the cache has an entry for the URI.
	 */
	boolean isInCache(String uri);

	/**
	 * True when the entry exists and is saved, that is its file was downloaded.
	 */
	boolean isCached(String uri);

	/**
	 * Reports status only; isInCache and isCached tell whether the entry exists and whether it is
	 * saved.
	 */
	CacheItem.CacheState getItemStatus(String uri);

	String getItemPath(String uri);

	String getItemName(String uri);

	void setItemProgress(String uri, int progress);

	void setItemStatusAndProgress(String uri, int progress, CacheItem.CacheState newStatus);

	/**
	 * Tells the listener of the new status.
	 */
	void setItemStatus(String uri, CacheItem.CacheState newStatus);

	void setItemPath(String uri, String path);

	/**
	 * The saved flag is what isCached() reads, along with the entry's existence.
	 */
	void setItemSaved(String uri, boolean saved);

	/**
	 * The path inside the cache directory where the URI's file is downloaded to.
	 */
	String createItemPath(String uri);

	/**
	 * null removes the listener.
	 */
	void setListener(StatusListener listener);
}
