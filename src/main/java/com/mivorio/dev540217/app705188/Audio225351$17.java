/*
 * Called when track info has loaded: closes dialog 3, clears the owner's pending task, fills the
 * owner's track info fields from the item and result, and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

// Created from Audio225351.java
final class Audio225351$17 implements TrackInfoCallback {
	
	
	final Audio225351 owner;	
	final AudioItem item;
	
	Audio225351$17(final Audio225351 _this, final AudioItem paramItem) {
		owner = _this;
		item = paramItem;
	}

	// This method is called when track info is loaded.
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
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
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
