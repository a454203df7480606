/*
 * Callback that hands metadata fetched for one item to the activity and, on error code -3 or -1,
 * stores the failing HTML text on the activity; other codes are ignored.
 */
package com.mivorio.dev540217.app705188;

final class Audio225363$16 implements MetadataFetchTask.LoadCallback {
    final Audio225363 activity;
    final AudioItem item;
    
    Audio225363$16(final Audio225363 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata md) {
        activity.handleTrackMetadata(item, md);
    }
    
    @Override
    public final void onLoadError(final String lastBadHtml, final int n) {
        switch (n) {
            // Only these two codes record the text, so any other code leaves the previous
            // lastBadHtml in place.
            case -3:
            case -1:
                activity.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
}
