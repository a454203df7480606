/*
 * Receives a finished tag lookup for one AudioItem and moves the owning Audio225366 screen from
 * the wait dialog to the info display.
 */
package com.mivorio.dev540217.app705188;

/**
 * Removes dialog 3, fills owner's track info fields, then shows dialog 2.
 */
final class TrackInfoLookupCallback implements TrackInfoCallback
{
	final Audio225366 owner;
	final AudioItem item;	

	TrackInfoLookupCallback(Audio225366 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		// Clearing metadataTask marks that no lookup is in flight for the screen to cancel.
		this.owner.metadataTask = null;
		// The title always comes from the item, never from the tags, so it shows even when reading
		// failed.
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year instead of leaving the previous track's
		// values.
		if (trackInfo != null)
		{					
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The stream-status text is cleared when showing file tags.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// New info always opens scrolled to the top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrack = null;
		this.owner.showDialog(2);							
	}
}
