/*
 * Fills the owner's track info from the item's title and description plus the loaded TrackInfo's
 * artist, album and year, applies the fields and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio225367 owner;
    final AudioItem item;

TrackInfoReadyCallback(Audio225367 audio225367, AudioItem audioitem) {
        owner = audio225367;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left empty.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        // dismissTrackInfoLoading runs here, after the fields are applied, whereas
        // ShowTrackInfoRunnable calls it before setting them.
        owner.dismissTrackInfoLoading();
        owner.showDialog(2);
    }
}
