/*
 * Loads, expands and saves playlists one request at a time on the service's worker thread, and
 * reports each outcome as a broadcast carrying a status and a filename or playlist id.
 * onHandleIntent picks the step from the intent action: load reads a file through PlaylistLoader
 * and checks its age, expand rebuilds the current playlist from four string-array resources
 * through PlaylistExpander and may then save it, and save writes the current playlist to a file.
 * The result lives in the static currentPlaylist, which outlives the service instance and is read
 * through the static accessors. Every step writes its PlaylistStatus to shared preferences so
 * other components can query it, while cancel is handled in onStartCommand on the calling thread
 * so it can reach work already running.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app705188.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app705188.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225357_PlaylistManager extends IntentService {

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_LOAD = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app705188.Audio225357.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static so it survives the service being destroyed; load and expand replace it only on
	 * success, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread but read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	/**
	 * Only ever set to true in this class, so once a cancel arrives every later load on this
	 * instance reports cancellation and every later expand stops before starting.
	 */
	private volatile boolean cancelled;

	public Audio225357_PlaylistManager() {
		super("Audio225357_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so the flags on the loader and expander reach a
			// load or expand already in progress; stopSelf then ends the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Always return a level of stickiness consistent with the base class
		// implementation.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing filename gives an error broadcast with no filename extra, since
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist =
							loadPlaylist(filename, maxAgeMillisecs);
					// notify caller if loading was cancelled
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander
							.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// inform listeners that a new playlist was loaded
							if (playlist != null) {
								Intent playlistLoaded =
										new Intent();
								playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoaded
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only here, on a successful,
								// uncancelled load.
								currentPlaylist = playlist;
								playlistLoaded.putExtra(EXTRA_FILENAME,
										filename);
								sendBroadcast(playlistLoaded);
							}
						} else {
							// Playlist was not loaded for some reason.
							// Broadcast this fact including the reason as well.
							Intent playlistNotLoaded =
									new Intent();
							playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							playlistNotLoaded.putExtra(EXTRA_STATUS,
									status.name());
							playlistNotLoaded.putExtra(
									EXTRA_FILENAME, filename);
							sendBroadcast(playlistNotLoaded);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so a concurrent setCurrentPlaylist cannot change the playlist
				// partway through this step.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each resource id falls back to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be true and the filename to be non-empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					final Playlist expanded;
					// A cancel seen before expanding starts ends the request here with a
					// cancelled-expanding error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
						return;
					} else {
						expanded =
								expandPlaylist(
										playlist,
										filesResId,
										titlesResId,
										descriptionsResId,
										trackTypesResId);
					}

					// notify caller if expanding was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// inform listeners that the playlist was expanded
							Intent playlistExpanded =
									new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							sendBroadcast(playlistExpanded);
						}
						// optionally save
						if (save) {
							// Runs on the same worker thread right after the expanded broadcast;
							// the status moves from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						// broadcast error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename is reported by savePlaylist as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// NOOP; see onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isPending() || store.isRunning())) {
			store.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The field is set first because broadcastError reads it, and commit writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences(
						"com.mivorio.dev540217.app705188.Audio225357.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Loads the playlist stored in the given file, unless it is older than
	 * the given maximum age (a maximum age of zero or less accepts any age).
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new PlaylistLoader();
		if (store != null) {
			try {
				// Taken before loading. For example, with the one-day default of 86400000 ms, a
				// file stamped 90000000 ms ago gives STALE and no playlist; a timestamp in the
				// future gives a negative difference, so it is also STALE unless the maximum age
				// is zero or less.
				long currentDate = System.currentTimeMillis();
				store.load(this, filename);
				// When the loader was cancelled or failed without throwing, no status is set here
				// and the playlist stays null.
				if (!store.isCancelled() && !store.hasFailed()) {
					long loadDate = store.timestamp;
					long diffSecs = currentDate - loadDate;
					if (maxAgeMillis <= 0L ||
							(diffSecs >= 0L && diffSecs <= maxAgeMillis)) {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private Playlist expandPlaylist(
			Playlist playlist,
			int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		// Returns null when there are no resources or no playlist; otherwise it builds a new
		// playlist with the same id and title from the four arrays.
		Resources resources = getResources();
		if (resources != null) {
			if (playlist == null) {
				return null;
			}
			expander =
					new PlaylistExpander(playlist.id, playlist.title);
			if (expander != null) {
				String[] files =
						resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions =
						resources.getStringArray(descriptionsResId);
				String[] trackTypes =
						resources.getStringArray(trackTypesResId);
				// Copies the playback state onto the expander so the expanded playlist keeps the
				// same track, repeat and shuffle modes, and position.
				expander.currentIndex = playlist.currentIndex;
				expander.repeatMode = playlist.repeatMode;
				expander.shuffleMode = playlist.shuffleMode;
				expander.position = playlist.position;
				playlist = expander.expand(files,
						titles,
						descriptions,
						trackTypes).build();
				return playlist;
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String name) {
		// A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast
		// without writing anything.
		if (playlist == null || name == null || "".equals(name)) {
			// error saving playlist
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so that a cancel or onDestroy during the save acts on this
			// save's loader.
			store = new PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, name);
					setStatus(PlaylistStatus.SAVED);
					// inform listeners that the playlist was just saved
					Intent playlistSaved =
							new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved
							.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, name);
					sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(name, null);
				}
			}
		}
	}

	/**
	 * The status extra comes from the status field, so callers set the failing status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error =
				new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}

	/**
	 * The static queries read shared preferences, not the status field, so they work from any
	 * component whether or not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the status last stored in the shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(
						"com.mivorio.dev540217.app705188.Audio225357.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name =
					prefs.getString("STATUS",
							status.name());
			// The stored name must match a PlaylistStatus constant; it is always written by
			// setStatus from status.name().
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that the next expand or save will use.
		currentPlaylist = playlist;
	}

}
