/*
 * Playlist screen that wires AudioActivity to Audio225352_PlaylistManager and keeps its own copies
 * of the track-info texts. Its helpers fill the info fields, then updateInfoDialog copies them
 * into the fields the shared dialog reads. The other small methods let the helpers clear the task
 * and the pending item and pass stream metadata to showTrackInfo. The stream URL without a status
 * page lives in statusMessage rather than the base field, through the overridden accessors.
 */
package com.mivorio.dev540217.app705188;

/**
 * Playlist 225352; its four track-info roles are done by the helper files MetadataLoadCallback, ShowTrackInfoCallback,
 * TrackInfoFallbackTask and TrackInfoErrorTask, which fill the info fields.
 */
public class Audio225352 extends AudioActivity {
	/** A stream URL whose server gave no status page; its status isn't asked again. */
	volatile String statusMessage;
	/**
	 * These texts reach the dialog only once updateInfoDialog copies them.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	/** The stream status section. */
	String infoGenre;
	String infoDescription;
	/** Set by its helpers with the dialog; the screen reads showingTrackInfo, which updateInfoDialog sets. */
	boolean infoDialogRequested;

	public Audio225352() {
		super(Audio225352_PlaylistManager.class, R.string.Audio225352_activity_title, R.layout.audio_list_row_audio225352,
				R.array.Audio225352_track_files, R.array.Audio225352_track_titles, R.array.Audio225352_track_descriptions,
				R.array.Audio225352_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio225352_PlaylistManager.getPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio225352_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	PlaylistStatus readManagerStatus() {
		return Audio225352_PlaylistManager.getStatus(this);
	}

	@Override
	MetadataFetchTask.LoadCallback newMetadataCallback(AudioItem item) {
		return new MetadataLoadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new ShowTrackInfoCallback(this, item);
	}

	@Override
	Runnable newAssetErrorRunnable(AudioItem item) {
		return new TrackInfoFallbackTask(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoErrorTask(this);
	}

	@Override
	String getLastBadHtml() {
		// Overriding both accessors moves the stored URL here, so the base class's fetch and
		// saved-state code read and write this field.
		return statusMessage;
	}

	@Override
	void setLastBadHtml(String url) {
		statusMessage = url;
	}

	void applyMetadata(AudioItem item, TrackMetadata metadata) {
		showTrackInfo(item, metadata);
	}

	void cancelTrackInfoTimeout() {
		trackInfoTask = null;
	}

	/** The dialog takes the texts the helpers set, and opens at its top. */
	void updateInfoDialog() {
		trackInfoTitle = infoTitle;
		trackInfoArtist = infoArtist;
		trackInfoAlbum = infoAlbum;
		trackInfoYear = infoYear;
		trackInfoShoutcast = infoGenre;
		trackInfoDescription = infoDescription;
		// A new dialog starts unscrolled rather than at the previous dialog's saved offset.
		trackInfoScrollY = 0;
		showingTrackInfo = true;
	}

	void releaseTrackInfoLoader() {
		pendingTrackInfoItem = null;
	}
}
