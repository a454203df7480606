/*
 * Once track info has loaded, closes dialog 3 and fills the activity's track-info fields. Title
 * and description come from the item; artist, album and year come from the TrackInfo and are blank
 * when it is null. It then refreshes the views, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

/**
 * Class helps load metadata asynchronously and update screen
 * @see #onTrackInfoLoaded(TrackInfo)
 */
final class Audio225374_TrackInfoCallback implements TrackInfoCallback {
	final Audio225374 activity;
	final AudioItem item;
	
	/*
	 * Constructor	
	 */
	Audio225374_TrackInfoCallback(Audio225374 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public void onTrackInfoLoaded(TrackInfo ti) {
		activity.removeDialog(3);
		
		Audio225374.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always blank here; this callback has no source for that field.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio225374.refreshTrackInfoViews(activity);
		
		activity.showingTrackInfo = true;
		Audio225374.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}

}
