/*
 * Track-info callback that removes dialog 3, refills the owner's track-info fields from the
 * AudioItem and the loaded TrackInfo, starts the owner's timer and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225348$17 implements TrackInfoCallback {
    Audio225348$17(Audio225348 aaudio225348, AudioItem audioitem)
    {
        owner = aaudio225348;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoData();
        owner.trackInfoTitle = item.title;
        // When no TrackInfo arrives, artist, album and year are set to empty strings, so only the
        // item's title and description remain.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.getTrackInfoTrailer();
        owner.showingTrackInfo = true;
        owner.startTrackInfoTimer();
        owner.showDialog(2);
    }

    private final Audio225348 owner;
    private final AudioItem item;
}
