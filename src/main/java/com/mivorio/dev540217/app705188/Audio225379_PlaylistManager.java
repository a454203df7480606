/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands the current
 * playlist into a full track list built from string-array resources, saves it, and cancels these
 * jobs, one queued intent at a time on the IntentService worker thread. Progress is written as a
 * PlaylistStatus name under "STATUS" in private SharedPreferences, so other components can poll it
 * through the static readStatus and is* helpers. The finished playlist is kept in the static
 * currentPlaylist, and each outcome is announced by a broadcast. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can stop a job that is already running.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app705188.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app705188.Playlist.PlaylistLoader;
import com.mivorio.dev540217.app705188.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/*------------------------------------------------------------*
 * Audio225379_PlaylistManager class                          *
 *------------------------------------------------------------*/
public class Audio225379_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it from the main thread while
	 * the worker thread replaces it.
	 */
	private volatile PlaylistExpander expander; // object performing the actual expansion
	/**
	 * Replaced on each load or save; kept in a field so a cancel request can reach the job that is
	 * running.
	 */
	private volatile PlaylistLoader loader; // object performing the actual load/save functions

	// Shared Static Methods
	
	static Playlist getCurrentPlaylist() {
		// Returns whatever was last stored by a successful load, a successful expansion or
		// setCurrentPlaylist; null until then.
		return currentPlaylist;
	} // getCurrentPlaylist()

	/**
	 * Gives UNKNOWN when the preferences are unavailable or no status has been written yet; the
	 * stored string must be a PlaylistStatus constant name, since valueOf accepts nothing else.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				returnValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			} // if
		} // if
		return returnValue;
	} // readStatus(ContextWrapper)
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	} // setCurrentPlaylist(Playlist)

	// Static Convenience methods

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} // isExpanding(ContextWrapper)
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so while an expansion runs,
		// all three helpers return true.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	} // isLoading(ContextWrapper)

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	} // isSaving(ContextWrapper)

	// Members
	
	private static Playlist currentPlaylist = null; // The static currently loaded playlist
	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;  // Are we cancelled?
	/**
	 * Mirrors the last value given to writeStatus; broadcastError and the not-loaded broadcast
	 * send it to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current Playlist Status
	
	// Private Methods
	
	private Playlist loadPlaylist(String path, long staleThreshold) {
        // Returns null on every path except a fresh, successful load; the status written before
        // returning tells callers why.
        Playlist returnValue = null;
        loader = new PlaylistLoader();
        if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, path);
				// A cancelled or failed load writes no status here, so the status stays LOADING
				// and null is returned.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long diff = now - loader.timestamp;
					// A threshold of zero or less turns the age check off; a negative diff means a
					// timestamp in the future and also counts as stale. Example: threshold
					// 86400000 and a timestamp two days old give diff 172800000, so STALE is
					// written and nothing is returned.
					if ((staleThreshold > 0) && ((diff < 0) || (diff > staleThreshold))) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						returnValue = loader.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					} // if
				} // if
			} catch (FileNotFoundException fileNotFoundException) {
	    		writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			} // try
		} // if
        return returnValue;
	} // loadPlaylist(String, long)
	
	private void savePlaylist(Playlist playlist, String path) {
		// A null playlist or a null or empty path skips the save and falls through to ERROR_SAVING
		// and the error broadcast.
		if ((playlist != null) && (path != null) && !"".equals(path)) {
			writeStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
	        if (loader != null) {
		        try {
		        	loader.save(this, path);
		        	writeStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", path);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error handling below, which only a rejected input
					// or an IOException reaches.
					return;
		        } catch (IOException ex) {
		        	ex.printStackTrace();
		        } // try
			} // if
		} // if
		writeStatus(PlaylistStatus.ERROR_SAVING); // there was an error!
		broadcastError(path, null);
	} // savePlaylist(Playlist, String)

	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made right after the change
				// already sees the new value.
				edit.commit();
			} // if
		} // if
	} // writeStatus(PlaylistStatus)
	
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with the error, so receivers can tell a cancel from a load,
		// expand or save error.
		broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null) broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcastIntent);
	} // broadcastError(String, String)

	// Conctructor
	
	public Audio225379_PlaylistManager() {
		super("Audio225379_PlaylistManager");
	} // Constructor
	
	// Service Methods
	
	@Override
	public void onCreate() {
		super.onCreate();
	} // onCreate()
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save runs, so a save in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		} // if
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		} // if
		super.onDestroy();
	} // onDestroy()
	
	@Override
	protected void onHandleIntent(Intent mIntent) {
		if (mIntent != null) {
			final String action = mIntent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				// Loading action
				final String filePath = mIntent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				// 86400000 ms = 24 × 60 × 60 × 1000.
				long staleThreshold = mIntent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default threshold to 1 day
				if ((filePath != null) && !"".equals(filePath)) {
					Playlist playlist = loadPlaylist(filePath, staleThreshold);
					// A cancel takes priority over the result: a load cut short by CANCEL reports
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (!(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
						if (playlist != null) {
							// Broadcast Load Complete
							if (playlist != null) {
								final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_LOADED";
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filePath);
								sendBroadcast(broadcastIntent);
							} // if(playlist != null)
						} else {
							// Broadcast Load Failed
							final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
							// The status sent here is the one loadPlaylist left behind: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filePath);
							sendBroadcast(broadcastIntent);
						} // if-else
					} else {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} // if
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} // if
			} else if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Expanding action
				Playlist playlist = null;
				// A local copy, so the expansion works on one playlist even if the static field
				// changes meanwhile.
				Playlist original = currentPlaylist;
				if (original != null) {
					String originalID = original.id;
					// Resource IDs of the arrays describing the tracks
					final int filesResID = mIntent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = mIntent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = mIntent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = mIntent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = mIntent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					// Only an empty name turns saving off; a null name passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && mIntent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						// Ok, expand it
						Resources r = null;
						if (original != null) {
							r = getResources();
							if (r != null) {
								expander = new PlaylistExpander(original.id, original.title);
								if (expander != null) {
									String[] files = r.getStringArray(filesResID);
									String[] titles = r.getStringArray(titlesResID);
									String[] descriptions = r.getStringArray(descriptionsResID);
									String[] trackTypes = r.getStringArray(trackTypesResID);
									expander.description = original.description;
									expander.copyright = original.copyright;
									expander.author = original.author;
									expander.imageUrl = original.imageUrl;
									// The expander starts from the original's id and title, is
									// given its descriptive fields, and is then fed the four
									// parallel arrays before build produces the new playlist.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								} // if
							} // if
						} // if
					} // if
					// A cancelled expander wins over a built playlist, so a cancel during
					// expansion is never reported as EXPANDED.
					if ((expander != null) && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalID);
					} else if (playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// Broadcast Expanding Complete
						if (playlist != null) {
							final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// that calls getCurrentPlaylist gets the expanded one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						} // if
						// Save new playlist
						if (saveAfterExpanding) savePlaylist(playlist, fileName);
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalID);
					} // if-else
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // if-else
			} else if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// Save action
				final String filePath = mIntent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filePath);
			} else if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			} // if-else
		} // if
	} // onHandleIntent(Intent)

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach a job still running on the worker thread.
		if ((intent != null) && "com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf leads to onDestroy, which cancels the loader and expander again; the CANCEL
			// intent is still passed on to super and later ignored by onHandleIntent.
			stopSelf();
		} // if
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand(Intent, int, int)

} // class Audio225379_PlaylistManager
