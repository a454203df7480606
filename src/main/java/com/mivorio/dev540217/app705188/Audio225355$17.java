/*
 * Fills the owning Audio225355's track-info fields from the item and any fetched TrackInfo, then
 * closes dialog 3, stops the progress timer, loads the album image and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225355$17 implements TrackInfoCallback {
	final Audio225355 this$0;
	final AudioItem val$item;
	Audio225355$17(final Audio225355 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.cancelProgressTimer();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, so the dialog shows
		// only the item's title and description.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared here, whatever TrackInfo holds.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.loadAlbumImage();
		this.this$0.showingTrackInfo = true;
		this.this$0.setOrientation();
		this.this$0.showDialog(2);
	}

}
