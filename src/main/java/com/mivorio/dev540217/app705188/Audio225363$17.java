/*
 * Fills the activity's track-info fields for one item from a loaded TrackInfo, then replaces
 * dialog 3 and the progress indicator with dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225363$17 implements TrackInfoCallback {
    final Audio225363 activity;
    final AudioItem item;
    
    Audio225363$17(final Audio225363 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo ti) {
        activity.removeDialog(3);
        Audio225363.dismissProgress(activity);
        Audio225363.resetTrackInfoFields(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty, the same result the Audio225363$18
        // runnable gives.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoAlbum = "";
        }
        // Shoutcast text is cleared in both cases, and title and description always come from the
        // item rather than the loaded info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio225363.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
