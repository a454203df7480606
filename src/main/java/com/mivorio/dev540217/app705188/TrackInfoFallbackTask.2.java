/*
 * Runnable that dismisses dialog 3, stops the timeout and releases the loader, then shows dialog 2
 * with only the item's title and description. Artist, album, year and genre are blanked so no
 * values from an earlier track stay in the dialog.
 */
package com.mivorio.dev540217.app705188;

final class TrackInfoFallbackTask implements Runnable {
	private final Audio225352 audio;
	private final AudioItem item;
	
	TrackInfoFallbackTask(Audio225352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfoTimeout();
		audio.releaseTrackInfoLoader();
		
		audio.infoTitle = item.title;
		
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";

		audio.infoGenre = "";
		audio.infoDescription = item.description;
		
		audio.updateInfoDialog();
		audio.infoDialogRequested = true;
		audio.showDialog(2);
	}
}
