/*
 * Runnable that fills the activity's track-info fields from the audio item alone, blanking artist,
 * album, year and stream text, then rebuilds and shows the track-info dialog.
 */
package com.mivorio.dev540217.app705188;

final class ShowTrackInfoTask implements Runnable {
	final Audio225378 activity;
	final AudioItem item;

	ShowTrackInfoTask(final Audio225378 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoDialog();
    	activity.dismissShoutcastInfoDialog();
        
        // Every field is assigned before the dialog is rebuilt, so no value from an earlier track
        // is left over.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.createTrackInfoDialog();
        
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
