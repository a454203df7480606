/*
 * Shows the track info dialog without fetched data: clears dialog 3 and the task, sets only the
 * item's title and description, and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

// Created from Audio225351.java
final class Audio225351$18 implements Runnable {
	
	
	final Audio225351 owner;	
	final AudioItem item;
	
	Audio225351$18(final Audio225351 _this, final AudioItem paramItem) {
		owner = _this;
		item = paramItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
