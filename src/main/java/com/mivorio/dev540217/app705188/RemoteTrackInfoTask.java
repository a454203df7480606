/*
 * Runs a MediaMetadataRetriever on a background thread against the first URL passed to execute and
 * hands the resulting TrackInfo to the callback.
 */
package com.mivorio.dev540217.app705188;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's tags; the callback gets them on the UI thread, null when they could not be read. */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Releasing in finally frees the retriever whether or not reading succeeded.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfoLoaded(trackInfo);
	}
}
