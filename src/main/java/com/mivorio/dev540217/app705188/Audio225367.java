/*
 * Playlist screen tied to Audio225367_PlaylistManager that gives its helpers small instance
 * methods. One hands stream metadata to showTrackInfo; the others clear the running task, reset
 * the info dialog's scroll and drop the pending item.
 */
package com.mivorio.dev540217.app705188;

/**
 * Playlist 225367; its four track-info roles are done by the helper files TrackInfoLoadListener,
 * TrackInfoReadyCallback, ShowTrackInfoRunnable and TrackInfoFailureRunnable.
 */
public class Audio225367 extends AudioActivity {
	public Audio225367() {
		super(Audio225367_PlaylistManager.class, R.string.Audio225367_activity_title, R.layout.audio_list_row_audio225367,
				R.array.Audio225367_track_files, R.array.Audio225367_track_titles, R.array.Audio225367_track_descriptions,
				R.array.Audio225367_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio225367_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio225367_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus readManagerStatus() {
		return Audio225367_PlaylistManager.readStatus(this);
	}

	@Override
	MetadataFetchTask.LoadCallback newMetadataCallback(AudioItem item) {
		return new TrackInfoLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoReadyCallback(this, item);
	}

	@Override
	Runnable newAssetErrorRunnable(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoFailureRunnable(this);
	}

	void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
		// This clears the task and the pending item immediately and posts the info dialog to the
		// UI thread.
		showTrackInfo(item, metadata);
	}

	/** The stores its helper files make through these: the task, the dialog's scroll and the pending item. */
	void resetTrackInfo() {
		trackInfoTask = null;
	}

	void applyTrackInfoFields() {
		// Zero makes the next info dialog open at its top instead of at a restored offset.
		trackInfoScrollY = 0;
	}

	void dismissTrackInfoLoading() {
		// With the pending item null, a progress dialog prepared later fetches nothing and posts
		// the no-info runnable instead.
		pendingTrackInfoItem = null;
	}
}
