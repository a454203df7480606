/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast carrying a filename, playlist id or status
 * extra. A successful load or expand is stored in the static currentPlaylist, which later expand
 * and save requests read, so an expand or save needs an earlier load or setCurrentPlaylist. Every
 * status change goes through setStatus, which also writes the status to shared preferences so the
 * static isLoading-style helpers can query it from any context. Cancel intents are acted on in
 * onStartCommand on the main thread: it sets a flag and cancels the active loader or expander
 * while the worker may still be busy.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app705188.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app705188.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225372_PlaylistManager extends IntentService
{
    private static final String PREFS_NAME = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Request actions handled in onHandleIntent; the CANCEL action has its effect in
     * onStartCommand, and its queued copy does nothing on the worker.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST_MANAGER = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the status
	 * name so receivers can tell why a request ended.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAY_TRACK_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAY_TRACK_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAY_TRACK_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAY_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives this service instance and is shared with package code
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and never cleared, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelRequested = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio225372_PlaylistManager()
    {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio225372_PlaylistManager");
    }
    static Playlist getCurrentPlaylist()
    {
		return currentPlaylist;
	}

    /**
     * Loads the file and returns the playlist only when it is fresh; it returns null when the load
     * is cancelled, fails, is stale or throws, and sets STALE, FRESH, NOT_FOUND or ERROR_LOADING
     * to say which.
     */
    private Playlist loadPlaylistFile(String filename, long maxPlaylistAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load starts, so the time spent loading does not count toward
                // the file's age.
                long nowTicks = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    playlist = null;
                }
                else
                {
                    // With the one-day default of 86400000 ms, a file timestamped two days ago has
                    // age 172800000, which is above the limit, so it is STALE. A timestamp in the
                    // future gives a negative age and is also STALE, and a limit of zero or less
                    // turns the age check off.
                    long loadedFileAgeTicks = nowTicks -  loader.timestamp;
                    if (maxPlaylistAgeMillisecs > 0 && (loadedFileAgeTicks < 0 || loadedFileAgeTicks > maxPlaylistAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREFS_KEY_STATUS))
            {
                String pbStatus = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // setStatus only ever stores an enum name(), so valueOf maps the stored text back
                // to its constant.
                status = PlaylistStatus.valueOf(pbStatus);
            }
        }
        return status;
    }

    /**
     * Installs a playlist for a later expand or save request without loading it from a file.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING plus an error broadcast carrying that filename.
     */
    private void savePlaylist(Playlist playlistToBeSaved, String filename)
    {
        boolean success = false;

        if (playlistToBeSaved != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so while a save runs, onDestroy and a cancel intent see
            // this save loader rather than an earlier load.
            loader = new PlaylistLoader(playlistToBeSaved);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, filename);

                    success = true;
                }
                catch (IOException e)
                {
                    success = false;

                    e.printStackTrace();
                }
            }
        }
        
        if (success)
        {
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
     }

    /**
     * commit() blocks until the write finishes, so a readStatus call made after setStatus returns
     * sees the new value. Its success result is ignored.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // keep the current status for the broadcasts of this service
        this.status = newStatus;

        // persist it so the static methods can tell whether a load, expand or save is in progress
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(final String plfileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());

        if (plfileName != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, plfileName);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled. Otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Load path: a cancel outranks any result, then a null playlist gives NOT_LOADED, and
            // anything else gives LOADED.
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // With no extra, the age limit defaults to one day in milliseconds.
                final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 86400000);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylistFile(filename, maxPlaylistAgeMillisecs);

                    // A cancel arriving during the load discards any playlist it produced and
                    // reports CANCELLED_LOADING.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // The status left by loadPlaylistFile, such as STALE or NOT_FOUND, tells
                        // receivers why nothing was loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                    else if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast, so a receiver calling
                        // getCurrentPlaylist already sees it.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand works on whatever the last load or setCurrentPlaylist stored; with none
                // stored it reports ERROR_EXPANDING without ids.
                Playlist playlistToBeExpanded = currentPlaylist;

                if (playlistToBeExpanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // The id is read before expanding so that error broadcasts name the source
                    // playlist.
                    String playlistId = playlistToBeExpanded.id;

                    // Each extra must name a string-array resource; a missing one defaults to 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_PLAY_TRACK_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PLAY_TRACK_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PLAY_TRACK_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_PLAY_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                    // An empty filename turns saving off whatever the flag says. A null filename
                    // with the flag set still tries the save, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before the expansion started ends the request here,
                    // before any expander is created.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    }
                    else if (playlistToBeExpanded != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Carries the source playlist's author, link, description and
                                // image URL over to the expanded playlist.
                                expander.author = playlistToBeExpanded.author;
                                expander.link = playlistToBeExpanded.link;
                                expander.description = playlistToBeExpanded.description;
                                expander.imageUrl = playlistToBeExpanded.imageUrl;

                                // Runs synchronously on the worker; a cancel from onStartCommand
                                // can flag the expander meanwhile, and that flag is checked below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();

                            }
                        }
                    }

                    // A cancel during expand takes precedence over any playlist it built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the loaded playlist before the broadcast, so receivers and
                            // later save requests use the expanded one.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // Saves the stored current playlist; with none stored, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would wait behind the running request.
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action))
            {
                // work thread checks this flag
                cancelRequested = true;

                if (loader != null)
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and it reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
