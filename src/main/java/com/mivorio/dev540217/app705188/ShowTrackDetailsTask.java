/*
 * A Runnable that removes dialog 3 and fills the activity's track info from one item's title and
 * description, clearing artist, album, year and shoutcast, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class ShowTrackDetailsTask
implements Runnable
{
	final Audio225369 owner;
	final AudioItem item;

	ShowTrackDetailsTask(final Audio225369 activity, final AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio225369.access$5100(owner);
		Audio225369.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio225369.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
