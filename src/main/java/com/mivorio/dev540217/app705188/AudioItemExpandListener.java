/*
 * Passes the result of a metadata fetch for one audio item to its owning Audio225379: loaded
 * metadata goes to showTrackInfoAsync together with the item, and for error types -3 and -1 the
 * HTML is kept on the owner.
 */
package com.mivorio.dev540217.app705188;

final class AudioItemExpandListener implements MetadataFetchTask.LoadCallback {
    final Audio225379 owner;
    final AudioItem item;

    AudioItemExpandListener(final Audio225379 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadataLoaded(final TrackMetadata trackMetadata) {
        owner.showTrackInfoAsync(item, trackMetadata);
    }

    @Override
    public final void onMetadataError(final String lastBadHtml, final int metaType) {

        // Any other error type is ignored.
        switch (metaType) {
            case -3:
            case -1:
                owner.lastBadHtml = lastBadHtml;
                break;
        }

    }
}
