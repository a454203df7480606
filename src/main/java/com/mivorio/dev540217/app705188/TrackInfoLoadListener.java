/*
 * Passes metadata-fetch results to the owner: loaded metadata opens the track info dialog for the
 * item, and error codes -1 and -3 keep the response text in lastBadHtml.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoLoadListener implements MetadataFetchTask.LoadCallback {
    final Audio225367 owner;
    final AudioItem item;

TrackInfoLoadListener(Audio225367 audio225367, AudioItem audioitem) {
        owner = audio225367;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadataLoaded(TrackMetadata trackmetadata) {
        owner.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onMetadataError(String response, int code) {
        // Any other error code is ignored.
        switch (code) {
            case -1:
            case -3:
                owner.lastBadHtml = response;
                break;
        }
    }
}
