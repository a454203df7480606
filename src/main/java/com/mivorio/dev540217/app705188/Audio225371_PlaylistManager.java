/*
 * Runs playlist work on a background worker, one queued intent at a time: each intent loads a
 * saved playlist file, expands the in-memory playlist with track arrays from string-array
 * resources, or saves that playlist to a file. Results go out as broadcasts that carry the
 * filename, the playlist id or the status. A loaded or expanded playlist is kept in the static
 * currentPlaylist, where other classes can read it. Each step records its PlaylistStatus in
 * private preferences so the static helpers can report progress from any context. A cancel intent
 * is handled in onStartCommand on the calling thread: it sets the flag and cancels the active
 * loader or expander, and the worker checks these after its step returns.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225371_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the last status name under PREFS_STATUS; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Optional long extra for ACTION_LOAD. It defaults to one day, and zero or a negative value
	 * turns off the staleness check.
	 */
	public static final String PLAYLIST_MAX_AGE_MILLISECONDS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.ERROR";

	/**
	 * Int extras for ACTION_EXPAND, each naming the string-array resource for one of the four
	 * parallel track arrays.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra for ACTION_EXPAND; when set, the expanded playlist is also saved to the
	 * EXTRA_FILENAME file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_LOAD		= "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND	= "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE		= "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL	= "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.action.CANCEL";

	/**
	 * Written by a cancel intent on the calling thread and read by the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled		= false;
	/**
	 * In-memory copy of the last status, used for broadcast extras; the static queries read the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;

	/**
	 * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * the worker replaces it after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel the operation in progress.
	 */
	private volatile Playlist.PlaylistLoader    loader   = null;
	private volatile Playlist.PlaylistExpander  expander = null;

	public Audio225371_PlaylistManager() {
		super("Audio225371_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist read from filename, or null when the file is missing, unreadable or
	 * stale, or when the load was cancelled or failed; in the last two cases the status is not
	 * changed, so it stays LOADING. Age is measured from a time taken before the load began. With
	 * the default maximum of 86,400,000 ms, a file stamped 90,000,000 ms ago gives STALE and null,
	 * while a file stamped an hour ago is read and marked FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the stored timestamp is ahead of the clock, and such a
					// file is treated as stale rather than fresh.
					if (maxAgeMilliseconds > 0 && (age < 0 /* system clock must have been adjusted */ || age > maxAgeMilliseconds)) {
						playlist = null;

						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else
			playlist = null;

		return playlist;
	}
	
	/**
	 * Reads the persisted status so callers outside the service can check progress; it returns
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * Writes playlist to filename and broadcasts BROADCAST_PLAYLIST_SAVED. A null playlist, a null
	 * or empty filename, or an IOException each fall through to ERROR_SAVING and an error
	 * broadcast. The loader field is replaced by a saving loader, which onDestroy leaves alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {              		
			setStatus(PlaylistStatus.SAVING);
			try {
				loader = new Playlist.PlaylistLoader(playlist);

				if (loader == null) 
					return;

				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);

				// Returning here keeps the success path from reaching the error handling below.
				return;

			} catch (IOException e) {

				e.printStackTrace();
			}
		}			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the preferences together; commit writes synchronously, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries whatever setStatus stored last, so callers set the error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read only the persisted status, so they work with any context and without a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, which leaves
		// a save in progress to finish; an active expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null  && (loader.isPending() || loader.isRunning())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			// Gets data from the incoming Intent
			String action = workIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// name of the playlist file to load
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// maximum age before the saved playlist is treated as stale
				long maxAge = workIntent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);							

					// Cancellation from any of the three sources takes precedence over the load
					// result and is reported as CANCELLED_LOADING.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {

						if (playlist != null) {

							if (playlist != null) {

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is set before the broadcast, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// send failure notification - EXTRA_STATUS has the current status

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, for example NOT_FOUND or
							// STALE, or it is still LOADING when the loader failed without
							// throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);				
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// update current in-memory playlist
				Playlist playlist = null;
				// Expansion works on the playlist already in memory; when none is loaded it ends
				// in ERROR_EXPANDING with no playlist id.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {

					// Kept before expansion so that error broadcasts name the playlist that was
					// being expanded.
					String   old_pid = loadedPlaylist.id;
					String[] titles         = null;
					String[] descriptions   = null;
					String[] track_types    = null;
					String[] track_urls     = null;

					// Each id must name an existing string-array resource: the default 0 names
					// none, and getStringArray then throws Resources.NotFoundException.
					int files_res_id		         = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id		         = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id          = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id           = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename                  = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so a save is attempted and savePlaylist
					// reports ERROR_SAVING; only an empty filename skips the save.
					boolean should_save_after_expand = (!"".equals(filename) &&
							workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;

					} else if (loadedPlaylist != null /* loadedPlaylist should never be null but just in case */) {						
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before the slow work so that a
							// cancel intent can reach it during expand.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {

								track_urls = resources.getStringArray(files_res_id);
								titles = resources.getStringArray(titles_res_id);
								descriptions = resources.getStringArray(descriptions_res_id);
								track_types = resources.getStringArray(track_types_res_id);

								// Metadata is copied across so the rebuilt playlist keeps the
								// loaded playlist's description, image, author and link.
								expander.description = loadedPlaylist.description;
								expander.imageUrl    = loadedPlaylist.imageUrl;
								expander.author      = loadedPlaylist.author;
								expander.link        = loadedPlaylist.link;

								playlist = expander.expand(track_urls, titles, descriptions, track_types).build();
							}
						}					
					}						

					// The cancel check comes first, so a cancelled expansion is not published even
					// if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						// expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_pid);

					} else if (playlist != null) {
						// update current playlist

						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// update current in-memory playlist ...
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// When a save follows, the status moves on from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (should_save_after_expand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, old_pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// name of the file to save the playlist to
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the static holds; if there is none, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, before the intent is queued for
	 * onHandleIntent. A cancel therefore takes effect while earlier work is still running instead
	 * of waiting its turn. The cancel intent is still passed to the base class and queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Check for a stop intent and stop the service immediately

		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (ACTION_CANCEL.equals(intent.getAction())) {
					cancelled = true;
					if (loader != null) 
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					if (expander != null) 
						expander.cancel();

					stopSelf();
				}
			}
		}

		// allow base class to process and pass on any intent data to onHandleIntent

		return super.onStartCommand(intent, flags, startId);
	}

}
