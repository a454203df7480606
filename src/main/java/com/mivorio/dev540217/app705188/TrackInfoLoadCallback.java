/*
 * Fills the owner's track info fields, refreshes the views and shows dialog 2 after removing
 * dialog 3. The title and description always come from the item. Artist, album and year come from
 * the TrackInfo result.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	TrackInfoLoadCallback(Audio225356 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    final Audio225356 owner;
    final AudioItem item;
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.hideRefreshProgress();
		owner.showDialog(2);
	}
}
