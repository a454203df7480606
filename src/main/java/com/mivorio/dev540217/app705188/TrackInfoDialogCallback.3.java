/*
 * Callback that fills the owner's track-info fields from the item and the fetched TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio225376 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio225376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo trackData) {
        owner.removeDialog(3);
        Audio225376.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackData != null) {
            owner.trackInfoArtist = trackData.artist;
            owner.trackInfoAlbum = trackData.album;
            owner.trackInfoYear = trackData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every field is assigned before updateTrackInfoViews, so it works from the complete set
        // of values.
        Audio225376.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio225376.hideRefreshAction(owner);
        owner.showDialog(2);
    }
}
