/*
 * Runs on the IntentService worker thread: it reads the named cache file through
 * AudioCacheMap.readFrom and answers with a broadcast. The broadcast's action tells success or
 * failure, and it carries the filename back plus, on success, the parcelled map. AudioCacheSaver
 * writes the same format with writeTo.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's private files and replies LOADED
 * with the map, or ERROR. A file that does not exist yet loads as an empty map, so the first save
 * can create it.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = null;
		try {
			if (getFileStreamPath(filename).exists()) {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					map = AudioCacheMap.readFrom(in);
				} finally {
					// Closed in finally, so the file handle is released even when readFrom throws
					// partway through.
					in.close();
				}
			} else {
				map = new AudioCacheMap();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent();
		broadcast.setAction((map != null) ? "com.mivorio.dev540217.app705188.AudioCacheLoader.broadcast.LOADED" : "com.mivorio.dev540217.app705188.AudioCacheLoader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		if (map != null)
			broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		sendBroadcast(broadcast);
	}
}
