/*
 * Copies a loaded TrackInfo into the owner's track info fields, refreshes the views and opens the
 * track info dialog, alongside the item's title and file name.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio225357 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio225357 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	//-------implements TrackInfoCallback-----------------------------------------
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// remove the track info dialog progress dialog but keep it cached
		owner.removeDialog(3);// TRACK_INFO_PROGRESS_DIALOG

		owner.clearTrackInfo();

		owner.trackInfoItemTitle = item.title;
		// A null TrackInfo is still handled as a finished load: title, artist and album become
		// empty strings, and the dialog opens with only the item title and file name.
		if(trackInfo != null)
		{
			owner.trackInfoTrackTitle = trackInfo.trackTitle;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
		}
		else
		{
			owner.trackInfoTrackTitle = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoDetails = "";
		owner.trackInfoFileName = item.fileName;

		owner.refreshTrackInfoViews();
		owner.trackInfoDialogRequested = true;
		owner.hideRefreshProgress();
		owner.showDialog(2);// TRACK_INFO_DIALOG
	}
	//-------end implements TrackInfoCallback-----------------------------------------

}
