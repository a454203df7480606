/*
 * Listener for one item's metadata fetch. A result is passed to Audio225359.showTrackInfo with
 * that item. Error codes -3 and -1 store the message in lastBadHtml, and every other code is
 * ignored.
 */
package com.mivorio.dev540217.app705188;

final class Audio225359$16 implements MetadataFetchTask.Listener {
    final Audio225359 audio;
    final AudioItem item;

    Audio225359$16(Audio225359 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onErrorMessage(String message, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                return;
            default:
        }
    }
}
