/*
 * Metadata-fetch listener bound to one AudioItem. Results are passed with the item to access$3100.
 */
package com.mivorio.dev540217.app705188;

final class AudioTrackListener implements MetadataFetchTask.Listener {
    final Audio225371 audio;
    final AudioItem item;

    AudioTrackListener(Audio225371 parent, AudioItem item) {
        this.audio = parent;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audio225371.access$3100(this.audio, this.item, trackResult);
    }

    @Override
    public final void onError(String str, int type) {
        // Only error types -3 and -1 keep their text in lastBadHtml; other types are ignored.
        switch (type) {
            case -3:
            case -1:
                this.audio.lastBadHtml = str;
                break;
        }
    }
}
