/*
 * Track info callback that closes dialog 3, fills the activity's trackInfo fields from the item
 * and the loaded info, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class Audio225347$17 implements TrackInfoCallback
{
	final Audio225347 audio;
	final AudioItem item;
	
	Audio225347$17(final Audio225347 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		audio.removeDialog(3);
		Audio225347.access$5100(audio);
		audio.trackInfoTitle = item.title;
		
		// A null info blanks artist, album and year so earlier values are not shown.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio225347.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio225347.access$5300(audio);
		audio.showDialog(2);
	}
}
