/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. A successful load or expansion replaces the
 * static in-memory current playlist. Each step's status is written to SharedPreferences, so other
 * components can query progress through the static helpers without a service instance. A CANCEL
 * intent is handled in onStartCommand on the main thread while earlier work may still run. It sets
 * the volatile cancelled flag and cancels the loader or expander held in fields, and the worker
 * checks these flags after its work returns.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225348_PlaylistManager extends IntentService {

	public Audio225348_PlaylistManager() {
		super("Audio225348_PlaylistManager");
	}

	/**
	 * Shared by the whole package; this class only replaces it after a load or expansion produced
	 * a complete playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Returns the Playlist that is currently held in memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Preferences file whose "STATUS" key holds a PlaylistStatus constant name.
	 */
	private static final String prefsName = "com.mivorio.dev540217.app705188.Audio225348.PlaylistManager";
	
	/**
	 * Last status saved by this instance; broadcasts copy it into their STATUS extra, and
	 * onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence volatile.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; saveStatus writes name(), so the stored
	 * string round-trips through valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
		
	}
	
	/**
	 * The field is updated before the preference so a broadcast sent right after carries the new
	 * status; commit() writes synchronously, so readStatus in another component sees it at once.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (preferences != null) {
			Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A missing or empty filename ends with ERROR_LOADING and an error broadcast. Otherwise,
	 * unless cancelled, a non-null result becomes the current playlist and PLAYLIST_LOADED is
	 * sent. A null result sends PLAYLIST_NOT_LOADED with the reason in the status.
	 */
	private void loadPlaylist(Intent intent) {
		saveStatus(PlaylistStatus.LOADING);
		
		String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
		// The default of 24*60*60*1000 is 86,400,000 ms.
		long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L); // default to 24 hours
		Playlist loadedPlaylist = null;

		if (filename != null && !"".equals(filename)) {
			loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
		}
		else {
			saveStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		// Cancellation is checked after loading, so a cancelled load reports CANCELLED_LOADING
		// even if a playlist was read.
		if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&
				(expander == null || !expander.isCancelled())) {

			if (loadedPlaylist != null) {
				// Only set the playlist if it has been loaded completely
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason left by the loader step, e.g. STALE or NOT_FOUND, or LOADING
				// if the loader was cancelled or failed without an exception.
				broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
		}
		else {
			saveStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the loader finished and the file is fresh. The loader is kept
	 * in fileStore so onStartCommand and onDestroy can cancel it. A cancelled or failed loader
	 * returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist result = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before loading, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long fileAge = now - fileStore.timestamp;
					// A max age of zero or less disables the check, and a negative age is treated
					// as stale. Example: with max 86,400,000 ms and a file stamped 90,000,000 ms
					// before now, the status is STALE and null is returned.
					if (maxAgeInMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillisecs)) {
						Playlist playlist = fileStore.readPlaylist(this);
						result = playlist;
						saveStatus(PlaylistStatus.FRESH);
					}
					else {
						saveStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND instead of ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null; the current status always
	 * goes into the broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Held in fields so the main-thread handlers can cancel the running job; volatile for
	 * cross-thread visibility.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Builds an expanded copy of the current playlist from four string-array resources whose ids
	 * come from the intent. On success it replaces the current playlist, sends PLAYLIST_EXPANDED
	 * and saves it if asked. Otherwise it reports CANCELLED_EXPANDING or ERROR_EXPANDING.
	 */
	private void expandPlaylist(Intent intent) {
		saveStatus(PlaylistStatus.EXPANDING);

		Playlist expandedPlaylist = null;
		String fileName = null;

		// Local snapshot, so the rest of the method is not affected if the static field is
		// reassigned meanwhile.
		Playlist playlist = currentPlaylist;
		if (playlist != null) {
			String fileId = playlist.id;
			
			int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			fileName = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// A cancel that arrived before expansion starts ends here without touching resources.
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				if (playlist != null) {
					Resources resources = getResources();
					if (resources != null && playlist != null) {
						// Stored in the field before expanding so a CANCEL during expand can reach
						// it; the playlist's descriptive fields are copied over.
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
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// Checked before the result, so a cancelled expander is reported as cancelled even if
			// build() returned a playlist.
			if (expander != null && expander.isCancelled()) {
				// The expansion was deliberately cancelled. Report an error.
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, fileId);
			}
			else if (expandedPlaylist != null) {
				// Only set the playlist if it has been loaded completely

				saveStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					sendBroadcast(broadcastIntent);
				}
			
				// Runs on the same worker call, so the status moves from EXPANDED to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					// save the playlist if requested
					savePlaylist(expandedPlaylist, fileName);
				}
			}
			else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, fileId);					
			}				
		}
		else {
			// No current playlist to expand, so the error carries neither filename nor id.
			saveStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}
	
	/**
	 * Saves whatever playlist is current when this intent is handled.
	 */
	private void savePlaylist(Intent intent) {
		saveStatus(PlaylistStatus.SAVING);
		
		String fileName = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
		savePlaylist(currentPlaylist, fileName);
	}

	/**
	 * A null playlist, or a null or empty filename, skips saving. An IOException from save is
	 * logged. Both paths end in ERROR_SAVING and an error broadcast. While the status is SAVING,
	 * onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			saveStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, fileName);
					// Set only after save returns normally, so any IOException leaves it false.
					saved = true;
					saveStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}								
		}
		if (!saved) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void cancel() {
		// Nothing to do here: onStartCommand has already handled the cancel request.
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it. This is why
	 * CANCEL can reach a job already running on the worker. The intent is still passed to super,
	 * so onHandleIntent later gets CANCEL too. stopSelf() leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					// Cancels the loader by setting its state directly.
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress. The expander is
		// cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			// Do not interrupt the file store while a playlist is being saved.
			if (fileStore != null && 
					(fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread, so load, expand and save never
	 * overlap; unknown actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.action.LOAD".equals(action)) {
				loadPlaylist(intent);
			}
			else if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.action.EXPAND".equals(action)) {
				expandPlaylist(intent);
			}
			else if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.action.SAVE".equals(action)) {
				savePlaylist(intent);
			}
			else if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.action.CANCEL".equals(action)) {
				cancel();
			}
		}
	}

}
