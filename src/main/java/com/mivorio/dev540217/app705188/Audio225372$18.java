/*
 * Shows track info for the stored item using only its title and description. Artist, album, year
 * and the remaining field are cleared, dialog 3 is removed, the timeout is cancelled and dialog 2
 * is opened.
 */
package com.mivorio.dev540217.app705188;

final class Audio225372$18
implements Runnable
{
	final Audio225372 activity;
	final AudioItem item;

	Audio225372$18(Audio225372 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.hideText();
		this.activity.cancelTrackInfoTimeout();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
