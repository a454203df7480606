/*
 * Shows track info for the captured AudioItem using only its title and description, with artist,
 * album, year and shoutcast set to empty strings, then opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225364$18
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio225364.access$5100(this$0);
		// Unlike in Audio225364$17, access$5300 runs here before the fields are filled.
		Audio225364.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio225364.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio225364 this$0;
	final AudioItem val$item;

	Audio225364$18(Audio225364 audio225364, AudioItem audioitem)
	{
		super();
		this$0 = audio225364;
		val$item = audioitem;
	}
}
