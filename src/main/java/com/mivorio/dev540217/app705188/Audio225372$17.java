/*
 * Receives track info for the stored item and shows it: it removes dialog 3, hides the text, fills
 * the activity's track-info fields, refreshes their views, cancels the pending timeout and shows
 * dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225372$17
implements TrackInfoCallback
{
	final Audio225372 activity;
	final AudioItem item;

	Audio225372$17(Audio225372 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.hideText();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.cancelTrackInfoTimeout();
		this.activity.showDialog(2);
	}
}
