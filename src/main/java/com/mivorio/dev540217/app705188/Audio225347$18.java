/*
 * Runnable that closes dialog 3 and opens dialog 2 with track info taken only from the item.
 */
package com.mivorio.dev540217.app705188;

final class Audio225347$18 implements Runnable
{
	final Audio225347 audio;
	final AudioItem item;
	
	Audio225347$18(final Audio225347 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio225347.access$5100(audio);
		Audio225347.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked because only the item's title and
		// description are known here.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio225347.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
