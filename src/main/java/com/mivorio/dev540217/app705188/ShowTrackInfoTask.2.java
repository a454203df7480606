/*
 * Shows the track info dialog for one item, filled only with its title and URI, after clearing the
 * owner's earlier track info and hiding refresh progress.
 */
package com.mivorio.dev540217.app705188;

final class ShowTrackInfoTask implements Runnable
{
	final Audio225357 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio225357 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// remove the track info dialog progress dialog but keep it cached
		owner.removeDialog(3);// TRACK_INFO_PROGRESS_DIALOG

		owner.clearTrackInfo();

		owner.hideRefreshProgress();
		owner.trackInfoItemTitle = item.title;
		// Metadata fields are set to empty strings so nothing from an earlier item remains, and
		// the file name field takes the item's URI.
		owner.trackInfoTrackTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoDetails = "";
		owner.trackInfoFileName = item.uri;

		owner.refreshTrackInfoViews();
		owner.trackInfoDialogRequested = true;
		owner.showDialog(2);// TRACK_INFO_DIALOG
	}
}
