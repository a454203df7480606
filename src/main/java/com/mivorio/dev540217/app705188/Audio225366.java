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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio225366 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    private static MivorioActivity.ParentReachability navigationHelper = new MivorioActivity.ParentReachability();
    private ServiceConnection cacheConnection;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    AudioItem pendingTrack;
    private int toolbarColor;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    /**
     * Each tick toggles the current-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE
     * keeps its space, so the layout does not shift. Nothing happens until setCurrentTime has
     * found the label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio225366.this.currentTimeView != null) {
                if (Audio225366.this.blinkOn) {
                    Audio225366.this.currentTimeView.setVisibility(0);
                } else {
                    Audio225366.this.currentTimeView.setVisibility(4);
                }
                Audio225366 audio225366 = Audio225366.this;
                audio225366.blinkOn = !audio225366.blinkOn;
            }
        }
    });
    private String statusText;
    /**
     * -1 means no pending sound request. Both fields are set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Toast toast = null;
    int trackInfoScrollY;
    private View trackInfoView;
    private Playlist playlist;
    private int activeIconColor;
    private int iconColor;
    TrackInfoTask metadataTask;
    private boolean needRefresh;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private boolean progressOnReady;
    private boolean refreshPending;
    private boolean shareEnabled;
    boolean showingTrackInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    private boolean showShareAction;
    private final Handler handler;
    private boolean blinkOn;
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
    private int displayRotation;
    private boolean retainingInstance;
    int fallbackAttr;
    /**
     * Restored from the "LastBad7Html" key. A live item whose url equals this value skips the
     * metadata fetch.
     */
    volatile String lastFailedUrl;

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
        // Polls the service once a second. It reposts itself only while isPlaying(), so the chain
        // ends by itself on pause or stop. It also ends once onStop sets seekBar to null.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means the service has none; the label then shows
                        // "0:00".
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
        // Adopts the playlist when the service connects. A service with no playlist, or an empty
        // one, receives this screen's playlist with autoplay off. A service already on the same
        // playlist keeps its own instance, which this screen then uses so that the current index
        // and state stay shared. A different playlist is left playing.
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                serviceBound = true;
                bindSeekBar();
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    stopBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist playlist2 = audioService.getPlaylist();
                    if (playlist2 == null || playlist2.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist2);
                        }
                    }
                    // A pending refresh starts track 0 once the service is known, then clears
                    // itself.
                    if (Audio225366.this.refreshPending) {
                        playTrack(0);
                        Audio225366.this.refreshPending = false;
                    }
                }
                // The icons are drawn from the saved preferences, not from the service's modes.
                updatePlayOrderIcon(loadPlayOrder());
                updateRepeatIcon(loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheBound = true;
                // The cache state is reloaded from this file on every connection.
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
     * The controls stub is inflated before the button lookups below. An inflated id of -1
     * (View.NO_ID) keeps the inflated root's own id.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio225366_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflate = viewStub.inflate();
            if (inflate == null) {
                // If inflation yields nothing, the stub is hidden (GONE is 8).
                viewStub.setVisibility(8);
            }
        }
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (bundle != null) {
            // These keys must match the ones written in onSaveInstanceState.
            boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a lookup was in progress or the info dialog
            // was open.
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
        // While the manager is already loading, a broadcast will deliver the playlist, so nothing
        // is started here.
        if (!Audio225366_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio225366_track_types, R.array.Audio225366_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is 86 400 000 ms, which is 24 hours. While track info is open or
                // being restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built with the same key, load policy and urlClassName as in expandPlaylist.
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
            // Only a fresh start recomputes expandability during a load; recreation keeps the
            // saved flags.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio225366_track_types, R.array.Audio225366_track_files);
            }
            if (Audio225366_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch color, so the icon color comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingTrack is saved only while a lookup is in progress. Its presence makes onCreate
        // treat track info as being restored.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is saved only while the dialog is shown; otherwise it restores as 0.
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

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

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
     * Asks the playlist manager to load the JSON file, accepting a saved copy up to the given age
     * in ms. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.LOAD",
                (Uri) null, this, Audio225366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225366_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Hands the manager a playlist with this screen's settings but built without tracks. It then
     * asks the manager to expand it from the resource arrays and save the result.
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.EXPAND", (Uri) null,
                getApplicationContext(), Audio225366_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio225366/playlist_705188_540217_225366";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadPlayOrder();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // The playlist is handed over before the EXPAND intent is sent.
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

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.action.SAVE", (Uri) null,
                this, Audio225366_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225366_playlist.json");
        // The playlist is handed over before the SAVE intent is sent.
        Audio225366_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running lookup is cancelled and pendingTrack is cleared, so onPrepareDialog cannot start
     * another lookup.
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
     * bindRequested blocks a second bindService while the first connection is still pending. Flag
     * 1 is BIND_AUTO_CREATE. onStop resets both flags after unbinding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev540217.app705188.audio.action.START", (Uri) null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, 1);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", (Uri) null, this, AudioCacheService.class), cacheConnection, 1);
        }
        // Receivers are registered once per start, and onStop unregisters them and nulls the
        // fields, so each register has a matching unregister.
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
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter(
                    "com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter3);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter(
                    "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction(
                    "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction(
                    "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction(
                    "com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter4);
            }
        }
        // audioService survives onStop, so on a restart the seek bar is refreshed before the
        // connection callback arrives.
        bindSeekBar();
    }

    /**
     * Expandable playlists are refreshed on each return. After EXPANDED the playlist is expanded
     * again; after SAVED it is reloaded with a one-day max age.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position, playback state and current track are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * A save is skipped while the manager is already saving. The title and seek bar references are
     * dropped, so the next bindSeekBar finds them again and reloads the title.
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
            // bindRequested is reset too, so the next onStart binds again.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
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
     * Checks the radio item that matches the saved modes. Any shuffle mode other than SEQUENTIAL
     * checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int i;
        int i2 = R.id.shuffle_mode_on;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                if (loadPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    i2 = R.id.shuffle_mode_off;
                }
                MenuItem findItem2 = subMenu.findItem(i2);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
                switch (loadRepeatMode) {
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String label;
        switch (menuItem.getItemId()) {
            // The list position is saved before expansion replaces the list.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), (Uri) null, this,
                            audioService.getClass()));
                }
                return true;
            case R.id.share:
                String str = "";
                // The share text is the current title, unless it is empty or equals no_track, plus
                // the url when the item allows it. With title "Song" and a shown url, the text is
                // listening_to for "Song", a space, then the url.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    str = describeNowPlaying(playlist.getCurrentItem());
                }
                if (str.length() == 0) {
                    label = getString(R.string.listening_to, new Object[] { IconLabels.getLabel(this, fallbackAttr) });
                } else {
                    label = str;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", label);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // The shuffle items fall through to super after setting the mode. The repeat items
            // return true only with a playlist; without one, the mode is not stored.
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
     * May be reached from a lookup task's callback, so all UI work is posted to the main-thread
     * handler. The task and pendingTrack are cleared first. From then on, cancelling the progress
     * dialog does nothing, and onSaveInstanceState no longer saves a lookup in progress.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackResult) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String str;
                    removeDialog(3);
                    String str2 = System.getProperty("line.separator");
                    // A summary goes after a blank line. With title "Live" and summary "Now: X"
                    // the title text is "Live", two line separators, then "Now: X".
                    if (trackResult != null && trackResult != TrackMetadata.empty()) {
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + str2 + str2 + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 shows the offline string; any other value shows the online
                        // string.
                        if (trackResult.streamStatus != 0) {
                            str = getString(R.string.metadata_status_online);
                        } else {
                            str = getString(R.string.metadata_status_offline);
                        }
                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak listeners, max listeners, bitrate.
                        trackInfoShoutcast = str + str2 + getString(R.string.metadata_current_listeners,
                                new Object[] { Integer.valueOf(trackResult.currentListeners),
                                        Integer.valueOf(trackResult.uniqueListeners) })
                                + str2 + getString(R.string.metadata_peak_listeners,
                                        new Object[] { Integer.valueOf(trackResult.peakListeners) })
                                + str2 + getString(R.string.metadata_max_listeners,
                                        new Object[] { Integer.valueOf(trackResult.maxListeners) })
                                + str2
                                + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackResult.bitrate) });
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    // True when the url differs from the last one that failed to give track info.
    private boolean isNewFailedUrl(String str) {
        return str != null && !str.equals(lastFailedUrl);
    }

    /**
     * False for a null or empty url, or when no cache service is connected.
     */
    private boolean hasCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Dismissing the info dialog clears showingTrackInfo, so it is not
                            // reopened after recreation.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i2) {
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
                // Cancelling the progress dialog stops the running lookup. With no task running,
                // the dialog is left as is.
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
                return super.onCreateDialog(i);
        }
    }

    /**
     * onPrepareDialog runs every time the dialog is shown, so the texts are refreshed here and not
     * in onCreateDialog. Each section's heading, divider and text are VISIBLE (0) when its value
     * is non-empty and GONE (8) otherwise.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        switch (i) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View findViewById = trackInfoView.findViewById(R.id.artist_heading);
                    View findViewById2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (findViewById != null) {
                            findViewById.setVisibility(0);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(0);
                        }
                    } else {
                        if (findViewById != null) {
                            findViewById.setVisibility(8);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    }
                    View findViewById3 = trackInfoView.findViewById(R.id.album_heading);
                    View findViewById4 = trackInfoView.findViewById(R.id.album_line);
                    TextView textView3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(0);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(0);
                        }
                        if (textView3 != null) {
                            textView3.setText(trackInfoAlbum);
                            textView3.setVisibility(0);
                        }
                    } else {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(8);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(8);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(8);
                        }
                    }
                    View findViewById5 = trackInfoView.findViewById(R.id.year_heading);
                    View findViewById6 = trackInfoView.findViewById(R.id.year_line);
                    TextView textView4 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (findViewById5 != null) {
                            findViewById5.setVisibility(0);
                        }
                        if (findViewById6 != null) {
                            findViewById6.setVisibility(0);
                        }
                        if (textView4 != null) {
                            textView4.setText(trackInfoYear);
                            textView4.setVisibility(0);
                        }
                    } else {
                        if (findViewById5 != null) {
                            findViewById5.setVisibility(8);
                        }
                        if (findViewById6 != null) {
                            findViewById6.setVisibility(8);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(8);
                        }
                    }
                    View findViewById7 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View findViewById8 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (findViewById7 != null) {
                            findViewById7.setVisibility(0);
                        }
                        if (findViewById8 != null) {
                            findViewById8.setVisibility(0);
                        }
                        if (textView5 != null) {
                            textView5.setText(trackInfoShoutcast);
                            textView5.setVisibility(0);
                        }
                    } else {
                        if (findViewById7 != null) {
                            findViewById7.setVisibility(8);
                        }
                        if (findViewById8 != null) {
                            findViewById8.setVisibility(8);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(8);
                        }
                    }
                    View findViewById9 = trackInfoView.findViewById(R.id.description_heading);
                    View findViewById10 = trackInfoView.findViewById(R.id.description_line);
                    TextView textView6 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (findViewById9 != null) {
                            findViewById9.setVisibility(0);
                        }
                        if (findViewById10 != null) {
                            findViewById10.setVisibility(0);
                        }
                        if (textView6 != null) {
                            textView6.setText(trackInfoDescription);
                            textView6.setVisibility(0);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is applied in a posted task, so it runs after
                                // the new text has been laid out. Only a non-empty description
                                // restores the scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (findViewById9 != null) {
                            findViewById9.setVisibility(8);
                        }
                        if (findViewById10 != null) {
                            findViewById10.setVisibility(8);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(8);
                        }
                    }
                }
                break;
            // Preparing the progress dialog (id 3) is what starts the lookup for pendingTrack. A
            // live item fetches stream metadata, unless its url equals lastFailedUrl; then empty
            // info is shown directly. Other items read tags from the packaged asset or from the
            // remote url.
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
                                String str5 = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder joined with the url. With
                                // folder "audio" and url "a.mp3" it opens "audio/a.mp3". A null or
                                // empty folder opens "a.mp3".
                                String str4 = folder != null && !"".equals(folder) ? folder + "/" + str5 : str5;
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str4) });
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
     * Looks the seek bar up again on every call, because onStop drops the reference. It stays
     * disabled, with no listener and no button update, unless the service is playing this
     * playlist. A -1 position or duration shows "0:00".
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
                // The title is set from the service only when the view reference has been dropped,
                // as after onStop or playTrack.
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
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Only user drags seek, and only while the service plays this playlist. The
                    // label follows the drag either way.
                    if (z && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(i);
                        }
                        setCurrentTime(TimeFormatter.format(i));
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
     * Before API 23 this permission comes with install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then asks the user. Positive (-1) opens the system write-settings screen
     * for this package with request code 50. Negative (-2), any other button and cancel all clear
     * the request.
     */
    private void requestWriteSettings(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingTrackIndex = i2;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i3) {
                        switch (i3) {
                            case -2:
                                Audio225366.this.pendingRequestCode = -1;
                                Audio225366.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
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
     * Play hands this playlist to the service and starts at the playlist's current index, or at 0
     * with no playlist.
     */
    @Override
    public void onClick(View v) {
        int i;
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                        if (playlist != null) {
                            i = playlist.getCurrentIndex();
                        } else {
                            i = 0;
                        }
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", i);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), (Uri) null, this,
                                audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), (Uri) null, this,
                                audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // When the service is not on this playlist, prev and next only move the local
                    // index and redraw the list.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), (Uri) null, this,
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
                        startService(new Intent(audioService.getNextAction(), (Uri) null, this,
                                audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode that is not sequential
                    // counts as on.
                    Playlist.ShuffleMode loadPlayOrder = loadPlayOrder();
                    if (loadPlayOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
                    switch (loadRepeatMode) {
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
     * A single Toast is reused, so quick toggles replace its text instead of queuing. Null or
     * empty text is ignored.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL is drawn in activeIconColor and SHUFFLE in iconColor. SHUFFLE keeps whatever
     * drawable is already set.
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
     * Sets the mode on both the local and the service playlist. The service's playlist is
     * reshuffled only when there is no local playlist or its tracks differ. When the tracks match,
     * it is not shuffled again here.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    playlist2.shuffle();
                } else if (!playlist2.hasSameOrder(playlist)) {
                    playlist2.shuffle();
                }
            }
        }
        updatePlayOrderIcon(shuffleMode);
        // Stored as the enum name, and loadPlayOrder reads it back with valueOf. Renaming a
        // ShuffleMode constant makes old stored values throw IllegalArgumentException.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * The stored preference wins, and SEQUENTIAL is the default when the key is missing. The
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", 0);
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
     * The mode goes to the service, then to the local playlist, then to preferences under
     * REPEAT_MODE as the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF shows the plain icon in activeIconColor, ONE_TRACK the repeat-one icon in iconColor, and
     * ALL_TRACKS the plain icon in iconColor.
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
     * The same lookup order as loadPlayOrder, with OFF as the default. An unknown stored name
     * throws.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", 0);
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
     * Title, then the non-empty artist, album and year in parentheses, then the url when
     * showsUrl(). With title "Song", artist "A" and year "1999" this gives "Song (A, 1999)". An
     * empty title falls back to the url alone, with no extras. The result is always wrapped in the
     * listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            str = audioItem.title;
            if (str == null || str.length() <= 0) {
                String str2 = audioItem.uri;
                if (str2 != null && str2.length() > 0) {
                    str = audioItem.uri;
                } else {
                    str = "";
                }
            } else {
                String str3 = audioItem.artist;
                String str4 = audioItem.album;
                String str5 = audioItem.year;
                boolean z = str3 != null && str3.length() > 0;
                boolean z2 = str4 != null && str4.length() > 0;
                boolean z3 = str5 != null && str5.length() > 0;
                if (z || z2 || z3) {
                    String str6 = str + " (";
                    if (z) {
                        String str7 = str6 + str3;
                        if (z2) {
                            str7 = str7 + ", " + str4;
                        }
                        if (z3) {
                            str7 = str7 + ", " + str5;
                        }
                        str6 = str7;
                    } else if (z2) {
                        str6 = str6 + str4;
                        if (z3) {
                            str6 = str6 + ", " + str5;
                        }
                    } else if (z3) {
                        str6 = str6 + str5;
                    }
                    str = str6 + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[] { str });
    }

    /**
     * i is the background color and i2 the icon color; -1 means none.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(i2);
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * An icon color of -1 takes the color from the toolbar theme; a theme of 0 keeps the previous
     * color. activeIconColor is the theme's secondary color, or iconColor without a theme. The
     * shuffle and repeat icons use activeIconColor; the other controls use iconColor.
     */
    private void applyThemeColors(int i) {
        if (i != -1) {
            iconColor = i;
        } else {
            int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        activeIconColor = iconColor;
        int themeRes2 = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes2), iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(iconColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(iconColor);
        }
    }

    /**
     * The adapter is created once and later only receives the new playlist. The scroll position
     * comes from listIndex, as written by saveListState. A pending refresh plays track 0 only when
     * the service is stopped, or paused on another playlist.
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
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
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
     * The playlist's current index is set before the adapter item is read. The service gets the
     * playlist without autoplay, then a play intent carrying TRACK_INDEX. The title view reference
     * is dropped, so bindSeekBar reloads the title. recyclerView must already exist, as it does
     * after onCreate.
     */
    private void playTrack(final int i) {
        AudioItem audioItem;
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(i);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            // When not bound yet, the same play intent is used to bind (flag 1, BIND_AUTO_CREATE).
            // The seek bar is set up later, in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, 1);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * The pause button shows only while playing and while the service is on this playlist. Exactly
     * one of the two buttons is visible (GONE is 8, VISIBLE is 0).
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean z2 = false;
        if (z && isPlayingCurrentPlaylist()) {
            z2 = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (z2) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (z2) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the ringtone, notification and alarm
     * of getSoundTypeName. The request code doubles as the permission request code, so
     * onRequestPermissionsResult uses the same table. Without storage permission the pending
     * fields stay set until the result arrives. With it, the sound is set at once and the fields
     * are cleared.
     */
    private void applySoundWithPermission(int i, int i2) {
        this.pendingRequestCode = i;
        this.pendingTrackIndex = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i3) {
                                switch (i3) {
                                    case -2:
                                        Audio225366.this.pendingRequestCode = -1;
                                        Audio225366.this.pendingTrackIndex = -1;
                                        return;
                                    case -1:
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
                        i);
                return;
            }
        }
        switch (i) {
            case 1:
                setTrackAsSound(i2, 1);
                break;
            case 2:
                setTrackAsSound(i2, 2);
                break;
            case 3:
                setTrackAsSound(i2, 4);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Needs external storage in the "mounted" state. Live streams are refused. Type 1, the
     * ringtone, also needs a phone radio, while the other types go ahead without one. The item,
     * its folder and the type go to SetRingtoneService.
     */
    private void setTrackAsSound(int i, int i2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(i2) }),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || i2 != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", i2);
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
                    getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(i2) }),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE (0) counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Does nothing until the current-time label has been found; the label starts visible.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(0);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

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
     * With no menu item yet, the request is remembered in progressOnReady, and onCreateOptionsMenu
     * starts the spinner later.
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
     * When no row is fully visible (-1), 0 is stored. The playback state and current track are
     * stored by name and by index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * A grant result of 0 is PERMISSION_GRANTED. An empty result array counts as denied. The
     * pending request is cleared for every code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setTrackAsSound(pendingTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setTrackAsSound(pendingTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setTrackAsSound(pendingTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed, the
     * stored request goes on to the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    /**
     * The menu item id carries the track index, and the group id picks the action. The group ids
     * must match the ones added in populateContextMenu. An item id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Sound actions run only while their feature flag is on. WRITE_SETTINGS is checked
                // before storage permission.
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
                            String describeNowPlaying = describeNowPlaying(item);
                            if (describeNowPlaying.length() == 0) {
                                describeNowPlaying = getString(R.string.listening_to,
                                        new Object[] { IconLabels.getLabel(this, fallbackAttr) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", describeNowPlaying);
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
            // Track info only stores pendingTrack and opens dialog 3; the lookup itself starts in
            // onPrepareDialog.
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
            // Starts a download without autoplay (group 11 asks for autoplay), only for
            // downloadable, non-live items. It goes through the bound cache service, or else
            // through a DOWNLOAD intent with the same url.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item2.uri, false, false);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
                                    (Uri) null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
                            intent2.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && this.cacheService != null) {
                    AudioItem item3 = playlist.getItem(itemId);
                    if (item3 != null) {
                        this.cacheService.cancelDownload(item3.uri);
                    }
                }
                return true;
            // Resets a track's progress. If the track is current on the service's copy of this
            // playlist, playback also seeks to 0. The list is redrawn only when something was
            // reset.
            case 18:
                if (this.audioService != null && playlist != null) {
                    boolean z2;
                    if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        z2 = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        z2 = true;
                    } else {
                        z2 = false;
                    }
                    if (z2) {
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
            // Pause and stop apply only when the item is the service's current track on this
            // playlist.
            case 16:
                if (this.audioService != null && playlist != null
                        && playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(),
                            (Uri) null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && playlist != null
                        && playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem item4 = playlist.getItem(itemId);
                    if (item4 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item4.uri);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE",
                                    (Uri) null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item4.uri);
                            startService(intent2);
                        }
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(itemId);
                    if (item5 != null && item5.isDownloadable() && !item5.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item5.uri, false, true);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
                                    (Uri) null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item5.uri);
                            intent2.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                            startService(intent2);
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
     * Ringtone appears only when the device has telephony. Track info appears only for a real
     * item. Nothing is added for an index outside the playlist.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions are ignored.
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reconciles cache entries with the playlist and the playback state on a background thread. It
     * returns true when any entry changed, so the list is redrawn only then. The activity field
     * must be set before execute. The loop checks isCancelled() on every item and stops early.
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
                    // When the service is on another playlist, every item is compared against
                    // AudioItem.empty(). Any PLAYING or STREAMING entry is then marked STOPPED.
                    AudioItem current = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String str = item.uri;
                            boolean isSameItem = item.isSameTrack(current);
                            if (this.activity.cacheService.isInCache(str)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(str);
                                // The saved flag is cleared unless unused items are being deleted
                                // and the file still exists in the cache.
                                if (cacheItem.saved && !(shouldDeleteUnused && this.activity.hasCachedFile(str))) {
                                    this.activity.cacheService.setItemSaved(str, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are resumed only when the setting allows it,
                                // and only for downloadable, non-live items.
                                if (shouldResumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isSameItem)) {
                                    this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Stopped leaves it as is.
                            if (isSamePlaylist && isSameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(str, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved flags are reconciled.
                    int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                        AudioItem item2 = this.activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String str2 = item2.uri;
                            if (this.activity.cacheService.isInCache(str2)
                                    && this.activity.cacheService.getCacheItem(str2).saved
                                    && !(shouldDeleteUnused && this.activity.hasCachedFile(str2))) {
                                this.activity.cacheService.setItemSaved(str2, false);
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

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            // A cancelled task never redraws, even if it finished its loop.
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * playlist's events never touch these controls. State names are parsed with valueOf, so they
     * must match AudioService.PlaybackState exactly. A missing or unknown state throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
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
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlink();
                            // Stopped clears the title, but leaves it alone when it already shows
                            // the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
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
                        int intExtra = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(intExtra);
                        setCurrentTime(TimeFormatter.format(intExtra));
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text becomes the no_track string. While the service is
                    // stopped, any other text is blanked, unless the title already reads no_track.
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    setTrackTitle(stringExtra);
                } else if (!"com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        setTrackTitle(stringExtra2);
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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist, reapply
     * the saved shuffle and repeat modes, reattach it to the service and redraw the list.
     * NOT_LOADED falls back to expanding from the resource arrays. An ERROR with ERROR_EXPANDING
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean z;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225366.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is evaluated before the playlist field is replaced, so it compares the
                // service's playlist with the old local one. The service is handed the new
                // playlist only when it has no playlist or was already on this one, so a different
                // playlist keeps playing untouched.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    z = false;
                } else {
                    z = true;
                }
                Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadPlayOrder = loadPlayOrder();
                Playlist playlist2 = Audio225366_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = loadRepeatMode;
                    playlist.shuffleMode = loadPlayOrder;
                    attachPlaylist(playlist);
                    refreshTrackList();
                    updatePlayOrderIcon(loadPlayOrder());
                    updateRepeatIcon(loadRepeatMode());
                    // Saving right after a load writes the copy that now carries the saved shuffle
                    // and repeat modes.
                    savePlaylist();
                    if (z) {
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
                boolean z2 = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    z2 = true;
                }
                Playlist.RepeatMode loadRepeatMode2 = loadRepeatMode();
                Playlist.ShuffleMode loadPlayOrder2 = loadPlayOrder();
                Playlist playlist3 = Audio225366_PlaylistManager.getPlaylist();
                if (playlist3 != null) {
                    playlist = playlist3;
                    playlist.repeatMode = loadRepeatMode2;
                    playlist.shuffleMode = loadPlayOrder2;
                    attachPlaylist(playlist);
                    refreshTrackList();
                    updatePlayOrderIcon(loadPlayOrder());
                    updateRepeatIcon(loadRepeatMode());
                    if (z2) {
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
                String stringExtra = intent
                        .getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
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
     * Carries the service's position over into a new playlist instance. If the service's playlist
     * is a different playlist, this returns without touching the service. If it is the same
     * playlist, the current index is checked first: it is kept when its item matches the service's
     * current item. Otherwise the current item is looked up in the new playlist, first by item and
     * then by url. The result is applied only when it is a valid index. The playback state is
     * copied over, and the service then gets the new instance. When the service has no playlist,
     * it simply receives the new one.
     */
    private void attachPlaylist(Playlist playlist2) {
        if (audioService != null && playlist2 != null) {
            Playlist playlist3 = audioService.getPlaylist();
            if (playlist3 != null) {
                Playlist.prepare();
                // When the service already holds this very playlist, no index is copied; only the
                // playback state is refreshed below.
                if (!playlist3.isSameObject(playlist)) {
                    if (!playlist3.isSamePlaylist(playlist2)) {
                        return;
                    }
                    int currentIndex = playlist3.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(playlist3.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist2.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist2.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist2.isValidIndex(currentIndex)) {
                        playlist2.setCurrentIndex(currentIndex);
                    }
                }
                playlist2.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist2);
            audioService.startIndex = 0;
        }
    }
}
