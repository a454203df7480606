package com.mivorio.dev540217.app705188;

/**
 * Class helps load metadata asynchronously and update screen
 * @see #onTrackMetadataLoaded(TrackMetadata)
 */
final class Audio225374_MetadataListener implements MetadataFetchTask.LoadCallback {
	/**
	 * Callback that passes loaded metadata for one item to the activity and keeps the body HTML
	 * for status codes -3 and -1.
	 */
	final Audio225374 activity;
	final AudioItem item;
	
	/*
	 * Constructor	
	 */
	Audio225374_MetadataListener(Audio225374 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Called when metadata load is complete
	 * @param metadata the loaded {@link TrackMetadata}
	 */
	@Override
	public final void onTrackMetadataLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onMetadataError(String bodyHtml, int code) {
		switch (code) {
			// Only these two codes keep the body; all other codes are ignored.
			case -3:
			case -1:
				activity.lastBadHtml = bodyHtml;
				break;
			default:
				break;
		}
	}
}
