/*
 * Callback that, once track info arrives, clears dialog 3 and the spinner, and fills the trackInfo
 * fields from the item and the track. It then refreshes the list, sets showingTrackInfo, expands
 * the playlist and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225359$17 implements DialogCallback {
    final Audio225359 audio;
    final AudioItem item;

    Audio225359$17(Audio225359 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        audio.removeDialog(3);
        audio.hideRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;
        // A null track leaves artist, album and year as empty strings rather than null.
        if (track != null) {
            this.audio.trackInfoArtist = track.artist;
            this.audio.trackInfoAlbum = track.album;
            this.audio.trackInfoYear = track.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshList();
        this.audio.showingTrackInfo = true;
        this.audio.expandPlaylist();
        this.audio.showDialog(2);
    }
}
