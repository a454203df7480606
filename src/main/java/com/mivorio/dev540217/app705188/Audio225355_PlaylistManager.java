/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file and checks its age,
 * EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. All three share the static currentPlaylist. LOAD fills it, EXPAND
 * reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need a LOAD or a
 * setCurrentPlaylist call first. Each step writes its status to SharedPreferences, which the
 * static read helpers query without a service instance. Results go out as broadcasts. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the shared loader and expander that
 * the worker thread polls.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225355_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
	 * after the service stops.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that onStartCommand and onDestroy, on the main thread, can mark a running
	 * load or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelRequested;

	public Audio225355_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio225355_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable. maxAgeMillis
	 * <= 0 turns off the age check. With maxAgeMillis 86400000 and a file 2 hours old the result
	 * is FRESH. A timestamp in the future gives a negative age, which counts as STALE.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist result = null;

		// Assigned to the field before loading starts, so a CANCEL arriving during load reaches
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The clock is read before load, so age is measured from the start of loading.
				long currentTimeStamp = System.currentTimeMillis();
				loader.load(this, playlistFile);

				// On cancel or failure inside load, no status is set here, and it stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTimeStamp - loader.timestamp;

					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.readPlaylist(this);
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
		return result;
	}

	/**
	 * Reads the status saved by setStatus and returns UNKNOWN when none has been saved yet. Stored
	 * values are always enum names, so valueOf can parse them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio225355_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING plus an
	 * error broadcast carrying that filename, which may be null. On success the status goes
	 * SAVING, then SAVED, and a PLAYLIST_SAVED broadcast follows. While the status is SAVING,
	 * onDestroy leaves this loader alone, so the write is not cut off.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean broadcastError = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			broadcastError = false;
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
    
                    // Notify that the playlist was saved       
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
    
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError = true;
                }
            }
		}
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and the stored preference together. commit writes synchronously, so a
	 * readStatus call that follows sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);					
		}
		if (id != null) {
			broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", id);	
		}

		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other two checks, this reads the saved value rather than the field, so it works
	 * from any context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Loads and expansions are.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.action.LOAD".equals(action)) {
				Playlist loadedPlaylist = null;
				String playlistFile;

				setStatus(PlaylistStatus.LOADING);

				playlistFile = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours. A value of 0 or less turns off the age
				// check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				// A missing or empty filename skips loading and goes straight to ERROR_LOADING.
				boolean errorOccurred = playlistFile == null || "".equals(playlistFile);

				if (!errorOccurred) {
					loadedPlaylist = loadPlaylist(playlistFile, maxAgeMillis);
					
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancel the operation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static field is set before sendBroadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", playlistFile);
							
							sendBroadcast(broadcast);
						}
					} else {
						// Reached when loadPlaylist returned null and no cancel was seen.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra tells STALE, NOT_FOUND and ERROR_LOADING apart, or
						// stays LOADING if load failed.
						broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", playlistFile);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.action.EXPAND".equals(action)) {
				// Handle action to expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field, so the rest of this branch works on one
				// playlist even if the field changes.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					Playlist result = null;
					
					// All four ids default to 0 when the extra is missing. They are passed
					// straight to getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",	0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",	0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. If SAVE_AFTER_EXPANDING is true,
					// savePlaylist then gets null and reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					// Early check. If a CANCEL has already arrived, the branch ends here and no
					// expander is created.
					boolean abort = cancelRequested;
					if (abort) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander is stored in the field before expand runs, so
							// onStartCommand can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.album = playlistToExpand.album;
								expander.imageUrl = playlistToExpand.imageUrl;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked again because a cancel from onStartCommand can arrive while
					// expand runs.
					abort = (expander != null && expander.isCancelled());
					if (abort) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						// EXPANDED is set before the optional save. If the save runs, the status
						// then becomes SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = result;
							broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", result.id);	
							
							sendBroadcast(broadcast);
						}
						
						if (savePlaylist) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.action.SAVE".equals(action)) {
				// Set here and again inside savePlaylist. A null currentPlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued through super. onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
