/*
 * Playlist screen tied to Audio225364_PlaylistManager. It has its own field for the stream URL
 * that gave no status page, and a static entry point that lets its metadata helper reach the base
 * class's showTrackInfo.
 */
package com.mivorio.dev540217.app705188;

/**
 * Playlist 225364; its four track-info roles are done by the helper files Audio225364$16..$19.
 */
public class Audio225364 extends AudioActivity {
	/** A live stream URL whose server had no status page: its status isn't asked again. */
	volatile String lastError;

	public Audio225364() {
		super(Audio225364_PlaylistManager.class, R.string.Audio225364_activity_title, R.layout.audio_list_row_audio225364,
				R.array.Audio225364_track_files, R.array.Audio225364_track_titles, R.array.Audio225364_track_descriptions,
				R.array.Audio225364_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio225364_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio225364_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus readManagerStatus() {
		return Audio225364_PlaylistManager.readStatus(this);
	}

	@Override
	MetadataFetchTask.LoadCallback newMetadataCallback(AudioItem item) {
		return new Audio225364$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio225364$17(this, item);
	}

	@Override
	Runnable newAssetErrorRunnable(AudioItem item) {
		return new Audio225364$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audio225364$19(this);
	}

	@Override
	String getLastBadHtml() {
		// Both accessors are overridden, so the base fetch and the saved instance state read and
		// write lastError instead of the base field.
		return lastError;
	}

	@Override
	void setLastBadHtml(String url) {
		lastError = url;
	}

	/** The stream status shown in the track-info dialog, as Audio225364$16 asks for it. */
	static void access$3100(Audio225364 activity, AudioItem item, TrackMetadata metadata) {
		// showTrackInfo clears the running task and the pending item at once, then posts the
		// dialog update to the UI thread.
		activity.showTrackInfo(item, metadata);
	}
}
