/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each result goes out as a broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through readStatus and the is... helpers. The playlist is held in a static field, so EXPAND
 * and SAVE act on whatever LOAD or EXPAND left there last. CANCEL is caught in onStartCommand on
 * the main thread, where it sets a flag and cancels the running loader or expander.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225359_PlaylistManager extends IntentService
{
	// status 
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so a later EXPAND or SAVE handled by a fresh service instance in the same process
	 * still finds the playlist after this instance has stopped.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String PREF_FILE_NAME = "com.mivorio.dev540217.app705188.Audio225359.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
	 * in-progress work can be cancelled from there.
	 */
	volatile private Playlist.PlaylistExpander expander;
	volatile private Playlist.PlaylistLoader loader;
	/**
	 * Set only by CANCEL and never reset, so it stays true for the rest of this instance's life.
	 */
	volatile private boolean cancelled;
	
    public Audio225359_PlaylistManager() {
        super("Audio225359_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns the playlist only when loading succeeded and the file is not too old. Otherwise it
     * returns null with status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader reports
     * cancelled or failed, status is left at the LOADING set by the caller. The loader is kept in
     * the field so CANCEL can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			long nowLoading = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				// Age is measured from when loading started. Example: with the default limit
    				// of 86400000 ms, a file stamped 90000000 ms earlier is STALE. A negative age,
    				// from a timestamp in the future, is also rejected, and a limit of 0 or less
    				// turns the check off.
    				long loadedAge = nowLoading - loader.timestamp;
    				if (maxAgeMilliSecs > 0 && (loadedAge < 0 || loadedAge > maxAgeMilliSecs)) {
    					// no good - too old
    					setStatus(PlaylistStatus.STALE);
    				} else {
	    				playlist = loader.readPlaylist(this);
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
    	return playlist;
    }
    
    // get playlist status from shared prefs
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
	    if (prefs != null && prefs.contains(PREF_STATUS)) {
	    	String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    	loadedStatus = PlaylistStatus.valueOf(statusName);
    	} 
	    return loadedStatus;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus loadedStatus = readStatus(context);
    	return loadedStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Used by callers to tell whether the playlist may still change before they read it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus loadedStatus = readStatus(context);
    	return loadedStatus == PlaylistStatus.LOADING || loadedStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus loadedStatus = readStatus(context);
    	return loadedStatus == PlaylistStatus.SAVING || loadedStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Saves through a new loader and broadcasts PLAYLIST_SAVED with the filename on success. A
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null)
	    		return;
	    	try {
				loader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
				// broadcast success
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// always return;
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// if the code drops through to here then save hasn't worked
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	/**
	 * The field is set first, so broadcasts built from it stay correct even if prefs are
	 * unavailable. commit writes synchronously, so a readStatus call made right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
    	// always set the field
    	this.status = status;
    	// try to use shared prefs
    	SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Carries the current status name so receivers can tell which stage failed. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
    }
    

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. A pending or running load is marked cancelled by
        // setting its state directly, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.action.LOAD".equals(action)) {
               	// Set before the filename is checked, so pollers see LOADING from the moment the
               	// intent is handled.
               	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
            	// default maximum age is one day
            	final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                	// Any cancel from CANCEL, the loader or the expander turns the outcome into
                	// CANCELLED_LOADING, even when a playlist did come back.
                	if (!cancelled 
                			&& (loader == null || !loader.isCancelled())
                			&& (expander == null || !expander.isCancelled())) {
        	            if (playlist != null) {
    	            		if (playlist != null) {
        	            		// broadcast success
        	            		Intent plIntent = new Intent();
        	            		plIntent.setAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	            		plIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            		// Replaces the shared playlist that EXPAND and SAVE will use.
        	            		currentPlaylist = playlist;
        	            		plIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
        	            		sendBroadcast(plIntent);
         	            	}
        	            } else {
        	            	// broadcast failure
        	            	Intent plIntent = new Intent();
        	            	plIntent.setAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	            	plIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            	// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
        	            	// LOADING when the loader stopped without setting one.
        	            	plIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
        	            	plIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
        	            	sendBroadcast(plIntent);
        	            }
                	} else {
	                   	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                   	broadcastError(filename, null);
                	}
            	}
            } else if ("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.action.EXPAND".equals(action)) {
               	setStatus(PlaylistStatus.EXPANDING);
				// always try to expand the playlist that was loaded last.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
	            	// All four resource ids must be supplied; a missing one defaults to 0, which
	            	// is not a valid resource id.
	            	final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	// used for keeping expanded playlists locally
	            	final String saveAsFilename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
	        		// Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and
	        		// a filename that is not empty. A null filename passes this test, and
	        		// savePlaylist then reports ERROR_SAVING.
	        		final boolean savePlaylistAfterExpanding = !"".equals(saveAsFilename) ? intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					Playlist expanded = null;
					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) { 
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expand runs, so CANCEL or onDestroy
								// can cancel it mid-run.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] expandedFiles = resources.getStringArray(filesResId);
									String[] expandedTitles = resources.getStringArray(titlesResId);
									String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
									String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
									// setup 
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;
									expanded = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING whatever expand returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
			        		// broadcast success
			        		Intent plIntent = new Intent();
			        		plIntent.setAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        		plIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The expanded playlist replaces the loaded one, so a later EXPAND or
			        		// SAVE starts from it.
			        		currentPlaylist = expanded;
			        		plIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			        		sendBroadcast(plIntent);
		        		}
						// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expanded, saveAsFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded in this process, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if ("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.action.SAVE".equals(action)) {
               	setStatus(PlaylistStatus.SAVING);
               	String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.action.CANCEL".equals(action)) {
            	// handled in onStartCommand
            } 
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL can
     * reach a loader or expander that is busy in onHandleIntent. The CANCEL intent is still passed
     * to super, and onHandleIntent does nothing for it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel flag
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
}
