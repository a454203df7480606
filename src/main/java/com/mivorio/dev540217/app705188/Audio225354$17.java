/*
 * Fills the activity's track-info fields from the item and the fetched track info, then shows the
 * track-info dialog. It first removes dialog 3 and the progress indicator.
 */
package com.mivorio.dev540217.app705188;

final class ShoutcastCallback implements TrackInfoCallback {
	private final Audio225354 activity;
	private final AudioItem item;

	ShoutcastCallback(Audio225354 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		// With no track info, the artist, album and year are blanked, so values from an earlier
		// item do not stay on screen.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
