/*
 * Runs the audio screen: it shows a track list, binds to a playback service and a cache service,
 * and keeps its play controls, seek bar and title in step with broadcasts from those services.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load or expand it. onStart binds both services and registers three receivers, and
 * onStop saves, unbinds and unregisters them again. The playlist field is shared by the activity,
 * the list adapter and, once connected, the audio service; manager broadcasts swap in a new list
 * and pass it to the service. Shuffle and repeat modes are kept in shared preferences, and
 * context-menu actions lead to ringtone setting, caching and a track-info dialog backed by a
 * background task.
 */
package com.mivorio.dev540217.app705188;

import android.annotation.SuppressLint;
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
import android.graphics.drawable.Drawable;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Audio225348 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener{

    private static boolean firstRunDone = true;
    /**
     * Static, so one instance serves every instance of this activity; isParentReachable asks it
     * about the "material" key each time the base class needs to know.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * Only written by onToolbarSwatchReady, which copies it onto the music_controls background so
     * the controls match the toolbar swatch.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and the Stopped and now-playing branches of the service receiver compare it with the
     * no_track string to decide whether to blank the title.
     */
    @Nullable
    private String statusText;

    /**
     * Content view of dialog 2, inflated once by onCreateDialog. onPrepareDialog fills its rows
     * and onSaveInstanceState reads the scroll offset of its scroll view, so both need this
     * reference to stay non-null while that dialog exists.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info scroll view. It is saved and restored across
     * recreation, posted back onto the view when the description row is shown, and reset to 0
     * whenever fresh info arrives.
     */
    int trackInfoScrollY;
    /**
     * Title, artist, album, year, description and trackInfoShoutcast texts are filled by
     * showTrackInfo and read by onPrepareDialog; a null or empty value hides that row's heading,
     * divider and text. All of them round-trip through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched. The track-info context action sets it before
     * showDialog(3); the finished task, a failed asset open or a cancelled progress dialog clears
     * it. Saved as "GettingTrackInfo", and a restored non-null value forces a fresh playlist load
     * in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch currently running for dialog 3; kept so onDestroy and the progress dialog's cancel
     * listener can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by hasChangedHtml: when the two match, no metadata fetch
     * is started and the dialog shows empty metadata. Being volatile, a write from one thread is
     * seen by reads on another. Saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the track resources need the manager service. It
     * decides whether onCreate loads through the manager, whether onRestart reloads, and whether
     * onStop saves the list.
     */
    private boolean playlistExpandable;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. It stays null until the
     * first connection, so the methods that use it test it before calling it.
     */
    @Nullable
    private AudioService audioService;

    /**
     * Set when cacheConnection connects; the cache sync task and the download, delete and progress
     * context actions use it, and fall back to start intents for the cache service while it is
     * null.
     */
    @Nullable
    private AudioCacheService audioCacheService;
    /**
     * Guards binding and unbinding of the cache service so onStart binds at most once and onStop
     * unbinds only what was bound.
     */
    private boolean cacheBound;

    @Nullable
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Started afresh on every cache-service connection and cancelled in onStop; it reconciles
     * cache states with the current playlist.
     */
    @Nullable
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    @Nullable
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while needRefresh is true; startRefreshAnimation expands its action view and
     * stopRefreshAnimation collapses it.
     */
    @Nullable
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found. Also saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Set for expandable playlists; decides whether the refresh item stays in the options menu.
     */
    private boolean needRefresh;
    /**
     * When true, the next service connection or refreshList call plays index 0 and then clears it;
     * onCreate sets it false before choosing how to obtain the playlist.
     */
    private boolean refreshPending;

    /**
     * Replaced wholesale by the manager broadcasts and by onServiceConnected when the service
     * holds an equal list, so other holders must re-fetch it rather than cache the reference.
     */
    @NonNull
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    @Nullable
    private CacheClient pendingCacheLoad;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These views are looked up lazily. onStop nulls seekBar and titleView so the next use finds
     * them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Both buttons are looked up once and reused; updatePlayPauseButtons shows exactly one of them
     * at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    @Nullable
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 until set, and passed to IconLabels.getLabel as the share fallback.
     */
    int lastShareIndex = -1;
    /**
     * Sound-setting request in flight: the code is 1 for ringtone, 2 for notification and 3 for
     * alarm, and the argument is the playlist index. -1 in either means none; every outcome of the
     * permission chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Re-read from the podcast preferences in each onStart.
     */
    @NonNull
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the old one instead of queueing
     * behind it.
     */
    @Nullable
    private Toast toast = null;
    /**
     * Defaults until applyToolbarTint replaces both from the toolbar theme or the swatch colour;
     * primaryTint marks active controls and secondaryTint marks inactive indicators.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context-menu entry, and onContextItemSelected checks the same flag again
     * before acting on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick; when true the tick shows the current-time view, otherwise it
     * hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it, where
     * dialogs and views can be touched.
     */
    private final Handler handler = new Handler();


    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, saved in
     * instance state, and a restored true value forces a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the service's before refreshing indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder carries a reference to the service; get() returns the instance
            // the rest of the activity talks to.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar can only show position and duration once the service is known, so it is
            // refreshed first.
            updateSeekBar();

            // A paused service should not leave the current-time view blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes the activity's list. For example, after a process restart
                // the service holds no items, so the list built or loaded here becomes the one it
                // will play.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);    // Associate service with saved items
                    // Ensure when service starts next, start is from first item, but don't
                    // actually play.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // Service restored its own playlist.
                    playlist = serviceList;
                    // Ensure when service starts next, start is from first item, but don't
                    // actually play.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A refresh that arrived before the service was bound starts playback now, at
                // index 0.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, which read preferences before any
            // list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service; each connect queues a save of the named cache file and
     * starts a new sync pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.queueSave(
                    "Audio225348_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task is not static, but reads everything through owner, so owner must be set
            // before execute.
            cacheSyncTask.owner = Audio225348.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheLoad = null;
        }

    };

    /**
     * Each tick alternates the current-time view between visible and invisible; blinking is
     * started for preparing, playing and stopped states and stopped when paused.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {

                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service reports playing, so it stops by itself once playback stops or the
     * service or seek bar goes away.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the time text falls back to
                // "0:00" instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is asked of the shared static helper each time.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225348_activity_title);
    }

    /**
     * Returning from the write-settings screen resumes the pending sound request if write access
     * is now granted, and otherwise forgets it.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both halves of the pending request must be set; a request cleared by a cancel in
                // the meantime is not resumed.
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 the system-settings write access is granted at install time, so only
     * newer versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the request first so onActivityResult can resume it, then asks the user before
     * opening the system's write-settings screen for this package with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent appIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        appIntent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                        startActivityForResult(appIntent, 50);
                        break;

                    default :
                        // Any button other than OK, including Cancel, drops the pending request.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * Makes sure external-storage write access is granted and then sets the sound. When access is
     * missing, it shows a rationale or asks directly, and onRequestPermissionsResult finishes the
     * job with the stored argument.
     */
    private void runWithStoragePermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Android asks for a rationale after an earlier refusal; the user confirms first, and
            // only then is the system prompt shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // pendingRequestCode equals requestCode here, so the permission
                                // result comes back under the same 1, 2 or 3 code.
                                ActivityCompat.requestPermissions(
                                        Audio225348.this,
                                        new String [] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode );
                                break;

                            default :
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Access already granted: codes 1, 2 and 3 map to ringtone, notification and alarm;
            // any other code does nothing before the pending state is reset.
            switch (requestCode) {
                case 1 :
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Handles the storage prompt started by runWithStoragePermission. Codes 1 to 3 set the sound
     * for the stored index when the first result is a grant, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String [] permissions,
                                           @NonNull int [] grantResults) {
        switch (requestCode) {
            case 1 :
                // An interrupted prompt can return an empty results array, so its length is
                // checked before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, so a later prompt cannot reuse a stale index.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Builds the share text for one item. A title gets an optional bracket of artist, album and
     * year joined by ", ", then a shareable uri after a space. For example title "Song", artist
     * "A", no album, year "1999" and a shareable uri gives "Song (A, 1999) <uri>". The result is
     * wrapped in the listening_to string.
     */
    private String describeTrack(@Nullable AudioItem item) {
        String result = "";
        if (item != null) {
            String sep = " ";
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of the three parts is non-empty, so
                // a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                result = title;
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += sep;
                    }

                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Builds the controls and list, restores state, and then picks where the playlist comes from:
     * the manager service for expandable lists, or a list built from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225348_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden so it takes no space.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id, so the controls can still be found by their
            // layout id later.
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hadTrack = false;
        // Restores the track-info state, status text and refresh flags. A restored pending item
        // means a track-info fetch was in progress when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hadTrack = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // Only starts a load or builds a list when the manager service is not already loading or
        // expanding; otherwise its broadcast will deliver the list.
        if (!Audio225348_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio225348_track_types,
                            R.array.Audio225348_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // maxAge 0 forces a reload when track info was showing or being fetched; otherwise
                // a saved list up to one day old, 24 × 60 × 60 × 1000 = 86,400,000 ms, is
                // accepted.
                if (showingTrackInfo || hadTrack) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000;    // 1 day
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A list that needs no expansion is built directly from the files, titles,
                // descriptions and types arrays, with the stored shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio225348/playlist_705188_540217_225348";
                expander = expander.fromResources(
                        this,
                        R.array.Audio225348_track_files,
                        R.array.Audio225348_track_titles,
                        R.array.Audio225348_track_descriptions,
                        R.array.Audio225348_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a first start with the manager busy, the expandable flag is still worked out so
            // the refresh menu item appears.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio225348_track_types,
                                R.array.Audio225348_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the refresh animation, or defers it until the menu exists.
            if (Audio225348_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTint to take the control colours from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the seek bar. Each step is
     * guarded so a repeat onStart without an onStop in between does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, when
        // serviceBound is still false.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            // The filters carry the default category, so only broadcasts that allow it match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                MivorioApplication.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                MivorioApplication.registerAppReceiver(this, setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, filter);
            }
        }

        // Called before the service connects on a first start, so it finds the seek bar and
        // disables it until the service is known.
        updateSeekBar();
    }

    /**
     * Coming back from stopped, an expandable list is expanded again if the manager last expanded
     * it, or reloaded if it last saved it, with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio225348_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;    // 1 day
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and track state in preferences before the activity can be
        // killed.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and drops the service reference so no late callback works
        // on a destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        blinkTimer.stop();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        boolean syncBeforeDestroy = playlistExpandable;
        if (syncBeforeDestroy) {
            if (!Audio225348_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here pairs with binding in onStart; both flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are dropped and their fields nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views forces the next update to look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Sets the tints used by the controls. -1 means take the primary tint from the toolbar theme's
     * text colour; any other value is used as is. The secondary tint is derived from the primary
     * through the theme, and the shuffle and repeat indicators get it while the other controls get
     * the primary.
     */
    private void applyToolbarTint(int statusTextColor) {
        if (statusTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryTint = statusTextColor;
        }

        // Without a toolbar theme the secondary tint equals the primary, so the indicators look
        // the same in both states.
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryTint);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryTint);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryTint);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryTint);
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls background unchanged; the text colour is always
     * passed on, so -1 there restores the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int statusTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(statusTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    @NonNull
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info texts, the dialog and scroll state, the refresh flags and the status
     * text so onCreate can rebuild the screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The pending item is written only when present; onCreate reads a missing key as null.
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's view only while it is shown; otherwise
        // the last stored offset is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                @Nullable View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items, and starts a refresh
     * animation that was asked for before the menu existed.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is only kept for expandable lists; holding it lets the animation
        // methods expand and collapse it later.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem soundModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (soundModeMenuItem != null) {
            SubMenu subMenu = soundModeMenuItem.getSubMenu();
            if (subMenu != null) {
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        MenuItem menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                        break;

                    case SHUFFLE:
                        menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                        break;

                    // An unknown shuffle mode is shown as shuffle on.
                    default:
                        menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                        break;
                }
            }
        }

        soundModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (soundModeMenuItem != null) {
            SubMenu subMenu = soundModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at repeat-off so a mode without a case still checks one entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF :
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Performs the toolbar action for the given id and returns true when it consumed it. The
     * shuffle entries leave the result false, so onOptionsItemSelected also asks the base class.
     */
    private boolean handleToolbarSelection(int id)  {
        boolean result = false;

        switch (id) {

            case R.id.refresh :
                // The list position is saved before expansion replaces the list.
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Share text comes from the service's now-playing text plus the item's shareable uri
            // when the service has a track, otherwise from describeTrack of the list's current
            // item.
            case R.id.share :
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The placeholder no_track text is not worth sharing, so it leaves the message
                    // empty.
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                // lastShareIndex starts at -1 and is passed to IconLabels.getLabel as it stands.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, IconLabels.getLabel(this, lastShareIndex));
                }
                Intent shareAction = new Intent(Intent.ACTION_SEND);
                shareAction.setType("text/plain");
                shareAction.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareAction);
                result = true;
                break;

            case R.id.stop :

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries only count as handled when there is a list to apply them to.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

        }

        return result;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while it is
     * fetched; other ids go to the base class.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result = null;

        switch(dialogId) {
            case 2 :
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its rows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(Audio225348.this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing clear the flag so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                result = dialog;
                break;
            case 3 :
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                // showDialog(3) creates and prepares it afresh next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = pd;
                break;
            default:
                result = super.onCreateDialog(dialogId);
        }

        return result;
    }

    /**
     * Fills the track-info rows each time dialog 2 is shown, and for dialog 3 starts the fetch
     * whose callback ends in showTrackInfo.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int dialogId, Dialog dlg) {
        super.onPrepareDialog(dialogId, dlg);

        if (dialogId == 2) {
            // Rows are only filled while the flag says the dialog should be visible.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, trackInfoShoutcast and description each follow one pattern:
                // a non-empty value shows heading, divider and text, while null or empty hides all
                // three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the newly set text is laid out;
                        // scrolling now would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {

            // Dialog 3 was shown with a pending item; the kind of item picks the fetch.
            if (pendingTrackItem != null) {
                // For a live stream the uri itself is handed to the metadata task, unless
                // hasChangedHtml finds it equal to lastBadHtml.
                if (pendingTrackItem.type.isLiveStream()) {
                    String htmlText = pendingTrackItem.uri;
                    if (hasChangedHtml(htmlText)) {
                        AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        Audio225348$16 callback =
                                new Audio225348$16(this, item);
                        MetadataFetchTask task =
                                new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(htmlText);
                    } else {
                        // Same uri as the last bad one, so no fetch: the dialog is filled with
                        // empty metadata right away.
                        TrackMetadata md = TrackMetadata.empty();
                        showTrackInfo(pendingTrackItem, md);
                    }
                } else {
                    AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;
                    Audio225348$17 cb =
                            new Audio225348$17(this, item);
                    // Assets are opened from the APK. The playlist folder, when set, prefixes the
                    // path: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String itemUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                itemUrl = folder + "/" + itemUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemUrl);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio225348$18(this, item));
                            }
                        }
                    } else {
                        // Anything else is fetched from its uri by the remote task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch for, for example after the pending item was dropped; the $19
                // helper is posted instead.
                if (handler != null) {
                    handler.post(new Audio225348$19(this));
                }
            }
        }

    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri counts as unchanged.
     */
    private boolean hasChangedHtml(String htmlText) { return (htmlText != null) && !htmlText.equals(lastBadHtml); }

    // The steps the track-info helpers ($17, $18) take around filling the fields: the finished
    // task and the pending item are dropped, and the dialog opens scrolled to the top.
    void clearTrackInfoData() { trackInfoTask = null; }

    void getTrackInfoTrailer() { trackInfoScrollY = 0; }

    void startTrackInfoTimer() { pendingTrackItem = null; }

    /**
     * Toolbar handling runs first; the base class is asked only when it did not consume the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        result = handleToolbarSelection(id);
        result = (result || super.onOptionsItemSelected(item));

        return result;
    }

    /**
     * Dispatches the music-control buttons. Play hands the list to the service; the others act on
     * the service only when it plays this list, and prev and next move the local selection
     * otherwise.
     */
    @Override
    public void onClick(@Nullable View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's list to the service, so pressing play
                    // switches the service to this list even if it was playing another.
                    audioService.setPlaylist(playlist);    // Associate service with saved items
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no list.
                    intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list; otherwise only
                // the highlighted entry in the local list moves.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, reporting the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles repeat modes OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the indicator,
     * stores the mode under "PLAYLIST_MODE" and shows the optional message.
     */
    private void setShuffleMode(@NonNull Playlist.ShuffleMode shuffleMode, @Nullable String msg) {
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // Switching to shuffle reorders the local list at once.
                    playlist.shuffle();
                }
            }

            Playlist listService = audioService != null ? audioService.getPlaylist() : null;
            if (listService != null) {
                listService.shuffleMode = shuffleMode;
                // When the service and the activity share one list object, the local shuffle above
                // has already reordered it. hasSameOrder is then true, so the same list is not
                // shuffled a second time.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                        (playlist == null || !listService.hasSameOrder(playlist))
                    ) {
                    listService.shuffle();
                }
            }

            updateShuffleIndicator(shuffleMode);

            // The mode is stored so getShuffleMode returns it even before any list or service
            // exists.
            SharedPreferences listPrefs =
                    getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor editor = listPrefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    // commit writes synchronously, so getShuffleMode reads the new value
                    // immediately afterwards.
                    editor.commit();
                }
            }

            if (msg != null && msg.length() > 0) {
                showToast(msg);
            }
    }

    /**
     * Sequential and unknown modes reset the shuffle icon with the secondary tint; shuffle keeps
     * the current icon and uses the primary tint.
     */
    private void updateShuffleIndicator(@NonNull Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(d);
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE :
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(d);
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, redraws the indicator, stores it
     * under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences listPrefs =
                getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (listPrefs != null) {
            SharedPreferences.Editor editor = listPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off and unknown modes use the plain repeat icon with the secondary tint; one-track uses the
     * repeat-one icon and all-tracks the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(@NonNull Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF :
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK :
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS :
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default :
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when the service is known and holds a list that Playlist.isSamePlaylist treats as
     * this activity's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while the service plays this list; playing another list
        // still shows play here.
        boolean doPlay = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Receives playback broadcasts from the service and updates title, buttons, seek bar and
     * blinking. Broadcasts are ignored unless the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                @SuppressWarnings("unused")
                int playerTypeId =
                        intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must
                // always send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the display: new title, pause shown, blinking time and
                    // position 0:00.
                    case Preparing :
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing re-reads duration and position through updateSeekBar and starts the
                    // progress updater.
                    case Playing :
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop, a real track title is blanked, while the no_track
                        // placeholder is left as it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default :
                        break;
                }

                // Each state change redraws the list so row states match the service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time text directly; a missing extra counts
                // as 0.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text is replaced with the no_track placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // While stopped, a title that is already not the placeholder is blanked
                    // instead of replaced.
                    if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with reality. It returns
     * true when any entry changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; the task reads the playlist and both
         * services only through it.
         */
        Audio225348 owner;

        @Override
        @SuppressLint("UnnecessaryBoxing")
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            // Nothing to reconcile without a list and a bound cache service; the result then stays
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isServicePlaylist =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no entry
                    // here counts as playing.
                    AudioItem serviceItem = isServicePlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // isCancelled is checked on every item so onStop's cancel ends the loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isItemPlaying = item.isSameTrack(serviceItem);

                            // Only worry about items that are already cached.
                            if (owner.audioCacheService.isInCache(url)) {
                                // If saved, make sure it really still exists.
                                CacheItem ci =
                                        owner.audioCacheService.getCacheItem(url);
                                // A saved entry is checked on disk only when the cache-enabled
                                // preference is on; when the file is not found, or the check is
                                // skipped, the saved flag is cleared.
                                if (ci.saved) {
                                    boolean checkFile = autoDelete;
                                    boolean exists = false;
                                    if (checkFile &&
                                            owner.audioCacheService != null && url != null && url.length() > 0) {
                                        exists = new File(owner.audioCacheService.getItemPath(url)).exists();
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.setItemSaved(url, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, a queued entry is downloaded unless the
                                // item is not downloadable or is a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    //noinspection StatementWithEmptyBody
                                    if (!item.isDownloadable() || item.type.isLiveStream()) {
                                    } else {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                        &&
                                        (!isServicePlaylist || !isItemPlaying)
                                ) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The item the service is playing is marked streaming, playing or
                            // paused to match the service's state.
                            if (isServicePlaylist && isItemPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the saved-file check runs; no playing
                    // states are touched.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            // Only worry about items that are already cached.
                            if (owner.audioCacheService.isInCache(url)) {
                                CacheItem ci =
                                        owner.audioCacheService.getCacheItem(url);
                                if (ci.saved) {
                                    boolean checkFile = autoDelete;
                                    boolean exists = false;
                                    if (checkFile &&
                                            owner.audioCacheService != null && url != null && url.length() > 0) {
                                        exists = new File(owner.audioCacheService.getItemPath(url)).exists();
                                    }
                                    if (!exists) {
                                        owner.audioCacheService.setItemSaved(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Only an uncancelled pass that changed something redraws the list.
         */
        @Override
        protected final void onPostExecute(Object dirtyAsObj) {
            @SuppressLint("UnnecessaryBoxing")
            Boolean dirty = (Boolean)dirtyAsObj;
            if (!isCancelled() && dirty) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = owner.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, gets the stored modes and is passed to the service; a failed load starts an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is worked out against the old list, before it is replaced, and is
                // also true when the service has no list yet.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio225348_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes win over whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // When the service held the old list, or none, it is switched to the new list
                    // to play from index 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        // Ensure when service starts next, start is from first item, but don't
                        // actually play.
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is expanded from the resources instead.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but the expansion itself saves the list, and the refresh
                // animation stops even when no list came back.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio225348_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        // Ensure when service starts next, start is from first item, but don't
                        // actually play.
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name; only an expansion error stops the
                    // animation, and other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track
     * selected when the service already plays an identical list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different list object that counts as the same playlist, the
        // index of the service's current item is carried over to the new list, first by item and
        // then by uri. A service playing an unrelated list is left unchanged. Otherwise the new
        // list gets the service's playback state and replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isSameObject(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    // The service's own index is kept only when it still points at the item the
                    // service is playing; otherwise the item is searched for in the new list.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // Look for it by url.
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager service to load the saved list file. A saved file older than maxAge
     * milliseconds is not accepted, and 0 forces the not-loaded path that leads to expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.action.LOAD",  null,
                        this, Audio225348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225348_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is handed to the manager through its static current-playlist slot before the save
     * intent starts, so the service saves this exact object.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.action.SAVE", null,
                        this, Audio225348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225348_playlist.json");
        Audio225348_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty list with this activity's id, modes and owner class as the manager's current
     * list, then asks the manager to expand it from the resource arrays and save the result. The
     * refresh animation runs until the expanded or error broadcast.
     */
    private void requestPlaylistExpand() {
        Intent intent =
                new Intent(
                    "com.mivorio.dev540217.app705188.Audio225348.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio225348_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio225348/playlist_705188_540217_225348";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio225348_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225348_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225348_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio225348_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225348_track_types
        );
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225348_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current list, then scrolls
     * to the saved "listIndex" position.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter =
                        new PlaylistAdapter(this,
                                this, this,
                                playlist, R.layout.audio_list_row_audio225348);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh plays index 0 only when the service is stopped, or paused on a
            // different list; in every case the flag is cleared afterwards.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isMatchingSvc =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isRestoring = audioService.isStopped() || (audioService.isPaused() && !isMatchingSvc);
                if (isRestoring) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to sequential. Enum.valueOf returns a value or
     * throws, so the list, service and sequential fallbacks are only reached when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to off.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                        Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return  result;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, as "listIndex", plus the list's player
     * state and current index; refreshList scrolls back to that row.
     */
    private void savePlaybackState() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the text in statusText as well as showing it, so instance state and the receiver's
     * comparisons see it.
     */
    private void setTrackTitle(@NonNull String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(@NonNull String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(@NonNull String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Needs to be called when song changes or playlist changes.
     */
    @SuppressWarnings({"deprecation", "RedundantCast"})
    private void updateSeekBar() {
        // Looked up on every call, so a seek bar nulled in onStop is found again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service plays this list, so dragging cannot seek
            // another list's track.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, and positions come straight from the
                    // service, so progress and position share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the title view has not been
                    // looked up yet, as after playTrackAt clears it.
                    if (titleView == null) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress updater; it stops itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only when the service plays this list; the time
                    // text follows the drag in either case.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands one list item to the ringtone-setting service with the list folder and the sound type.
     * It first requires mounted external storage, a valid item that is not a live stream, and
     * telephony for ringtones; each failure shows a toast instead.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony, such as a tablet on Wi-Fi only, cannot take
                        // a ringtone, though notification and alarm sounds still go ahead.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts the device as a phone unless it reports no phone type; when no telephony manager is
     * returned it assumes telephony is present.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
             if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result = null;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE :
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                result = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached toast is updated and shown
     * again.
     */
    private void showToast(@Nullable String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }

        }
    }

    /**
     * OK and Cancel both call the same listener, which tells them apart by the which argument;
     * dismissing with Back calls the cancel listener instead.
     */
    private void showConfirmDialog(
            @NonNull String message,
            @NonNull DialogInterface.OnClickListener listener,
            @NonNull DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Selects the index in the list, hands the list to the service without auto-play and starts
     * the play action for that index. It also binds the service if that is not yet done.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing starts before refreshList has created it or
        // while the service is unknown.
        @Nullable AudioItem item = adapter != null ?
                adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);    // Associate service with saved items
            // Ensure when service starts next, start is from first item, but don't
            // actually play.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the title view makes updateSeekBar fetch the new title from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The same play intent doubles as the bind intent, so onServiceConnected refreshes
                // the display once the binding completes.
                bindService(intent,
                        playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a click on a row that is no longer in the adapter, are
        // ignored.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back; the sound and share entries only
     * appear when their flags allow them.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the context action named by the group id on the row whose index is the item id. Handled
     * groups return true even when nothing could be done; unknown groups and an item id of -1 go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 14 :
                case 15 :
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 16 :
                    // Pause and stop act only when the service plays this list and the row is its
                    // current track.
                    if ((audioService != null && playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;

                case 17 :
                    if ((audioService != null && playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;

                case 18 :
                    if ((audioService != null && playlist != null)) {
                        boolean changed = false;
                        // Resetting a row's progress seeks the service to 0 when that row is
                        // playing, and otherwise only clears the cached progress; the list is
                        // redrawn when either happened.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                case 4 :
                    // Shares the row's description, falling back to the IconLabels label when the
                    // description is empty.
                    if (shareAllowed) {
                        Intent shareAction = null;

                        if (playlist != null) {
                            AudioItem itemPointer = playlist.getItem(index);
                            if (itemPointer != null) {
                                String message = describeTrack(itemPointer);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, IconLabels.getLabel(this, lastShareIndex));
                                }

                                shareAction = new Intent(Intent.ACTION_SEND);
                                shareAction.setType("text/plain");
                                shareAction.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareAction != null) {
                            startActivity(shareAction);
                        }
                    }
                    result = true;
                    break;

                case 19 :
                    if (playlist != null) {
                        @Nullable AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String url = item1.uri;

                            // Deletes the cached copy directly when bound, or through a delete
                            // intent to the cache service otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", url);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Downloads a downloadable, non-live item; the two download actions differ only in
                // the flag passed to the service, true here and false in the next group.
                case 11 :
                    if (playlist != null) {
                        @Nullable AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            boolean canDownload =
                                    item1.isDownloadable() && !item1.type.isLiveStream();
                            if (canDownload) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev540217.app705188.extra.FROM_URI",
                                            item1.uri);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;

                case 12 :
                    if (playlist != null) {
                        @Nullable AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            boolean canDownload =
                                    item1.isDownloadable() && !item1.type.isLiveStream();
                            if (canDownload) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev540217.app705188.extra.FROM_URI",
                                            item1.uri);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                case 13 :
                    if (playlist != null && audioCacheService != null) {
                        @Nullable AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    result = true;
                    break;

                // Sound entries check the write-settings access first, then storage access; the
                // index travels with the request through both prompts.
                case 1 : {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    result = true;
                    break;

                }

                case 2 : {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    result = true;
                    break;

                }

                case 3 : {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    result = true;
                    break;

                }

                // Stores the row as the pending item and shows the progress dialog, whose
                // preparation starts the fetch.
                case 6 :
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            AudioItem info = item1;
                            pendingTrackItem = info;

                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                default :
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Called with a fetched result for the item. It clears the task and pending item at once, then
     * on the handler's thread removes the progress dialog, fills the track-info fields and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem info, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(3);

                    // Lines are joined with the platform line separator.
                    String sep = System.getProperty("line.separator");

                    // Real metadata extends the title with the song title after a blank line, and
                    // fills trackInfoShoutcast with online or offline status, listener counts and
                    // bitrate. Empty metadata leaves only the item title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String title;
                        String desc = metadata.getSongTitle();
                        if (desc.length() > 0) {
                            title = info.title + sep + sep + desc;
                        } else {
                            title = info.title;
                        }
                        trackInfoTitle = title;
                        title = metadata.streamStatus != 0 ? getString(
                                R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        title += sep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners);
                        title += sep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        title += sep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        title += sep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = title;
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so their rows stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    // New info always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasChangedHtml(info.uri);
                }
            });
        }
    }

}
