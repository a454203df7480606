package com.mivorio.dev540217.app705188;

/** Receives a file's tags on the UI thread; null when they could not be read. */
interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
