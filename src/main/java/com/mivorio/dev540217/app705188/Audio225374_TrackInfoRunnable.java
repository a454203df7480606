/*
 * Shows the track-info dialog when no loaded info is available. It closes dialog 3, fills only
 * title and description from the item with every other field blank, refreshes the views and opens
 * dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev540217.app705188;

/**
 * Class helps load metadata asynchronously and update screen
 * @see #run()
 */
final class Audio225374_TrackInfoRunnable implements Runnable {
	final Audio225374 activity;
	final AudioItem item;
	
	/*
	 * Constructor	
	 */
	Audio225374_TrackInfoRunnable(Audio225374 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		
		Audio225374.clearTrackInfo(activity);
		Audio225374.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio225374.refreshTrackInfoViews(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
