/*
 * Runs each save on the IntentService worker thread. It takes the parcelled map from the intent,
 * serializes it with AudioCacheMap.writeTo into a sibling .tmp file, then renames that over the
 * real file. The result goes back as a broadcast carrying only the filename. saved stays false for
 * a missing map, an IOException or a failed rename.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map in EXTRA_AUDIO_CACHE to the cache file named by EXTRA_FILENAME in the app's
 * private files and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		boolean saved = false;
		// A missing map extra writes nothing and reports ERROR.
		if (map != null) {
			// Written to a temporary file first, so a write cut short leaves the old file whole.
			final File temp = getFileStreamPath(filename + ".tmp");
			try {
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
				try {
					map.writeTo(out);
				} finally {
					// Closing flushes the buffer, and it finishes before the rename, so the
					// renamed file holds every written byte.
					out.close();
				}
				// renameTo signals failure by returning false rather than throwing; that false
				// flows into the ERROR action.
				saved = temp.renameTo(getFileStreamPath(filename));
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent();
		broadcast.setAction(saved ? "com.mivorio.dev540217.app705188.AudioCacheSaver.broadcast.SAVED" : "com.mivorio.dev540217.app705188.AudioCacheSaver.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
