/*
 * Callback for a track-info lookup. It closes dialog 3, fills Audio225371's trackInfo fields from
 * the item and the returned TrackInfo, marks track info as showing, and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class AudioMetadataListener implements DialogCallback {
    final Audio225371 audio;
    final AudioItem item;

    AudioMetadataListener(Audio225371 parent, AudioItem item) {
        this.audio = parent;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio225371.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (info != null) {
            TrackInfo i = info;
            this.audio.trackInfoArtist = i.artist;
            this.audio.trackInfoAlbum = i.album;
            this.audio.trackInfoYear = i.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio225371.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        Audio225371.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
