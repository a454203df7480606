/*
 * Takes fetched track info, copies it onto the activity along with the item's title and
 * description, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio225377 activity;

    TrackInfoDialogCallback(Audio225377 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        activity.removeDialog(3);
        activity.lifecycleAction();
        activity.trackTitle = item.title;

        // A null info blanks artist, album and year instead of leaving values from an earlier
        // track.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }

        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        activity.stopPlaybackUpdates();
        activity.showingTrackInfo = true;
        // Unlike EmptyTrackInfoRunnable, this calls requestTrackInfo only after the fields are
        // filled.
        activity.requestTrackInfo();
        activity.showDialog(2);
    }
}
