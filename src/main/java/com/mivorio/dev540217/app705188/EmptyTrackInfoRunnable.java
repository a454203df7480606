/*
 * Shows track info built only from the audio item: it fills the title and description, blanks
 * artist, album, year and shoutcast, refreshes the playlist view, closes dialog 3 and shows dialog
 * 2.
 */
package com.mivorio.dev540217.app705188;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Audio225368 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio225368 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.updateControlsVisibility();

		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
