/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A load reads a saved playlist and accepts it only if its
 * timestamp falls within the requested maximum age. An expand rebuilds the current playlist from
 * four string-array resources and may then save it, and a save writes the current playlist to a
 * named file. The resulting playlist is kept in a static field that receivers read through
 * getPlaylist, because the broadcasts carry only a filename or a playlist id. Progress is stored
 * as a PlaylistStatus both in a field and in private shared preferences, so getStatus works
 * without a service instance, while a cancel intent is acted on at once in onStartCommand.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225366_PlaylistManager extends IntentService {
    /**
     * These action strings select the branch in onHandleIntent; CANCEL is acted on in
     * onStartCommand instead, and its branch there does nothing.
     */
    private static final String INTENT_ACTION_LOAD = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_EXPAND = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_SAVE = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION_CANCEL = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry the current
     * status name in INTENT_EXTRA_STATUS.
     */
    public static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.ERROR";

    /**
     * An expand needs all four resource ids to name string arrays; a missing extra defaults to 0,
     * which is never a valid resource id, so getStringArray throws.
     */
    public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS";

    /**
     * Static, so it is shared by all instances and outlives the service; only
     * broadcastLoadedWithPlaylist, broadcastExpanded and setPlaylist assign it.
     */
    private static Playlist currentPlaylist;

    private static final String PREF_NAME = "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; each load or save replaces playlistLoader, and each expand replaces
     * playlistExpander.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * setStatus mirrors this into shared preferences, and the error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Audio225366_PlaylistManager() {
        super("Audio225366_PlaylistManager");
    }

    /**
     * EXPANDING counts both as loading here and as saving in isSaving, since an expand may end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // The status is kept in shared preferences so it can be read without a service instance.
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Without a stored value the result is UNKNOWN; a stored string that is not a constant
        // name would make valueOf throw IllegalArgumentException, but setStatus stores only name()
        // values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (p != null && p.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(p.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Null until a load or expand succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save also runs through playlistLoader, so the loader is not marked cancelled while the
        // status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents reach this method one at a time on the worker thread, in the order they were
        // started.
        if (intent == null) return;
        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD.equals(action)) {
            // LOADING is stored first, and loadPlaylist then overwrites it with FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // The default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
            long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel from any source (the flag, the loader, or an expander left from an
                // earlier expand) turns the result into CANCELLED_LOADING, even when a playlist
                // was read.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        broadcastLoadedWithPlaylist(playlist, filename);
                    } else {
                        // The status set by loadPlaylist explains why nothing was loaded, and this
                        // broadcast carries it.
                        broadcastLoadedWithoutPlaylist(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }

        } else if (INTENT_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the static playlist, so a load or setPlaylist must come first; with none,
            // the final else reports ERROR_EXPANDING with no filename or id.
            Playlist playlist = currentPlaylist;
            if(playlist != null) {
                // Captured before expanding so the error broadcasts can name the playlist even
                // when expansion returns null.
                String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Only an empty filename turns saving off; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion began skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else {
                    playlist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, playlist);
                }

                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if it returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED and its broadcast come before the optional save, which then sets
                    // SAVED or ERROR_SAVING and sends its own broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastExpanded(playlist);
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (INTENT_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // Saves whatever the static field holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (INTENT_ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread through the volatile fields instead of waiting
        // behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again; the cancel intent is still
                // handed to super below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when loading succeeded and the saved timestamp is recent enough;
     * otherwise it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age includes the time spent loading.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    playlist = null;
                } else {
                    // Example: a timestamp 3,600,000 ms before now gives age 3,600,000, within the
                    // one-day default, so FRESH; a timestamp after now gives a negative age and
                    // STALE unless maxAge is 0 or less.
                    long age = now - playlistLoader.timestamp;
                    // A non-positive max age accepts a saved playlist of any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // FRESH is set even if readPlaylist returns null, and the caller then
                        // broadcasts NOT_LOADED with status FRESH.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
     * without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets onDestroy and a cancel see the saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The caller passes a non-null playlist; the expander keeps its id and title and copies its
     * four source fields, while the tracks come from the four resource arrays.
     */
    private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist playlistBeforeExpanding) {
        Playlist playlist = null;
        final Resources res = getResources();
        if (res != null) {
            playlistExpander = new Playlist.PlaylistExpander(playlistBeforeExpanding.id, playlistBeforeExpanding.title);
            if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.sourceUrl = playlistBeforeExpanding.sourceUrl;
                playlistExpander.baseUrl = playlistBeforeExpanding.baseUrl;
                playlistExpander.sourceKey = playlistBeforeExpanding.sourceKey;
                playlistExpander.sourceTag = playlistBeforeExpanding.sourceTag;
                // A cancel arriving during expand or build is picked up afterwards by the caller
                // through isCancelled.
                playlist = playlistExpander
                        .expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    private void broadcastLoadedWithPlaylist(Playlist playlist, String fileSource) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending because the intent carries only the filename, so receivers
            // fetch the playlist through getPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(INTENT_EXTRA_FILENAME, fileSource);
            sendBroadcast(intent);
        }
    }

    private void broadcastLoadedWithoutPlaylist(String fileSource) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        intent.putExtra(INTENT_EXTRA_FILENAME, fileSource);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending for the same reason; the intent carries only the playlist id.
            currentPlaylist = playlist;
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String fileSource) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, fileSource);
        sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers set it before calling this.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so any broadcast sent right after carries the new value.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(PREF_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so a getStatus call from elsewhere sees the new
                // value once this returns.
                ed.commit();
            }
        }
    }

}
