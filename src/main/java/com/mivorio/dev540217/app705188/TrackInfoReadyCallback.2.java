/*
 * Fills the owner's track-info fields from the item and the lookup result, refreshes the playlist
 * view and controls, closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoReadyCallback implements DialogCallback
{
	final Audio225368 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio225368 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.hideRefreshAction();
		
		owner.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year blanked instead of
		// keeping values from an earlier track.
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.updateControlsVisibility();
		owner.showDialog(2);
	}
}
