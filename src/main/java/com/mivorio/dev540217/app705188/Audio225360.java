package com.mivorio.dev540217.app705188;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so the adapter is built with this activity passed three times in
 * refreshAdapter.
 */
public class Audio225360
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean showInfoEnabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Passed to IconLabels.getLabel to build the fallback share text when nothing better is known;
     * ClearInfoRunnable resets it to -1.
     */
    int subjectIndex = -1;
    /**
     * Together with pendingPosition this remembers a ringtone, notification or alarm request while
     * the user is away on the settings screen or a permission prompt; -1 means nothing is pending.
     * The type (1, 2 or 3) also serves as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingPermissionType = -1;
    private int pendingPosition = -1;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main looper; showTrackInfo and the error paths of onPrepareDialog use it to run dialog
     * work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast is kept and its text replaced, so quick repeated shuffle or repeat taps update a
     * single message instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Last text given to setTitleText; it survives recreation through the "StatusText" key and is
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private TextView titleView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private View trackInfoView;
    private TextView totalTimeView;
    /**
     * The running track-info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and callbacks set it back to null when they finish.
     */
    TrackInfoTask infoTask;
    /**
     * Holds a uri for which the stream metadata fetch is skipped on the next request; written by
     * MetadataLoadCallback and compared in hasNewHtml, and volatile because task callbacks may
     * write it off the UI thread.
     */
    volatile String lastHtml;
    /**
     * Item whose details are being fetched for dialog 3; it is saved as a Parcelable so a
     * recreated activity can restart the fetch, and it is cleared when a result, error or cancel
     * arrives.
     */
    AudioItem pendingItem;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * True when the track list comes from Audio225360_PlaylistManager rather than being built
     * directly; it decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, kept only while refreshNeeded is true, so its action view can show
     * progress during expansion.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    /**
     * Records that progress should show on the refresh item before the menu exists;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean progressRequested;

    /**
     * Yields "audio_event", the lowercased type name followed by "_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private SeekBar seekBar;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog so a rotated dialog keeps its position.
     */
    int trackInfoScrollY;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, playback of track 0 starts as soon as both the service and the playlist are
     * available, whichever of onServiceConnected and refreshAdapter runs first; both reset it
     * afterwards.
     */
    private boolean resumePending;
    /**
     * Mirrors whether playbackConnection is connected; with bindRequested it keeps onStart and
     * playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Connection to the playback service; on connect it syncs the seek bar, the blink state, the
     * shared playlist and the indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through its serviceRef field; the cast assumes the
            // bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Must follow the assignment above, since updateSeekBar does nothing useful until
            // audioService is set.
            updateSeekBar();

            // A service that was already paused when this activity appears gets the same blinking
            // time label as a pause broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An idle service with no tracks takes this playlist from index 0 with
                    // auto-play off, so binding alone starts no playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's object, so the rows, the current index and the service all
                        // work on one instance.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Deferred start: a resume requested before the service connected is carried
                    // out here, then cleared so it happens only once.
                    if (resumePending)
                    {
                        playTrack(0);
                        resumePending = false;
                    }
                }
            }

            // Both indicators are redrawn from the stored preference values, which getShuffleMode
            // and getRepeatMode read before any playlist or service value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioReceiver;
    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when a bind has been started but not yet connected, so onStart does not issue a second
     * bind; onStop resets it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * These three flags, all false here and not changed in this class, gate both the context menu
     * entries and their handlers for ringtone, notification and alarm.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry of the track context menu and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
     * removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Colour ints for the controls; both start equal and are replaced by applyThemeColors in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheClient cacheClient;
    private CacheSyncTask cacheTask;
    /**
     * Connection to the cache service; each connect queues a save of "Audio225360_cache.dat" and
     * starts a fresh CacheSyncTask to bring the row cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueSave("Audio225360_cache.dat");
            // A new task is needed on each connect because an AsyncTask runs only once; onStop
            // cancels the one kept here.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio225360.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag and cacheClient are cleared; cacheService keeps its reference, so
            // callers that test cacheService for null may still reach it.
            cacheBound = false;
            cacheClient = null;
        }
    };
    /**
     * Phase of the paused-time blink; the runnable below flips it on every tick.
     */
    private boolean blinkVisible = false;

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows or hides the label, then flips the phase; from the initial false,
            // the first tick hides the label and the second shows it again.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time from the service once a second, rescheduling itself
     * only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none to report, so the label shows
                    // 0:00 rather than formatting -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // schedule the next update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * The activity's copy of the track list; PlaylistManagerReceiver and onServiceConnected
     * replace it, and isPlayingPlaylist compares it with the service's list.
     */
    private Playlist playlist;
    /**
     * These fields hold the content of track-info dialog 2; onPrepareDialog shows each section
     * only when its text is non-empty, and all of them are saved in instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while dialog 2 should be shown; the dialog's OK and cancel handlers clear it, and
     * onCreate uses the restored value to pick the playlist load age.
     */
    boolean showingTrackInfo;

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player controls from the audio service broadcasts.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored entirely unless the service is playing this activity's playlist,
         * so another screen's playback never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStringValue = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                    // constant, so the service must always send a valid name.
                    switch (AudioService.PlaybackState.valueOf(stateStringValue))
                    {
                        // Preparing shows the pause button straight away and resets the bar and
                        // label to 0:00 with the blink stopped, before any position arrives.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop sets seekBar to null, so a stop that arrives later looks the
                            // view up again before resetting it.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop blanks the title unless it already shows the no-track text;
                            // for example a title of "Song" becomes empty, while the no_track text
                            // stays as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar rereads duration and position and starts the
                            // once-a-second updater, which ends only when playback stops.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Pause leaves the position where it is and starts the blinking time
                            // label; the other states stop the blink and force the label visible.
                            updatePlayPauseButtons(false);

                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so per-row play indicators match;
                    // recyclerView is assumed set, as onCreate does unconditionally.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The SEEK_POSITION extra is in the same unit as getDuration and
                        // getPosition, because it goes into the same bar and formatter; a missing
                        // extra reads as 0.
                        int progress = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text;

                    text = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows the no_track string; a non-empty text while
                    // the service is stopped is blanked unless the title already shows no_track,
                    // matching the Stopped case above.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText
                                    .equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }

                    setTitleText(text);
                }
                else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action))
                {
                    // A missing message leaves the current title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Builds share text of the form title (album, artist, year) plus a shareable uri, then wraps
     * it in the listening_to string. For title "Song", album "A", no artist and year "1999" it
     * yields "Song (A, 1999)" before wrapping; with an empty title only the uri is used, and a
     * null item gives an empty argument to the same format.
     */
    private String describeItem(AudioItem item)
    {
        String text = (item != null ? item.title : "");

        if (text != null && text.length() > 0)
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear)
            {
                text += " (";

                // Album, artist and year are joined with ", " in that order, and only the
                // non-empty ones appear, so artist "B" alone gives "(B)".
                if (hasAlbum)
                {
                    text += album;

                    if (hasArtist)
                    {
                        text += ", " + artist;
                    }

                    if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    text += artist;

                    if (hasYear)
                    {
                        text += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    text += year;
                }

                text += ")";
            }

            // The uri is appended after a space only when the item reports it as shareable.
            if (item.hasShareableUri())
            {
                if (text.length() > 0)
                {
                    text += " ";
                }

                text += item.uri;
            }
        }
        else
        {
            String uri = (item != null ? item.uri : "");

            if (uri != null && uri.length() > 0)
            {
                text = item.uri;
            }
            else
            {
                text = "";
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Null or empty messages are dropped, so callers can pass an optional message through as it
     * stands.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the player and the cached files.
     */
    private final static class CacheSyncTask
        extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the creator before execute; doInBackground reads the activity's playlist and
         * services from the worker thread, and onPostExecute uses its recyclerView.
         */
        Audio225360 activity;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean status;

            // Without both a playlist and a cache service there is nothing to reconcile, and the
            // result is false so no refresh follows.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Read once per run, so a preference change during the loop is not seen until the
                // next sync.
                boolean saveCurrentTrack = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, playingItem is AudioItem.empty() and
                    // playlistMatch is false, so no row is treated as the current track.
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = (playlistMatch ? activity.audioService.getCurrentItem() : AudioItem
                            .empty());
                    int size = activity.playlist.size();

                    status = false;

                    // Each step checks isCancelled, so the cancel in onStop ends the loop between
                    // items.
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);

                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean matchedItem = track.isSameTrack(playingItem);

                            if (activity.cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                CacheItem.CacheState state;

                                // A saved mark is cleared when caching of the current track is
                                // turned off or the cached file no longer exists on disk.
                                if (cacheItem.saved)
                                {
                                    if (!saveCurrentTrack || !activity.cachedFileExists(uri))
                                    {
                                        activity.cacheService.setItemSaved(uri, false);
                                        status = true;
                                    }
                                }

                                state = cacheItem.state;

                                // With auto-download on, queued entries are downloaded only when
                                // downloadable and not a live stream; the two false flags match
                                // the plain download of context group 12.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the service's current item is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistMatch || !matchedItem)
                                        {
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            status = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in any other state its mark is left as it
                            // is.
                            if (playlistMatch && matchedItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService
                                                .setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        status = true;
                                    }
                                    else
                                    {
                                        activity.cacheService
                                                .setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        status = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService
                                            .setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    status = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();

                    status = false;

                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem track = activity.playlist.getItem(index);

                        if (track != null)
                        {
                            String uri = track.uri;

                            if (activity.cacheService.isInCache(uri)
                                    && activity.cacheService.getCacheItem(uri).saved
                                    && (!saveCurrentTrack || !activity.cachedFileExists(uri)))
                            {
                                activity.cacheService.setItemSaved(uri, false);
                                status = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }

                status = false;
            }

            // status is true when any cache entry was changed, and that alone decides whether
            // onPostExecute redraws the rows.
            return new Boolean(status);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread, so redrawing the adapter here is done on the UI thread; a
         * cancelled task skips it.
         */
        @Override
        protected void onPostExecute(Boolean status)
        {
            if (!isCancelled() && status && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is present and a file exists at the path it reports for the
     * uri; a null or empty uri gives false without asking the service.
     */
    private boolean cachedFileExists(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * OFF and any other value use the plain repeat icon in inactiveColor; ONE_TRACK uses the
     * repeat-one icon in activeColor, and ALL_TRACKS the plain icon, also ending in activeColor
     * because the last setColorFilter call on an ImageView replaces the earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours the current drawable in activeColor; SEQUENTIAL and any other value
     * set the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this activity's playlist, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The type and position are stored before the dialog, because the system settings screen
     * returns through onActivityResult with request code 50 and that handler continues from these
     * fields; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int type, int position)
    {
        pendingPermissionType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // ACTION_MANAGE_WRITE_SETTINGS takes this app's package uri as its
                                // data so the settings screen opens for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Continues a sound request once system settings may be written: if storage writes are already
     * granted the sound is set now, otherwise the permission is requested with the type as request
     * code and onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermission(final int type, int position)
    {
        pendingPermissionType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the request waits for the user
            // to confirm the explanation dialog first.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses pendingPermissionType as the request code, which
                                        // still holds the type stored above unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio225360.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing, and the pending fields are cleared either way.
            switch (type)
            {
                case 1:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps, which no button click reports.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Each failure ends in a toast: storage not mounted, no playlist, an invalid index, a live
     * stream, or a ringtone on a device without phone service. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type, and its outcome
     * arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast
                                .makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast
                                .makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast
                        .makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Every caller passes one of the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Plays one row: the playlist's current index moves first, then the item is taken from the
     * adapter, so without an adapter, a missing item or an unbound service nothing is sent. The
     * service receives this playlist with auto-play off, a play intent carries TRACK_INDEX, and
     * the service is bound if it is not already.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already exist; onCreate creates it before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null)
        {
            Intent serviceIntent;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            serviceIntent = new Intent(audioService.getPlayAction(), null,
                Audio225360.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing titleView makes the next updateSeekBar set the title from the service's
            // now-playing text, since it does that only when titleView is null.
            titleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                // Binding with the same intent lets onServiceConnected finish the sync once the
                // connection is made; without a bind the seek bar is updated right away.
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop drops the reference. It is
     * enabled only while the service holds this activity's playlist; then max, progress and both
     * time labels come from the service, the updater starts if playing, and the play and pause
     * buttons follow.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 means none is known, so the total label shows 0:00.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // schedule the next update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; only user drags seek, and the playlist
                // check is repeated at drag time because the service may have switched lists since
                // it was installed.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Whether the service is playing this activity's playlist.
     */
    private boolean isPlayingPlaylist()
    {
        // False when either side is null; the sameness rule itself belongs to
        // Playlist.isSamePlaylist.
        boolean playingPlaylist = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }

    /**
     * True when no TelephonyManager is returned or its phone type is anything other than
     * PHONE_TYPE_NONE, so a null manager counts as phone-capable.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean status = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return status;
    }

    /**
     * This and the next two setters look their view up lazily, so they can run before or after
     * onStop cleared the cached references.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTitleText(String text)
    {
        // The text is stored even when the view is missing, so onSaveInstanceState keeps it and
        // onCreate can show it after recreation.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Asks Audio225360_PlaylistManager to rebuild the playlist from the track resource arrays and
     * save it to "Audio225360_playlist.json". An empty expander with the shared playlist id, the
     * current modes and this class name is handed over through the static setPlaylist before the
     * EXPAND intent; the result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225360_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The same id string is given to the directly built playlist in onCreate.
        expander.id = "Audio225360/playlist_705188_540217_225360";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio225360_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra(
            "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio225360_track_files);
        intent.putExtra(
            "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio225360_track_titles);
        intent.putExtra(
            "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio225360_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio225360_track_types);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
            "Audio225360_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress on the refresh action now, or remembers to once the menu exists.
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and later just swaps its playlist, so scroll state and
     * listeners survive reloads. It then scrolls to the "listIndex" that savePosition stored,
     * defaulting to 0, and carries out a pending resume.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio225360));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (resumePending)
            {
                if (playlist != null && audioService != null)
                {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Resume starts track 0 only when the service is stopped, or paused on a
                    // different playlist; a pause on this playlist is left alone.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingCurrent))
                    {
                        playTrack(0);
                    }

                    resumePending = false;
                }
            }
        }
    }

    /**
     * Makes newPlaylist the service's list while keeping the playing position. If the service
     * holds another object with the same playlist, the current index is carried over when its item
     * matches the service's current item, otherwise found by item and then by uri; a service
     * playing a different playlist is left untouched. For example, if the service's index 3 no
     * longer holds its current item and that item sits at index 5 in newPlaylist, index 5 becomes
     * current.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            // With no current item the index becomes -1, which isValidIndex
                            // rejects below, so newPlaylist keeps its own index.
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so savePosition stores the state of what is
                // actually playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores the name
     * under "REPEAT_MODE" in the shared "AudioActivity" preferences, which getRepeatMode reads;
     * commit writes synchronously, so an immediate read sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists and reshuffles on SHUFFLE. The service's list is shuffled
     * only when it does not already have the same order as the activity's, so a list that matches
     * ours is not shuffled a second time. The name is stored under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The playlist goes through the manager's static setter before the SAVE intent, so the manager
     * must read it from there when the intent arrives.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.action.SAVE", null,
                Audio225360.this, Audio225360_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225360_playlist.json");
        Audio225360_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and the playlist's
     * player state and current index; playerState.name() needs a non-null state.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Collapses the refresh action view and drops any pending request to show it.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRequested = false;
    }

    /**
     * If the menu has not been built yet, progressRequested defers the expand to
     * onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressRequested = false;
        }
        else
        {
            progressRequested = true;
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
            true);
    }

    /**
     * The stored name wins, with SEQUENTIAL when none is stored; because getString returns that
     * default, the playlist and service fallbacks run only when no preferences object is returned.
     * A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default and the same valueOf behaviour.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * True only for a non-null uri that differs from lastHtml, so a uri equal to lastHtml skips
     * the metadata fetch and shows the item's own details instead.
     */
    private boolean hasNewHtml(String html)
    {
        boolean status = false;

        if (html != null && !html.equals(lastHtml))
        {
            status = true;
        }

        return status;
    }

    /**
     * Clears the task and pending item at once, then fills the dialog fields on the main thread
     * and opens dialog 2. The title is the item title, plus two line separators and the stream's
     * song title when one is present; a non-empty metadata result adds a status block with
     * listener counts and bitrate, and artist, album and year are always blank here.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Compared by reference with TrackMetadata.empty(), so only that exact object
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            StringBuilder builder = new StringBuilder();

                            builder.append(item.title);
                            builder.append(lineSep);
                            builder.append(lineSep);
                            builder.append(metadata.getSongTitle());
                            trackTitle = builder.toString();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        trackShoutcast =
                                ((metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(metadata.currentListeners),
                                                Integer.valueOf(metadata.uniqueListeners)) + lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(metadata.peakListeners)) + lineSep +
                                        getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(metadata.maxListeners)) + lineSep +
                                        getString(R.string.metadata_bitrate,
                                                Integer.valueOf(metadata.bitrate));
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, which RecyclerView uses for rows without a position, are ignored.
     */
    @Override
    public void onItemClick(int intentIndex)
    {
        if (intentIndex >= 0)
        {
            playTrack(intentIndex);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the playlist position, which
     * onContextItemSelected decodes. Group 6 (track info) is added only for a real item, and the
     * ringtone entry also requires phone service.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem item = playlist.getItem(i);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio225360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it continues with the storage check;
     * otherwise the pending request is dropped. Every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPosition != -1)
                {
                    checkStoragePermission(pendingPermissionType, pendingPosition);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts the playlist's current index, or 0 when
     * there is no playlist, with PLAYER_TYPE 0. Pause and stop go to the service whatever it is
     * playing; previous and next go to the service only when it plays this playlist, otherwise
     * they move the playlist's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent;

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        serviceIntent = new Intent(audioService.getPlayAction(), null,
                                Audio225360.this, audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent;

                        serviceIntent = new Intent(audioService.getPauseAction(), null,
                                Audio225360.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent;

                        serviceIntent = new Intent(audioService.getStopAction(), null,
                                Audio225360.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }

                case R.id.prev:
                {
                    if (isPlayingPlaylist())
                    {
                        Intent serviceIntent;

                        serviceIntent = new Intent(audioService.getPreviousAction(), null,
                                Audio225360.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next:
                {
                    if (isPlayingPlaylist())
                    {
                        Intent serviceIntent;

                        serviceIntent = new Intent(audioService.getNextAction(), null,
                                Audio225360.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                    // The stored mode decides the toggle, so SEQUENTIAL becomes SHUFFLE and
                    // anything else becomes SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // with a toast naming the new mode.
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Item id -1 and unknown groups go to the base class. Groups 1 to 3 set sounds, 4 shares, 6
     * opens track info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses, 17
     * stops, 18 rewinds and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean status = true;
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        // Write-settings access is checked first, because checkStoragePermission
                        // goes straight on to setting the sound once storage is granted.
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(position);

                            if (playlistItem != null)
                            {
                                String message = describeItem(playlistItem);

                                // Uses the icon label as a fallback when the description is empty.
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to,
                                            IconLabels.getLabel(this, subjectIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null)
                        {
                            // Setting pendingItem before showDialog(3) matters: onPrepareDialog
                            // for dialog 3 reads it to choose and start the fetch task.
                            playlistItem.type.isLiveStream();
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null)
                        {
                            // Live streams and items that are not downloadable are skipped. A
                            // bound cache service is called directly; otherwise a DOWNLOAD intent
                            // starts the cache service. Groups 11 and 12 differ only in the third
                            // download argument and the AUTOPLAY extra, true here and false in 12.
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(playlistItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI",
                                            playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null)
                        {
                            if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(playlistItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI",
                                            playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound service; no intent fallback exists for it.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null)
                        {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pauses only when the service holds this playlist and the chosen row is its
                    // current track; other rows do nothing.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                        Audio225360.this, audioService.getClass());

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 17:
                    // Same guard as group 16, but stops the service.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                        Audio225360.this, audioService.getClass());

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean handled = false;

                        // For the current track of this playlist the player seeks to 0 and the
                        // stored progress is reset; for any other row only the stored progress is
                        // reset, which needs the cache service. The rows are redrawn only when one
                        // of these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }

                            handled = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null)
                        {
                            if (cacheService != null)
                            {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent with the uri starts it.
                                cacheService.deleteItem(playlistItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI",
                                        playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    status = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            status = super.onContextItemSelected(item);
        }

        return status;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate must run first, since the views looked up below come from the layout
        // set there through setContentView.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio225360_activity_title);

        // The player bar is a ViewStub filled with music_controls; if inflation yields nothing,
        // the stub is hidden.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (playerControlsStub != null)
        {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id set in its own layout.
            playerControlsStub.setInflatedId(View.NO_ID);
            View playerControls = playerControlsStub.inflate();

            if (playerControls == null)
            {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are found once here and given this activity as click listener; the lazy lookups
        // elsewhere cover later null references.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        View prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        View nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        View repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several methods, so the layout must contain
        // this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as restoring when a fetch was pending or the dialog was open, and
            // either case changes the load age below.
            restoringTrackInfo = (pendingItem != null ? true : showingTrackInfo);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown again before any service broadcast arrives.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        resumePending = false;

        // When the manager is neither loading nor expanding, the playlist is either loaded from
        // its saved file or built directly from resources.
        if (!Audio225360_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio225360_track_types,
                    R.array.Audio225360_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The max age is 86400000 ms (1000*60*60*24, the same as onRestart) on a normal
                // start, and 0 when track info was showing or being fetched.
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L));
            }
            else
            {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays, with the stored modes, and shown immediately.
                Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);

                playlistExpander.id =
                        "Audio225360/playlist_705188_540217_225360";

                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
                    R.array.Audio225360_track_files,
                    R.array.Audio225360_track_titles,
                    R.array.Audio225360_track_descriptions,
                    R.array.Audio225360_track_types);

                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            // While the manager is still busy, a fresh start only recomputes whether the list is
            // expandable, a restored one keeps its saved flags, and an ongoing expansion shows
            // refresh progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio225360_track_types,
                        R.array.Audio225360_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio225360_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView so onPrepareDialog can fill it on
     * every show; closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled; the dialog is removed rather than
                        // dismissed, so the next showDialog(3) builds it again.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar or removed. The refresh item is kept only when
     * refreshNeeded is true, and any progress requested before the menu existed is shown now; the
     * base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRequested)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * audioService is cleared so late callbacks find no service, and the blink timer is stopped so
     * it no longer toggles the label.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinkController.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean status = false;

        switch (item.getItemId())
        {
            // Prefers the service's now-playing text, unless it is the no-track string, plus the
            // current item's shareable uri; for "Song" and uri U it becomes listening_to("Song")
            // followed by " U". Without a playing track the playlist's current item is described,
            // and an empty result falls back to the icon label.
            case R.id.share:
            {
                String message = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String playingText = audioService.getNowPlayingText();

                    if (playingText != null && playingText.length() > 0 &&
                            !playingText.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, playingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, IconLabels
                            .getLabel(this, subjectIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                status = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent;

                    serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio225360.this, audioService.getClass());
                    startService(serviceIntent);
                }

                status = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is stored first because expansion replaces the adapter's
                // list and refreshAdapter restores "listIndex".
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                status = true;
                break;
            }

            case R.id.shuffle_mode_on:
                // The shuffle items leave status false, so the base class sees them too.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    status = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    status = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                status = true;
                break;
        }

        // Items not handled above, and the shuffle items, also go to the base class.
        return status || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause means refreshAdapter can restore the row even if the activity is
        // destroyed without another callback.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, the title falls back to track_has_no_title, and each of artist, album, year,
     * stream status and description shows its heading, rule and text only when the text is
     * non-empty. For dialog 3, the fetch for pendingItem starts here, because this runs on every
     * show while onCreateDialog runs only once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        titleView.setText(trackTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = false;

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    hasArtist = true;

                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                if (!hasArtist)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = false;

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    hasAlbum = true;

                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null)
                    {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                if (!hasAlbum)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = false;

                if (trackYear != null && trackYear.length() > 0)
                {
                    hasYear = true;

                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null)
                    {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                if (!hasYear)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasMetadata = false;

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    hasMetadata = true;

                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                if (!hasMetadata)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                boolean hasDescription = false;

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    hasDescription = true;

                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the new description text is laid
                        // out; scrolling now would be clamped to the old content height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                if (!hasDescription)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams fetch metadata unless their uri equals lastHtml, in which case the
                // dialog opens straight away without metadata.
                if (item.type.isLiveStream())
                {
                    String html = item.uri;

                    if (hasNewHtml(html))
                    {
                        // Reassigned because onPrepareDialog may run after showTrackInfo cleared
                        // it, and onSaveInstanceState needs it to restart the fetch.
                        pendingItem = item;

                        MetadataLoadCallback callback = new MetadataLoadCallback(this,
                            item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);

                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{html});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    AssetLoadCallback callback = new AssetLoadCallback(this, item);

                    // Bundled assets are read through an AssetFileDescriptor; other items go to
                    // RemoteTrackInfoTask with their uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);

                        infoTask = assetTask;

                        try
                        {
                            String assetUri = item.uri;
                            String topFolder = (playlist != null ? playlist.folder : null);

                            // A non-empty playlist folder is prefixed, so folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if (topFolder != null && !"".equals(topFolder))
                            {
                                assetUri = topFolder + "/" + assetUri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        }
                        catch (IOException e)
                        {
                            // If opening fails, the task state is cleared and AssetErrorRunnable
                            // is posted to show the item without tag data.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);

                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, ClearInfoRunnable is posted, which opens dialog 2 with
                // every field blank.
                if (handler != null)
                {
                    handler.post(new ClearInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each stored mode every time the menu opens, so it
     * reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu
                .findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int progressId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem progressItem = subMenu.findItem(progressId);

                if (progressItem != null)
                {
                    progressItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu
                .findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int progressId;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                        progressId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        progressId = R.id.repeat_mode_all;
                        break;

                    default:
                        progressId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem progressItem = subMenu.findItem(progressId);

                if (progressItem != null)
                {
                    progressItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in checkStoragePermission; a grant sets that sound
     * for pendingPosition. The pending fields are cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    /**
     * On return from the background an expandable list is refreshed from the manager's stored
     * status: an EXPANDED list is expanded again, and a SAVED one is reloaded with a one-day
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio225360_PlaylistManager
                .readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 1000 ms * 60 * 60 * 24 = 86400000 ms, the same age onCreate uses.
                int expirationTimeInMsecs = (1000 * 60 * 60 * 24);

                startPlaylistLoad(expirationTimeInMsecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds both services and registers the receivers every time the activity becomes visible,
     * matching the teardown in onStop. The playback bind carries the START action with PLAYER_TYPE
     * 0, and bindRequested stops a second bind while one is pending.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent serviceIntent;

            serviceIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false)
        {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, and onStop nulls them after unregistering, so
        // each registration is paired with exactly one unregister.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, playlistReceiver, intentFilter);
            }
        }

        // Brings the bar up to date at once if the service is already connected; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll position is read only while it is shown; otherwise the last stored
     * offset is not written under its key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels cache
     * syncing, unbinds both services, unregisters the receivers and drops cached views, so onStart
     * can set everything up again cleanly.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Audio225360_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindRequested is reset too, or onStart would never bind again.
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView also makes the next updateSeekBar set the title from the service.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A normal colour of -1 means none is supplied, so the controls keep their background; the
     * status bar colour is passed on either way, and -1 there makes applyThemeColors use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int statusBarColor)
    {
        if (normalColor != -1)
        {
            toolbarColor = normalColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The base activity calls this hook to set the layout, so the views exist by the time
        // onCreate looks them up.
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, activeColor becomes the text colour of the toolbar theme, or keeps its value when
     * no theme is found; otherwise it is the given colour. inactiveColor is the theme's secondary
     * text colour derived from activeColor, or equals activeColor without a theme. Shuffle and
     * repeat start inactive until their indicators are redrawn.
     */
    private void applyThemeColors(int statusBarColor)
    {
        Context colorPrimary;

        if (statusBarColor == -1)
        {
            int style = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (style != 0)
            {
                colorPrimary = ThemeUtils.getThemedContext(this, style);
                activeColor = ThemeUtils.getTextColor(colorPrimary);
            }
        }
        else
        {
            activeColor = statusBarColor;
        }

        inactiveColor = activeColor;

        int style = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (style != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, style), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null)
        {
            text.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);

        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);

        if (text != null)
        {
            text.setTextColor(activeColor);
        }
    }

    /**
     * The manager reads the JSON file and the max age from the extras and answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.action"
                + ".LOAD", null,
                this, Audio225360_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225360_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes and pass it to the service; LOADED also saves it and syncs the bar and blink,
     * while EXPANDED ends the refresh progress. NOT_LOADED starts an expansion, and ERROR with
     * status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist field is replaced, so it tests whether the service
                // had no list or held the old one.
                boolean playingNow = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist actualPlaylist =
                        Audio225360_PlaylistManager.getPlaylist();

                if (actualPlaylist != null)
                {
                    playlist = actualPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // applyPlaylist copies the service's current index and state into the new list
                    // before it is shown.
                    applyPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // When the service had no list or the old one, it now receives the new object.
                    if (playingNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // updateSeekBar first, so the bar is enabled and filled before the paused
                    // blink starts.
                    updateSeekBar();

                    if (audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();

                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinkController != null)
                                {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean playingNow = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist actualPlaylist =
                        Audio225360_PlaylistManager.getPlaylist();

                if (actualPlaylist != null)
                {
                    playlist = actualPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if (!"com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev540217.app705188.Audio225360.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result of AssetInfoTask and RemoteTrackInfoTask; static with an explicit
     * activity field, set through the constructor.
     */
    private final static class AssetLoadCallback
            implements TrackInfoCallback
    {
        Audio225360 activity;
        AudioItem item;

        AssetLoadCallback(Audio225360 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Clears the same three pieces of state as the progress dialog's own cancel handler.
         */
        public void onCancelled()
        {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.infoTask = null;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            activity.removeDialog(3);
            activity.infoTask = null;
            activity.pendingItem = null;

            // The file's tags fill artist, album and year; an unreadable file blanks them.
            activity.trackTitle = item.title;
            activity.trackArtist = trackInfo != null ? trackInfo.artist : "";
            activity.trackAlbum = trackInfo != null ? trackInfo.album : "";
            activity.trackYear = trackInfo != null ? trackInfo.year : "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Receives stream metadata from MetadataFetchTask and passes it to showTrackInfo, which clears
     * the task state and opens dialog 2.
     */
    private final static class MetadataLoadCallback
            implements MetadataFetchTask.LoadCallback
    {
        Audio225360 activity;
        AudioItem item;

        MetadataLoadCallback(Audio225360 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public void onCancelled()
        {
            activity.removeDialog(3);
            activity.pendingItem = null;
            activity.infoTask = null;
        }

        // A server that answers no status page is remembered, so its status isn't asked again.
        @Override
        public void onMetadataError(String url, int errorId)
        {
            if (errorId == -1 || errorId == -3)
            {
                activity.lastHtml = url;
            }
        }

        @Override
        public void onTrackMetadataLoaded(TrackMetadata metadata)
        {
            activity.removeDialog(3);
            activity.infoTask = null;

            if (metadata == TrackMetadata.empty())
            {
                metadata = TrackMetadata.empty();
            }
            else
            {
                activity.lastHtml = null;
            }

            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Posted when an asset cannot be opened; it removes the progress dialog and shows the item's
     * title and description without tag data.
     */
    private final static class AssetErrorRunnable
        implements Runnable
    {
        Audio225360 activity;
        AudioItem item;

        AssetErrorRunnable(Audio225360 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Opens dialog 2 with every field blank and resets subjectIndex, for a dialog 3 request that
     * has no pending item.
     */
    private final static class ClearInfoRunnable
        implements Runnable
    {
        Audio225360 activity;

        ClearInfoRunnable(Audio225360 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            activity.subjectIndex = -1;
            activity.trackTitle = "";
            activity.trackAlbum = "";
            activity.trackArtist = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = "";
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
}
