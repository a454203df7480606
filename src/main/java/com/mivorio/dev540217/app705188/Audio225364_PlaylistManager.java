/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading from a file,
 * expanding from resource string arrays, and saving to a file. Each outcome is reported by
 * broadcast. The static currentPlaylist carries results between jobs and to callers: LOAD and a
 * successful EXPAND set it, while EXPAND and SAVE read it, so one of them (or setCurrentPlaylist)
 * must run first. Every stage is written to shared preferences through persistStatus, which the
 * static is-methods read from any context. CANCEL is acted on in onStartCommand on the main
 * thread, and volatile fields carry that across to the worker.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225364_PlaylistManager extends IntentService
{
	/**
	 * Used for loading in loadPlaylist and replaced by a saving instance in savePlaylist;
	 * onStartCommand and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and not cleared in this class; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to persistStatus; broadcastError sends its name, and onDestroy reads it
	 * to leave a save running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances and with callers, which read it through
	 * getCurrentPlaylist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;
	
	public Audio225364_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio225364_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check intent action
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this reaches
			// a job that onHandleIntent is still processing; that job checks the flag, the loader
			// state and the expander.
			if ("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (this.playlistStore != null)
				{
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				this.stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);


	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the save, so it is not cancelled on destroy; in any other
		// status a pending or running loader is marked cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning()))
			{
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Check intent action
		if (intent != null)
		{
			final String action = intent.getAction();

			// Loading a playlist?
			if ("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.action.LOAD".equals(action))
			{
				// Save status
				this.persistStatus(PlaylistStatus.LOADING);

				// Get the filename and maximum age of the saved playlist
				String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours; loadPlaylist treats zero or a
				// negative value as no age limit.
				long maxAge = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// Check that we have a nonempty filename
				if (filename != null && !"".equals(filename))
				{
					// Load the saved playlist from the given file
					Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
					// Cancellation wins over any result, so a playlist loaded just before CANCEL
					// is dropped and an ERROR broadcast is sent instead.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// Save status
						this.persistStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// Save a reference to the loaded playlist in a static variable
						// so that the calling Activity can retrieve this playlist after
						// receiving the broadcast.
						if (loadedPlaylist != null)
						{
							// Create an intent for the broadcast to the calling activity,
							// signalling that the loading is complete.
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so a receiver calling getCurrentPlaylist sees the
							// new playlist.
							setCurrentPlaylist(loadedPlaylist);
							loadedIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Create an intent for the broadcast to the calling activity,
						// (Nonfatal) error
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist last persisted: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						errorIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", this.status.name());
						errorIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(errorIntent);
					}
				}
				else
				{
					// Send intent with fatal error
					this.persistStatus(PlaylistStatus.ERROR_LOADING);
					// With a null filename the error broadcast has no FILENAME extra.
					this.broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.action.EXPAND".equals(action))
			{
				// Save status
				this.persistStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist;
				// Read once into a local so a concurrent setCurrentPlaylist cannot change the
				// playlist mid-job.
				final Playlist playlistToExpand = currentPlaylist;

				// Get the expanded playlist
				if (playlistToExpand != null)
				{
					final String currentPlaylistId = playlistToExpand.id;

					// Extract the extras
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean shouldAutoSave = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						// Cancelling, an error message is sent
						playlist = null;

						// Save status
						this.persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						// Expand the current playlist
						Resources resources = this.getResources();
						if (resources != null)
						{
							// A new expander is made for each job, seeded with the current id and
							// title; the remaining metadata is copied below before expand.
							this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null)
							{
								// Load up arrays of strings from the resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Expand the playlist
								this.playlistExpander.title = playlistToExpand.title;
								this.playlistExpander.description = playlistToExpand.description;
								this.playlistExpander.author = playlistToExpand.author;
								this.playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						// No playlist to expand/save
						playlist = null;
					}
					// Outcome order: a cancelled expander first, then success, then
					// ERROR_EXPANDING with the old playlist id.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						// Save status
						this.persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						// Save status
						this.persistStatus(PlaylistStatus.EXPANDED);

						// Create an intent for the broadcast to the calling activity.
						if (playlist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and the broadcast carries the built playlist's id rather than the
							// old one.
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedIntent);
						}

						// Save?
						if (shouldAutoSave)
						{
							// Runs after PLAYLIST_EXPANDED is sent, so receivers get that first
							// and then PLAYLIST_SAVED or ERROR from the save.
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Save status
						this.persistStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// Save status
					this.persistStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist, so the error carries neither a filename nor an
					// id.
					this.broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.action.SAVE".equals(action))
			{
				// Save status
				this.persistStatus(PlaylistStatus.SAVING);

				// Save current playlist
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Loads the file through a fresh loader and returns the playlist only when the load neither
	 * failed nor was cancelled and the stored timestamp is within maxAge. Otherwise it returns
	 * null and persists the reason for staleness or exceptions.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist;

		// Create the loader
		playlistStore = new Playlist.PlaylistLoader();

		// Load it
		if (playlistStore != null)
		{
			// Load up playlist filename
			try
			{
				// Taken before load, so age is measured from when this call started rather than
				// from when loading finished.
				final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);

				// Busy or done loading?
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
				{
					// Playlist not loaded.
					loadedPlaylist = null;
				}
				else
				{
					// Not busy.
					final long age = now - this.playlistStore.timestamp;
					// A future timestamp, giving a negative age, also counts as stale. Example:
					// maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000 >
					// maxAge, so the status becomes STALE and the result is null; with maxAge 0
					// any age is accepted.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// Playlist is too old
						loadedPlaylist = null;

						// Update status
						this.persistStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = this.playlistStore.readPlaylist(this);

						// Update status
						this.persistStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before the IOException it extends, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				loadedPlaylist = null;
				this.persistStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				loadedPlaylist = null;
				this.persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else
		{
			// Failed to instantiate loader.
			loadedPlaylist = null;
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the status persisted by any instance and returns UNKNOWN when nothing has been stored
	 * yet; the stored string must be a PlaylistStatus name for valueOf.
	 */
	final static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus values = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
		{
			values = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
			
		return values;
	}
	
	final static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	final static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	final static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field first so a following broadcastError reports this status; commit writes
	 * synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void persistStatus(final PlaylistStatus playlistStatus)
	{
		this.status = playlistStatus;		
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{				
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, so persistStatus must be called
	 * first for STATUS to be right; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		}
		if (currentPlaylistId != null)
		{
			errorIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Saves only a non-null playlist to a nonempty filename, then persists SAVED and broadcasts
	 * PLAYLIST_SAVED. Every other path, including an IOException, falls through to ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{		
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			this.persistStatus(PlaylistStatus.SAVING);
			
			// Save playlist
			this.playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if (this.playlistStore == null)
			{
				return;
			}
			try
			{
				this.playlistStore.save(this, filename);
					
				// Update status
				this.persistStatus(PlaylistStatus.SAVED);
				
				// Broadcast success
				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev540217.app705188.Audio225364.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				
				// All done!
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Update status
		this.persistStatus(PlaylistStatus.ERROR_SAVING);
							
		// Broadcast error
		this.broadcastError(filename, null);
	}
}
