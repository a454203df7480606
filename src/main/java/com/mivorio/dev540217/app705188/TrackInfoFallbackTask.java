/*
 * Closes dialog 3 and shows dialog 2 using only the item's title and description. Artist, album,
 * year and shoutcast are left empty, as when no metadata is available.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audio225350 owner;
	TrackInfoFallbackTask(Audio225350 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.cancelDialogCallback();

		owner.cancelRemoveMetadataButtonAfterDelay();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showMetadataButtonIfAvailable();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
