/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist and checks
 * its age, EXPAND builds a fuller playlist from the last one using four string-array resources,
 * and SAVE writes the last playlist to a file. Each step records its progress through setStatus,
 * which keeps the value in a field and commits it to private SharedPreferences so other components
 * can poll it through readStatus and the static is... helpers. Results go out as broadcasts with
 * filename, status or playlist id extras, and a loaded or expanded playlist is kept in the static
 * lastPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander for the worker to notice.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225360_PlaylistManager extends IntentService
{
	//
	// Constants
	//
	private static final long DEFAULT_MAXAGE_MILLISECS = 86400000;
	
	
	//
	// Static Fields
	//
	private static Playlist lastPlaylist;
	
	
	//
	// Fields
	//
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread, so
	 * volatile lets those cancel paths see the current instance.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so once set every later LOAD with a
	 * filename and every EXPAND with a base playlist ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Copy of the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	//
	// Static Methods
	//
	static Playlist getPlaylist()
	{
		// Returns the playlist from the last successful LOAD or EXPAND, or whatever setPlaylist
		// stored; null before any of these.
		return lastPlaylist;
	}
	
	/**
	 * Returns null unless a stored copy was read and is fresh enough. The status is then STALE,
	 * NOT_FOUND or ERROR_LOADING, or stays as the caller set it when the loader ends cancelled or
	 * failed.
	 */
	private static Playlist loadPlaylist(Audio225360_PlaylistManager instance, String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Kept in the field so a CANCEL or onDestroy can mark this loader cancelled while load is
		// still running.
		instance.playlistStore = new Playlist.PlaylistLoader();
		if (null != instance.playlistStore)
		{
			try
			{
				// Time is taken before load, so the age is measured against when the read started.
				final long refMillisecs = System.currentTimeMillis();
				instance.playlistStore.load(instance, filename);
				if (!instance.playlistStore.isCancelled() && !instance.playlistStore.hasFailed())
				{
					final long ageMillisecs = refMillisecs - instance.playlistStore.timestamp;
					// With the default max age of 86400000, a copy stamped 90000000 ms earlier is
					// stale, and a timestamp in the future gives a negative age and is also stale;
					// a max age of zero or less turns the age check off.
					if (0 < maxAgeMillisecs && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						// Too old
						instance.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = instance.playlistStore.readPlaylist(instance);
						instance.setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				instance.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				instance.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper source)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and STATUS key that setStatus writes; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		final SharedPreferences sharedPreferences = source.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager", MODE_PRIVATE);
		if (null != sharedPreferences && sharedPreferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Replaces the playlist that later EXPAND and SAVE intents start from.
	 */
	static void setPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	
	//
	// Instance Methods
	//
	private void savePlaylist(Playlist playlist, String filename)
	{
		// The do/while(false) lets the success path return early while every other path falls
		// through to the ERROR_SAVING status and broadcast below.
		do
		{
			// A null playlist or a null or empty filename skips saving and goes straight to
			// ERROR_SAVING.
			if (null != playlist && null != filename && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// Stored in playlistStore so a CANCEL can reach it; onDestroy leaves it alone
				// while status is SAVING.
				playlistStore = new Playlist.PlaylistLoader(playlist);
				if ( null == playlistStore )
				{
					return;
				}
				
				try
				{
					playlistStore.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					// PLAYLIST_SAVED is sent only after save returns without an IOException and
					// status is already SAVED.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		} while (false);
		
		// Reached on invalid input or an IOException from save; the filename goes into the error
		// broadcast when it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before touching preferences, so broadcastError reports the new status
		// even if no preferences are returned.
		this.status = status;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager", MODE_PRIVATE);
		if (null != sharedPreferences)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				// commit returns only after the write completes, so a readStatus in the same
				// process sees the new value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name; FILENAME and PLAYLIST_ID extras are
	 * added only when not null, so receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
		{
			broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId)
		{
			broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper source)
	{
		return PlaylistStatus.EXPANDING == readStatus(source);
	}
	
	/**
	 * Status comes from preferences rather than the field, so any component holding a
	 * ContextWrapper can check it without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper source)
	{
		final PlaylistStatus status = readStatus(source);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper source)
	{
		final PlaylistStatus status = readStatus(source);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	
	//
	// Construction / Destruction
	//
	public Audio225360_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super("Audio225360_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel Loading
		if ( status != PlaylistStatus.SAVING && null != playlistStore && (playlistStore.isRunning() || playlistStore.isPending()))
		{
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel Expanding
		if ( null != expander && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	//
	// Inherited Methods
	//
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist playlist = null;
		
		if (null != intent)
		{
			final String action = intent.getAction();
			// The do/while(false) lets each action branch break out once it has broadcast its
			// result; an unknown action does nothing.
			do
			{
				if ("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.action.LOAD".equals(action))
				{
					setStatus(PlaylistStatus.LOADING);
					
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
					final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAXAGE_MILLISECS);
					
					// A missing or empty filename skips loading and reports ERROR_LOADING.
					if (null != filename && !"".equals(filename))
					{
						playlist = loadPlaylist(this, filename, maxAgeMillisecs);
						
						// Checked after loadPlaylist returns because a CANCEL can arrive during
						// load; cancellation wins even if a playlist was read.
						if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != expander && expander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							break;
						}
						else
						{
							if (null != playlist)
							{
								if (null != playlist)
								{
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The static is set before the broadcast goes out, so
									// receivers can fetch the result through getPlaylist.
									lastPlaylist = playlist;
									broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
									this.sendBroadcast(broadcastIntent);
								}
								break;
							}
							else
							{
								// Status here is STALE, NOT_FOUND or ERROR_LOADING from
								// loadPlaylist, or still LOADING when the loader ended failed
								// without throwing.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
								broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(broadcastIntent);
								break;
							}
						}
					}
					else
					{
						playlist = null;
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						break;
					}
				}
				else if ("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					
					do
					{
						// Read once into a local so the whole expansion works from one base even
						// if setPlaylist replaces the static meanwhile.
						final Playlist basePlaylist = lastPlaylist;
						if ( null != basePlaylist )
						{
							final String playlistId = basePlaylist.id;
							// Each resource id defaults to 0 when the extra is absent, and
							// getStringArray throws Resources.NotFoundException for id 0.
							final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
							final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
							final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
							final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
							final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
							// A null filename passes the empty-string check, so saveAfterExpanding
							// can be true with no filename; savePlaylist then reports
							// ERROR_SAVING.
							final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
							
							if (cancelled)
							{
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, basePlaylist.id);
								playlist = null;
								break;
							}
							else
							{
								playlist = null;
								if ( null != basePlaylist)
								{
									final Resources resources = getResources();
									if ( null != resources )
									{
										expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
										if ( null != expander )
										{
											final String [] tracks = resources.getStringArray(filesResId);
											final String [] trackNames = resources.getStringArray(titlesResId);
											final String [] descriptions = resources.getStringArray(descriptionsResId);
											final String [] trackTypes = resources.getStringArray(trackTypesResId);
											expander.fileId = basePlaylist.fileId;
											expander.titleKey = basePlaylist.titleKey;
											expander.id = basePlaylist.id;
											expander.flag = basePlaylist.flag;
											playlist = expander.expand(
													tracks, 
													trackNames, 
													descriptions, 
													trackTypes).build();
										}
									}
								}
							}
							
							// cancelled is only checked before expanding, so a CANCEL that arrives
							// during expand is seen through the expander here.
							if (null != expander && expander.isCancelled())
							{
								setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, playlistId);
								break;
							}
							else if (null != playlist)
							{
								setStatus(PlaylistStatus.EXPANDED);
								do
								{
									if (null != playlist)
									{
										final Intent broadcastIntent = new Intent();
										broadcastIntent.setAction("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
										lastPlaylist = playlist;
										broadcastIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
										this.sendBroadcast(broadcastIntent);
									}

									if (saveAfterExpanding)
									{
										// Saving comes after the EXPANDED broadcast, so status
										// moves on to SAVING and then SAVED or ERROR_SAVING.
										savePlaylist(playlist, filename);
									}
									
								} while (false);
								break;
							}
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
								break;
							}
						}
						else
						{
							// No base playlist exists yet, so EXPAND needs an earlier LOAD, EXPAND
							// or setPlaylist to have stored one.
							playlist = null;
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, null);
							break;
						}
					} while (false);
					break;
				}
				else if ("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.action.SAVE".equals(action))
				{
					// savePlaylist reports ERROR_SAVING when lastPlaylist is null or the filename
					// is missing.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"));
					break;
				}
				else if ("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.action.CANCEL".equals(action))
				{
					// The cancel work is done in onStartCommand when the intent arrives; the
					// queued CANCEL does nothing here.
					break;
				}
			} while (false);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
		// earlier intent is still being handled on the worker thread.
		if (null != intent)
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				// Cancel Loading or Saving
				if ( null != playlistStore )
				{
					// Marks the loader cancelled whether it is loading or saving at the time.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel Expanding
				if ( null != expander )
				{
					expander.cancel();
				}
				
				// After stopSelf, onDestroy again cancels a loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on, so the superclass also queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
