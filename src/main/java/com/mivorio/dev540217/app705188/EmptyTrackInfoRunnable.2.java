/*
 * Builds the track-info display from the item alone and replaces dialog 3 with dialog 2, marking
 * the activity as showing track info.
 */
package com.mivorio.dev540217.app705188;

final class EmptyTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio225377 activity;

    EmptyTrackInfoRunnable(Audio225377 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.lifecycleAction();
        activity.requestTrackInfo();
        activity.trackTitle = item.title;
        // Blank strings overwrite any artist, album and year left from an earlier track, because
        // only the title and description come from the item.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.stopPlaybackUpdates();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
};
