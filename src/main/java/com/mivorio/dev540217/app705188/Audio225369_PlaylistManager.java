/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. The LOAD
 * action reads a saved playlist. The EXPAND action builds a fuller playlist from string-array
 * resources. The SAVE action writes the current playlist to a file. Each result is published in
 * the static loadedPlaylist, which is how a load hands its playlist on to a later expand or save,
 * and each outcome is reported by broadcast. Every status change is also written to
 * SharedPreferences, so the static query methods can read it from other components. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags or cancels the work in progress.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225369_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * This is the hand-off point between actions: LOAD sets it, EXPAND reads it and replaces it,
	 * and SAVE writes out whatever it holds.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio225369_PlaylistManager() {
		super("Audio225369_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	/**
	 * Returns a playlist only when the load succeeds and the playlist is fresh enough; in every
	 * other case it returns null and records the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(Audio225369_PlaylistManager.this, filename);
				// If the loader was cancelled or failed without throwing, the status is left
				// unchanged (still LOADING) and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillis = loadTime - loader.timestamp;
					// A maxAgeInMillis of zero or less turns off the age check. A negative age
					// also counts as stale. Example: with the default maximum of 86,400,000 ms and
					// a file 90,000,000 ms old, the status becomes STALE and no playlist is read.
					if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(Audio225369_PlaylistManager.this);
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
	 * Reads the status that setStatus last stored, so any component can query it. If nothing has
	 * been stored yet, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}
	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at the
	 * end. The same path is taken when an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio225369_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				// Returning here keeps a successful save from reaching the error status and the
				// error broadcast below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field, which the broadcasts use, and the shared preference, which getStatus
	 * uses. commit() writes synchronously, so the stored value is current before the caller
	 * broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers must call setStatus before this method to
	 * report the right error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Leaves the loader alone while a save is under way. Otherwise it marks a running or
		// pending loader as cancelled, and it cancels the expander, so that work does not outlive
		// the service.
		if (!(status == PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.action.LOAD".equals(action))) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				// A null or empty filename is reported as ERROR_LOADING without trying to load.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMillis);
					// This checks for a CANCEL received during the load, either through the flag
					// or through the loader or expander state. Any of them turns the outcome into
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				                // The playlist is published before the broadcast, so receivers can
				                // fetch it with getLoadedPlaylist.
				                loadedPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);									
							}
						}else{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra carries the reason set by loadPlaylist, such as
							// STALE or NOT_FOUND.
							broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.action.EXPAND".equals(action))) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from an earlier LOAD. If there is none, the
				// result is ERROR_EXPANDING with no playlist id.
				Playlist playlist = loadedPlaylist;
				
				String filename = null;
				Playlist result = null;
				if (playlist != null) {
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test. In that case the save is
					// attempted, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;
									// The four resource arrays are handed to the expander together
									// with the original playlist's description, image, author and
									// link. build() gives the expanded playlist.
									result = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checking the status field here detects the early-cancel branch above, so
					// that case is not reported a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one before the
								// broadcast and before any save, so the save writes out the
								// expanded version.
								loadedPlaylist = result;
								broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", result.id);
								sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.action.SAVE".equals(action))) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded. If there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if (("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.action.CANCEL".equals(action))) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 

		if (intent != null) {
			// Cancel requests are handled here, since onHandleIntent only runs after the current work finishes
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				// After signalling cancellation, the service asks to stop. The intent is still
				// passed to super below, so it is also queued and later reaches onHandleIntent,
				// where CANCEL does nothing.
				stopSelf();
			}

		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
