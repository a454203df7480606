/*
 * Forwards loaded metadata with its item to Audio225376.showTrackInfo; on a load error it may keep
 * the returned HTML in owner.lastBadHtml.
 */
package com.mivorio.dev540217.app705188;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio225376 owner;
    final AudioItem item;

    TrackLoadCallback(Audio225376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackData) {
        Audio225376.showTrackInfo(owner, item, trackData);
    }

    @Override
    public final void onLoadError(String html, int responseCode) {
        // Only codes -3 and -1 store the HTML; any other code is ignored.
        switch (responseCode) {
            case -3:
                // deliberately fall through
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
