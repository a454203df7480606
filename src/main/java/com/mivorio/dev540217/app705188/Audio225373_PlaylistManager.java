/*
 * Runs playlist jobs on a background worker, one queued intent at a time: it loads a playlist
 * file, expands the current playlist from string-array resources, and saves it. Each job's outcome
 * goes out as a broadcast (loaded, expanded, saved, not loaded or error), with status and filename
 * or playlist id as extras. Every status change is written both to a field and to shared
 * preferences, so other components can poll it through readStatus and the isXxx helpers. The
 * resulting playlist is kept in a static field that other classes read or replace. A cancel
 * request is caught early in onStartCommand on the main thread and sets volatile flags that the
 * worker checks after loading or expanding.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225373_PlaylistManager extends IntentService {
	
	private static final String TAG = "Audio225373_PlaylistManager";
	
	/**
	 * Shared preferences file that holds the single STATUS key; readStatus and setStatus both open
	 * it by this name.
	 */
	private static final String PREF_KEY = "com.mivorio.dev540217.app705188.Audio225373.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because the worker thread in onHandleIntent writes these while onStartCommand and
	 * onDestroy, on the main thread, read them or cancel through them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty;
	 * expand and save jobs and outside callers all start from this value.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = c.getSharedPreferences(PREF_KEY,
				ContextWrapper.MODE_PRIVATE);
		// A missing key leaves UNKNOWN; stored values come from setStatus writing an enum name(),
		// so valueOf maps them back to a constant.
		if (pref != null && pref.contains(STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private static final String ACTION = "com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.action";
	private static final String ACTION_BCAST = "com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast";
	private static final String EXTRA = "com.mivorio.dev540217.app705188.PlaylistManager.extra";

	/*
	 * Broadcasts sent
	 */
	public static final String BCAST_NOT_LOADED = ACTION_BCAST + ".PLAYLIST_NOT_LOADED";
	public static final String BCAST_LOADED = ACTION_BCAST + ".PLAYLIST_LOADED";
	public static final String BCAST_EXPANDED = ACTION_BCAST + ".PLAYLIST_EXPANDED";
	public static final String BCAST_SAVED = ACTION_BCAST + ".PLAYLIST_SAVED";
	public static final String BCAST_ERROR = ACTION_BCAST + ".ERROR";
	
	/*
	 * Broadcast data
	 */
	public static final String STATUS_EXTRA = EXTRA + ".STATUS";
	public static final String FILENAME_EXTRA = EXTRA + ".FILENAME";
	public static final String PLAYLIST_ID_EXTRA = EXTRA + ".PLAYLIST_ID";
	
	/*
	 * Command 1
	 */
	public static final String ACTION_LOAD = ACTION + ".LOAD";

	public static final String MAX_AGE_EXTRA = EXTRA + ".MAX_AGE_MILLISECS";
	/**
	 * 24 h in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long DEFAULT_MAX_AGE = 24L * 3600L * 1000L;
	
	/*
	 * Command 2
	 */
	public static final String ACTION_CANCEL = ACTION + ".CANCEL";
	
	/*
	 * Command 3
	 */
	public static final String ACTION_EXPAND = ACTION + ".EXPAND";

	public static final String FILES_RES_ID_EXTRA = EXTRA + ".FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA + ".TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA + ".DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA + ".TRACK_TYPES_RES_ID";
	
	/*
	 * Specify this if you want to save the playlist after expanding it
	 */
	public static final String SAVE_AFTER_EXPAND_EXTRA = EXTRA + ".SAVE_AFTER_EXPANDING";

	/*
	 * Command 4
	 */
	public static final String ACTION_SAVE = ACTION + ".SAVE";
	
	/*
	 * Constructor
	 */
	public Audio225373_PlaylistManager() {
		super(TAG);
	}

	/*
	 * Lifecycle
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader unless it is saving
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			// Skipped while SAVING so that a save in progress is not cancelled when the service is
			// destroyed.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// And the expander
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		// Call super
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				/*
				 * Load an existing playlist file
				 */
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Get max age of playlist file from intent
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);
				// Check for null or empty filename
				if (filename != null && !"".equals(filename)) {
					// Attempt to load the playlist
					Playlist pl = loadPlaylist(filename, maxAge);
					// Checked only after loadPlaylist returns, because the cancel flags are set
					// from the main thread while the load blocks this worker.
					final boolean aborted = cancelled ||  // was cancelled by another thread?
						(loader != null && loader.isCancelled()) || // loader says we've been cancelled?
						(expander != null && expander.isCancelled()); // expander says we've been cancelled?
					if (aborted) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) { // if playlist was loaded
						// Make current playlist from loaded playlist
						final Intent broadcast = new Intent();
						broadcast.setAction(BCAST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast is sent so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = pl;
						broadcast.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(broadcast);
					} else {
						// Broadcast failure to load playlist
						final Intent broadcast = new Intent();
						broadcast.setAction(BCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, for example STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						broadcast.putExtra(STATUS_EXTRA, status.name());
						broadcast.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				/*
				 * Expand the current playlist
				 */
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist set earlier by a load job or by setCurrentPlaylist;
				// otherwise it ends in ERROR_EXPANDING.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String plId = pl.id;
					// Load resource IDs for expansion
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					// Should we save the playlist after expanding?
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);

					Playlist nepl = null;
					if (cancelled) {
						nepl = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// expand runs on this worker.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carries the source playlist's author, link, description and
								// image URL over to the expander.
								expander.author = pl.author;
								expander.link = pl.link;
								expander.description = pl.description;
								expander.imageUrl = pl.imageUrl;
								// Expand the playlist
								nepl = expander
										.expand(files, titles, descriptions, trackTypes).build();
							}
						}	
					}
					// Cancellation is tested first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if build produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (nepl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Make current playlist from expanded playlist
						if (nepl != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = nepl;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, nepl.id);
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding && nepl != null) {
							// Runs inside the same job, so status moves EXPANDED, then SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(nepl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				/*
				 * Save the current playlist
				 */
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null current playlist or a null or empty filename is reported by savePlaylist
				// as ERROR_SAVING.
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancellation is handled in onStartCommand
				 */
			}
		}
	}

	/**
	 * Handle startCommand. This provides a quick handling of cancellation.
	 * All other functionality is handled in {@link #onHandleIntent(Intent)}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// IntentService handles queued intents one at a time on its worker, so a cancel routed
		// only through onHandleIntent would wait until the running job ended; here it takes effect
		// at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the cancelled flag
			cancelled = true;
			// Set the cancelled flag for the loader
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// Stop this service
			stopSelf();
		}
		// The intent is still queued; onHandleIntent treats ACTION_CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * Functionality
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try { // Try to load the playlist
				// Taken before the load so that the file's age is measured against when loading
				// began.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
						!loader.hasFailed()) { // didn't fail and wasn't cancelled?
					// Make sure we do not load a stale file
					final long age = startTime - loader.timestamp;
					// Example with the default max age of 86,400,000 ms: a file stamped 25 h
					// before startTime has age 90,000,000 and is STALE. A timestamp later than
					// startTime gives a negative age and is STALE as well.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						pl = null;
					} else {
						// FRESH is set only after readPlaylist returns, so an IOException thrown
						// there leads to ERROR_LOADING instead.
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else { // either failed or cancelled?
					pl = null;
				}
			} catch (FileNotFoundException e) { 
				// Set status to not found
				pl = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { 
				// Set status to error loading
				pl = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a saving loader means onDestroy's SAVING check protects this
			// save from cancellation.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast success
					final Intent broadcast = new Intent();
					broadcast.setAction(BCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(FILENAME_EXTRA, filename);
					sendBroadcast(broadcast);
					// Returning here skips the error tail below, which every other path reaches.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right afterward sees the new value; the
	 * field is what broadcastError puts in its status extra.
	 */
	private void setStatus(PlaylistStatus status) {
		// Record status in the object
		this.status = status;
		// Record status in shared prefs
		SharedPreferences pref = getSharedPreferences(PREF_KEY,
				MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so callers must call setStatus first, as every call
	 * site does.
	 */
	private void broadcastError(String filename, String id) {
		// Notify caller of the error
		final Intent broadcast = new Intent();
		broadcast.setAction(BCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (id != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, id);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Reads the persisted status, so callers outside the service can check it without holding the
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING ||
				stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING ||
				stat == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
}
