/*
 * Forwards the metadata fetched for one audio item to the activity for display. On error code -3
 * or -1 it records the failing url in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev540217.app705188;

final class OOTB_Callback implements MetadataFetchTask.LoadCallback {

	private final Audio225354 activity;
	private final AudioItem item;

	OOTB_Callback(Audio225354 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackMetadataLoaded(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onMetadataError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
