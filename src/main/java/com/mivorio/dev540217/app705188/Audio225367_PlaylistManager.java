/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a broadcast. Every step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file, so other components can check progress through
 * the static is… helpers without binding to the service. The loaded or expanded playlist lives in
 * a static field that the expand and save actions read, so a load or setCurrentPlaylist call must
 * come before either of them. Cancel intents are handled in onStartCommand on the main thread,
 * which flags the service and cancels the active loader or expander while the worker may still be
 * busy. onDestroy cancels pending loads and expansions but leaves saves running.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225367_PlaylistManager extends IntentService
{
	/**
	 * Private preferences file that holds the last status under PREFS_KEY_STATUS, so the status
	 * outlives a single intent and can be read by readStatus from any context.
	 */
	public static final String PREFS_FILE = "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";
	
	public static final String ACTION_CANCEL	= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD		= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE		= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND	= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.action.EXPAND";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS";
	/**
	 * Maximum age of a loaded playlist in milliseconds. When absent it defaults to 24*60*60*1000 =
	 * 86,400,000, and a value of zero or less turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_ERROR						= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED					= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED				= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED						= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED					= "com.mivorio.dev540217.app705188.Audio225367.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Written on the worker thread by saveStatus and read on the main thread by onDestroy, so it
	 * is volatile; the persisted copy is what the static helpers see.
	 */
	private volatile PlaylistStatus					status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy can cancel the one
	 * currently in use.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand in the same
	 * service instance reports cancellation.
	 */
	private volatile boolean						cancelled;   
	
	/**
	 * Static so that it outlives the service instance; it is replaced after each successful load
	 * or expansion.
	 */
	private static Playlist							currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Audio225367_PlaylistManager()
	{
		super("Audio225367_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		//cancel any in-progress work...
		// don't cancel saves
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stays null unless expansion finishes; the outcome checks below branch on it.
		Playlist expandedPlaylist = null;
		String action;
		
		if (intent == null)
			return;

		action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{	//load the playlist
			// LOADING is stored before the filename is checked, so observers see it even for a
			// request that is rejected.
			saveStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000);
			
			if (filename != null && !"".equals(filename))
			{
				final Playlist playlist = loadPlaylist(filename, maxAgeMs);
				
				// only broadcast if neither the service, the loader nor the expander was cancelled
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) )
				{
					if (playlist != null)
					{
						if (playlist != null)
						{	//broadcast the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							//save the loaded playlist
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
					else // not an error, but playlist wasn't loaded...
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
						// or still LOADING if the loader failed without throwing. This lets
						// receivers tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						this.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Cancellation is reported as an error broadcast whose status extra is
					// CANCELLED_LOADING.
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			{	//no filename given
				// With a null filename, the error broadcast carries no filename extra.
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{	//expand the currently loaded playlist
			saveStatus(PlaylistStatus.EXPANDING);
			
			// Takes a local snapshot so a concurrent setCurrentPlaylist cannot swap the playlist
			// during expansion.
			final Playlist playlist = currentPlaylist;
			String playlistId = null;
			
			if (playlist != null)
			{
				boolean saveAfterExpanding = false;
				
				playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename also passes this test, in which case the later savePlaylist call
				// stores ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				//check if cancelled
				if (cancelled)
				{
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{	//expand the playlist with details from resources
					// The labelled block lets a missing Resources object skip expansion, which
					// leaves expandedPlaylist null so ERROR_EXPANDING is reported below.
					expanded: {
						Resources res;
						if ((res = getResources()) == null) break expanded;
						
						// Stored in the field before expanding so that a cancel or onDestroy can
						// stop it while it runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							final Playlist.PlaylistExpander currentExpander = expander;
							// Copies the loaded playlist's download settings so that expansion
							// uses the same timeout, directory, quota and delete policy.
							currentExpander.downloadTimeoutSeconds = playlist.downloadTimeoutSeconds;
							currentExpander.shouldDeleteExistingDownloads = playlist.shouldDeleteExistingDownloads;
							currentExpander.downloadDirectory = playlist.downloadDirectory;
							currentExpander.downloadQuotaMb = playlist.downloadQuotaMb;
							expandedPlaylist = currentExpander.expand(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				//check whether cancelled
				if (status == PlaylistStatus.CANCELLED_EXPANDING)
				{	//cancellation already stored and broadcast above
				}
				else if (expander != null && expander.isCancelled())
				{
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				//broadcast whether playlist has been expanded successfully
				else if (expandedPlaylist != null)
				{
					saveStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null)
					{	//broadcast the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						//save the loaded playlist
						currentPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.sendBroadcast(broadcastIntent);
					}
					
					//if requested, save expanded playlist
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// No playlist was loaded, so playlistId is still null and the broadcast has no
				// playlist id extra.
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{	//save the currently loaded playlist
			saveStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or a missing filename results in ERROR_SAVING and an error
			// broadcast.
			savePlaylist(currentPlaylist, filename);
		}
		
		else if (ACTION_CANCEL.equals(action))
		{	//cancelling is handled in onStartCommand
		}
		
		return;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so cancellation reaches a load or
		// expansion already running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The cancel intent is still queued for onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			long downloadTime = 0;
			
			try
			{
				// The age is measured from the moment the load was requested, not from when it
				// finished.
				final long start = System.currentTimeMillis();
				
				//load the playlist file
				loader.load(this, filename);
				
				// A cancelled or failed load returns null without storing a status of its own.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					//check that download is not stale
					downloadTime = loader.timestamp;
					// Example: with maxAgeMs 86,400,000, a timestamp 90,000,000 ms before start
					// gives an age above the limit, so STALE is stored. A timestamp after start
					// gives a negative age and is also treated as stale.
					final long age = start - downloadTime;
					
					//check age...
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
					{
						//stale...out of date
						saveStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						// FRESH is stored even if readPlaylist returns null.
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported separately as NOT_FOUND.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{	//save error
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		boolean saved = false;

		// SAVING is stored again because this method is also reached from expansion with EXPANDED
		// set; SAVING makes onDestroy leave the loader running.
		saveStatus(PlaylistStatus.SAVING);
		
		// Replaces any load loader in the field, so cancellation paths now see the save loader.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				// saved becomes true only if save returns without throwing; an IOException leaves
				// it false and leads to the error branch below.
				saved = true;
				saveStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				
				this.sendBroadcast(broadcastIntent);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (!saved)
		{	//save error
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * Updates the field first, then writes with commit, which is synchronous, so readStatus sees
	 * the new value once this returns.
	 */
	private void saveStatus(final PlaylistStatus new_status)
	{
		status = new_status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, new_status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell cancellation from failure. The filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		this.sendBroadcast(broadcastIntent);
	}

}
