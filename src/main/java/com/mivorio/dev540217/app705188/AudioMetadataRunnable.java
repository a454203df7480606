/*
 * Shows track info without any fetched metadata. It closes dialog 3, fills only the item's title
 * and description, leaves the other trackInfo fields blank, and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class AudioMetadataRunnable implements Runnable {
    final Audio225371 audio;
    final AudioItem item;

    AudioMetadataRunnable(Audio225371 parent, AudioItem item) {
        this.audio = parent;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio225371.access$5100(this.audio);
        // Here access$5300 runs before the fields are filled, whereas AudioMetadataListener runs
        // it after.
        Audio225371.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio225371.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
