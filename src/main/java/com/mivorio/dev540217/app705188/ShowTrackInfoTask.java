/*
 * Shows dialog 2 with only the item's title and description. It first removes dialog 3, clears the
 * old info, hides the refresh progress and sets artist, album, year and shoutcast to empty.
 */
package com.mivorio.dev540217.app705188;

final class ShowTrackInfoTask implements Runnable {
	ShowTrackInfoTask(Audio225356 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    final Audio225356 owner;
    final AudioItem item;
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
