/*
 * Runs playlist load, expand and save requests as a queued background service, keeping the working
 * playlist in a static field that other code reads and replaces through the static accessors. Each
 * action updates a status that is held in memory and also written to private SharedPreferences, so
 * the static getStatus and is... checks can report progress from any context without a service
 * instance. Results go out as broadcasts: loaded, expanded, saved, not loaded, or an error
 * carrying the current status name. A CANCEL intent is acted on in onStartCommand as soon as it
 * arrives, by flagging the service and cancelling whatever loader or expander is active.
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

public class Audio225354_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every caller and replaced only by a successful load or expansion, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent works on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later request handled by the same
	 * instance is also treated as cancelled.
	 */
	private volatile boolean cancelled = false;
			
	public Audio225354_PlaylistManager() {
		super("Audio225354_PlaylistManager");

		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when its age fits maxAgeMillis, and otherwise null with the status
	 * set to STALE, NOT_FOUND or ERROR_LOADING. The status is left unchanged when the loader was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With the default maximum of 86400000 ms, a playlist stamped 10 hours ago is
					// FRESH and one stamped 25 hours ago is STALE. A future timestamp gives a
					// negative age, which is also STALE unless the maximum is non-positive.
					long playlistAge = now - playlistLoader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if ((maxAgeMillis <= 0) || 
						((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Reads the status of the most recent request as last committed, giving UNKNOWN when none has
	 * been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;			
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Only the success path returns early. A null playlist, a null or empty filename or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);		
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Commits synchronously, so getStatus already returns the new value by the time the broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the in-memory status, so the failure status must be set before calling. The filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistName != null) {
			intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistName);
		}
		sendBroadcast(intent);			
	}
		
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));	
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));	
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save under way can finish.
		// Other pending or running loads, and any expansion, are cancelled.
		if ((status != PlaylistStatus.SAVING) && 
			(playlistLoader != null) && 
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD fails at once on a missing or empty filename. The maximum age defaults to
			// 86400000 ms (24 hours).
			if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 
														86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over any result, whether it came from a CANCEL
					// intent or from the loader or expander itself.
					if (cancelled || 
						((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached for stale, missing, unreadable or failed loads. The STATUS extra
						// tells receivers which one, and it still reads LOADING when the loader
						// failed without an exception.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);			
					}
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = false;
					// A null filename still reads the save flag, but savePlaylist then rejects it
					// with ERROR_SAVING; only an empty string skips saving outright.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					// A CANCEL received before expansion starts ends the request without creating
					// an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied onto the expander so the rebuilt playlist keeps the
								// original playlist's timestamps.
								playlistExpander.createdAt = playlist.createdAt;
								playlistExpander.modifiedAt = playlist.modifiedAt;
								playlistExpander.lastPlayedAt = playlist.lastPlayedAt;
								playlistExpander.nextTrackStartAt = playlist.nextTrackStartAt;
								expandedPlaylist = playlistExpander.expand(
									filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from the main thread while expand runs, so its
					// flag is checked before the result is used.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so receivers get the new
						// playlist before the status moves on to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, the cancel is processed in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so cancellation reaches a load or
		// expansion already running on the worker thread. The CANCEL intent is still passed to
		// super and later ignored by onHandleIntent.
		if ((intent != null) && "com.mivorio.dev540217.app705188.Audio225354.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
