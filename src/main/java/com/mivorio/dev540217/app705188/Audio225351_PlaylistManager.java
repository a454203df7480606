/*
 * Runs playlist load, expand and save jobs as an IntentService. LOAD reads a saved playlist
 * through a PlaylistLoader and keeps it only if it is young enough. EXPAND builds a new playlist
 * from the current one plus four string-array resources through a PlaylistExpander, and can save
 * it afterwards. SAVE writes the current playlist to a file. Jobs run one at a time on the worker
 * thread, while a CANCEL intent is caught on the main thread in onStartCommand and flags the
 * loader or expander in use. The result is shared through the static currentPlaylist, and each
 * status is kept both in a field and in private shared preferences so the static checks can read
 * it from any context.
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

public class Audio225351_PlaylistManager extends IntentService {

	// statics
	private static Playlist currentPlaylist;
	/**
	 * Holds null until a load or expand succeeds or setCurrentPlaylist is called; a failed or
	 * cancelled job leaves it unchanged.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as busy both loading and saving, because an expand job may save in the same
	 * job.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** async tools */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
	 * main thread read and cancel them; they keep pointing at the last loader and expander after
	 * their job ends.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; nothing in this class resets it, so later jobs in the same
	 * service instance also see it.
	 */
	private volatile boolean cancelled;
	
	public Audio225351_PlaylistManager() {
		super("Audio225351_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	// try to stop any potential IO going on
	@Override
	public void onDestroy() {
		// A loader used for saving is left to finish so the file is not cut off partway; only a
		// pending or running load is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING && store != null 
				&& (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel here. All other intents, just pass to onHandleIntent
		if (intent != null && 
				"com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// trigger cancelled
			cancelled = true;
			
			if (store != null)
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
				
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.action.LOAD".equals(action)) {
				// loadPlaylist later replaces this with FRESH, STALE, NOT_FOUND or ERROR_LOADING,
				// except when the loader reports cancelled or failed, where LOADING stays.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				// defaults to 24 hours
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// nothing to load from
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// load it
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// check if received cancel since loading
				boolean isexpander = expander != null && expander.isCancelled();
				// A cancel during the load, whether seen through the flag, the loader, or an
				// expander left from an earlier EXPAND, discards any loaded playlist and reports
				// CANCELLED_LOADING.
				boolean isloader = store != null && store.isCancelled();
				if (cancelled || isloader || isexpander) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// check if loaded it ok
				if (playlist != null) {
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_LOADED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // currentPlaylist is replaced before the broadcast is sent, so a receiver
				        // calling getCurrentPlaylist already gets the new one.
				        currentPlaylist = playlist;

				        broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);		 
				       
				        sendBroadcast(broadcast);
					}
				}
				else {
					// A null playlist means the file was missing, too old, unreadable, or the load
					// was cancelled or failed; the status extra tells which, e.g. STALE for a file
					// 25 hours old under the 24-hour default.
					Intent success = new Intent();
					success.setAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            success.addCategory(Intent.CATEGORY_DEFAULT);
		            success.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		            success.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		            
		            sendBroadcast(success);
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist, so a LOAD or setCurrentPlaylist must
				// come first; with none, ERROR_EXPANDING is broadcast without an id.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					// the expand broadcasts need a playlist ID, the save one needs a filename
					String playlistId = playlist.id;
					
					// grab all params before we check for cancellation
					final int filesArrayResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsArrayResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesArrayResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String saveAfterExpanding = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns the save off; a null one passes here and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(saveAfterExpanding) 
							&& intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// **** CHECK CANCELLED ****
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
				        
				        // The expander is stored in the field so onStartCommand or onDestroy can
				        // cancel it while expand is running.
				        if (resources != null) {
							// creating the expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null) {
								// load the arrays for the loading
								final String[] files = resources.getStringArray(filesArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descs = resources.getStringArray(descsArrayResId);
								final String[] types = resources.getStringArray(typesArrayResId);
								
								// copy the playlist's settings to the expander
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expander.album = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								
								// expand
								expanded = expander.expand(files, titles, descs, types).build();
							}
				        }
					}
					
					// **** CHECK CANCELLED ****
					// check if received cancel since expanding
					if (expander != null && expander.isCancelled()) {
						// A cancel seen after expanding drops the result and leaves
						// currentPlaylist unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// carry on
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// notify of expansion
							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						        
						        // Replaced before broadcasting, as in the load case.
						        currentPlaylist = expanded;
						        
						        broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", expanded.id);		 
						       
						        sendBroadcast(broadcast);
							}
							
							// save?
							if (saveAfter) {
								// The save runs inside this job, so status goes from EXPANDED to
								// SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expanded, saveAfterExpanding);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds when this job runs, not what it held when
				// the intent was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
			// actions that have possibility of failure need to have an error broadcast
		}
	}


	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING without touching storage. The
	 * loader is kept in store so a CANCEL can flag it, while onDestroy leaves it alone because the
	 * status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// can't do anything
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// try save
		store = new Playlist.PlaylistLoader(playlist);
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent saved = new Intent();
			saved.setAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
			
			sendBroadcast(saved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// broadcast it
			broadcastError(filename, null);
		}
	}
	
	// LOADING - Looks in local files, returns Playlist or null
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is read before loading, so the age is measured from when the job
				// started rather than when the read ended.
				long now = System.currentTimeMillis();
			
				store.load(this, filename);

				// standard load
				if (store.isCancelled() || store.hasFailed()) {
					// cancelled or failed: nothing loaded
				}
				else {
					// check validity
					boolean ok = true;
					long age = now - store.timestamp;
					// With the default of 86,400,000 ms, a file stamped 25 hours earlier gives age
					// 90,000,000 and is STALE. A timestamp in the future gives a negative age and
					// is also STALE. A limit of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						ok = false;
						setStatus(PlaylistStatus.STALE);
					}
					
					if (ok) {
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch(FileNotFoundException ex) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex){
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
	 * into the enum, so any name not in PlaylistStatus would make valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager", Context.MODE_PRIVATE); 
    	PlaylistStatus val = PlaylistStatus.UNKNOWN;
    	
    	if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			val = PlaylistStatus.valueOf(status);
    	}
    	
    	return val;
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// sets status & stores in shared prefs
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// store in shared prefs
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager", Context.MODE_PRIVATE); 
    	if (prefs != null) {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null) {
	    		edit.putString("STATUS", status.name());
	    		edit.commit();
	    	}
    	}
	}
	
	// broadcasts error, sends current status and the filename and/or playlist id if given
	private void broadcastError(String filename, String playlistId) {

		// The status extra is the current field value, so callers set the failure status before
		// calling this.
		Intent error = new Intent();
		error.setAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(error);
	}
}
