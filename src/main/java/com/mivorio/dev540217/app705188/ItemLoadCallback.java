package com.mivorio.dev540217.app705188;

/**
 * Receives the metadata loaded for an audio item and passes it on to
 * the activity.
 */
final class ItemLoadCallback implements MetadataFetchTask.LoadCallback {

	final Audio225358 owner;

	final AudioItem item;

	ItemLoadCallback(Audio225358 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onMetadataError(String html, int error) {
		switch (error) {
			// Only error codes -3 and -1 keep the returned HTML on the owner; other codes are
			// ignored.
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
