/*
 * Shows dialog 2 for one item with only its title and description filled in and artist, album,
 * year and shoutcast text empty, after removing dialog 3 and the progress indicator.
 */
package com.mivorio.dev540217.app705188;

final class Audio225363$18 implements Runnable {
    final Audio225363 activity;
    final AudioItem item;
    
    Audio225363$18(final Audio225363 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio225363.dismissProgress(activity);
        Audio225363.resetTrackInfoFields(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio225363.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
