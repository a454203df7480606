/*
 * Runs playlist load, expand and save jobs as an IntentService: queued intents are handled one at
 * a time on the worker thread, while cancel requests are caught earlier in onStartCommand. A load
 * reads a saved playlist file, rejects it when its age is out of range, and publishes it through
 * the static lastPlaylist. An expand builds a fuller playlist from that one using four
 * string-array resources and can then save it; a save writes lastPlaylist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static is*
 * helpers can check progress from any context, and results go out as broadcasts.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225374_PlaylistManager extends IntentService {
    /**
     * Shared with callers across service instances: LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and it is set before each success broadcast so receivers can fetch it through
     * getLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.action.LOAD";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file for the "STATUS" key, written by setStatus and read by readStatus.
     */
    private static final String PREF_NAME = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager.broadcast.ERROR";

    /**
     * Source of EXTRA_STATUS in broadcasts; onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander, loader and cancelled fields are volatile so a cancel arriving on the main
     * thread is seen by the job running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    public Audio225374_PlaylistManager() {
        super("Audio225374_PlaylistManager");
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; setStatus stores name(), which
     * valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Each check rereads the preferences, so it reflects the latest committed status, even from
     * another component.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here before queuing, because onHandleIntent takes intents one at a time and
            // would reach this one only after the current job ended; the flag and the loader and
            // expander states let that job notice and stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, so a playlist loaded just before a cancel
                    // is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (pl != null) {
                        if (pl != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLastPlaylist get
                            // this playlist.
                            lastPlaylist = pl;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent failedBroadcast = new Intent();
                        failedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader reported failure.
                        failedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        failedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(failedBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from what the last load or expansion published; without one it
                // ends in ERROR_EXPANDING.
                Playlist pl = lastPlaylist;
                if (pl != null) {
                    String plID = pl.id;
                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving here; a null filename with the flag set
                    // still reaches savePlaylist, which then moves the status from EXPANDED to
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist plExpanded = null;
                    if (!cancelled) {
                        if (pl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so a cancel can reach it during expand; it
                                // starts from the source id and title and receives author, image
                                // URL, description and link.
                                expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.author = pl.author;
                                    expander.imageUrl = pl.imageUrl;
                                    expander.description = pl.description;
                                    expander.link = pl.link;
                                    plExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    // A cancel during expand takes precedence over any result, and plID names the
                    // source playlist in the error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plID);
                    } else if (plExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (plExpanded != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = plExpanded;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, plExpanded.id);
                            sendBroadcast(expandedBroadcast);
                        }
                        // Saving runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(plExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist reports ERROR_SAVING itself when no playlist has been published or
                // the filename is null or empty.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No-op
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Stored in the field so onStartCommand and onDestroy can cancel a load in progress.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge, the status becomes STALE and null is returned; a maxAge of 0 or
                // less accepts any age.
                long age = now - loader.timestamp;
                // A positive max age rejects playlists saved too long ago or with a future timestamp
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set only after readPlaylist returns; an IOException from it ends as
                    // ERROR_LOADING.
                    Playlist playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached for stale, missing, unreadable, failed or cancelled loads; the status set above
        // tells them apart for the caller.
        return null;
    }

    private void savePlaylist(final Playlist pl, final String filename) {
        // A null playlist or a null or empty filename skips to ERROR_SAVING below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader with one wrapping the playlist to save; onDestroy leaves it
            // running while the status is SAVING.
            if ((loader = new Playlist.PlaylistLoader(pl)) != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // This return keeps a successful save from reaching the error status and
                    // broadcast at the end.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and the preferences; commit writes synchronously, so the stored
     * status is in place before the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set it first; the filename and playlist id extras are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in use while saving is left to finish; otherwise a pending or running loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
