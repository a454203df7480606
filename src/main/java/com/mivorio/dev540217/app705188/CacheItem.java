/*
 * One cache entry: public fields for the file path, a progress value, the saved flag and a
 * CacheState, with defaults "", 0, false and NONE.
 */
package com.mivorio.dev540217.app705188;

/**
 * One entry of the audio cache, kept by AudioCacheMap under its URI. The screens read saved and
 * state directly.
 */
public class CacheItem {
	/**
	 * Travels as name() in broadcasts and cache files, so renaming a constant breaks both.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Never null by default, so readers get "" rather than null before a path is set.
	 */
	public String path = "";
	/**
	 * Playback position to resume from; the screens reset it to 0.
	 */
	public int progress;
	/**
	 * True while the downloaded file is recorded as present.
	 */
	public boolean saved;
	public CacheState state = CacheState.NONE;

	/**
	 * Returns a new entry with every default, not a shared instance.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
