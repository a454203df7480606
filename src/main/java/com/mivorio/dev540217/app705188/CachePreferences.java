/*
 * Two settings that always return true, with no stored setting behind them.
 */
package com.mivorio.dev540217.app705188;

/**
 * The two cache settings the screens' sync tasks read. The app has no setting or key for them, so
 * they are fixed: saved items stay saved while their files exist, and queued items are downloaded.
 */
public final class CachePreferences {
	/**
	 * When false, every item's saved flag is cleared.
	 */
	public static boolean isCacheEnabled() {
		// Always true here.
		return true;
	}

	/**
	 * When true, items left QUEUED are downloaded again.
	 */
	public static boolean isAutoDownloadEnabled() {
		// Always true here.
		return true;
	}
}
