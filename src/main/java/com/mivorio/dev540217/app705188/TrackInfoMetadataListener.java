package com.mivorio.dev540217.app705188;

/**
 * Class implementing a Metadata fetch listener.
 * 
 */
final class TrackInfoMetadataListener implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	final Audio225350 owner;
	TrackInfoMetadataListener(Audio225350 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void onTrackMetadataLoaded(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	public final void onMetadataError(String lastHttpResponse, int errorDetail) {
		switch (errorDetail) {
		// Only codes -3 and -1 keep the last HTTP response on the owner. Other codes leave
		// lastFailedHtml unchanged.
		case -3:
		case -1:
			// These error codes keep the last response received
			owner.lastFailedHtml = lastHttpResponse;
			break;
		default:
			break;
		}
	}

}
