/*
 * Fills the Audio225364 track-info fields from a TrackInfo result for the captured AudioItem,
 * taking title and description from the item itself, then marks track info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225364$17
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio225364.access$5100(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (null == trackinfo)
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		} else
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		// The shoutcast field is cleared whatever the result.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio225364.access$4900(this$0);
		this$0.showingTrackInfo = true;
		Audio225364.access$5300(this$0);
		this$0.showDialog(2);
	}

	final Audio225364 this$0;
	final AudioItem val$item;

	Audio225364$17(Audio225364 audio225364, AudioItem audioitem)
	{
		super();
		this$0 = audio225364;
		val$item = audioitem;
	}
}
