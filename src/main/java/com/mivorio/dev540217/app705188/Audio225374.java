/*
 * Playlist screen tied to Audio225374_PlaylistManager through its last-playlist accessors. Its
 * helpers reach the base class's package fields through three static methods that take the screen
 * as an argument. These methods clear the task, reset the dialog scroll and drop the pending item.
 */
package com.mivorio.dev540217.app705188;

/**
 * Playlist 225374; its four track-info roles are done by the helper files Audio225374_MetadataListener,
 * _TrackInfoCallback, _TrackInfoRunnable and _ToastRunnable.
 */
public class Audio225374 extends AudioActivity {
	public Audio225374() {
		super(Audio225374_PlaylistManager.class, R.string.Audio225374_activity_title, R.layout.audio_list_row_audio225374,
				R.array.Audio225374_track_files, R.array.Audio225374_track_titles, R.array.Audio225374_track_descriptions,
				R.array.Audio225374_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		// A null result is ignored by the manager broadcast receiver, which then keeps the
		// screen's current playlist.
		return Audio225374_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio225374_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	PlaylistStatus readManagerStatus() {
		return Audio225374_PlaylistManager.readStatus(this);
	}

	@Override
	MetadataFetchTask.LoadCallback newMetadataCallback(AudioItem item) {
		return new Audio225374_MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio225374_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newAssetErrorRunnable(AudioItem item) {
		return new Audio225374_TrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audio225374_ToastRunnable(this);
	}

	/** The stores its helper files make through these: the task, the dialog's scroll and the pending item. */
	static void clearTrackInfo(Audio225374 activity) {
		// With the task null, cancelling the progress dialog no longer cancels anything or removes
		// the dialog.
		activity.trackInfoTask = null;
	}

	static void refreshTrackInfoViews(Audio225374 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void prepareTrackInfoDialog(Audio225374 activity) {
		// A progress dialog prepared with no pending item posts the no-info runnable.
		activity.pendingTrackInfoItem = null;
	}
}
