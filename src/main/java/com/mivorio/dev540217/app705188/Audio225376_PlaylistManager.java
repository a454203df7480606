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
 * Handles playlist loading, expanding (from resources) and saving in a background thread.
 */
public class Audio225376_PlaylistManager extends IntentService {
    /**
     * Static so the loaded playlist outlives this service instance, which stops once its queue is
     * empty, and stays readable through the static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by CANCEL in onStartCommand, and nothing here clears it. Later LOAD or EXPAND
     * intents handled by the same instance therefore also report cancellation.
     */
    private volatile boolean cancelled = false;

    public Audio225376_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio225376_PlaylistManager");
    }

    /**
     * Gets a reference to the currently loaded playlist held by the PlaylistManager.
     * @return a reference to the current playlist or null if a playlist is not loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the currently loaded playlist manually. In most cases, the PlaylistManager manages
     * the current playlist automatically.
     * @param playlist the playlist to set as the current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the last status of the PlaylistManager service. The status is cached in shared
     * preferences so that it can be queried while the service is not running.
     * @param c the wrapper to get the shared preferences from
     * @return the last status stored by the PlaylistManager, or
     * {@link PlaylistStatus#UNKNOWN} if one isn't stored.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences prefs = c.getSharedPreferences(
                "com.mivorio.dev540217.app705188.Audio225376.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not an enum
                // constant name. setStatus stores name(), so renaming a constant breaks values
                // that are already stored.
                currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return currentStatus;
    }

    /**
     * Sets the current status of the PlaylistManager for querying. The application does not know
     * if the service is running (in a thread). Therefore, we store the current status of the
     * PlaylistManager in shared preferences so it can be queried externally.
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError reports this status even if the preference
        // write below is skipped.
        this.status = status;
        // Keep last-accessed status in shared preferences so we can access it from
        // outside of the running service
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev540217.app705188.Audio225376.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) { return; }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }

        editor.putString("STATUS", status.name());
        // commit writes synchronously on the worker thread, so getStatus sees the new value before
        // any broadcast that follows.
        editor.commit();
    }

    /**
     * Loads the requested playlist from a file. Also determines whether a new playlist created
     * from resources is necessary.
     *
     * @param filename the name of the file to load
     * @param persistenceMillis the maximum age of the file; 0 or less for no limit
     * @return the loaded playlist, or null if it wasn't loaded
     */
    private Playlist loadPlaylist(String filename, long persistenceMillis) {
        Playlist loadedPlaylist = null;
        // Kept in the field so CANCEL or onDestroy can mark this loader cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Set current time as initial value for modified check
                long timeNow = System.currentTimeMillis();
                // Attempt to load the playlist from disk, then set FRESH/STALE status depending on
                // whether we should expand new resources.
                loader.load(this, filename);

                // If load ends cancelled or failed without throwing, null is returned and the
                // status is left as the caller set it.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long fileAge = timeNow - loader.timestamp;
                    // Example: persistenceMillis 86400000 (24 h) and file age 90000000 gives
                    // STALE. A negative age (timestamp ahead of now) is also stale. With 0 or
                    // less, the file is always read.
                    if (persistenceMillis > 0 && (fileAge < 0 || fileAge > persistenceMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // Stale means don't load at all, so lets pass back a null for the playlist
                    } else {
                        // If readPlaylist throws, FRESH is never set and the IOException catch
                        // sets ERROR_LOADING.
                        loadedPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist; // might be null
    }

    /**
     * Saves the provided playlist to a file.
     * @param playlist the playlist to save
     * @param filename the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy does not cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast so receivers querying getStatus see it.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(
                        "com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(broadcast);
                // The return skips the error path below, which is reached only on bad arguments or
                // an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Helper method to broadcast an error including the current status.
     * @param filename the file involved, or null
     * @param playlistId the id of the playlist involved, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so this extra carries the cause of the error.
        broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS",
                status.name());
        
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(broadcast);
    }

    /**
     * Determines if a dynamic PlaylistExpander is executing.
     * @param c The {@link ContextWrapper} used for retrieving the status.
     * @return true if a PlaylistExpander is running, false if not.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus currentStatus = getStatus(c);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if something is currently being loaded or expanded.
     * @param c The {@link ContextWrapper} used for retrieving the status.
     * @return true if a Loader or Expander is running, false if not.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus currentStatus = getStatus(c);
        // EXPANDING counts as loading here and as saving in isSaving, since an EXPAND intent can
        // end with a save.
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if something is currently being saved or expanded.
     * @param c The {@link ContextWrapper} used for retrieving the status.
     * @return true if the status is saving or expanding, false if not.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus currentStatus = getStatus(c);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        Playlist loadedPlaylist = null;
        Intent broadcast = null;

        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long persistence = intent.getLongExtra(
                        "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                
                // An absent or empty filename reports ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, persistence);
                    
                    // Cancellation is checked after the load, so a playlist read before CANCEL
                    // arrived is discarded and currentPlaylist is unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(
                                        "com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader failed quietly.
                            broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                // A snapshot of the current playlist. The expanded playlist copies its id, title
                // and metadata.
                Playlist source = currentPlaylist;
                String playlistId = null;

                // Resource array IDs needed for new playlists
                int filesId = 0;
                // All four IDs must name string-array resources. getStringArray throws
                // Resources.NotFoundException for 0 or an unknown ID.
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;

                if (source != null) {
                    // Resource array IDs needed for new playlists
                    filesId =
                            intent.getIntExtra(
                            "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    titlesId =
                            intent.getIntExtra(
                            "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    descriptionsId =
                            intent.getIntExtra(
                            "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    trackTypesId =
                            intent.getIntExtra(
                            "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    // Kept so the error broadcasts below can name the playlist.
                    playlistId = source.id;
                    
                    // Name of the file to save the expanded playlist to
                    String saveFilename =
                            intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
                    
                    // Check if we really should be saving after expanding the playlist
                    boolean saveAfterExpanding = !"".equals(saveFilename) && 
                            intent.getBooleanExtra(
                                    "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // Don't expand if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        res = getResources();
                        if (res != null) {
                            // Kept in the field so CANCEL or onDestroy can cancel the expansion.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            
                            if (expander != null) {
                                String files[] = res.getStringArray(filesId);
                                String titles[] = res.getStringArray(titlesId);
                                String descriptions[] = res.getStringArray(descriptionsId);
                                String trackTypes[] = res.getStringArray(trackTypesId);
                                expander.artist = source.artist;
                                expander.imageUrl = source.imageUrl;
                                expander.album = source.album;
                                expander.description = source.description;
                                loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after build, so a cancelled expansion never replaces
                    // currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (loadedPlaylist != null) {
                        // EXPANDED is broadcast before any save. The save then moves the status on
                        // to SAVING and SAVED, or to ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        broadcast = new Intent();
                        broadcast.setAction(
                                "com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id);
                        sendBroadcast(broadcast);
                        
                        // A null FILENAME passes the empty-string test above. savePlaylist then
                        // rejects it with ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(loadedPlaylist, saveFilename);
                        }
                    } else {
                        // Reached when getResources or the expander gave nothing, so no playlist
                        // was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // Source was null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // onStartCommand runs on the main thread before the intent is queued, so CANCEL
                // takes effect while earlier work is still running.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a pending or running expander.
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
