/*
 * Fills the activity's track info from a loaded TrackInfo plus the item's title and description,
 * using empty strings for artist, album and year when the info is null. It then removes dialog 3
 * and shows dialog 2; unlike ShowTrackDetailsTask, it calls access$5300 after the fields are
 * filled.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoReadyListener
implements TrackInfoCallback
{
	final Audio225369 owner;
	final AudioItem item;

	TrackInfoReadyListener(final Audio225369 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info)
	{
		owner.removeDialog(3);
		Audio225369.access$5100(owner);
		owner.trackInfoTitle = item.title;
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio225369.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio225369.access$5300(owner);
		owner.showDialog(2);
	}
}
