/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through broadcasts that carry a filename,
 * playlist id or status name. A successful load or expand replaces the process-wide current
 * playlist, which the expand and save actions then read, so a load is expected before either of
 * them. Each phase change is written to private SharedPreferences so other components can query it
 * through the static helpers. Cancel intents bypass the queue in onStartCommand and flag the
 * running loader and expander, which the worker checks after each step.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Loads, saves and expands playlists on a background Intent Service thread.
 *
 *
 */
public class Audio225368_PlaylistManager extends IntentService {

    /**
     * Shared across the process; set by the worker thread after a successful load or expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Set on the main thread by a cancel intent and read by the worker; nothing in this class
     * clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, whether it was created for loading or for saving, so the main
     * thread can mark it cancelled while the worker is inside load.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio225368_PlaylistManager() {
        super("Audio225368_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a save in progress is not marked cancelled
        // when the service stops; the expander is cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because onHandleIntent runs queued intents one after
        // another, so a cancel reaching it would only run after the work it means to stop; super
        // still queues the intent, and the worker then ignores it.
        if (intent != null && "com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms (24 hours); a value of zero or less turns off the age
                // check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is dropped and reported as an error instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left in status: STALE, NOT_FOUND or
                        // ERROR_LOADING, LOADING when the loader failed without throwing, or FRESH
                        // when readPlaylist returned null.
                        i.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expand; with none,
                // the request ends with ERROR_EXPANDING and an error broadcast that carries no
                // ids.
                Playlist selectedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (selectedPlaylist != null) {
                    String id = selectedPlaylist.id;
                    // All four resource ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw unless the caller supplies each one.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this test because only the empty string is
                    // excluded; savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, selectedPlaylist.id);
                        return;
                    } else if (selectedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand playlist
                            expander = new Playlist.PlaylistExpander(selectedPlaylist.id, selectedPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = selectedPlaylist.description;
                                expander.imageUrl = selectedPlaylist.imageUrl;
                                expander.author = selectedPlaylist.author;
                                expander.category = selectedPlaylist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel from the main thread during expand takes precedence over any
                    // built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the expanded one.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // Saving runs within this same worker call after the expanded broadcast,
                        // so listeners see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save
                        // error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME");
                // With no current playlist, or an empty or missing filename, savePlaylist sets
                // ERROR_SAVING and broadcasts the error.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore, already handled on main thread
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        // Stored in the field before loading so a cancel arriving on the main thread can reach
        // this loader while load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                // Load playlist file
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAge = now - loader.timestamp;
                    // For example, with now = 1,000,000,000 and timestamp = 900,000,000 the age is
                    // 100,000,000 ms, which is above the 86,400,000 default, so the playlist is
                    // STALE; a timestamp later than now gives a negative age and is also treated
                    // as stale.
                    if (maxAgeMillis > 0L && (loadAge < 0 || loadAge > maxAgeMillis)) {
                        // PLaylist is too old
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Convert to playlist
                        p = loader.readPlaylist(this);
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
        // Null unless the age check passed and readPlaylist returned a playlist.
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel or onDestroy acts on this save
            // loader, not on any earlier loading one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a missing or empty filename, or an I/O failure; a
        // successful save returns before this.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS", status.name());
        // STATUS is always included, but the filename and playlist id only when they are known, so
        // receivers must allow either to be absent.
        if(filename != null) {
            i.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made right afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }

    //-------- Static Helper Functions --------


    static PlaylistStatus readStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when nothing has been stored yet; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they need no
     * reference to the service but reflect only the last value written by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

}
