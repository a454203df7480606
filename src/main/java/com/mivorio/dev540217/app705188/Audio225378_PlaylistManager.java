/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and checks its age. EXPAND builds a new playlist from the current one plus four
 * string-array resources. SAVE writes the current playlist to a file. Each status change goes both
 * to a field and to SharedPreferences, so the static query methods can report progress through any
 * ContextWrapper. Results leave as broadcasts. The static current playlist is set by LOAD or
 * EXPAND, so EXPAND and SAVE end in an error status until a LOAD, an EXPAND or setCurrentPlaylist
 * has supplied one.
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

public class Audio225378_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance, since an IntentService stops itself once its
	 * queue is empty, and so getCurrentPlaylist can read it; in this class it is written only on a
	 * successful LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it for their STATUS
	 * extra, and onDestroy checks it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL in onStartCommand and read by onHandleIntent on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and save; kept in a field so onStartCommand and onDestroy, on the main
	 * thread, can mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio225378_PlaylistManager() {
		super("Audio225378_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only when the loader finishes without being cancelled or failing
	 * and the file is young enough; every other path returns null. The status says why, except
	 * that a cancelled or failed load leaves the LOADING status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {

	    Playlist playlist = null;

	    playlistStore = new Playlist.PlaylistLoader();

	    if (playlistStore != null) {

	      try {

		    // The time is taken before the load, so the time spent reading does not count toward
		    // the file's age.
		    long now = System.currentTimeMillis();

	    	playlistStore.load(this, filename);

	   		if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

	   		  long age = now - playlistStore.timestamp;

    	      // A maxAgeMs of zero or less turns the age check off, and a negative age (a
    	      // timestamp later than now) also counts as stale. With the default of 86400000 ms, a
    	      // file saved 30 hours ago gives an age of 108000000, which is over the limit, so
    	      // STALE is set and null is returned.
    	      if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
    	        setStatus(PlaylistStatus.STALE);
    	      } else {
	    	    playlist = playlistStore.readPlaylist(this);
	    	    setStatus(PlaylistStatus.FRESH);
    	      }

	   		}

	      } catch (FileNotFoundException e) {

		    // Caught before IOException because FileNotFoundException is a subclass of it; in the
		    // reverse order the code would not compile.
		    setStatus(PlaylistStatus.NOT_FOUND);

	      } catch (IOException e) {
	    	e.printStackTrace();

		    setStatus(PlaylistStatus.ERROR_LOADING);
	      }

	    }
	    
	    return playlist;

	}
	
	/**
	 * Reads the status that setStatus persisted, so any component with a ContextWrapper can check
	 * progress without a reference to the service; it yields UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	  
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;

	  SharedPreferences preferences = contextWrapper.getSharedPreferences(
	    		"com.mivorio.dev540217.app705188.Audio225378.PlaylistManager", Context.MODE_PRIVATE);

	  if (preferences != null && preferences.contains("STATUS")) {
	    // setStatus writes the string with name(), so valueOf maps it back to the same constant.
	    status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	  }
	  
	  return status;

	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success ends in SAVED and a
	 * PLAYLIST_SAVED broadcast. Bad input or an IOException falls through to ERROR_SAVING and an
	 * error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

	  if (playlist != null && filename != null && !"".equals(filename)) {

	    setStatus(PlaylistStatus.SAVING);

	    playlistStore = new Playlist.PlaylistLoader(playlist);

	    if (playlistStore == null) {
	      return;
	    }

	    try {

	      playlistStore.save(this, filename);

	      setStatus(PlaylistStatus.SAVED);

	      Intent broadcastIntent = new Intent();
	      broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_SAVED");
	      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	      broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);

	      sendBroadcast(broadcastIntent);
	      // Returning here skips the shared error path below.
	      return;

	    } catch (IOException e) {
	      e.printStackTrace();
	    }

	  }

	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);

	}
	
	private void setStatus(PlaylistStatus status) {

	  this.status = status;

	  // The preference file name must match the one getStatus reads, or the static queries would
	  // keep reporting UNKNOWN.
	  SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager", Context.MODE_PRIVATE);

	  if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();

	    if (editor != null) {
	      editor.putString("STATUS", status.name());
	      editor.commit();
	    }
	  }

    }

	static boolean isExpanding(ContextWrapper contextWrapper) {

	  boolean isExpanding = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;

	  return isExpanding;

	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {

	  PlaylistStatus status = getStatus(contextWrapper);
		
	  // Both LOADING and EXPANDING count as loading.
	  boolean isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	  return isLoading;

	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {

	  PlaylistStatus status = getStatus(contextWrapper);
		
	  // Both SAVING and EXPANDING count as saving.
	  boolean isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	  return isSaving;

	}
	
	@Override
	public void onCreate() {
	  super.onCreate();

	}

    /**
     * At shutdown, a loader that is still pending or running is marked cancelled unless a save is
     * in progress, so this method does not cut off a save; a pending or running expander is
     * cancelled in every case.
     */
    @Override
    public void onDestroy() {

      if (status != PlaylistStatus.SAVING && playlistStore != null &&
    	 (playlistStore.isPending() || playlistStore.isRunning())) {
    	  playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    	   playlistExpander.cancel();
      }
      
      super.onDestroy();

    }

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.action.LOAD".equals(action)) {
				
		      // LOADING is recorded before any work, so status queries report it while the file is
		      // read.
		      setStatus(PlaylistStatus.LOADING);

              String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");

		      // The default maximum age of 86400000 ms is 24 hours.
		      long maxAgeMs = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS",
		          86400000L);

              if (filename != null && !"".equals(filename)) {

                  Playlist playlist = loadPlaylist(filename, maxAgeMs);

	              // The flag, the loader and the expander are all checked; if any of them shows a
	              // cancel, the result becomes CANCELLED_LOADING, even when a playlist was read.
	              if (!cancelled &&
	                (playlistStore == null || !playlistStore.isCancelled()) &&
	                (playlistExpander == null || !playlistExpander.isCancelled()) ) {

	              if (playlist != null) {

	                // Broadcast the load completed message
		            if (playlist != null) {

	                  Intent broadcastIntent = new Intent();
   		              broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_LOADED");
   		              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		          
   		              // The shared playlist is replaced before the broadcast goes out, so a
   		              // receiver that calls getCurrentPlaylist gets the new one.
   		              currentPlaylist = playlist;
   		          
   		              broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);

   		              sendBroadcast(broadcastIntent);       
		            }

	              }
	              else {

	                // A null playlist that was not cancelled is reported with the status
	                // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers
	                // can tell why nothing was loaded.
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
	                broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);

	                sendBroadcast(broadcastIntent);

	              }

	              } else {
	                  setStatus(PlaylistStatus.CANCELLED_LOADING);
	                  broadcastError(filename, null);
	              }

              }
              else {
                  // Reached when the intent carries no filename or an empty one.
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              }

		    }

			else if ("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.action.EXPAND".equals(action)) {
				
			  setStatus(PlaylistStatus.EXPANDING);

			  // Expansion starts from whatever playlist the last LOAD, EXPAND or
			  // setCurrentPlaylist left.
			  Playlist original = currentPlaylist;

			  if (original != null) {

			    // The ID is kept so that failure broadcasts sent after expansion still name the
			    // playlist the expansion started from.
			    String baseId = original.id;
			    
		        // Each ID must name a string-array resource; the default of 0 names none.
		        int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
		        int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
		        int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	            String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");

		        // Saving afterwards needs the SAVE_AFTER_EXPANDING extra set to true and a
		        // filename that is not empty; savePlaylist also turns a null filename into
		        // ERROR_SAVING.
		        boolean shouldSave = !("").equals(filename) &&
		          intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			    Playlist playlist;

		        // Check for cancellation
		        if (cancelled) {
		          // A cancel that arrived before expansion began stops here, with an error
		          // broadcast naming the original playlist.
		          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	              broadcastError(null, original.id);
	              playlist = null;
	              return;
		        }

		        // Expand the playlist from the resource arrays
			    else if (original == null) {
			      playlist = null;
			    } else {

				  Resources resources = getResources();

		          if (resources == null) {
		            playlist = null;
		          } else {

                    // The expander takes the original's ID and title, and the four metadata fields
                    // are copied across below, so only the track list comes from the resources.
                    playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
				    if (playlistExpander == null) {
				      playlist = null;
				    } else {
				    	
		              String[] files = resources.getStringArray(filesResId);
		              String[] titles = resources.getStringArray(titlesResId);
		              String[] descriptions = resources.getStringArray(descriptionsResId);
		              String[] trackTypes = resources.getStringArray(trackTypesResId);
		              
		              playlistExpander.description = original.description;
		              playlistExpander.author = original.author;
		              playlistExpander.category = original.category;
		              playlistExpander.imageUrl = original.imageUrl;
	                	
				      playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();	
				    }
		         }
			    
			  }

			    // A cancelled expander takes precedence over any result, so that result is neither
			    // published nor saved.
			    if (playlistExpander != null && playlistExpander.isCancelled()) {
			          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		              broadcastError(null, baseId);
			    } else {

			      if (playlist == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, baseId);
			      } else {

		              // EXPANDED is set before the broadcast; a save that follows moves the status
		              // on to SAVING and then to SAVED or ERROR_SAVING.
		              setStatus(PlaylistStatus.EXPANDED);

			          // Send the expanded playlist broadcast
			          if (playlist != null) {

		   		        Intent broadcastIntent = new Intent();
   			            broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 
  	 			        // The expanded playlist replaces the shared one, so a later SAVE writes
  	 			        // it.
  	 			        currentPlaylist = playlist;
  	 			  
   			            broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

   			            sendBroadcast(broadcastIntent);
			  
			          }

			          // Save the playlist
			          if (shouldSave) {
			  		      savePlaylist(playlist, filename);
			  		  }

			      }

		        }

			  }
			  else {
		          // With no current playlist there is nothing to expand, and no filename or ID is
		          // available for the broadcast.
		          setStatus(PlaylistStatus.ERROR_EXPANDING);
	              broadcastError(null, null);
			  }

			}

			else if ("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.action.SAVE".equals(action)) {
			
			    // SAVE always works on the shared current playlist; a null one ends in
			    // ERROR_SAVING.
			    setStatus(PlaylistStatus.SAVING);
			  
                String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");

		        savePlaylist(currentPlaylist, filename);

			} else if ("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.action.CANCEL".equals(action)) {

			  // Cancellation is handled in onStartCommand
		      
			}

		}

	}

	/**
	 * Every failure path ends here. Receivers learn the cause from the STATUS extra, which carries
	 * the status set most recently, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
		  broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		  }

		sendBroadcast(broadcastIntent);

	}

	/**
	 * CANCEL is handled here because this runs on the main thread as soon as the intent arrives;
	 * onHandleIntent takes intents one at a time and would reach the CANCEL only after the running
	 * job had ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

		  String action = intent.getAction();

		  if ("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.action.CANCEL".equals(action)) {

		    // Stop the current load or expansion
		    cancelled = true;

		    // Make sure the loader & expander are cancelled
			if (playlistStore != null) {

			  // The loader and the expander are both cancelled directly, since the worker thread
			  // may be inside either one.
			  playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
			}

			if (playlistExpander != null) {
			  playlistExpander.cancel();
			}

		    // Stopping the service also leads to onDestroy, which cancels anything still pending
		    // or running.
		    stopSelf();
		  }

		}
		
		// The intent is still passed on, so a CANCEL is also queued for onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
