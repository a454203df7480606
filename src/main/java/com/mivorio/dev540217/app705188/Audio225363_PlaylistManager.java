package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This will load, expand and save playlists in a background thread.
 *
 */
public class Audio225363_PlaylistManager extends IntentService {
	/**
	 * The status is kept in this preferences file, not only in the field, so the static readers
	 * such as readStatus can see it from any context, even when no service instance is running.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app705188.Audio225363.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/*
	 * Set to true when a CANCEL action arrives, so that the action
	 * currently being handled stops without reporting success.
	 */
	private volatile boolean cancelled;
	
	/*
	 * The loader used to load or save the playlist file.
	 * It is kept so that it can be cancelled while it is active.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/*
	 * The current status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	/*
	 * The expander used to expand the playlist.
	 * It is kept so that it can be cancelled while it is active.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/*
	 * The current playlist, shared by all instances of the service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio225363_PlaylistManager() {
		// IntentService handles one intent at a time on this worker thread, so queued LOAD, EXPAND
		// and SAVE requests run in the order they arrive.
		super("Audio225363_PlaylistManager");
	}

	/**
	 * Gets the current playlist. This may be a playlist which has just been loaded,
	 * or one which has been expanded from the current playlist.  
	 * @return The playlist. This may be <code>null</code>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file in internal storage. 
	 * @param filename The name of the file, including any sub-directory path. 
	 * @param maxAgeMillis Only load the specified file if it has been updated within this many 
	 * milliseconds of the current time. If set to zero, then the file is loaded irrespective of its age.
	 * @return A {@link Playlist} if all goes well, or null if not found, stale or an error occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Create the loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		
			try {
				// Read the file and check if the loader has been cancelled.

				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// The contents are read only when the loader reports neither cancelled nor failed.
				// onHandleIntent also checks for a cancelled loader.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Don't open old files unless specified age is zero
					// (no age check).
					long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less skips the age check. With the default of
					// 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000 and is
					// STALE. A modified time in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {							
						// File is too old!
						setStatus(PlaylistStatus.STALE);														
					}
					else {

						// Build the playlist from the file contents.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				
				// The file couldn't be found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null means stale, not found, an IO error, or a cancelled or failed loader. The status
		// field records which of these was set.
		return playlist;
	}

	/**
	 * Reads the status from the shared preferences where the service stores it between use.
	 * @param callingContext The context that is trying to read the status. It is needed to obtain the 
	 * shared preferences.
	 * @return A {@link PlaylistStatus} enum member.
	 */
	static PlaylistStatus readStatus(ContextWrapper callingContext) {
		
		// Default status.
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs = callingContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Without the key, the result stays UNKNOWN.
		if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS)) {
			String statusName = sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// member.
			theStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return theStatus;
	}

	/**
	 * Sets the playlist used by the app at any particular time.
	 * The <code>currentPlaylist</code> is a static private variable, so, once it is assigned, 
	 * we can reach it again from a different instance of the service. 
	 * @param currentPlaylist Set a global playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio225363_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the playlist to an internal storage file.
	 * @param playlist The playlist to save. If this is null, an error is reported.
	 * @param filename The filename, including any sub-directory path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null and an empty filename are treated the same. The status must be set before
		// broadcastError, because the broadcast carries the current status.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Create the loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			
			// Save the playlist to the file.
			loader.save(this, filename);
			// SAVED is reached only when save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);

			// Send the saved-file broadcast so other listeners can do their thing.
			final Intent savedIntent = new Intent();
			savedIntent.setAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(savedIntent);				
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Update the status and save it to the shared preferences.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// Update the status field.
		this.status = status;
		
		// Save the status so other components can read it easily.
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				editor.commit();							
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status field, so callers set the status first.
	 * The filename and playlist id extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send the error event so other listeners can do their thing.
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	} 
	
	/**
	 * Checks if the service is currently expanding a playlist. 
	 * @param callingContext
	 * @return Returns true if it is expanding.
	 */
	static boolean isExpanding(ContextWrapper callingContext) {
		
		return(readStatus(callingContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the service is currently loading or expanding a playlist. 
	 * @param callingContext
	 * @return Returns true if it is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
		
		PlaylistStatus status = readStatus(callingContext);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the service is currently saving or expanding a playlist. 
	 * @param callingContext
	 * @return Returns true if it is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper callingContext) {
		
		PlaylistStatus status = readStatus(callingContext);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Cancel the loader.
		if (status != PlaylistStatus.SAVING) {
			// While SAVING, the loader is left alone; only a load or expansion still running is
			// cancelled here.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Cancel the expander.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD action
			if ("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A playlist that was read is still discarded when a CANCEL arrived, the
					// loader was cancelled, or an expander kept from an earlier EXPAND was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
					else if (playlist != null) {
						
							if (playlist != null) {
								
								// Send the loaded event so other listeners can do their thing.
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);				
							}
					}
					else {
						// Send the not loaded event so other listeners can do their thing.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING or whatever loadPlaylist last set.
						notLoadedIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			}
			// Expand action
			else if ("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the basic parts of the playlist that we need to 
				// complete the expansion.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					final String id = origPlaylist.id;
					// A missing resource id defaults to 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;		
					
					// The flag is checked only once, before expanding. A CANCEL during the build
					// is caught later through expander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);						
						return;
					}
					else if (origPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							
							// Create the expander. 
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								
								// Read the resources.
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);	
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Create the new playlist.
								final Playlist.PlaylistExpander activeExpander = expander;
								activeExpander.maxItems = origPlaylist.maxItems;
								activeExpander.titleSuffix = origPlaylist.titleSuffix;
								activeExpander.descriptionSuffix = origPlaylist.descriptionSuffix;
								activeExpander.extra = origPlaylist.extra;
								expandedPlaylist = activeExpander
										.expand(filenames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);						
					}
					else if (expandedPlaylist != null) {						
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							
							// Send the expanded event so other listeners can do their thing.
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the shared playlist is swapped before the broadcast
							// goes out.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);				
						}
						
						if (saveAfterExpanding) {
	
							// The status then moves from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);						
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error has no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
								
			}
			// Save action
			else if ("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					
				// A null current playlist ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			// Cancel action
			else if ("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Do nothing here, the cancellation has been handled
				// by onStartCommand().
				
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Has the user cancelled the current task?
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while the worker thread is still busy.
			if ("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Nothing in this class resets the flag, so it stays true for the rest of this
				// instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (expander != null) {
					expander.cancel(); 
				}
				// Stopping the service also drops intents still queued behind the current one.
				stopSelf();
				
			}
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
