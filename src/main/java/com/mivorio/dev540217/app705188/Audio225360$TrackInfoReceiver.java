/*
 * Callback that closes dialog 3 and fills the activity's track-info fields from the item's title
 * and description plus the received artist, album and year. It then marks track info as showing
 * and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225360$TrackInfoReceiver implements TrackInfoCallback
{
	final Audio225360 audio225360;
	final AudioItem item;
	
	Audio225360$TrackInfoReceiver(Audio225360 audio, AudioItem audioItem) 
	{
		audio225360 = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio225360.removeDialog(3);
		Audio225360.access$5100(audio225360);

		audio225360.trackTitle = item.title;
		// A null result still opens the dialog, with empty strings for artist, album and year
		// instead of nulls.
		if (trackInfo != null)
		{
			audio225360.trackArtist = trackInfo.artist;
			audio225360.trackAlbum = trackInfo.album;
			audio225360.trackYear = trackInfo.year;
		}
		else
		{
			audio225360.trackArtist = "";
			audio225360.trackAlbum = "";
			audio225360.trackYear = "";
		}
		audio225360.trackShoutcast = "";
		audio225360.trackDescription = item.description;

		Audio225360.access$4900(audio225360);
		audio225360.showingTrackInfo = true;
		Audio225360.access$5300(audio225360);
		audio225360.showDialog(2);
	}
}
