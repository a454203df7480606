/*
 * Runnable that closes dialog 3 and calls two activity helpers. It then fills the activity's
 * track-info fields from the audio item alone, leaving artist, album, year and Shoutcast text
 * empty, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225360$EmptyTrackInfoRunnable implements Runnable
{
	final Audio225360 audio225360;
	final AudioItem item;
	
	Audio225360$EmptyTrackInfoRunnable(Audio225360 audio, AudioItem audioItem) 
	{
		audio225360 = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		audio225360.removeDialog(3);
		Audio225360.access$5100(audio225360);
		Audio225360.access$5300(audio225360);
		audio225360.trackTitle = item.title;
		audio225360.trackArtist = "";
		audio225360.trackAlbum = "";
		audio225360.trackYear = "";
		audio225360.trackShoutcast = "";
		audio225360.trackDescription = item.description;
		Audio225360.access$4900(audio225360);
		audio225360.showingTrackInfo = true;
		audio225360.showDialog(2);
	}
}
