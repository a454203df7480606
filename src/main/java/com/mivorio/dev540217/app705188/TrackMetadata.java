/*
 * An immutable snapshot of a stream server's counters and song title, with one shared empty
 * instance for the no-status case.
 */
package com.mivorio.dev540217.app705188;

/**
 * A stream server's status, as its Shoutcast-style /7.html page reports it. The screens compare a result
 * with {@link #empty()} by identity to tell "no status" from a real one.
 */
final class TrackMetadata {
	/**
	 * Because callers test against empty() by identity, a status built with the same zero values
	 * still counts as real.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero when the stream is up. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one shared "no status" instance. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/** The song now playing, "" when the server names none. */
	String getSongTitle() {
		return songTitle;
	}
}
