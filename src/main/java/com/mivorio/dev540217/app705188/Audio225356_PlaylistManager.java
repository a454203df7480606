package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Playlist Manager handles i/o-intensive Playlist processing like loading, saving and expanding Playlists.
 */
public class Audio225356_PlaylistManager extends IntentService
{
	/**
	 * Shared by every caller and service instance. LOAD, EXPAND and setCurrentPlaylist replace it;
	 * EXPAND and SAVE act on whatever it holds when their intent is handled.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus also writes it to SharedPreferences so the static
	 * getters can read it.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio225356_PlaylistManager()
	{
		super("Audio225356_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Load a Playlist and return it. Should be called in Worker Thread.
	 * @param filename The filename of the Playlist save file.
	 * @param maxAgeMilliSecs The maximum acceptable age of the saved file. If the file was saved more than this many
	 * milliseconds ago, the Playlist will not be loaded. Ignored if not > 0. 86400000 ms = 1 day.
	 * @return The Playlist or null if not found, not loaded or not fresh.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist p = null;
		// create a new playlist loader and load the file
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		{
			try
			{
				long t1 = System.currentTimeMillis();
				
				// FileNotFoundException gives NOT_FOUND and any other IOException gives
				// ERROR_LOADING. A cancelled or failed load that throws nothing leaves the status
				// unchanged and returns null.
				playlistLoader.load(this, filename);
				
				if(! (playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					// Playlist loaded, check the age of the saved file
					long fileAge = t1 - playlistLoader.timestamp;
					// A maxAge of 0 or less disables the age check. A negative age, where the
					// saved time is later than t1, counts as stale. With the 86400000 default, a
					// file saved 25 hours earlier is STALE. t1 is taken before loading, so load
					// time does not add to the age.
					if(maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs))
					{
						p = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}

			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return p;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev540217.app705188.Audio225356.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Save a Playlist. Should be called in Worker Thread.
	 * @param playlist The Playlist to save
	 * @param filename The filename of the Playlist save file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips saving and goes straight to
		// ERROR_SAVING, as an IOException does.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// send broadcast that Playlist has been saved and with which filename
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here keeps the error path below for failures only.
					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app705188.Audio225356.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) 
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current this.status, so callers set the status first. Filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		// broadcast error intent
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		}
		if(id != null)
		{
			intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context)
	{	    	
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{	    	
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{	    	
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// stop loading, but never interrupt saving
		if(status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if(playlistLoader.isPending() || playlistLoader.isRunning())
			{
				// mark the loader as cancelled
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		
		// cancel expanding
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		// call super
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// load the Playlist item save file
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");

				// Get the maximum acceptable age of the saved file in milliseconds
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loading returns, so a cancelled request
					// reports CANCELLED_LOADING even if the file was read.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if(playlist != null)
						{
							// broadcast intent with action that Playlist has been loaded	
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success; a failed load keeps the previous playlist.
							currentPlaylist = playlist;
							intent2.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
						else
						{
							// broadcast intent with action that Playlist not loaded	
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// include failure status
							intent2.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// the Playlist to be expanded is the one that is currently loaded
				Playlist basePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int typesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if(basePlaylist != null)
				{
					playlistId = basePlaylist.id;
					// get Resources
					filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				    // An empty filename turns saving off. A null filename still passes this test
				    // and later ends in ERROR_SAVING.
				    saveAfterExpanding = !"".equals(filename) &&
				    		intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				    
				    if(cancelled)
				    {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
				    }
				    else if(basePlaylist != null)
					{
						Resources r = getResources();
						if(r != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if(playlistExpander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(typesResId);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.album = basePlaylist.album;
								playlistExpander.artist = basePlaylist.artist;
								playlistExpander.genre = basePlaylist.genre;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Expander cancellation takes precedence over any result.
					if((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast intent with result populated_playlist files and set them as rowItems in ListView
						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						intent2.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(intent2);
						
						// Save it for future quicker loading
						if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// the Playlist to be saved is the one that is currently loaded
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"));
			}
			else if("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.action.CANCEL".equals(action))
			{
					// nothing to do here, cancelling is handled in onStartCommand()
					// so Intent returns quickly
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread before the intent is queued, so these flags reach work
		// already running on the worker thread. stopSelf() ends the service, and intents still
		// queued are not handled.
		if(intent != null && "com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Process Intent immediately to ensure no other actions in Queue continue
			cancelled = true;
			// mark the loader as cancelled
			if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
