package com.mivorio.dev540217.app705188;

/**
 * Fills in the track info fields from the received track info (or leaves
 * them empty if there is none) and shows the track info dialog.
 */
final class TrackInfoHandler implements TrackInfoCallback {

	final Audio225358 owner;

	final AudioItem item;

	TrackInfoHandler(Audio225358 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year are set to empty strings so the dialog shows
		// no values left from an earlier track.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blanked here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}

}
