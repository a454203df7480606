/*
 * Passes metadata fetch results for one AudioItem back to the player: loaded metadata goes to
 * applyMetadata, and an error sets statusMessage only for codes -3 and -1, ignoring every other
 * code.
 */
package com.mivorio.dev540217.app705188;

final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
	private final Audio225352 audio;
	private final AudioItem item;
	
	MetadataLoadCallback(Audio225352 audioPlayer, AudioItem item) {
		this.audio = audioPlayer;
		this.item = item;
	}

	@Override
	public void onTrackMetadataLoaded(TrackMetadata metadata) {
		audio.applyMetadata(item, metadata);
	}

	@Override
	public void onMetadataError(String message, int code) {
		switch(code){
		case -3:
		case -1: 
			audio.statusMessage = message; break;
		}
	}

}
