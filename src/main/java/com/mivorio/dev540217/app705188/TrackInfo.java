/*
 * Holds four text tags read from a MediaMetadataRetriever that already has its data source set.
 */
package com.mivorio.dev540217.app705188;

import android.media.MediaMetadataRetriever;

/** A file's tags; "" for a tag the file lacks. */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The tags of the retriever's data source. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata returns null for an absent tag, and mapping it to "" means no field is
		// ever null.
		return value != null ? value : "";
	}
}
