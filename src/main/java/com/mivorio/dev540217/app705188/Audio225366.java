package com.mivorio.dev540217.app705188;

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
 * Receives clicks from every control button through onClick, row taps through onItemClick, and
 * builds each row's context menu through onCreateTrackMenu; the adapter gets this activity as both
 * listeners in refreshTrackList.
 */
public class Audio225366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentReachability navigationHelper = new MivorioActivity.ParentReachability();
    private ServiceConnection cacheConnection;
    /**
     * These three flags gate the ringtone, notification and alarm entries twice: onCreateTrackMenu
     * adds the entry only when its flag is true, and onContextItemSelected acts on groups 1 to 3
     * only when the matching flag is true, otherwise returning true with no action.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * The track whose info is being fetched or is about to be fetched by dialog 3. It is saved
     * under "GettingTrackInfo" so a recreated activity restarts the lookup, and it is cleared by
     * showTrackInfo, by cancelling the progress dialog, and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Background color last received from onToolbarSwatchReady; it is applied to the
     * music_controls layout there.
     */
    private int toolbarColor;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; playTrack reads it to choose between binding again and just refreshing the seek bar.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    /**
     * Each tick toggles the current-time label between VISIBLE and INVISIBLE. INVISIBLE
     * keeps its space, so the layout does not shift. Nothing happens until setCurrentTime has
     * found the label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio225366.this.currentTimeView != null) {
                if (Audio225366.this.blinkOn) {
                    Audio225366.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio225366.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio225366.this.blinkOn = !Audio225366.this.blinkOn;
            }
        }
    });
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing, so it can
     * be saved in the bundle and compared with the no_track string before the title is blanked on
     * stop.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex this holds a set-sound request across the permission
     * dialogs; -1 in either means none. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm in applySoundWithPermission and onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen rather than queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Vertical scroll of the track info dialog; onSaveInstanceState reads it from the live scroll
     * view, showTrackInfo resets it to 0, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    private Playlist playlist;
    private int activeIconColor;
    private int iconColor;
    /**
     * The running lookup behind dialog 3 (asset, remote or live-stream metadata); it is cancelled
     * with interruption from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Whether the refresh menu item is kept; it is set when the playlist is expandable and saved
     * under "NeedRefreshAction".
     */
    private boolean needRefresh;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources need the playlist manager to expand them; then the playlist is
     * loaded or expanded through the service instead of being built in onCreate, and it is saved
     * in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean progressOnReady;
    /**
     * When true, the next service connection or the next refreshTrackList starts track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean shareEnabled;
    /**
     * True while the track info dialog is meant to be on screen; OK and cancel clear it, and it is
     * saved so a recreated activity knows to skip the normal playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by showTrackInfo, drawn by onPrepareDialog for dialog 2 and
     * saved in the bundle, so the dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    private boolean showShareAction;
    private final Handler handler;
    /**
     * Phase of the blink cycle; the blink timer's runnable flips it after every tick.
     */
    private boolean blinkOn;
    /**
     * Set up in the constructor; bindSeekBar starts it and it reposts itself each second while the
     * service reports playing.
     */
    private Runnable progressUpdater;
    protected RecyclerView recyclerView;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType streamType;
    private AudioCacheService cacheService;
    private CacheClient trackLoader;
    private CacheUpdateTask cacheUpdateTask;
    private boolean cacheBound;
    private AudioService audioService;
    private ServiceConnection playbackConnection;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Rotation of the default display read in onCreate; -1 when no display was returned.
     */
    private int displayRotation;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Attribute handed to IconLabels.getLabel to build the fallback share text when no track text
     * is available; it starts at -1.
     */
    int fallbackAttr;
    /**
     * Volatile, so a write made on one thread is seen by reads on another; isNewFailedUrl compares
     * live-stream URLs against it, and it is saved and restored with the instance bundle.
     */
    volatile String lastFailedUrl;

    /**
     * The Handler is created on the thread that constructs the activity and is used by
     * showTrackInfo and onPrepareDialog to post dialog work to it. streamType starts as STREAM
     * until onStart reads the stored player type.
     */
    public Audio225366() {
        shareEnabled = true;
        showShareAction = true;
        activeIconColor = -536870913;
        iconColor = -536870913;
        progressOnReady = false;
        needRefresh = false;
        playlistExpandable = false;
        refreshPending = false;
        lastFailedUrl = null;
        showingTrackInfo = false;
        trackInfoScrollY = 0;
        fallbackAttr = -1;
        displayRotation = -1;
        streamType = PlayerType.STREAM;
        handler = new Handler();
        blinkOn = false;
        // Reads the service position once and, while the service still reports playing, posts
        // itself again one second later through the seek bar. It stops reposting as soon as
        // playback stops or the seek bar field is cleared in onStop, and bindSeekBar or the
        // Playing broadcast start it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none, so the label shows 0:00
                        // instead of a formatted time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        // Once bound, the service object is taken from the binder's serviceRef, the seek bar and
        // buttons are refreshed, and the two playlists are reconciled: an empty service gets this
        // screen's playlist, a service already on the same playlist has its instance adopted here,
        // and a service on a different playlist is left alone.
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                bindSeekBar();
                // A paused service leaves the time label steady instead of blinking.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    stopBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing to play, so it receives this playlist with autoplay
                    // off; startIndex is reset to 0 each time the service is handed a playlist in
                    // this class.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    if (Audio225366.this.refreshPending) {
                        playTrack(0);
                        Audio225366.this.refreshPending = false;
                    }
                }
                // Icons follow the stored preferences, not the service's playlist, so the
                // indicators match what the menus will check.
                updatePlayOrderIcon(loadPlayOrder());
                updateRepeatIcon(loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        // On connect the cache service is told to queue a save of this screen's cache file, and a
        // fresh CacheUpdateTask is started to bring each playlist item's cache record in line with
        // playback. onStop cancels that task; a disconnect clears the cacheBound flag and
        // trackLoader.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                cacheService.queueSave("Audio225366_cache.dat");
                cacheUpdateTask = new CacheUpdateTask();
                cacheUpdateTask.activity = Audio225366.this;
                cacheUpdateTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                trackLoader = null;
            }
        };
    }

    /**
     * The controls stub is inflated before the button lookups below. An inflated id of
     * View.NO_ID keeps the inflated root's own id.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // Order matters: the toolbar title and controls come before the playlist is built, because
        // refreshTrackList and setTrackTitle look up views that must already exist.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio225366_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // If inflation yields nothing, the stub is hidden.
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons are only wired once.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The row layout is fixed per item, so setHasFixedSize lets the RecyclerView skip relayout
        // of itself when the adapter changes.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // A restore brings back the track info dialog state, the last failed URL, the title text
        // and the refresh-menu flags saved by onSaveInstanceState.
        if (bundle != null) {
            boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a lookup was in progress (pendingTrack
            // saved) or the info dialog was showing.
            restoringTrackInfo = this.pendingTrack != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.refreshPending = false;
        // The playlist manager is not busy, so this screen decides now how to get its playlist:
        // through the manager when the resources are expandable, or built on the spot otherwise.
        if (!Audio225366_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio225366_track_types, R.array.Audio225366_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is 86400000 ms (one day) on a normal start, and 0 when the info
                // dialog is showing or being restored, so an already loaded playlist file of any
                // age is accepted in the latter case only as the manager treats a 0 age.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, then shown through refreshTrackList.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio225366/playlist_705188_540217_225366";
                Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio225366_track_files,
                        R.array.Audio225366_track_titles, R.array.Audio225366_track_descriptions,
                        R.array.Audio225366_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = loadPlayOrder();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshTrackList();
            }
        } else {
            // The manager is already loading: the flags are worked out again only on a fresh
            // start, since a restore already brought them back from the bundle, and the spinner is
            // shown if the manager is expanding.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio225366_track_types, R.array.Audio225366_track_files);
            }
            if (Audio225366_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // With -1 the icon colors come from the toolbar theme; onToolbarSwatchReady later calls
        // this again with a real color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise
     * TrackInfoScrollY is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Overridden with an empty body that does not call super, so the superclass behavior for this
     * event does not run on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lower-cases the type name, so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225366_activity_title);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, accepting it only
     * within maxAge milliseconds. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver adopts the first and answers the
     * second by expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.LOAD",
                null, this, Audio225366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225366_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell (id, source, stored modes, owner class) and stores it in the
     * manager's static slot before startService, so it is in place when the service handles the
     * EXPAND intent. The intent carries the four resource array ids to fill it from and asks the
     * manager to save the file afterwards; PLAYLIST_EXPANDED then swaps it in and stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225366_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio225366/playlist_705188_540217_225366";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadPlayOrder();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio225366_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225366_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225366_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio225366_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225366_track_types);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225366_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the service to
     * write it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.SAVE", null,
                this, Audio225366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225366_playlist.json");
        Audio225366_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink timer and interrupts any track info lookup so neither touches this activity
     * after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBlink();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * bindRequested blocks a second bindService while the first connection is still pending.
     * onStop resets both flags after unbinding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev540217.app705188.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only when the connection arrives, so this bind is issued on each
        // start until then.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers it once. The DEFAULT category is added to each
        // filter.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                MivorioApplication.registerAppReceiver(this, audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                MivorioApplication.registerAppReceiver(this, ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                MivorioApplication.registerAppReceiver(this, playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls from whatever service is already bound; before the connection
        // arrives the seek bar is just disabled, and onServiceConnected refreshes it again.
        bindSeekBar();
    }

    /**
     * Only expandable playlists are refreshed on return: a manager status of EXPANDED triggers a
     * new expansion, SAVED reloads the file with a one-day max age, and any other status leaves
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio225366_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position and playback state are written on every pause, so refreshTrackList can
     * scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * The playlist is saved unless the manager is already saving. Unbinding resets bindRequested
     * too, so the next onStart binds again; the cached title view and seek bar are dropped so
     * later lookups find the current views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio225366_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The share action is forced into the toolbar with its icon, or removed when showShareAction
     * is false. The refresh item is kept and remembered only when needRefresh is set, and a
     * spinner requested earlier through progressOnReady is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked submenu entries follow the stored
     * preferences, e.g. a stored SEQUENTIAL order checks shuffle_mode_off and a stored ONE_TRACK
     * checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int repeatItemId;
        int shuffleItemId = R.id.shuffle_mode_on;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                if (loadPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleChoice = subMenu.findItem(shuffleItemId);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                switch (loadRepeatMode()) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatChoice = subMenu.findItem(repeatItemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh first stores the list position, then expands the playlist again and shows the
     * spinner. Stop and share go through the service when it is bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String label;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return true;
            case R.id.share:
                // Share text comes from the service first: the listening_to text around its
                // now-playing title (skipped when empty or equal to no_track), followed by a space
                // and the current item's uri when it is shareable. Without a track it falls back
                // to the local current item, and with nothing at all to the fallback label.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    label = getString(R.string.listening_to, new Object[] { IconLabels.getLabel(this, fallbackAttr) });
                } else {
                    label = nowPlaying;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", label);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Shuffle choices are applied and stored without a toast, then still passed on to
            // super; the repeat choices below act only when a playlist exists and otherwise fall
            // through to super unchanged.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(menuItem);
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(menuItem);
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Clears the lookup fields at once, then posts the dialog work to the handler so it runs on
     * the handler's thread whichever thread calls in. Artist, album and year are cleared, so those
     * sections are hidden in dialog 2, and the scroll position restarts at 0.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackResult) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String status;
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference, so only the shared empty
                    // value counts as no result. With a result, a non-empty song title is put
                    // below the item title after two line separators, and the stream block lists
                    // online or offline status, current and unique listeners, peak, maximum and
                    // bitrate.
                    if (trackResult != null && trackResult != TrackMetadata.empty()) {
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        if (trackResult.streamStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners,
                                new Object[] { Integer.valueOf(trackResult.currentListeners),
                                        Integer.valueOf(trackResult.uniqueListeners) })
                                + lineSeparator + getString(R.string.metadata_peak_listeners,
                                        new Object[] { Integer.valueOf(trackResult.peakListeners) })
                                + lineSeparator + getString(R.string.metadata_max_listeners,
                                        new Object[] { Integer.valueOf(trackResult.maxListeners) })
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackResult.bitrate) });
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    // True when the url differs from the last one that failed to give track info.
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True only when the cache service is bound, the url is non-empty, and a file exists at the
     * path the cache service gives for it; CacheUpdateTask uses this to decide whether a saved
     * flag still holds.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Dialog 2 inflates the info layout once and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; both its OK button and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the lookup only when one is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * onPrepareDialog runs every time the dialog is shown, so the texts are refreshed here and not
     * in onCreateDialog. Each section's heading, divider and text are VISIBLE when its value
     * is non-empty and GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The stored strings are applied only while showingTrackInfo is true; an empty
                // title falls back to the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; without that, scrolling to trackInfoScrollY before layout
                            // could be clamped.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing dialog 3 starts the lookup for pendingTrack. A live stream is queried only
            // when its URL differs from the last failed one, otherwise empty info is shown at
            // once; other tracks are read from the app's assets or fetched remotely, and each path
            // ends in showTrackInfo.
            case 3:
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewFailedUrl(audioItem.uri)) {
                            pendingTrack = audioItem;
                            TrackLookupListener trackLookupListener = new TrackLookupListener(this, audioItem);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(trackLookupListener);
                            metadataTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        TrackInfoLookupCallback trackInfoCallback = new TrackInfoLookupCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            metadataTask = assetInfoTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths get the playlist folder as a prefix, e.g. folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                                // folder opens the uri as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
                            metadataTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks the seek bar up again each call and disables it whenever the service is absent or
     * playing a different playlist; in that case it returns before the listener and the play/pause
     * buttons are touched. Otherwise the range, time labels and title come from the service and
     * the once-a-second updater starts if it is playing.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when no title view is cached, which is
                // the case after onStop or playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Below API 23 there is no write-settings permission to check, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks the user. Positive opens the system write-settings screen
     * for this package with request code 50. Negative, any other button and cancel all clear
     * the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio225366.this.pendingRequestCode = -1;
                                Audio225366.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                                // The result comes back to onActivityResult with request code 50,
                                // which continues to the storage permission step when writing is
                                // now allowed.
                                Audio225366.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio225366.this.pendingRequestCode = -1;
                                Audio225366.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio225366.this.pendingRequestCode = -1;
                        Audio225366.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Play hands the service this playlist and starts it at the playlist's current index, or 0
     * when there is no playlist; button visibility then changes through the STATE_CHANGED
     * broadcasts, not here.
     */
    @Override
    public void onClick(View v) {
        int trackIndex;
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // Previous and next go through the service when it plays this playlist;
                    // otherwise only the local playlist's cursor moves and the rows are redrawn,
                    // and without a playlist an error toast is shown.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (loadPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast for each new mode.
                case R.id.indicator_repeat:
                    switch (loadRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is retexted and shown again.
     */
    private void showToast(String message) {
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
     * The label is looked up once and cached; the blink timer uses the same cached view, so
     * blinking cannot start until this has found it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The gate used by broadcasts, seeking and previous/next: true only when both sides exist and
     * the service's playlist counts as the same playlist as the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL sets the shuffle drawable tinted with activeIconColor; SHUFFLE only retints the
     * current drawable with iconColor.
     */
    private void updatePlayOrderIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode goes to the local playlist, which is reshuffled on each SHUFFLE choice, and to the
     * service's playlist, which is reshuffled only when there is no local playlist or the two
     * orders differ. The choice is stored with commit, which writes synchronously, and a toast is
     * shown only for non-empty feedback; menu paths pass null.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updatePlayOrderIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL and is parsed with valueOf, which throws on a name
     * that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks are used
     * only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The service gets the mode first, then the local playlist, the icon and the stored
     * preference; feedback is toasted only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * OFF shows the plain repeat drawable tinted with activeIconColor, ONE_TRACK the repeat-one
     * drawable, and ALL_TRACKS the plain drawable, both of the latter tinted with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same lookup as loadPlayOrder with OFF as the stored default; valueOf throws on a stored name
     * that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Builds the share line for one item inside the listening_to text. With a title, any artist,
     * album and year are joined by commas in parentheses, e.g. title "Song", artist "A", album "B"
     * and no year give "Song (A, B)", and a shareable uri is appended after a space. Without a
     * title the uri is used alone, with no extras.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            description = audioItem.title;
            if (description == null || description.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                } else {
                    description = "";
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withExtras = description + " (";
                    if (hasArtist) {
                        String withArtist = withExtras + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        withExtras = withArtist;
                    } else if (hasAlbum) {
                        withExtras = withExtras + album;
                        if (hasYear) {
                            withExtras = withExtras + ", " + year;
                        }
                    } else if (hasYear) {
                        withExtras = withExtras + year;
                    }
                    description = withExtras + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] { description });
    }

    /**
     * foregroundColor is the icon color; -1 in either color means none.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The control strip takes the toolbar's background color before the icons are
            // retinted.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * statusText is updated before the view lookup, so the text survives into the bundle even
     * while the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * An explicit color wins; with -1 the toolbar theme's text color is used, and when no toolbar
     * theme is found the earlier iconColor stays. activeIconColor is the theme's secondary text
     * color, given iconColor as its other argument, or iconColor itself without a theme. Transport
     * buttons and labels get iconColor, the shuffle and repeat indicators activeIconColor.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            iconColor = color;
        } else {
            int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        activeIconColor = iconColor;
        int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), iconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(iconColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(iconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(iconColor);
        }
    }

    /**
     * The first call creates the adapter with this activity as context and both listeners; later
     * calls only swap its playlist. The list then scrolls to the row stored by saveListState, and
     * a pending refresh starts track 0 when the service is stopped or paused on a different
     * playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio225366));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The local cursor moves even when nothing can be played; the play intent is sent only when
     * the adapter returns an item for the index and the service is bound. The cached title view is
     * cleared so the next bindSeekBar reads the new title from the service.
     */
    private void playTrack(final int index) {
        AudioItem audioItem;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not bound yet, the same play intent is used to bind.
            // The seek bar is set up later, in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * The pause button shows only while playing and while the service is on this playlist. Exactly
     * one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the request first, because the storage permission can be granted later in
     * onRequestPermissionsResult. Without the permission, the rationale dialog or a direct request
     * is used with requestCode so the result maps back; with it, e.g. code 2 and index 5 call
     * setTrackAsSound(5, TYPE_NOTIFICATION) at once and the pending request is cleared.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio225366.this.pendingRequestCode = -1;
                                        Audio225366.this.pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio225366.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                Audio225366.this.pendingRequestCode);
                                        return;
                                    default:
                                        Audio225366.this.pendingRequestCode = -1;
                                        Audio225366.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
                return;
            }
        }
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * External storage must be mounted, the playlist present, the index valid and the item not a
     * live stream. A ringtone also needs telephony, while notification and alarm sounds do not;
     * the item, playlist folder and sound type go to SetRingtoneService, and each failed check
     * shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both OK and Cancel; callers tell them apart by the which argument, and
     * the cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs the time label to be cached already; the label is made visible as the timer starts.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then rewinds it and the time label to
     * zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * With the menu item present the spinner shows at once through its action view; without it the
     * request is kept in progressOnReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnReady = false;
            return;
        }
        progressOnReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnReady = false;
    }

    /**
     * When no row is fully visible, 0 is stored. The playback state and current track are
     * stored by name and by index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * An empty result array counts as denied. The
     * pending request is cleared for every code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from applySoundWithPermission and retry the stored track index with
        // the matching sound type once the first result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings; if writing is now
     * allowed and a request is still stored, the flow continues to the storage permission step,
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The item id is the track position given in onCreateTrackMenu and the group id selects the
     * action; an id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = describeNowPlaying(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        new Object[] { IconLabels.getLabel(this, fallbackAttr) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Info: the track becomes pendingTrack and dialog 3 is shown; its onPrepareDialog
            // starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Queues a download without autoplay, only for downloadable non-live items; the bound
            // cache service is called directly, otherwise a DOWNLOAD intent starts the service.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && this.cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            // Resets a track's stored progress to 0; when it is the service's current track on
            // this playlist, playback is also seeked to 0. Rows are redrawn only when something
            // was reset.
            case 18:
                if (this.audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop (group 17) act only on the service's current track on this playlist
            // and are ignored for other rows.
            case 16:
                if (this.audioService != null && playlist != null
                        && playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && playlist != null
                        && playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Deletes the cached copy of the item, through the bound cache service or else through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            // Same as the download group above but with autoplay on, so playback follows the
            // download.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back as the
     * track index; the ringtone entry also needs telephony. An invalid position adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Runs on an AsyncTask background thread and reads the activity's playlist and service fields
     * directly. It walks every playlist item, brings its cache record in line with the current
     * playback state, stops early when cancelled, and returns whether any record changed so
     * onPostExecute can redraw the rows.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio225366 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean shouldDeleteUnused = CachePreferences.isCacheEnabled();
                boolean shouldResumeQueued = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist
                            .isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The service's current item is compared only when it plays this playlist;
                    // otherwise AudioItem.empty() is used, so isSameItem is taken against that
                    // empty item.
                    AudioItem current = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameItem = item.isSameTrack(current);
                            if (this.activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A saved flag is cleared unless caching is enabled and the file
                                // still exists, e.g. a saved item whose file is gone is marked
                                // unsaved.
                                if (cacheItem.saved && !(shouldDeleteUnused && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items resume downloading if
                                // downloadable and not live; PLAYING or STREAMING records that are
                                // not the service's current item are marked STOPPED.
                                if (shouldResumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isSameItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item on this playlist gets STREAMING or
                            // PLAYING while playing, or PAUSED while paused.
                            if (isSamePlaylist && isSameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the saved flags are checked.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isInCache(uri)
                                    && this.activity.cacheService.getCacheItem(uri).saved
                                    && !(shouldDeleteUnused && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and it reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     * STATE_CHANGED moves the buttons, blink, seek bar and title to the new state and then redraws
     * the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or not a PlaybackState
                    // constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped rewinds the bar and blanks the title unless it already shows
                        // no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing rebinds the seek bar, which also restarts the once-a-second
                            // updater.
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            startBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists the manager has loaded or expanded, expands when loading failed, and stops
     * the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateServiceOnLoad;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced, so it compares with the playlist shown
                // until now: no service, or a service on a different playlist, means the service
                // is not updated.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServiceOnLoad = false;
                } else {
                    updateServiceOnLoad = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlayOrder();
                Playlist newPlaylist = Audio225366_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist takes the stored modes, inherits the service's current
                    // track through attachPlaylist, is shown, and is saved again through the
                    // manager.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshTrackList();
                    updatePlayOrderIcon(loadPlayOrder());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    if (updateServiceOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateServiceOnExpand = false;
                // An empty service or one on the same playlist gets the expanded playlist too.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServiceOnExpand = true;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlayOrder();
                Playlist newPlaylist = Audio225366_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshTrackList();
                    updatePlayOrderIcon(loadPlayOrder());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateServiceOnExpand) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                // Only ERROR_EXPANDING has an effect; valueOf throws on a status that is not a
                // PlaylistStatus constant.
                String status = intent
                        .getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. Shown callers set the playlist
     * field to newPlaylist first. When the service holds a different instance of the same logical
     * playlist, its current index is reused if that item still matches the service's current item,
     * else found by item and then by uri; a different logical playlist returns without touching
     * the service. The playback state is copied before the hand-over.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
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
}
