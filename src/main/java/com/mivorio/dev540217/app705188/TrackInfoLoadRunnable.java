/*
 * Shows an item's own title and description as track info. It removes dialog 3, stops the refresh
 * animation and refreshes the track list, then clears artist, album, year and shoutcast, updates
 * the views, flags track info as showing and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoLoadRunnable implements Runnable
{
	final Audio225366 owner;
	final AudioItem item;

	TrackInfoLoadRunnable(Audio225366 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.stopRefreshAnimation();
		// Here the list refreshes before the fields change, unlike TrackInfoLookupCallback.
		this.owner.refreshTrackList();					
		this.owner.trackInfoTitle = this.item.title;	
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
