/*
 * A Runnable that shows the track-info dialog with only the item's title and description. The
 * artist, album, year and shoutcast fields are cleared first, so earlier values do not show.
 */
package com.mivorio.dev540217.app705188;

final class NTMRLoaderCallback implements Runnable {
	private final Audio225354 activity;
	private final AudioItem item;

	NTMRLoaderCallback(Audio225354 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
