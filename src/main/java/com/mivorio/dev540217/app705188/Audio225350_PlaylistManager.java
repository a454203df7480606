/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and rejects it
 * if too old, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources and can then save it, and SAVE writes the current playlist. The result is kept in a
 * static field shared with other components, and outcomes are announced by broadcasts. Every
 * status change is also stored in SharedPreferences so the static query methods can read it from
 * any context. A CANCEL intent is handled in onStartCommand on the main thread, so it can reach a
 * loader or expander that the worker is still running.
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

public class Audio225350_PlaylistManager extends IntentService {

	/**
	 * Static so that a loaded or expanded playlist outlives this service instance, which
	 * IntentService destroys once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;		
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio225350_PlaylistManager() {
		super("Audio225350_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when loading is cancelled, fails, finds no file or finds a stale file. On
	 * cancel or failure the status stays LOADING, as set by the caller. The loader is stored in
	 * the field so CANCEL and onDestroy can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the load's own duration does not add to
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timestamp = loader.timestamp;
					long diff = now - timestamp;
					// A maxAge of zero or less turns the check off. A negative diff, meaning a
					// timestamp in the future, also counts as stale. Example: with maxAge
					// 86,400,000 and a file 25 hours old, diff is 90,000,000, so the status is
					// STALE and null is returned.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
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
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN if none was ever stored. valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}				
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * and an error broadcast. An IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// and fall through to the error report below
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this sees the new value.
	 * The field copy feeds the STATUS extra in broadcastError.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(broadcastIntent);		
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}

	/**
	 * A save in progress is left to finish, while a pending or running load or expansion is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {			
		// (note, if status = SAVING we let the save continue)
		if (status != PlaylistStatus.SAVING) {
			// load operation is running/paused? cancel it
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// expansion is running/paused? cancel it
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");				
				// The default maximum age is 24 hours, that is 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// The cancelled flag is set by a CANCEL intent. The flag and the loader state
					// are both checked because CANCEL may arrive before or during the load.
					if (cancelled || 
							loader != null && loader.isCancelled() || 
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio225350_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Here the STATUS extra carries whatever loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled or failed read.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio225350_PlaylistManager.getCurrentPlaylist();
				String id = null;
				if (playlist != null) {
					id = playlist.id;
					// All four resource ids must be supplied, because an id of 0 names no resource
					// for getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"); 
					// A missing filename is null, so it passes the empty check. savePlaylist then
					// rejects it and reports ERROR_SAVING after the expansion itself succeeded.
					boolean thenSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id, title and
							// metadata, then expand combines the four parallel arrays of files,
							// titles, descriptions and track types.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;

								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// check if the expansion was cancelled while running
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio225350_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving starts only after the expanded playlist has become current and
						// its broadcast has been sent.
						if (thenSave)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// There is no current playlist to expand, so id is still null in the
					// broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"); 
				savePlaylist(Audio225350_PlaylistManager.getCurrentPlaylist(), filename);
			}
		}
	}

	/**
	 * Runs on the main thread, unlike onHandleIntent, so CANCEL takes effect while the worker is
	 * busy. The intent is still passed to super, which queues it, but onHandleIntent has no branch
	 * for CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {			
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				//... and abort any load/expansion in progress...
				// load operation is running/paused? cancel it
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}					
				// expansion is running/paused? cancel it
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
