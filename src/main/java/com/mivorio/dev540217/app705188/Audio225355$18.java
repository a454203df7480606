/*
 * Shows the track-info dialog without fetched details: it closes dialog 3, stops the progress
 * timer, fills in only the item's title and description, leaves artist, album, year and shoutcast
 * empty, loads the album image and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225355$18 implements Runnable {
	final Audio225355 this$0;
	final AudioItem val$item;
	Audio225355$18(final Audio225355 this$0, final AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.cancelProgressTimer();
		this.this$0.setOrientation();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.loadAlbumImage();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
