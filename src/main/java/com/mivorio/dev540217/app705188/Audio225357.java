/*
 * Playlist screen on Audio225357_PlaylistManager whose track-info dialog differs from the base
 * one: its last section shows the item's URI instead of its description, and file tags come
 * through an inline callback. That callback and the helpers fill this class's fields, then
 * refreshTrackInfoViews copies them into the base dialog fields, joining the item and tag titles.
 * The URL of a stream that gave no status page is kept in trackInfoErrorMessage through the
 * overridden accessors.
 */
package com.mivorio.dev540217.app705188;

/**
 * Playlist 225357; its track-info dialog shows a file's tag title (or a stream's song) under the track's title and
 * the track's file in its last section. Its track-info roles are done by the helper files MetadataListener,
 * ShowTrackInfoTask and TrackInfoErrorTask, and its file tags by its own callback.
 */
public class Audio225357 extends AudioActivity {
	/** A stream URL whose server gave no status page; its status isn't asked again. */
	volatile String trackInfoErrorMessage;
	String trackInfoItemTitle;
	/** The file's tag title, or the stream's song; shown under the item's title. */
	String trackInfoTrackTitle;
	/** The stream status section. */
	String trackInfoDetails;
	String trackInfoFileName;
	/** Set by its helpers with the dialog; the screen reads showingTrackInfo, which refreshTrackInfoViews sets. */
	boolean trackInfoDialogRequested;

	public Audio225357() {
		super(Audio225357_PlaylistManager.class, R.string.Audio225357_activity_title, R.layout.audio_list_row_audio225357,
				R.array.Audio225357_track_files, R.array.Audio225357_track_titles, R.array.Audio225357_track_descriptions,
				R.array.Audio225357_track_types);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio225357_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio225357_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus readManagerStatus() {
		return Audio225357_PlaylistManager.getStatus(this);
	}

	@Override
	MetadataFetchTask.LoadCallback newMetadataCallback(AudioItem item) {
		return new MetadataListener(this, item);
	}

	@Override
	Runnable newAssetErrorRunnable(AudioItem item) {
		return new ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoErrorTask(this);
	}

	@Override
	String getLastBadHtml() {
		return trackInfoErrorMessage;
	}

	@Override
	void setLastBadHtml(String url) {
		trackInfoErrorMessage = url;
	}

	@Override
	String getTrackInfoDescription(AudioItem item) {
		// showTrackInfo also calls this for streams, so a stream's last section shows its URI too.
		return item.uri;
	}

	/** Shows a file's tags under the track's title, and its file name. */
	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new TrackInfoCallback() {
			@Override
			public void onTrackInfoLoaded(TrackInfo trackInfo) {
				// removeDialog destroys the progress dialog instead of hiding it, so the next
				// request builds a new one.
				removeDialog(3);
				clearTrackInfo();
				trackInfoItemTitle = item.title;
				// A null result means the tags couldn't be read; the empty strings then hide those
				// sections.
				trackInfoTrackTitle = trackInfo != null ? trackInfo.title : "";
				trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
				trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
				// A file has no stream status, so that section stays hidden.
				trackInfoDetails = "";
				trackInfoFileName = item.uri;
				// This must run before showDialog(2), because onPrepareDialog fills the dialog
				// only when showingTrackInfo is set.
				refreshTrackInfoViews();
				trackInfoDialogRequested = true;
				hideRefreshProgress();
				showDialog(2);
			}
		};
	}

	void clearTrackInfo() {
		trackInfoTask = null;
	}

	/** The dialog takes the texts the helpers set, the tag or song title under the item's, and opens at its top. */
	void refreshTrackInfoViews() {
		trackInfoTitle = trackInfoItemTitle;
		// Example: item title "Intro" and tag title "Theme" give "Intro", two line separators,
		// then "Theme"; an empty tag title leaves just "Intro".
		if (trackInfoTrackTitle != null && trackInfoTrackTitle.length() > 0) {
			trackInfoTitle += System.getProperty("line.separator") + System.getProperty("line.separator") + trackInfoTrackTitle;
		}
		// The year section is hidden whenever these views are refreshed.
		trackInfoYear = null;
		trackInfoShoutcast = trackInfoDetails;
		trackInfoDescription = trackInfoFileName;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
	}

	void hideRefreshProgress() {
		pendingTrackInfoItem = null;
	}
}
