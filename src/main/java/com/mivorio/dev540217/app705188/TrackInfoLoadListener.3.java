/*
 * Callback that, when track info arrives, removes dialog 3, dismisses the old track-info dialog,
 * fills the activity's fields from the item and the loaded info, then shows dialog 2 with
 * showingTrackInfo set.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Audio225378 activity;
	final AudioItem item;

	TrackInfoLoadListener(final Audio225378 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo lastInfo) {
        activity.removeDialog(3);
        activity.dismissTrackInfoDialog();
        
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier track.
        if (lastInfo != null) {
	        activity.trackInfoArtist = lastInfo.artist;
	        activity.trackInfoAlbum = lastInfo.album;
	        activity.trackInfoYear = lastInfo.year;
        } else {
        	activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        activity.createTrackInfoDialog();
        
        activity.showingTrackInfo = true;
        activity.dismissShoutcastInfoDialog();
        activity.showDialog(2);
	}
}
