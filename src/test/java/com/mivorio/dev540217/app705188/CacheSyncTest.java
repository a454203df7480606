/*
 * Opens a playlist screen through ScreenTestSupport and checks that the background sync clears the
 * saved flag on the tone_a.wav cache entry, which has no file behind it, while the entry stays in
 * the cache.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheSyncTest {
	@Test
	public void screenClearsTheSavedFlagOfATrackWhoseFileIsGone() throws InterruptedException {
		ScreenTestSupport host = new ScreenTestSupport();
		// The service already holds the screen's cache, so the screen's connect loads nothing over the entry.
		host.cacheService.queueSave("Audio225373_cache.dat");
		host.run(0);
		host.cacheService.setItemSaved("tone_a.wav", true);
		host.open("Playlist 225373");
		// The sync task runs in the background: ten seconds at the most.
		for (int i = 0; i < 500 && host.cacheService.getCacheItem("tone_a.wav").saved; i++) {
			host.run(20);
			Thread.sleep(20);
		}
		assertTrue(host.cacheService.isInCache("tone_a.wav"));
		assertFalse(host.cacheService.getCacheItem("tone_a.wav").saved);
	}
}
