/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving the other
 * trackInfo fields empty. Unlike Audio225359$17, it calls expandPlaylist before filling the
 * fields.
 */
package com.mivorio.dev540217.app705188;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio225359 audio;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio225359 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideRefreshSpinner();
        this.audio.expandPlaylist();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshList();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
