/*
 * Fills the owner's track info fields when a lookup finishes, then replaces dialog 3 with dialog
 * 2. Title and description come from the item, and artist, album and year come from the result.
 * The scroll position goes back to 0.
 */
package com.mivorio.dev540217.app705188;

final class AudioItemSaveListener implements TrackInfoCallback {

    final Audio225379 owner;
    final AudioItem item;

    AudioItemSaveListener(final Audio225379 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty strings in place of the artist, album
        // and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set only after the scroll position is reset.
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
