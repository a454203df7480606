/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, one
 * queued intent at a time, and reports each outcome as a broadcast. The current playlist is kept
 * in a static field, so other components read it through getPlaylist. Progress is written to
 * SharedPreferences, so the static getStatus and the is… helpers can query it without binding. A
 * cancel request arrives through onStartCommand on the main thread and sets volatile flags, which
 * the worker checks after loading or expanding. Expanding works on the playlist already held, so a
 * load or setPlaylist must come before it.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225352_PlaylistManager extends IntentService {
	protected static final String ACTION_LOAD = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.action.CANCEL";
	protected static final String EXTRA_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID";

	protected static final String PREFS_NAME = "com.mivorio.dev540217.app705188.Audio225352.PlaylistManager";
	protected static final String PREF_STATUS = "STATUS";

	/**
	 * Only ever set to true in the shown code, by a cancel intent; the load and expand branches
	 * check it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the last status written by setStatus; broadcastError and onDestroy
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field, rather than a local, so onStartCommand and onDestroy can cancel the loader
	 * while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Shared by every instance and by callers of getPlaylist and setPlaylist; a successful load or
	 * expand replaces it.
	 */
	private static Playlist playlist;
	
	public Audio225352_PlaylistManager() {
		super("Audio225352_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Returns null unless the file loads and is young enough. If the loader reports cancellation
	 * or failure, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				} else {
					// Example: maxAgeMilliSecs 86400000 and a timestamp 90000000 ms old gives
					// STALE and null. A timestamp in the future makes elapsed negative, which also
					// counts as stale. A maxAgeMilliSecs of zero or less turns the age check off.
					long elapsed = now - playlistFile.timestamp;
					if ((maxAgeMilliSecs > 0) && ((elapsed < 0) || (elapsed > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values come only from setStatus as
	 * enum names, so valueOf gets a name it can map.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String resultAsString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(resultAsString);
		}
		return result;
	}

	static void setPlaylist(Playlist playlist) {
		Audio225352_PlaylistManager.playlist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename is reported as ERROR_SAVING, with an error
	 * broadcast, before any file work begins.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the write, so onDestroy does not cancel the loader during a save.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {				
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent download = new Intent();
				download.setAction(BROADCAST_PLAYLIST_SAVED);
				download.addCategory(Intent.CATEGORY_DEFAULT);
				download.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(download);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
		}
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save setting
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which operation failed. The filename
	 * and playlist id are added only when they are given.
	 */
	private void broadcastError(String filename, String id) {
		Intent download = new Intent();
		download.setAction(BROADCAST_ERROR);
		download.addCategory(Intent.CATEGORY_DEFAULT);
		download.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			download.putExtra(EXTRA_FILENAME, filename);			
		}
		if (id != null) {
			download.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(download);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel loading if we're not saving the playlist file
		if (status != PlaylistStatus.SAVING) {
			// Marks an unfinished load as cancelled unless a save is under way.
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel expanding
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if ((filename != null) && !"".equals(filename)) {					
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation may come from the flag or from either worker object, because
					// onStartCommand can set these at any time during the load.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent download = new Intent();
								download.setAction(BROADCAST_PLAYLIST_LOADED);
								download.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// that call getPlaylist see the new one.
								Audio225352_PlaylistManager.playlist = playlist;
								download.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(download);
							}
						} else {
							// The status extra gives the reason, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent loadFail = new Intent();
							loadFail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadFail.addCategory(Intent.CATEGORY_DEFAULT);
							loadFail.putExtra(EXTRA_STATUS, status.name());
							loadFail.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadFail);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getPlaylist();
				if (playlist != null) {
					// The id is captured now, so error broadcasts can still name the source
					// playlist after expansion.
					final String playlistId = playlist.id;
					// The resource ids default to 0, so the caller must supply all four for
					// getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Save to local storage after expanding
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveToLocalStorage = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));					

					Playlist expanded = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] mp3Links = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied onto the expander
								// before build, so the expanded playlist keeps it.
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expanded = playlistExpander.expand(mp3Links, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes priority over any result that was built.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent download = new Intent();
							download.setAction(BROADCAST_PLAYLIST_EXPANDED);
							download.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// and that version is the one saved.
							Audio225352_PlaylistManager.playlist = expanded;
							download.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(download);
						}
						if (saveToLocalStorage) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; if none is set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is busy. The cancel intent is still passed on to the queue, where
	 * onHandleIntent ignores it. stopSelf then ends the service, and onDestroy runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
