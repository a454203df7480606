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

/**
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio225377_PlaylistManager extends IntentService {
	// *****************************************************************************
	// Intent Actions and Extras
	// *****************************************************************************

	// Actions that can be passed via an intent.
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.action.CANCEL";

	/**
	 * Extras to accompany actions.
	 */
	// File name of the playlist to load or save.
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";

	// Max age of a loaded playlist
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// IDs for loading expander local resources
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Whether to save after expanding
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// *****************************************************************************
	// Broadcast Actions and Extras
	// *****************************************************************************

	// Broadcast Actions

	// Notify that the loading of a playlist has completed.
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Notify that the loading of a playlist did not produce a playlist.
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Notify that the expansion of a playlist has completed.
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Notify that the saving of a playlist has completed.
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Notify that an error has occurred.
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras to accompany broadcast actions.
	 */
	// Identifier of the playlist
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID";

	// Status of playlist loading/expanding
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS";

	// *****************************************************************************

	// Whether the current operation has been cancelled.
	private volatile boolean cancelled;
	
	// Stores status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Currently active playlist
	private static Playlist currentPlaylist;
	
	// Loader and expander currently in use, kept so that they can be cancelled.
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander playlistExpander;

	public Audio225377_PlaylistManager() {
		super("Audio225377_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent runs queued intents one at a
		// time on a worker thread, so a cancel is handled here to reach the running operation
		// without waiting behind it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			// See if either playlistFile or playlistExpander needs to be cancelled
			if (playlistFile != null) {
				playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stopping the service leads to onDestroy, which cancels the loader or expander again
			// if they are still busy.
			this.stopSelf();
		}
		
        // The cancel intent is still queued; onHandleIntent treats ACTION_CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 86400000 ms, which is 24 h (24 * 60 * 60 * 1000).
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename ends with ERROR_LOADING and an error broadcast.
				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					
					// Don't send any broadcast if the operation has been cancelled.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
								(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only by a load that finished
								// without cancellation.
								currentPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported a failed
							// load.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// A cancelled load is still reported, through the error broadcast with
						// status CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = null;
				// Expansion always works on the shared current playlist, so a load or
				// setCurrentPlaylist must come first. Otherwise the result is ERROR_EXPANDING with
				// no ids.
				playlistToExpand = currentPlaylist;
				
				if (playlistToExpand != null) {
					// The id is captured before playlistToExpand is replaced, so error broadcasts
					// name the source playlist.
					final String playlistId = playlistToExpand.id;
					// Each of the four resource IDs is read with getStringArray, so callers must
					// supply all of them.
					final int filesRID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a non-empty filename. A null filename passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The flag is checked only once, before expanding. Later cancellation goes
					// through the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						playlistToExpand = null;
						return;
					} else {
						if (playlistToExpand != null) {
							PlaylistExpander expander;
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(playlistToExpand.id,
										playlistToExpand.title);
								if (expander != null) {
									// The expander is stored before expand runs so that
									// onStartCommand and onDestroy can cancel it mid-run.
									playlistExpander = expander;
									String[] filenames = res.getStringArray(filesRID);
									String[] titles = res.getStringArray(titlesRID);
									String[] descriptions = res.getStringArray(descriptionsRID);
									String[] trackTypesStr = res.getStringArray(trackTypesRID);
									// Mappers are copied so the expanded playlist uses the same
									// mappings as its source.
									expander.mRedirectMapper = playlistToExpand.mRedirectMapper;
									expander.mMediaFileMapper = playlistToExpand.mMediaFileMapper;
									expander.mWebsiteMapper = playlistToExpand.mWebsiteMapper;
									expander.mSnippetMapper = playlistToExpand.mSnippetMapper;
									playlistToExpand = expander.expand(filenames, titles, descriptions, trackTypesStr).build();
								} else {
									playlistToExpand = null;
								}
							} else {
								playlistToExpand = null;
							}
						}
					}
					
					// Expander cancellation takes precedence over a non-null result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistToExpand != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistToExpand != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistToExpand;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistToExpand.id);
							sendBroadcast(broadcast);
						}

						// Since the expansion was successful, see whether to save the playlist
						if (saveAfterExpanding) {
							// The expanded playlist is saved. Status then moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlistToExpand, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The shared playlist is saved as is. A null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// We handle the cancelling in onStartCommand()
			}
		}
	}

	/**
	 * Handle action loadPlaylist in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;

		try {
			// The loader is stored before loading so a cancel can change its state mid-load.
			playlistFile = new PlaylistLoader();
			if (playlistFile != null) {
				// The time is taken before the file is read, so reading time does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load returns null and leaves the status at LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// do nothing
				} else {
					long age = now - playlistFile.timestamp;
					// A maxAge of 0 or less disables the check. A negative age counts as stale.
					// Example: with maxAge 86400000 and a reference date 25 h old, the age is
					// 90000000, so the result is STALE.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must stay before IOException because FileNotFoundException is its
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Handle action savePlaylist in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		PlaylistLoader saver = new PlaylistLoader(playlist);
		// The saver shares the loader field. onDestroy leaves it alone while the status is SAVING.
		playlistFile = saver;
		if (saver == null) {
			return;
		}
		
		try {
			// Save the playlist
			saver.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Utility method for any methods that want to access the status
	 * of the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus ERROR_DEFAULT = PlaylistStatus.UNKNOWN;
		String str;
		PlaylistStatus status;
		// This preferences name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			str = prefs.getString("STATUS", ERROR_DEFAULT.name());
			// The stored string must be the name of a PlaylistStatus constant, or valueOf throws.
			status = PlaylistStatus.valueOf(str);
		} else {
			status = ERROR_DEFAULT;
		}
		return status;
	}
	
	/**
	 * Stores the status of the playlist in memory and in the
	 * shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is also persisted so that readStatus callers can see it without the service.
		// commit() writes synchronously, so it is visible once this returns.
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Notifies intent receivers that an error occurred.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so setStatus must run before each broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcast);		
	}

	/**
	 * Static getter method to allow other classes to get the
	 * current playlist directly without having to go through
	 * the service.
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, shared by every caller and service instance, and kept after the
		// service stops.
		return currentPlaylist;
	}

	/**
	 * Static setter method to allow other classes to set the
	 * current playlist directly without having to go through
	 * the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status) ||
			(PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status) ||
			(PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onDestroy() {
		// A loader doing a save is not cancelled here.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
}
