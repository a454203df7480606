/*
 * Binds the shared playlist screen to Audio225347_PlaylistManager's static playlist and status,
 * and to this screen's resource ids for its title, row layout and track arrays.
 */
package com.mivorio.dev540217.app705188;

/**
 * Playlist 225347; its four track-info roles are done by the helper files Audio225347$16..$19.
 */
public class Audio225347 extends AudioActivity {
	public Audio225347() {
		// AudioActivity derives the manager's action prefix, the playlist file and the playlist id
		// from these classes' names.
		super(Audio225347_PlaylistManager.class, R.string.Audio225347_activity_title, R.layout.audio_list_row_audio225347,
				R.array.Audio225347_track_files, R.array.Audio225347_track_titles, R.array.Audio225347_track_descriptions,
				R.array.Audio225347_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio225347_PlaylistManager.getPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio225347_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	PlaylistStatus readManagerStatus() {
		return Audio225347_PlaylistManager.getStatus(this);
	}

	@Override
	MetadataFetchTask.LoadCallback newMetadataCallback(AudioItem item) {
		// Each call makes a new helper bound to this screen and to the item asked about.
		return new Audio225347$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio225347$17(this, item);
	}

	@Override
	Runnable newAssetErrorRunnable(AudioItem item) {
		return new Audio225347$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audio225347$19(this);
	}
}
