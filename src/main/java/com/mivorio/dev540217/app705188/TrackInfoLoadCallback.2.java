/*
 * Passes loaded metadata and its item on to the activity.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioItem item;
    final Audio225377 activity;

    TrackInfoLoadCallback(Audio225377 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        activity.handleTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(String rawInfo, int code) {
        // Codes -3 and -1 both keep rawInfo in lastBadHtml, replacing any earlier value; falling
        // into default only breaks, and all other codes are ignored.
        switch(code) {
            case -3:
            case -1:
                activity.lastBadHtml = rawInfo;
            default:
                break;
        }
    }
}
