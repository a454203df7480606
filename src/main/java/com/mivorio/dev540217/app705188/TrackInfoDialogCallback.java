/*
 * When track info arrives, closes dialog 3, fills the owner's track info fields from the item and
 * the metadata, and shows dialog 2. Artist, album and year are left blank when the metadata is
 * null. The shoutcast field is always cleared.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio225350 owner;
	TrackInfoDialogCallback(Audio225350 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void onTrackInfoLoaded(final TrackInfo metadata) {
		owner.removeDialog(3);
		owner.cancelDialogCallback();

		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showMetadataButtonIfAvailable();

		owner.showingTrackInfo = true;
		owner.cancelRemoveMetadataButtonAfterDelay();
		owner.showDialog(2);
	}
			
}
