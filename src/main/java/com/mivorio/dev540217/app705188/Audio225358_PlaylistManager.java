/*
 * An IntentService that loads, expands and saves one playlist, which is held in a static field
 * shared by every instance in the process. It handles the LOAD, EXPAND, SAVE and CANCEL actions
 * one intent at a time on its worker thread. Each step records its progress through setStatus,
 * which updates the volatile field and also persists it to SharedPreferences, so the static
 * isLoading-style helpers can check progress from any context without binding. Results go out as
 * broadcasts carrying the filename, status name or playlist id. CANCEL is acted on in
 * onStartCommand on the main thread, and onHandleIntent checks the resulting flags after its work.
 * EXPAND and SAVE need a playlist already set by LOAD or setLoadedPlaylist.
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

public class Audio225358_PlaylistManager extends IntentService {
	
	/**
	 * Lives as long as the process, not the service instance. LOAD and EXPAND replace it only on
	 * success, and it is read by EXPAND, SAVE and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The status and loader fields below are volatile because onStartCommand and onDestroy read or
	 * write them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so it affects only the intents this
	 * instance still handles.
	 */
	private volatile boolean cancelled;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns a playlist only when it was read and is fresh; otherwise returns null and leaves the
	 * reason in status. If the loader ends cancelled or failed, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before the load, so age runs from the start of the load. For
				// example, with the default one-day maxAgeMillis (86400000) and a timestamp two
				// hours old, age is 7200000, which gives FRESH. A negative age, from a timestamp
				// in the future, counts as STALE.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = currentTime - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 /* never expires */ || (age >= 0 && age <= maxAgeMillis)) {
						p = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored. A stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String value = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(value);
			}
		}
		return s;
	}
	
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * plus an error broadcast. An IOException reaches the same ending.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent b = new Intent();
				b.setAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_SAVED");
				b.addCategory(Intent.CATEGORY_DEFAULT);
				b.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(b);
				// Returning here keeps a successful save from falling through to the error status
				// below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the failure status first. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent b = new Intent();
		b.setAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.ERROR");
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			b.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			b.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(b);
	}
	
	public Audio225358_PlaylistManager() {
		super("Audio225358_PlaylistManager");
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		// EXPANDING counts as loading here, so callers waiting on a load also wait out an
		// expansion.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// While a save is in progress the loader is not marked cancelled, so stopping the service
		// does not flag the save as cancelled. A running or pending expander is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day in milliseconds. Zero or a negative value
				// means the file never expires.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel reported by
					// onStartCommand wins even if a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {
						if (p != null) {
							Intent b = new Intent();
							b.setAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_LOADED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can fetch
							// it with getLoadedPlaylist.
							loadedPlaylist = p;
							b.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(b);
						}
					}
					else {
						// Reached with no playlist and no cancel. The status extra then says
						// STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed
						// without throwing.
						Intent b = new Intent();
						b.setAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						b.addCategory(Intent.CATEGORY_DEFAULT);
						b.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
						b.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(b);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = loadedPlaylist;
				if (p != null) {
					// The old id is captured so that every later error broadcast can name the
					// playlist that was being expanded.
					final String oldPlaylistId = p.id;
					// A missing resource-id extra yields 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so this can be true with no
					// filename. savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					else {
						if (p != null) {
							final Resources r = getResources();
							if (r != null) {
								playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
								if (playlistExpander != null) {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									
									// The owner, creation time and extra are copied from the
									// current playlist, with its id and title passed to the
									// constructor, so the expanded playlist keeps them.
									playlistExpander.ownerId = p.ownerId;
									playlistExpander.ownerClassName = p.ownerClassName;
									playlistExpander.createdAt = p.createdAt;
									playlistExpander.extra = p.extra;
									
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent b = new Intent();
							b.setAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							b.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							b.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(b);
						}
						// Saving runs after the EXPANDED broadcast, and its own status replaces
						// EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.action.SAVE".equals(action)) {
				// loadedPlaylist may still be null here, in which case savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly. loadPlaylist and
					// onHandleIntent then see this through isCancelled.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
