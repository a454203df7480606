package com.mivorio.dev540217.app705188;

// Created from Audio225351.java
final class Audio225351$16 implements MetadataFetchTask.LoadCallback {
	
	
	final Audio225351 owner;	
	final AudioItem item;
	
	Audio225351$16(final Audio225351 _this, final AudioItem paramItem) {
		owner = _this;
		item = paramItem;
	}

	// This method is called when track info is loaded.
	@Override
	public final void onTrackMetadataLoaded(final TrackMetadata trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	// This method is called when an error is encountered; for some error codes the received html is kept.
	@Override
	public final void onMetadataError(final String html, final int error) {
		// Only error codes -3 and -1 keep the received html on the owner. Other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}

}
