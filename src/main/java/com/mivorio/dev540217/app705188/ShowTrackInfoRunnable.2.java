/*
 * Runnable that shows the track-info dialog for an item without fetched metadata: it removes
 * dialog 3, takes the title and description from the item, blanks artist, album, year and
 * shoutcast, refreshes the owner's views and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio225376 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio225376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio225376.clearTrackInfoFields(owner);
        Audio225376.hideRefreshAction(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio225376.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
