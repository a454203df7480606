/*
 * Runs a screen that lists audio tracks in a RecyclerView above play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers; onStop saves the
 * playlist when needed, unbinds both services and unregisters the receivers, so service and view
 * references must be treated as possibly null between those calls. The playlist is either built at
 * once from resource arrays or loaded or expanded by the Audio225363_PlaylistManager service,
 * which answers with broadcasts that replace the activity's playlist and hand it to the player.
 * Shuffle and repeat modes persist in a shared preferences file, while context-menu actions for
 * ringtones, downloads and track details run through permission dialogs, services and background
 * tasks.
 */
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
 * Acts as its own listener three times over: the PlaylistAdapter created in refreshList receives
 * this activity for row clicks (onItemClick) and for building row context menus
 * (onCreateTrackMenu), and every transport button found in onCreate routes its clicks to onClick.
 */
public class Audio225363 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by every instance of this activity because it is static; the static initializer
     * creates it before any instance exists, and isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentReachability parentChecker;
    private static boolean enabledByDefault;

    /**
     * Holds -1 until onCreate reads the default display's rotation; it stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be shown but the refresh menu item did not exist
     * yet; showRefreshAction sets it, onCreateOptionsMenu acts on it once the item is found, and
     * it survives recreation through the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; it becomes true only when
     * the playlist is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager service instead of being built directly; onRestart and onStop only touch
     * the manager when this is set.
     */
    private boolean playlistExpandable;
    /**
     * Set just before the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * When true, the next successful bind in playerConnection or the next refreshList starts track
     * 0 and then clears it, so playback starts at most once per request; onCreate always resets it
     * to false.
     */
    private boolean pendingRefresh;
    /**
     * The track-info fields below describe the contents of dialog 2; onSaveInstanceState writes
     * all of them and onCreate reads them back, so the dialog can be rebuilt with the same text
     * after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info ScrollView; captured only while the dialog is
     * showing and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching; it is cleared as soon as a result arrives, and
     * a non-null value in saved state makes onCreate force an immediate playlist reload.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch for the details dialog; cancelled in onDestroy and when the user cancels
     * the progress dialog, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Remembers the last stream URL whose status request failed, so isNewBadHtml can skip asking
     * that URL again; volatile makes a write from one thread visible to reads on another, and the
     * value is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private int toolbarSwatchColor;

    /**
     * The pending context-menu group (1 ringtone, 2 notification, 3 alarm) and list position
     * waiting on a permission; -1 in either field means nothing is pending. The type also doubles
     * as the request code passed to requestPermissions.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColors: the active
     * color tints play, pause, skip buttons and text, the inactive one tints shuffle and repeat
     * when those modes are off.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * bindRequested is true from the moment a bind is issued, so onStart does not issue a second
     * bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareItemEnabled adds the Share entry to each row's context menu, while shareOptionEnabled
     * keeps the Share action in the toolbar options menu.
     */
    private boolean shareItemEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the thread that built the activity; fetch
     * callbacks use it to move dialog work back there.
     */
    private final Handler mainHandler = new Handler();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast so successive mode messages change its text instead of
     * creating a new Toast each time.
     */
    private Toast toast = null;
    private Playlist playlist;
    private String statusText;
    /**
     * Passed to IconLabels.getLabel to build share text when nothing better is available; it stays
     * -1 in this class.
     */
    int fallbackShareId = -1;
    private boolean cacheBound;
    /**
     * Connection to AudioService: on connect it records the service, syncs the seek bar and
     * controls, and reconciles the two playlists so the activity and the player work on the same
     * object whenever they describe the same playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder handed over is a ServiceBinder whose serviceRef reference holds the
            // service instance, so the service is reached directly instead of through intents.
            Audio225363.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio225363.this.serviceBound = true;
            Audio225363.this.updateSeekBar();
            // If the player is already paused when the screen binds, the current time starts
            // blinking at once instead of waiting for the next state broadcast.
            if(Audio225363.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(Audio225363.this.blinkTimer != null) {
                    Audio225363.this.blinkTimer.start();
                }
            }
            if(Audio225363.this.playlist != null && Audio225363.this.audioService != null) {
                Playlist servicePlaylist = Audio225363.this.audioService.getPlaylist();
                // Two cases: when the service already has a non-empty playlist that matches ours,
                // the activity adopts the service's object (keeping its current track and order)
                // and points the adapter at it; when the service has nothing, it is given the
                // activity's playlist.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio225363.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio225363.this.playlist = servicePlaylist;
                        // Each handover of a playlist resets the service to start index 0 with
                        // auto-play off, so binding alone does not begin playback.
                        Audio225363.this.audioService.startIndex = 0;
                        Audio225363.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio225363.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio225363.this.audioService.setPlaylist(Audio225363.this.playlist);
                    Audio225363.this.audioService.startIndex = 0;
                    Audio225363.this.audioService.setAutoPlay(false);
                }

                // A refresh requested before the bind completed starts the first track now, and
                // the flag is cleared so it happens once.
                if(Audio225363.this.pendingRefresh) {
                    Audio225363.this.playTrackAt(0);
                    Audio225363.this.pendingRefresh = false;
                }
            }

            // Modes come from preferences, not from the service, so the indicators always show the
            // user's saved choice.
            Audio225363.this.updateShuffleIndicator(Audio225363.this.getShuffleMode());
            Audio225363.this.updateRepeatIndicator(Audio225363.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and the next onStart
            // binds again because serviceBound is false.
            Audio225363.this.serviceBound = false;
        }
    };
    private CacheClient cacheBinding;
    /**
     * Connection to AudioCacheService: on connect it queues a save of the cache data file and
     * starts a CacheSyncTask that reconciles cache states with the playlist; onStop cancels that
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio225363.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio225363.this.cacheBound = true;
            Audio225363.this.cacheService.queueSave("Audio225363_cache.dat");
            // owner must be set before execute because doInBackground reads the playlist and both
            // services through it.
            Audio225363.this.cacheSyncTask = new CacheSyncTask();
            Audio225363.this.cacheSyncTask.owner = Audio225363.this;
            Audio225363.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the binding lets the next onStart bind the cache service again.
            Audio225363.this.cacheBound = false;
            Audio225363.this.cacheBinding = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each tick of the blink timer; nothing happens while the current-time view
            // has not been looked up yet.
            if(Audio225363.this.currentTimeView != null) {
                if(Audio225363.this.blinkVisible) {
                    Audio225363.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio225363.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flips the flag after applying it, so ticks alternate: with blinkVisible false
                // the view is hidden and the flag becomes true, and the next tick shows it again.
                Audio225363.this.blinkVisible = !Audio225363.this.blinkVisible?true:false;
            }

        }
    });
    /**
     * Self-rescheduling progress poll: each run copies the player position into the seek bar and
     * time label, then posts itself again 1000 ms later only while the service reports playing, so
     * the loop stops by itself on pause or stop. updateSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio225363.this.audioService != null && Audio225363.this.seekBar != null) {
                int progress = Audio225363.this.audioService.getPosition();
                // A position of -1 means the player has none; the label then shows 0:00.
                if(progress != -1) {
                    Audio225363.this.seekBar.setProgress(progress);
                    Audio225363.this.setCurrentTime(TimeFormatter.format(progress));
                } else {
                    Audio225363.this.seekBar.setProgress(progress);
                    Audio225363.this.setCurrentTime("0:00");
                }

                if(Audio225363.this.audioService.isPlaying()) {
                    Audio225363.this.seekBar.postDelayed(Audio225363.this.progressUpdater, 1000L);
                }
            }

        }
    };

    static {
        // Runs once per class load, before any instance, so every instance shares this checker.
        parentChecker = new MivorioActivity.ParentReachability();
        enabledByDefault = true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio225363_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from the activity_000_classes string array in
        // resources.
        String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar title is set only after super.onCreate, once the base class has prepared the
        // activity.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio225363_activity_title);
        // The controls area is a ViewStub replaced here by the music_controls layout; if the stub
        // is absent the controls are looked up directly below.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            // A stub that yields no view is hidden so it takes no space.
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields because updateControlButtons toggles play and pause
        // visibility on every state change; the other buttons are only wired to onClick.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // The list has a fixed size per item layout, and the LinearLayoutManager is kept in a
        // field so savePlaybackState and refreshList can read and restore the scroll position.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo = false;
        // On recreation the track-info dialog state, refresh flags and status line come back from
        // the bundle written by onSaveInstanceState, using the same keys.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a details fetch was in progress; it forces a zero max-age
            // reload further down.
            if(this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the now-playing line immediately so the title does not go blank until the
            // next broadcast.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always cleared here, so a flag left from an earlier instance never starts playback on
        // its own.
        this.pendingRefresh = false;
        // Three start paths: the manager service is already loading or expanding, the playlist
        // must be loaded by the manager, or it is built directly from resource arrays.
        if(Audio225363_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values are kept
                // so the refresh item stays consistent.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio225363_track_types, R.array.Audio225363_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // While an expansion is running, the refresh action shows progress; if the menu is not
            // built yet, showRefreshAction defers this via startProgressWhenReady.
            if(Audio225363_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio225363_track_types, R.array.Audio225363_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean forceReload = false;
                // When the details dialog was showing or being fetched, the saved playlist is
                // reloaded regardless of its age.
                if(this.showingTrackInfo || restoringTrackInfo) {
                    forceReload = true;
                }

                // The max age is in milliseconds: 86400000 ms is 24 hours, so a saved playlist
                // younger than a day may be reused, while 0 forces a reload. The result arrives
                // through PlaylistManagerReceiver.
                this.loadPlaylist(!forceReload?86400000L:0L);
            } else {
                // Non-expandable playlists are built in place from the files, titles, descriptions
                // and types arrays, with the same id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio225363/playlist_705188_540217_225363";
                expander = expander.fromResources(this, R.array.Audio225363_track_files, R.array.Audio225363_track_titles,
                        R.array.Audio225363_track_descriptions, R.array.Audio225363_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Saved shuffle and repeat modes are copied in so the new playlist follows the
                // user's last choice.
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                // Attaches the adapter right away because no broadcast will arrive for a directly
                // built playlist.
                this.refreshList();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads are placed in the contentAdLayout container of the layout.
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real text color.
        this.applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything written here is read back in onCreate under the same keys; the pending item
        // is only written when non-null.
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise the key is left out and onCreate reads the default 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onDestroy() {
        // Cancels any details fetch so its callback does not post dialog work after the activity
        // is gone, and stops the blink timer that would otherwise keep toggling the time view.
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestWriteSettingsPermission opens the system
        // write-settings screen.
        if(requestCode == 50) {
            // If the user granted write-settings access, the pending action continues to the
            // storage permission step with the same type and position; otherwise the pending
            // request is dropped.
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPermissionCode != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionCode);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the player state so refreshList can restore the
        // scroll position later.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flagged before delegating so the activity knows a configuration change is retaining
        // state; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch color of -1 means no color was picked, so the controls keep their current
        // background.
        if(swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    // A text color of -1 means: take the color from the toolbar theme
    private void applyThemeColors(int textColor) {
        if(textColor == -1) {
            int sTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if(sTheme != 0) {
                this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, sTheme));
            }
        } else {
            this.activeIconColor = textColor;
        }

        // The inactive color starts equal to the active one and becomes the toolbar theme's
        // secondary text color derived from it; without a toolbar theme both stay the same.
        this.inactiveIconColor = this.activeIconColor;
        int sTheme1 = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if(sTheme1 != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, sTheme1), this.activeIconColor);
        }

        // Play, pause, skip buttons, title and time labels use the active color, while shuffle and
        // repeat start with the inactive one; updateShuffleIndicator and updateRepeatIndicator
        // switch those two to active when a mode is on.
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(this.activeIconColor);
        }

        TextView curTime = (TextView)this.findViewById(R.id.time_current);
        if(curTime != null) {
            curTime.setTextColor(this.activeIconColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.activeIconColor);
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Returns "audio_event", the lower-cased activity type followed by "_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Entries are only added for a valid index. The group id encodes the action (6 details, 1
        // ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the list position,
        // which onContextItemSelected reads back.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The details entry needs a real item, so a null item only gets the generic
                // header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone also requires telephony, so devices without a phone radio never
            // see that entry.
            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateTrackMenu; an id of -1 means the item
        // did not come from that menu and is passed to the superclass.
        int position = item.getItemId();
        boolean isContextItemSelected = position != -1;
        if(isContextItemSelected) {
            AudioItem selectedItem;
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm share one flow: write-settings access
                        // first (requestWriteSettingsPermission, resumed from onActivityResult),
                        // then storage permission, then setRingtone.
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareItemEnabled) {
                        // Sharing sends plain text through ACTION_SEND; the text comes from
                        // buildListeningText, with the fallback label when that text is empty.
                        Intent intent = null;
                        if(this.playlist != null) {
                            selectedItem = this.playlist.getItem(position);
                            if(selectedItem != null) {
                                String listeningText = this.buildListeningText(selectedItem);
                                if(listeningText.length() == 0) {
                                    listeningText = this.getString(R.string.listening_to, IconLabels.getLabel(this, this.fallbackShareId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The chosen item is stored before showing dialog 3, because
                            // onPrepareDialog for id 3 reads pendingTrackItem to start the details
                            // fetch.
                            this.pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        // Download only applies to downloadable items that are not live streams.
                        // With the cache service bound the call is direct; otherwise a DOWNLOAD
                        // intent starts the service with the item's uri. Group 11 asks for
                        // auto-play after download, group 12 does not.
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if(this.playlist != null && this.cacheService != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the selected track.
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause only applies when the service plays this playlist and the selected row
                    // is its current track; the service is then reset to index 0 with auto-play
                    // off before the pause intent is sent.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 18:
                    // Resets saved progress to 0. For the service's current track the player also
                    // seeks to 0; for any other track only the cache entry changes, and that needs
                    // the bound cache service.
                    if(this.audioService != null && this.playlist != null) {
                        boolean refreshNeeded = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }

                            refreshNeeded = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
                            refreshNeeded = true;
                        }

                        // The list is redrawn only when a progress value actually changed, so row
                        // progress displays stay in step.
                        if(refreshNeeded) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        selectedItem = this.playlist.getItem(position);
                        if(selectedItem != null) {
                            if(this.cacheService != null) {
                                // Deletion goes directly to the bound cache service, or through a
                                // DELETE intent that starts it.
                                this.cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", selectedItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Group ids not handled here are passed to the superclass, which decides the
                    // return value.
                    isContextItemSelected = super.onContextItemSelected(item);
            }
        } else {
            isContextItemSelected = super.onContextItemSelected(item);
        }

        return isContextItemSelected;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details from the trackInfo fields; dialog 3 is an indeterminate
        // progress dialog shown while those details are fetched.
        Dialog dialog;
        switch(id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so a later
                        // recreation does not show it again.
                        Audio225363.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio225363.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog = dialog1;
                dialog1.setMessage(this.getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if(Audio225363.this.trackInfoTask != null) {
                            Audio225363.this.trackInfoTask.cancel(true);
                            Audio225363.this.trackInfoTask = null;
                            Audio225363.this.pendingTrackItem = null;
                            Audio225363.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display of a managed dialog, so the fields are re-applied each time,
        // including after recreation.
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each optional field shows its heading, divider and value only when non-empty. The
            // title falls back to a placeholder.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView ts = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(ts != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank heading.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        ts.setText(this.trackInfoTitle);
                    } else {
                        ts.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(valueView != null) {
                        valueView.setText(this.trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling earlier would be clamped to the old content height.
                        if(sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Audio225363.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Details for dialog 3 come from one of three sources: stream status metadata for live
            // streams, tags read from an asset file, or tags read from a remote file.
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                // A live stream's status is fetched only if its URL is not the one that last
                // failed; a known-bad URL goes straight to the dialog with empty metadata.
                if(item.type.isLiveStream()) {
                    if(this.isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onTrackMetadataLoaded(TrackMetadata metadata) {
                                Audio225363.this.showTrackInfo(item, metadata);
                            }

                            // A server that answers no status page is remembered, so its status
                            // isn't asked again.
                            @Override
                            public final void onMetadataError(String url, int errorId) {
                                if(errorId == -1 || errorId == -3) {
                                    Audio225363.this.lastBadHtml = url;
                                }
                            }
                        });
                        // Stored so the progress dialog's cancel listener and onDestroy can stop
                        // the fetch.
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // Shared callback for asset and remote tag readers; when trackInfo is null all
                    // tag values become empty strings and the dialog hides those rows.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
                            // The file's tags as read; an unreadable file has none.
                            final String title = trackInfo != null ? trackInfo.title : "";
                            final String album = trackInfo != null ? trackInfo.album : "";
                            final String artist = trackInfo != null ? trackInfo.artist : "";
                            final String year = trackInfo != null ? trackInfo.year : "";
                            final String description = item.description;
                            // Task and pending item are cleared immediately, while the dialog work
                            // is posted back to the activity's handler thread.
                            Audio225363.this.trackInfoTask = null;
                            Audio225363.this.pendingTrackItem = null;
                            if(Audio225363.this.mainHandler != null) {
                                Audio225363.this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The progress dialog is removed, not just dismissed, so
                                        // the next details request creates it again; dialog 2 is
                                        // shown with showingTrackInfo set so it survives
                                        // recreation.
                                        Audio225363.this.removeDialog(3);
                                        Audio225363.this.trackInfoTitle = title;
                                        Audio225363.this.trackInfoAlbum = album;
                                        Audio225363.this.trackInfoArtist = artist;
                                        Audio225363.this.trackInfoYear = year;
                                        Audio225363.this.trackInfoShoutcast = "";
                                        Audio225363.this.trackInfoDescription = description;
                                        Audio225363.this.trackInfoScrollY = 0;
                                        Audio225363.this.showingTrackInfo = true;
                                        Audio225363.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist's folder when it has one: folder
                    // "music" and uri "a.mp3" open "music/a.mp3".
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + item.uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException openError) {
                            openError.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio225363.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files are read from their uri by a remote tag reader using the
                        // same callback.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio225363.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Gets listening text for the specified audio item.
     * @param item The audio item to describe
     * @return The listening text
     */
    private String buildListeningText(AudioItem item) {
        // Builds the text inside listening_to from the item's title, optional album, artist and
        // year, and a shareable uri. For title "Song", album "A", artist "B" and no year the text
        // is "Song (A, B)"; with a shareable uri it becomes "Song (A, B) " followed by the uri.
        String shareText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part keeps the order album, artist, year and only joins the
                // parts that are non-empty with ", ".
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    shareText = title + ")";
                } else {
                    shareText = title;
                }

                // The uri is appended after a space only for items that report a shareable uri.
                if(item.hasShareableUri()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + item.uri;
                }
            } else {
                // Without a title the uri alone is used; a null or empty uri leaves the text
                // empty, and a null item also leaves it empty.
                String uri = item.uri;
                if(uri != null) {
                    if(uri.length() > 0) {
                        title = item.uri;
                        shareText = title;
                    }
                }
            }
        }

        String listeningText = this.getString(R.string.listening_to, shareText);
        return listeningText;
    }

    /**
     * Shows stream details: the task and pending item are cleared at once, and the dialog work is
     * posted to the handler so it runs on the activity's thread even when called from a fetch
     * callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio225363.this.removeDialog(3);
                    // Lines in the details text are joined with the platform line separator.
                    String desc = System.getProperty("line.separator");
                    // Empty metadata is detected by identity with TrackMetadata.empty(), so only a
                    // real fetch result fills the status block.
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        if(metadata.getSongTitle().length() > 0) {
                            // A current song title is shown under the station title after a blank
                            // line, for example the item title, two separators, then the song.
                            Audio225363.this.trackInfoTitle = item.title + desc + desc + metadata.getSongTitle();
                        } else {
                            Audio225363.this.trackInfoTitle = item.title;
                        }

                        // The status block lists online or offline (any non-zero streamStatus
                        // counts as online), current and unique listeners, peak and maximum
                        // listeners, and bitrate, one per line.
                        Audio225363.this.trackInfoShoutcast = (metadata.streamStatus != 0?Audio225363.this.getString(R.string.metadata_status_online):Audio225363.this.getString(R.string.metadata_status_offline)) + desc + Audio225363.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + desc + Audio225363.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + desc + Audio225363.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + desc + Audio225363.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        Audio225363.this.trackInfoTitle = item.title;
                        Audio225363.this.trackInfoShoutcast = "";
                    }

                    // Streams have no tag data, so artist, album and year are emptied and
                    // onPrepareDialog hides those rows.
                    Audio225363.this.trackInfoArtist = "";
                    Audio225363.this.trackInfoAlbum = "";
                    Audio225363.this.trackInfoYear = "";
                    Audio225363.this.trackInfoDescription = item.description;
                    Audio225363.this.trackInfoScrollY = 0;
                    Audio225363.this.showingTrackInfo = true;
                    Audio225363.this.showDialog(2);
                    Audio225363.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * True for any non-null uri that differs from the last failing URL; a null uri gives false, so
     * such an item is never fetched.
     */
    private boolean isNewBadHtml(String currentUri) {
        return currentUri != null && !currentUri.equals(this.lastBadHtml);
    }

    // True when the cache service knows a file for the uri and that file exists on disk
    private boolean isCachedFileAvailable(String uri) {
        // The checks short-circuit in order, so getItemPath is only called with a bound cache
        // service and a non-empty uri.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getItemPath(uri)).exists();
    }

    /**
     * Before Android 6.0 (API 23) system settings need no runtime grant, so the check is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // The pending type and position are stored before the dialog so onActivityResult can
        // resume the same action after the system screen returns.
        this.pendingPermissionType = type;
        this.pendingPermissionCode = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // Any other button, like a cancel, drops the
                    // pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio225363.this.pendingPermissionType = -1;
                        Audio225363.this.pendingPermissionCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Positive button: opens the system write-settings screen for this
                        // package. The pending type and position stay set until onActivityResult
                        // reads them.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                        Audio225363.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio225363.this.pendingPermissionType = -1;
                        Audio225363.this.pendingPermissionCode = -1;
                }

            }
        };
        // Dismissing the dialog without a button drops the pending request, like the Cancel
        // button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio225363.this.pendingPermissionType = -1;
                Audio225363.this.pendingPermissionCode = -1;
            }
        };
        String msg = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(msg, listener, cancelListener);
    }

    private void requestStoragePermission(int type, int position) {
        // Records the pending action first, because every path below (rationale dialog, system
        // request, immediate action) may need it later.
        this.pendingPermissionType = type;
        this.pendingPermissionCode = position;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the app's message comes first and the
            // system request follows only on OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio225363.this.pendingPermissionType = -1;
                                Audio225363.this.pendingPermissionCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type (1, 2 or 3) is the request code, so
                                // onRequestPermissionsResult knows which sound slot to set.
                                ActivityCompat.requestPermissions(Audio225363.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio225363.this.pendingPermissionType);
                                break;
                            default:
                                Audio225363.this.pendingPermissionType = -1;
                                Audio225363.this.pendingPermissionCode = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio225363.this.pendingPermissionType = -1;
                        Audio225363.this.pendingPermissionCode = -1;
                    }
                };
                String msg = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(msg, listener, cancelListener);
            } else {
                // Without a rationale the system request is issued directly, again using the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission already granted. Menu types 1, 2 and 3 map to the RingtoneManager types
            // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
            switch(type) {
                case 1:
                    this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(position, RingtoneManager.TYPE_ALARM);
            }

            // After acting at once the pending request is cleared so a later result cannot repeat
            // it.
            this.pendingPermissionType = -1;
            this.pendingPermissionCode = -1;
        }

    }

    private void setRingtone(int position, int type) {
        // Setting a sound needs mounted external storage, a playlist, a valid position, a
        // non-stream item and, for ringtones only, telephony; each failed check shows a long toast
        // instead.
        String extState = Environment.getExternalStorageState();
        if("mounted".equals(extState)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work itself is done by SetRingtoneService, which receives the item,
                        // the playlist folder and the RingtoneManager type as extras.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is returned; otherwise a phone type of
        // PHONE_TYPE_NONE, as on devices without a phone radio, gives false.
        boolean phone = true;
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null) {
            phone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phone;
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to their display names; every caller in this class
        // passes one of those three, and any other value throws IllegalArgumentException.
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener tapListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the button constant
        // passed to onClick; back or outside-touch dismissal goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, tapListener).setNegativeButton(android.R.string.cancel, tapListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored; otherwise the single cached Toast gets the new text
        // and is shown again.
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from audio_list_options_menu, then removes the share and refresh
        // items when their flags are off.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is cached for showRefreshAction and hideRefreshAction; a progress
        // display requested before the menu existed is shown now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the inflater, the menu and false to finish building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // processed stays false for unhandled ids and for the shuffle entries, so those also reach
        // super.onOptionsItemSelected.
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries only act when a playlist exists; shuffle entries act even without
                // one.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the new playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                // Stop is sent to the service as an intent; processed is true even when no service
                // is bound.
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                processed = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text (unless it is the no_track
                // text) plus the current item's shareable uri; without a playing service it comes
                // from the playlist's current item, and otherwise from the fallback label.
                String shareText = "";
                String trackTitle;
                if(this.audioService != null && this.audioService.hasTrack()) {
                    trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.buildListeningText(currentItem);
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, IconLabels.getLabel(this, this.fallbackShareId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                processed = true;
        }

        if(!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkId;
        MenuItem menuItem1;
        // Checks the submenu entries matching the saved shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if(submenu != null) {
                checkId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                menuItem1 = submenu.findItem(checkId);
                if(menuItem1 != null) {
                    menuItem1.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu repeatMode = menuItem.getSubMenu();
            if(repeatMode != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int selectSubId;
                // An unmatched repeat mode checks the off entry.
                switch(mode) {
                    case OFF:
                        selectSubId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectSubId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectSubId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectSubId = R.id.repeat_mode_off;
                }

                MenuItem repeatMenuItem = repeatMode.findItem(selectSubId);
                if(repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the pending types from requestStoragePermission; on a grant
        // the sound is set for the pending position. The pending request is cleared for every
        // request code, granted or not.
        switch(requestCode) {
            case 1:
                // grantResults can be empty when the permission request is interrupted, so its
                // length is checked before reading index 0.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart: a manager status of EXPANDED
        // triggers a new expansion, SAVED a reload that accepts a saved copy up to 24 hours old.
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio225363_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True only when a service is bound and its playlist matches the activity's by
        // isSamePlaylist; transport buttons, seek bar and state broadcasts all depend on this.
        boolean playingPlaylist = this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        return playingPlaylist;
    }

    private void showRefreshAction() {
        // With the refresh item present its action view is expanded now; otherwise
        // startProgressWhenReady asks onCreateOptionsMenu to do it later.
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void hideRefreshAction() {
        // Collapses the action view if the item exists and always clears the deferred request.
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file if it is no older than maxAgeMillis;
        // the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.action.LOAD", null, this, Audio225363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225363_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio225363_PlaylistManager.class);
        // The manager receives an empty playlist carrying this screen's id, modes and owner class
        // through a static setter, plus the resource array ids to fill it from and a request to
        // save afterwards; PLAYLIST_EXPANDED or ERROR_EXPANDING later hides the refresh progress
        // shown here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio225363/playlist_705188_540217_225363";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist _playlist = expander.build();
        Audio225363_PlaylistManager.setCurrentPlaylist(_playlist);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225363_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225363_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225363_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225363_track_types);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225363_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    private void playTrackAt(int position) {
        // The playlist's selection moves even when no service is bound, but playback only starts
        // when the adapter has an item at the position and a service is bound.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?adapter.getItem(position):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play intent starts the service with the track index; when the connection is not
            // yet bound the same intent is used to bind, and otherwise the seek bar is refreshed
            // at once.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar write the new now-playing text on
            // its next run.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    private void refreshList() {
        if(this.recyclerView != null) {
            // The adapter is created once with this activity as context and listeners; later calls
            // only swap its playlist.
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio225363));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restores the row saved by savePlaybackState under listIndex, defaulting to the top.
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if(sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Evaluates as stopped, or paused on another playlist: Java binds && tighter than
                // ||, so a stopped player always starts track 0 here.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    private void savePlaybackState() {
        if(this.layoutManager != null) {
            // Saves the first fully visible row, with 0 when none is fully visible (NO_POSITION),
            // so the list can scroll back to it.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor edit = sp.edit();
                if(edit != null) {
                    edit.putInt("listIndex", pos);
                    if(this.playlist != null) {
                        // The player state is stored by its enum name alongside the current track
                        // index.
                        String playerState = this.playlist.playerState.name();
                        edit.putString("playerState", playerState);
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values exist before the activity goes
                    // further into the background.
                    edit.commit();
                }
            }
        }

    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode is applied to the activity's playlist and to the service's, since they can be
        // different objects.
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null?this.audioService.getPlaylist():null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from the activity's,
            // which avoids shuffling one shared object twice right after the line above shuffled
            // it.
            if(mode == Playlist.ShuffleMode.SHUFFLE && !(this.playlist != null && servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // Modes live in a separate named preferences file, not in this activity's private
        // preferences, and are read back by getShuffleMode.
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if(edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            // Shuffle on keeps the current drawable and tints it active; any other mode resets the
            // shuffle icon and tints it inactive.
            switch(mode) {
                case SHUFFLE:
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws IllegalArgumentException
        // for a stored name that is not a ShuffleMode.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if(sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The playlist, service and SEQUENTIAL fallbacks are used only if no preferences object
        // was returned.
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                if(this.audioService != null) {
                    mode = this.audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            // ONE_TRACK uses its own icon; ALL_TRACKS and ONE_TRACK are tinted active, OFF and
            // anything else get the plain repeat icon in the inactive color.
            switch(mode) {
                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service, the activity's playlist, the indicator and the preferences file all receive
        // the new mode, in that order.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if(sp != null) {
            // Reads REPEAT_MODE with OFF as default, in the same preferences file as the shuffle
            // mode.
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else {
                if(this.audioService != null) {
                    mode = this.audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int controlId = view.getId();
            if(controlId == R.id.play) {
                if(this.audioService != null) {
                    // Play hands the activity's playlist to the service and plays its current
                    // index, or 0 without a playlist, with player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int playTrackIndex = 0;
                    if(this.playlist != null) {
                        playTrackIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", playTrackIndex);
                    playIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(controlId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(controlId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(controlId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service as
                // intents; otherwise only the local selection moves and the list is redrawn,
                // without starting playback.
                if(this.isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(controlId == R.id.next) {
                if(this.isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(controlId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
                // state with a toast.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(controlId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
                // announcing each new mode.
                switch(mode) {
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                }
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart reconnects everything onStop released: both service bindings, three broadcast
        // receivers and the seek bar.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
            // The bind uses a START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            startIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            // The cache service is bound on every start it is not yet bound; its connection then
            // starts a new CacheSyncTask.
            this.bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null; onStop unregisters them and nulls
        // the fields, so each start registers exactly one of each.
        if(this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.playlistReceiver, playlistFilter);
            }
        }

        // Syncs the seek bar and buttons with the player in case playback changed while the
        // activity was stopped.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if(this.playlistExpandable && !Audio225363_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task reads the services and the playlist, so it is cancelled before they are
        // released.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The play-service flags are reset together so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so the next lookups fetch them again; the refresh progress
        // is hidden because the manager's broadcasts cannot arrive while the receiver is
        // unregistered.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // names the file to write.
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.action.SAVE", null, this, Audio225363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225363_playlist.json");
        Audio225363_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected when it is the same playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Playlist.prepare runs before comparing. Position matching only happens when the
                // service holds a different object than the activity's current playlist; if that
                // object is not the same playlist, the method returns without handing anything to
                // the service.
                Playlist.prepare();
                if(!servicePlaylist.isSameObject(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the new playlist is searched for that item, first by item
                    // and then by uri, and an unmatched or missing item leaves the index -1.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if(serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Only a valid index is applied, so a track missing from the new playlist
                    // leaves its own selection unchanged.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied so the new playlist reports the player's real
                // state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored in statusText even when the view is missing, so onSaveInstanceState
        // can restore it.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if(this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                int duration;
                int progress;
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set from the service only when no title view is cached, as
                    // after playTrackAt or onStop cleared it.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    progress = this.audioService.getPosition();
                    // Position and duration of -1 show as 0:00; a real value is formatted by
                    // TimeFormatter.
                    if(progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    duration = this.audioService.getDuration();
                    if(duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        this.setTotalTime(durationText);
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop only while playing; progressUpdater
                    // keeps it going from there.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service still plays this
                        // playlist; the time label follows the drag either way.
                        if(fromUser && Audio225363.this.audioService != null) {
                            if(Audio225363.this.isServicePlayingPlaylist()) {
                                Audio225363.this.audioService.seekTo(progress);
                            }

                            Audio225363.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause buttons follow the service's playing state.
                this.updateControlButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    private void updateControlButtons(boolean playing) {
        // Pause is shown only while playing this playlist; in every other case play is shown.
        boolean followingThisPlaylist = playing && this.isServicePlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(followingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(followingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Reconciles cache entries with the playlist and the player in the background and redraws the
     * list only if an entry changed; owner must be set before execute, and the loops stop early
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio225363 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            if(this.owner.playlist != null && this.owner.cacheService != null) {
                // Both cache preferences are read once per run.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(this.owner.audioService != null) {
                    boolean servicePlaylistEqual = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem serviceItem = servicePlaylistEqual ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameTrack(serviceItem);
                            if(this.owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A saved flag is cleared when caching is off or the cached file
                                // no longer exists.
                                if(cacheItem.saved && !(cachingEnabled && this.owner.isCachedFileAvailable(uri))) {
                                    this.owner.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on;
                                // otherwise entries marked playing or streaming that are not the
                                // service's current track are set to STOPPED.
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaylistEqual || !isServiceItem)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player; any other player state leaves it unchanged.
                            if(servicePlaylistEqual && isServiceItem) {
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only saved flags are reconciled, using the same caching and
                    // file checks.
                    int count = this.owner.playlist.size();
                    changed = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.owner.cacheService.isInCache(uri) && this.owner.cacheService.getCacheItem(uri).saved && !(cachingEnabled && this.owner.isCachedFileAvailable(uri))) {
                                this.owner.cacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if(this.owner.playlist != null) {
                    AudioCacheService service = this.owner.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for a completed run that changed something and while the
            // list still exists.
            if(!this.isCancelled() && result.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the
     * activity's own, a missing saved playlist triggers an expansion, and expansion errors end the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service should follow the new
                // playlist if it has none or plays the old one.
                boolean keepServicePlaylist = Audio225363.this.audioService != null && (Audio225363.this.audioService.getPlaylist() == null || Audio225363.this.audioService.getPlaylist().isSamePlaylist(Audio225363.this.playlist));
                Playlist.RepeatMode repeatModeFromPreferences = Audio225363.this.getRepeatMode();
                Playlist.ShuffleMode shuffleModeFromPreferences = Audio225363.this.getShuffleMode();
                Playlist loaded = Audio225363_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio225363.this.playlist = loaded;
                    // The saved shuffle and repeat modes override those stored with the loaded
                    // playlist.
                    Audio225363.this.playlist.repeatMode = repeatModeFromPreferences;
                    Audio225363.this.playlist.shuffleMode = shuffleModeFromPreferences;
                    Audio225363.this.mergeServicePlaylist(Audio225363.this.playlist);
                    Audio225363.this.refreshList();
                    Audio225363.this.updateShuffleIndicator(Audio225363.this.getShuffleMode());
                    Audio225363.this.updateRepeatIndicator(Audio225363.this.getRepeatMode());
                    // The loaded playlist is written back at once, so the saved copy carries the
                    // current modes.
                    Audio225363.this.savePlaylist();
                    if(keepServicePlaylist) {
                        Audio225363.this.audioService.setPlaylist(Audio225363.this.playlist);
                        Audio225363.this.audioService.startIndex = 0;
                    }

                    Audio225363.this.updateSeekBar();
                    // A paused player on this playlist restarts the blinking time after the list
                    // is rebuilt.
                    if(Audio225363.this.audioService != null && Audio225363.this.isServicePlayingPlaylist() && Audio225363.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(Audio225363.this.blinkTimer != null) {
                            Audio225363.this.blinkTimer.start();
                        }
                    }
                }
            } else if("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is built again from resources.
                Audio225363.this.expandPlaylist();
            } else if("com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepServicePlaylist = Audio225363.this.audioService != null && (Audio225363.this.audioService.getPlaylist() == null || Audio225363.this.audioService.getPlaylist().isSamePlaylist(Audio225363.this.playlist));
                Playlist.RepeatMode repeatModeFromPreferences1 = Audio225363.this.getRepeatMode();
                Playlist.ShuffleMode shuffleModeFromPreferences1 = Audio225363.this.getShuffleMode();
                Playlist expanded = Audio225363_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Audio225363.this.playlist = expanded;
                    Audio225363.this.playlist.repeatMode = repeatModeFromPreferences1;
                    Audio225363.this.playlist.shuffleMode = shuffleModeFromPreferences1;
                    Audio225363.this.mergeServicePlaylist(Audio225363.this.playlist);
                    Audio225363.this.refreshList();
                    Audio225363.this.updateShuffleIndicator(Audio225363.this.getShuffleMode());
                    Audio225363.this.updateRepeatIndicator(Audio225363.this.getRepeatMode());
                    if(keepServicePlaylist) {
                        Audio225363.this.audioService.setPlaylist(Audio225363.this.playlist);
                        Audio225363.this.audioService.startIndex = 0;
                    }
                }

                // Refresh progress ends after every PLAYLIST_EXPANDED broadcast, even if no
                // playlist was set.
                Audio225363.this.hideRefreshAction();
            } else if(!"com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app705188.Audio225363.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING ends the
                // refresh progress. valueOf throws for a name that is not a PlaylistStatus.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if(playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio225363.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Follows player broadcasts, but only while the service plays this playlist; broadcasts about
     * other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio225363.this.isServicePlayingPlaylist()) {
                if("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds a PlaybackState name; a missing extra gives null,
                    // which valueOf rejects with an exception.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            // Preparing a track shows its title, switches to the pause button,
                            // stops any blinking and resets progress to 0:00.
                            if(Audio225363.this.audioService != null) {
                                Audio225363.this.setTrackTitle(Audio225363.this.audioService.getNowPlayingText());
                            }

                            Audio225363.this.updateControlButtons(true);
                            if(Audio225363.this.blinkTimer != null && Audio225363.this.currentTimeView != null) {
                                Audio225363.this.blinkTimer.stop();
                                Audio225363.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio225363.this.seekBar != null) {
                                Audio225363.this.seekBar.setProgress(0);
                            }

                            Audio225363.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Stopping resets progress and buttons, stops blinking and clears the
                            // title unless it already shows the no_track text.
                            if(Audio225363.this.seekBar == null) {
                                Audio225363.this.seekBar = (SeekBar)Audio225363.this.findViewById(R.id.seekbar);
                            }

                            if(Audio225363.this.seekBar != null) {
                                Audio225363.this.seekBar.setProgress(0);
                            }

                            Audio225363.this.setCurrentTime("0:00");
                            Audio225363.this.updateControlButtons(false);
                            if(Audio225363.this.blinkTimer != null && Audio225363.this.currentTimeView != null) {
                                Audio225363.this.blinkTimer.stop();
                                Audio225363.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio225363.this.statusText != null && !Audio225363.this.statusText.equals(Audio225363.this.getString(R.string.no_track))) {
                                Audio225363.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole seek bar, which also starts the progress
                            // loop, and stops any blinking.
                            Audio225363.this.updateSeekBar();
                            Audio225363.this.updateControlButtons(true);
                            if(Audio225363.this.blinkTimer != null && Audio225363.this.currentTimeView != null) {
                                Audio225363.this.blinkTimer.stop();
                                Audio225363.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the current time.
                            Audio225363.this.updateControlButtons(false);
                            if(Audio225363.this.blinkTimer != null) {
                                Audio225363.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so rows reflect the new state.
                    RecyclerView.Adapter adapter = Audio225363.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio225363.this.seekBar != null) {
                        // Position broadcasts move the bar and time label directly, without asking
                        // the service.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                        Audio225363.this.seekBar.setProgress(position);
                        Audio225363.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text is blanked while the player is
                    // stopped and the title already differs from no_track.
                    if(nowPlaying != null && nowPlaying.length() != 0) {
                        if(Audio225363.this.audioService != null && Audio225363.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio225363.this.statusText != null && !Audio225363.this.statusText.equals(Audio225363.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio225363.this.getString(R.string.no_track);
                    }

                    Audio225363.this.setTrackTitle(nowPlaying);
                } else if(!"com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title line; a missing message leaves the title as
                    // it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio225363.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }
}
