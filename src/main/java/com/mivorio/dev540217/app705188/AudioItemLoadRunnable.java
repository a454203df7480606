/*
 * Shows the track info dialog using only the item's own title and description. Dialog 3 is
 * removed, the owner's task and item references are cleared, and the artist, album, year and
 * shoutcast fields are blanked. Dialog 2 is shown last, after every field is in place.
 */
package com.mivorio.dev540217.app705188;

final class AudioItemLoadRunnable implements Runnable {
    final Audio225379 owner;
    final AudioItem item;

    AudioItemLoadRunnable(final Audio225379 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
