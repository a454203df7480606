/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and keeps the result
 * in a static field that other code reads through getPlaylist. onHandleIntent handles the LOAD,
 * EXPAND and SAVE actions. CANCEL is caught earlier in onStartCommand on the main thread, which
 * sets a flag and cancels the active loader or expander. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static isLoading/isSaving/isExpanding
 * helpers can check progress from any context. Results and failures go out as broadcasts carrying
 * the filename, the playlist id or the status name. EXPAND works on the playlist set by an earlier
 * LOAD or setPlaylist, so one of those must come first.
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

/**
 * An {@link IntentService} subclass for managing a {@link Playlist}.
 */
public class Audio225347_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and threads. A successful load or expand sets it, and so does
	 * setPlaylist; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader for the current load or save, so that onStartCommand and onDestroy can
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Holds the expander for the current EXPAND request, so that onStartCommand and onDestroy can
	 * cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent in onStartCommand; the LOAD and EXPAND handling read it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; it supplies EXTRA_STATUS in error
	 * and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String APP_PACKAGE = "com.mivorio.dev540217.app705188";

	private static final String MY_PACKAGE = APP_PACKAGE + ".Audio225347";

	/**
	 * Action and broadcast names start with MY_PACKAGE and extras with APP_PACKAGE, so any code
	 * matching these by string must use the same prefix.
	 */
	private static final String ACTION_EXPAND = MY_PACKAGE
			+ ".PlaylistManager.action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = MY_PACKAGE
			+ ".PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = MY_PACKAGE
			+ ".PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = APP_PACKAGE
			+ ".PlaylistManager.extra.FILENAME";

	/**
	 * SharedPreferences file that holds the status name under the key STATUS; setStatus writes it
	 * and getStatus reads it.
	 */
	private static final String PREFERENCE_FILE = MY_PACKAGE
			+ ".PlaylistManager";

	private static final String STATUS = "STATUS";

	private static final String ACTION_PLAYLIST_EXPANDED = MY_PACKAGE
			+ ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			
	private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE
			+ ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = MY_PACKAGE
            + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
        
    private static final String ACTION_PLAYLIST_NOT_LOADED = MY_PACKAGE
            + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = MY_PACKAGE
            + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
            
    private static final String ACTION_ERROR = MY_PACKAGE
            + ".PlaylistManager.broadcast.ERROR";
            
    private static final String EXTRA_STATUS = APP_PACKAGE
            + ".PlaylistManager.extra.STATUS";

	private static final String ACTION_LOAD = MY_PACKAGE + ".PlaylistManager.action.LOAD";
	/**
	 * Maximum playlist age in milliseconds; zero or a negative value turns off the staleness
	 * check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the file through a new PlaylistLoader kept in playlistStore and returns the playlist
	 * only if it is fresh; otherwise it returns null. A cancelled or failed load also returns null
	 * without a status change, leaving LOADING in place.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) 
    {
    	Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the age.
				final long now = System.currentTimeMillis(); 
				playlistStore.load(this, playlistFile);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// Example: with maxAge 86400000 and a timestamp two days old, age is
					// 172800000, which exceeds maxAge, so the status is STALE and the result null.
					// A future timestamp gives age < 0 and is also stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.readPlaylist(this);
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
	 * Reads the persisted status rather than the field, so it works from any component and while
	 * the service is not running; it returns UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextId) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextId.getSharedPreferences(
				PREFERENCE_FILE, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS)) {
			// setStatus stores name(), and valueOf maps it back to the constant.
			result = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist held by the PlaylistManager. The {@link #status} may be
	 * set to {@link PlaylistStatus.SAVED} or
	 * {@link PlaylistStatus.ERROR_SAVING}.
	 * 
	 * @param playlist
	 *            the playlist to be saved.
	 * @param filename
	 *            the name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips to the ERROR_SAVING path
		// below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
					// Returning here keeps the success path from reaching the error status below.
					return;
				} catch (IOException e) {
					// An IOException falls through to ERROR_SAVING and the error broadcast.
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value. This blocks the calling (worker) thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_FILE,
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the broadcast carries the current status name;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextId) {
		return getStatus(contextId) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, because EXPAND may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper contextId) {
		final PlaylistStatus status = getStatus(contextId);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextId) {
		final PlaylistStatus status = getStatus(contextId);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	public Audio225347_PlaylistManager() {
		super("Audio225347_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// A load still in progress is cancelled, but a save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) &&
			        (playlistStore.isPending() ||
			         playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) &&
		     (playlistExpander.isPending() ||
		      playlistExpander.isRunning())) {
		    playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time. CANCEL intents also arrive here
	 * after onStartCommand, but this method ignores them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME );
				// If the extra is absent, playlists older than one day count as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load. A CANCEL flag, a cancelled loader or an expander
                    // left cancelled by an earlier EXPAND all report CANCELLED_LOADING instead of
                    // a result.
                    if (cancelled ||
                    		((playlistStore != null) &&
                    		  playlistStore.isCancelled()) ||
                    		((playlistExpander != null) &&
                              playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent1 = new Intent();  
                                intent1.setAction(ACTION_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers
                                // calling getPlaylist see it.
                                currentPlaylist = playlist;
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intent1);
                            }
                        } else {
                            // Send a notification that the playlist could not be loaded for any reason.
                            Intent intent1 = new Intent();  
                            intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is NOT_FOUND, STALE or ERROR_LOADING, or still
                            // LOADING if the loader failed without an exception.
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent1);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a concurrent setPlaylist cannot change the playlist
				// during expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is captured before the local is replaced, so error broadcasts can
					// still name the original playlist.
					final String playlistId = playlist.id;
					// Each of the four extras is a string-array resource id, and all four arrays
					// go to expand together.
					final int filesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// The save flag counts only when the filename is not the empty string;
					// savePlaylist checks the filename again.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL received before expansion starts returns at once, without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the id and title, copies the remaining
								// metadata fields, and then expand(...).build() makes a new
								// Playlist from the arrays.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] types = resources.getStringArray(typesId);
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.author = playlist.author;
									playlistExpander.link = playlist.link;
									playlist = playlistExpander.expand(files, titles, descriptions, types).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						}
					}

					// This will only have been set to true if expansion was cancelled by the user.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(ACTION_PLAYLIST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is replaced before the broadcast, so receivers see
								// the expanded version.
								currentPlaylist = playlist;
								intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(intent1);
							}
							// The save runs after the expanded broadcast, and its SAVED or
							// ERROR_SAVING status overwrites EXPANDED.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued. This lets CANCEL
	 * reach work already running on the worker thread. stopSelf leads to onDestroy, which cancels
	 * again, and super still queues the intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
