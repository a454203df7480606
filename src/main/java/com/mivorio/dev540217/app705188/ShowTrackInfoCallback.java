/*
 * Fills the player's info fields for one AudioItem when its track info arrives, then shows the
 * info dialog. Title and description come from the item and artist, album and year from the
 * result, with empty strings when the result is null. It dismisses dialog 3, stops the timeout and
 * releases the loader before showing dialog 2.
 */
package com.mivorio.dev540217.app705188;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	private final Audio225352 audio;
	private final AudioItem item;
	
	ShowTrackInfoCallback(Audio225352 audioPlayer, AudioItem item) {
		this.audio = audioPlayer;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.cancelTrackInfoTimeout();
		
		audio.infoTitle = item.title;
				
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		
		audio.infoGenre = "";
		audio.infoDescription = item.description;
		audio.updateInfoDialog();
		audio.infoDialogRequested = true;
		audio.releaseTrackInfoLoader();
		audio.showDialog(2);
	}

}
