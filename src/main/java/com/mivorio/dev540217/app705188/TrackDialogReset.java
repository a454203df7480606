package com.mivorio.dev540217.app705188;

/**
 * Shows the track info dialog using only the audio item's own title and
 * description.
 */
final class TrackDialogReset implements Runnable {

	final Audio225358 owner;

	final AudioItem item;

	TrackDialogReset(Audio225358 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrackItem = null;
		// This sets the same fields as TrackInfoHandler does with null track info, so the artist,
		// album and year from a previous track never show.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
