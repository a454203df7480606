/*
 * Passes a metadata result for one item to the owner's showTrackInfo. For error status -3 or -1 it
 * keeps the HTML in owner.lastBadHtml and ignores other codes.
 */
package com.mivorio.dev540217.app705188;

final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
	MetadataLoadCallback(Audio225356 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    final Audio225356 owner;
    final AudioItem item;
	
    @Override
    public final void onResult(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

    @Override
    public final void onError(String html, int status) {
        switch (status) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
