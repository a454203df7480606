/*
 * Metadata callback bound to an Audio225348 and an AudioItem: on success it shows track info for
 * that item; error codes -3 and -1 store the string in owner.lastBadHtml, and all other codes are
 * ignored.
 */
package com.mivorio.dev540217.app705188;

final class Audio225348$16 implements MetadataFetchTask.LoadCallback {
	Audio225348$16(Audio225348 aaudio225348, AudioItem audioitem) {
		owner = aaudio225348;
		item = audioitem;
	}

	@Override
	public final void onMetadataError(String s, int i) {
		switch (i) {
		default:
			break;

		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onTrackMetadataLoaded(TrackMetadata trackmetadata) {
		owner.showTrackInfo(item, trackmetadata);
	}

	private final Audio225348 owner;
	private final AudioItem item;
}
