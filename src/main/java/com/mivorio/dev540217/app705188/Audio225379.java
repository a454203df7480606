/*
 * An Android screen that lists a playlist of audio tracks, controls playback through a bound
 * AudioService and tracks per-track download state through a bound AudioCacheService. Expandable
 * playlists are loaded or expanded by Audio225379_PlaylistManager, which replies by broadcast to
 * PlaylistManagerReceiver; other playlists are built directly from resource arrays in onCreate.
 * onStart binds both services and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters, so service calls belong between those two callbacks. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the local and the service playlist.
 */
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * The activity is the click listener for every transport button and also PlaylistAdapter's
 * row-click and track-menu listener, so a row tap arrives in onItemClick and a long-press menu is
 * built in onCreateTrackMenu and handled in onContextItemSelected.
 */
public class Audio225379 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.TrackMenuListener {
    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it
     * posts to the main thread's looper; track info results and error runnables go through it so
     * that dialog and field updates run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up the time view. Each tick toggles
            // visibility and flips the flag, so with blinkVisible starting false the first tick
            // hides the time and the second shows it again; callers that stop the blinker force
            // the view back to VISIBLE because it may be left hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Set only when the connection callback arrives, not when bindService is called, so onStart
     * rebinds on each start until the first connection has completed.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection the service instance is pulled out of the shared ServiceBinder's serviceRef, a
     * save is queued under this screen's own cache file name, and a fresh CacheRefreshTask
     * reconciles the cache entries with the playlist; onStop cancels that task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueSave("Audio225379_cache.dat");
            // The activity reference must be set before execute, because doInBackground reaches
            // the playlist and both services only through it.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio225379.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheServiceBound = false;
            cacheItemLoader = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can persist it; the stopped-state handlers compare it with the no_track
     * string before blanking the title.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheClient cacheItemLoader;
    private SeekBar seekBar;
    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecs = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then reads 0:00
                    // instead of a formatted time.
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setCurrentTimeText(TimeFormatter.format(msecs));
                    } else {
                        seekBar.setProgress(msecs);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself only while the service reports playing, so
                    // the once-a-second loop ends on its own after a pause or stop; updateSeekBar
                    // starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio225379.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * When true, the next refreshList or audio service connection starts the first track and
     * clears the flag; onCreate resets it on every creation.
     */
    private boolean refreshPending = false;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the playlist
     * manager; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it is restored from instance state.
     */
    private boolean playlistExpandable = false;
    private int toolbarColor;
    /**
     * Resource id whose label IconLabels supplies as fallback share text; -1 until set.
     */
    int defaultStatusTextRes = -1;
    /**
     * pendingRequestX holds the internal sound code (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestY the track index while permission prompts are outstanding; -1 in both means
     * nothing is pending, and every outcome resets them together.
     */
    private int pendingRequestX = -1;
    private int pendingRequestY = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType podcastPreferences = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a quick series of mode changes replaces the shown
     * text instead of stacking new messages.
     */
    private Toast statusToast = null;
    /**
     * Records that the refresh action view should be expanded once the options menu exists;
     * showRefreshOption sets it while refreshMenuItem is still null, onCreateOptionsMenu consumes
     * it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;

    /**
     * ARGB colour literals: white with alpha 0xDF, roughly 87% opaque. applyThemeColors replaces
     * both with theme colours; controls in their active state use defaultControlColor and the
     * shuffle and repeat indicators in their off state use indicatorColor.
     */
    private int defaultControlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;

    /**
     * Track info dialog state. These fields are persisted in onSaveInstanceState and restored in
     * onCreate so onPrepareDialog can refill dialog 2 after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The track whose info is being fetched; non-null while the progress dialog 3 is pending. When
     * it or showingTrackInfo is set at creation, onCreate asks the playlist manager for the saved
     * playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Persisted across recreation; isNewBadHtml compares a live-stream URI with it to decide
     * whether dialog 3 fetches stream metadata or shows empty metadata straight away.
     */
    volatile String lastBadHtml;

    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the per-track context menu: onCreateTrackMenu adds an entry only when
     * its switch is on, and onContextItemSelected checks the same switch before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created on each cache service connection; onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225379_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentReachability helper shared by all instances of this class.
        return sMenuHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Yields "audio_event": "Audio" lower-cased, then "_event" appended.
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons and list, restores saved
     * state, then obtains a playlist either by asking the playlist manager (expandable playlists)
     * or by building it directly from resources. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225379_activity_title);

        // The stub is replaced by the music_controls layout; setInflatedId(View.NO_ID) keeps the
        // id declared in that layout instead of overriding it, and a failed inflate hides the
        // stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later; the
        // other buttons only need their listeners, and every listener routes to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes never alter its own size, so it
        // can skip a full relayout when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The keys read here must match the ones written in onSaveInstanceState, or the restored
        // values silently fall back to null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title immediately avoids a blank title until the service sends a
            // now-playing broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is not already loading, expandability is recomputed from the resource
        // arrays; expandable playlists are loaded asynchronously, the rest are built right here.
        if (!Audio225379_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio225379_track_types,
                    R.array.Audio225379_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // A track info dialog being restored or fetched passes a maximum age of 0 instead
                // of one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) to the manager.
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The same id, source, modes and owner class are used in expandPlaylist, so both
                // paths describe this playlist identically. The four resource arrays are parallel:
                // entry i of each describes track i.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio225379/playlist_705188_540217_225379";
                Playlist.PlaylistExpander trackExpander = expander
                        .fromResources(this,
                           R.array.Audio225379_track_files,
                           R.array.Audio225379_track_titles,
                           R.array.Audio225379_track_descriptions,
                           R.array.Audio225379_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // Installs or updates the list adapter for the playlist just built.
                refreshList();
            }
        } else {
            // A load is already under way, for example after a rotation; expandability is
            // recomputed only on a fresh launch, otherwise the restored values stand, and a
            // running expansion shows the refresh option again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio225379_track_types,
                        R.array.Audio225379_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio225379_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        }

        // While this activity is in front, the hardware volume keys adjust media volume instead of
        // the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Color.WHITE is the sentinel that tells applyThemeColors to take colours from the toolbar
        // theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Inflates the options menu and trims it to the current screen: the share item is pinned to
     * the toolbar or removed, and the refresh item is kept only for expandable playlists,
     * expanding at once if a refresh was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            // Kept so showRefreshOption and hideRefreshOption can expand and collapse its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshOption();
            }
        } else {
            // With no item, showRefreshOption falls back to recording startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running track info fetch with interruption, drops references and stops the blinker
     * so its runnable no longer touches this activity's views. Unbinding is done in onStop, not
     * here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Persists the track info dialog and playlist flags. The scroll offset is read from the live
     * dialog only when it is showing; otherwise TrackInfoScrollY is not written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the broadcast receivers for the visible
     * lifetime; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastPreferences = PodcastPreferences.getPlayerType(this);

        // Binding happens in onStart() and unbinding in onStop()
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 0.
            if (!bindRequested) {
                bindRequested = true;
                Intent starter = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this,
                        AudioService.class);
                starter.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                bindService(starter, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, and onStop unregisters it and
        // sets the field back to null, so registrations pair with start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, filter);
            }
        }

        // Runs before the new binding connects; onServiceConnected calls updateSeekBar again once
        // the service is available.
        updateSeekBar();
    }

    /**
     * On return from the stopped state, expandable playlists follow the manager's last status:
     * EXPANDED triggers a new expansion, SAVED reloads the saved copy with a one-day maximum age,
     * and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio225379_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Stores the list scroll position and playlist state before the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * A white swatch means no swatch colour was found, so the controls background changes only for
     * other colours; the text colour is then passed to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultTextColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(defaultTextColor);
    }

    /**
     * Color.WHITE is treated as "use the toolbar theme's text colour"; if the theme attribute
     * resolves to 0 the previous control colour is kept. A real white text colour therefore cannot
     * be applied through this method.
     */
    private void applyThemeColors(int defaultTextColor) {
        if (defaultTextColor == Color.WHITE) {
            // Use the default
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultControlColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultControlColor = defaultTextColor;
        }

        // indicatorColor starts equal to the control colour and becomes the theme's secondary text
        // colour when a toolbar theme exists, with the control colour passed as the fallback.
        indicatorColor = defaultControlColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultControlColor);
        }

        // SRC_IN tinting recolours each icon with a single colour while keeping its alpha, so the
        // icon shape is preserved.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(defaultControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultControlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultControlColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(defaultControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(defaultControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultControlColor);
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop clears the field. The bar is enabled only
     * when the service is connected and plays this screen's playlist; then its range, position,
     * labels and listener are refreshed, and the progress loop restarts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the title view is not cached yet; onStop
                    // and playTrackAt clear the cache to force this refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int msecs = audioService.getPosition();
                    // -1 means no position or duration is known; the labels then show 0:00.
                    if (msecs != -1) {
                        seekBar.setProgress(msecs);
                        setCurrentTimeText(TimeFormatter.format(msecs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    msecs = audioService.getDuration();
                    if (msecs != -1) {
                        setTotalTimeText(TimeFormatter.format(msecs));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only changes with fromUser
                // true seek, so setProgress calls from the progress loop and position broadcasts
                // never feed back into seekTo; the label follows the drag even when the playlist
                // is not active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist is this screen's, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaylistActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache
     * reconciliation, unbinds both services and unregisters the receivers; view caches are cleared
     * so they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio225379_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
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

        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a refresh in progress is not shown again on
        // return.
        hideRefreshOption();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes transport buttons. Play hands this playlist to the service and starts it at the
     * current index; pause and stop send the service's own actions. Previous and next control the
     * service only when it plays this playlist, otherwise they move the local cursor and redraw
     * the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent start = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    start.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    start.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    startService(start);
                    String analyticsEvent = buildAnalyticsEvent();
                    String title = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pause);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio225379.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio225379.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each press.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reads the mode stored as an enum name under PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf
     * throws for a stored name that matches no constant; the fallback chain below applies only
     * when no preferences object is returned. The file name is not tied to this class, so any code
     * using the same file shares the mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the index
     * saved by savePosition. A pending refresh starts the first track when the service is stopped,
     * or paused on a different playlist; a service playing something else is left alone.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio225379));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistActive = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistActive)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row; RecyclerView.NO_POSITION (-1), as with an empty list, is
     * saved as 0. commit writes synchronously, so the values are on disk before pause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The central test for whether service state applies to this screen: the service must exist
     * and hold a playlist that isSamePlaylist reports as this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) writing system settings is a special permission checked with
     * Settings.System.canWrite; earlier releases grant it at install, so the check is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false, which hides and blocks the ringtone option.
     */
    private boolean hasCellular() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the mode to the local playlist (reshuffling when turning shuffle on), then to the
     * service playlist, persists it and toasts. The service playlist is reshuffled only when its
     * order differs from the local one, so a playlist shared by both is shuffled once, not twice.
     * Turning shuffle off only changes the mode; no reordering call is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleIt = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleIt) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the full control colour; SEQUENTIAL and any
     * other value reset the shuffle icon with the dimmer indicator colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(defaultControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * choice is then shown, persisted under REPEAT_MODE and toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the control colour,
     * and ALL_TRACKS the plain repeat icon in the control colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(defaultControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(defaultControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share one click listener that switches on the button id, while the cancel
     * listener covers dismissal with back or a tap outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(Audio225379.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * The playlist is handed over through the manager's static setter before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.action.SAVE", null,
                this, Audio225379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225379_playlist.json");
        Audio225379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist carrying this screen's id, modes and owner, plus the
     * resource ids of the four parallel arrays, and asks it to save after expanding. The result
     * arrives as a PLAYLIST_EXPANDED broadcast; until then the refresh option is shown.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225379_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio225379/playlist_705188_540217_225379";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio225379_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225379_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225379_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio225379_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225379_track_types);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225379_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshOption();
    }

    /**
     * Remembers the request, then checks the external storage write permission. The internal sound
     * code doubles as the permission request code, so onRequestPermissionsResult can map 1, 2 or 3
     * back to a sound type. With permission already granted the code maps to RingtoneManager
     * constants, e.g. code 3 becomes TYPE_ALARM (value 4), not 3.
     */
    private void requestSoundPermission(int soundType, int index) {
        pendingRequestX = soundType;
        pendingRequestY = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation first, then request the permission if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending values stay set on OK, because
                                        // onRequestPermissionsResult still needs pendingRequestY
                                        // for the track index.
                                        ActivityCompat.requestPermissions(Audio225379.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestX);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestX = -1;
                                        pendingRequestY = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestX = -1;
                                pendingRequestY = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }

        } else {
            // Permission has already been granted
            switch (soundType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestX = -1;
            pendingRequestY = -1;
        }
    }

    /**
     * Explains why the write-settings permission is needed; OK opens the system's
     * manage-write-settings screen for this package, and onActivityResult continues with request
     * code MANAGE_WRITE_SETTINGS_REQUEST_CODE. The pending values are cleared only when the user
     * declines.
     */
    private void requestSettingsPermission(int soundType, int index) {
        pendingRequestX = soundType;
        pendingRequestY = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestX = -1;
                                pendingRequestY = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestX = -1;
                        pendingRequestY = -1;
                    }
                });
    }

    /**
     * Takes a RingtoneManager type, not the internal 1 to 3 code. Requires mounted external
     * storage, a playlist and a valid index; live streams are refused, and so are ringtones on
     * devices without telephony. The work is done by SetRingtoneService, which reports back by
     * broadcast.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Request codes 1 to 3 are the internal sound codes used when asking for permission; an empty
     * grantResults array means the request was cancelled. The pending request is cleared after
     * every result, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingRequestY, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingRequestY, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingRequestY, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestX = -1;
        pendingRequestY = -1;
    }

    /**
     * On return from the settings screen, canWriteSettings is checked rather than resultCode; if
     * the user granted the permission, the remembered request continues into the storage
     * permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestX != -1 && pendingRequestY != -1) {
                    requestSoundPermission(pendingRequestX, pendingRequestY);
                }
            } else {
                pendingRequestX = -1;
                pendingRequestY = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for a non-null value different from lastBadHtml; for example, with lastBadHtml
     * null any non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The time views are looked up lazily and cached; a missing view makes these setters do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Moves the local cursor, then asks the service to play the row at index without autoplay.
     * Nothing more happens without a track from the adapter or a service reference. The title view
     * cache is cleared so the next updateSeekBar reloads the title from the service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ?
                adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent start = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                start.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", index);
                startService(start);

                trackTitleView = null;

                // When not yet bound, binding with the same start intent makes onServiceConnected
                // refresh the seek bar; when bound, the refresh happens now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At the call sites the field playlist already refers to newPlaylist. A service playlist
        // that is a different object but the same playlist has its current track carried over; one
        // that is not the same playlist returns early and keeps the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the item is looked up in the new playlist by equality and then by
                    // URI; for example, a stale index 3 with the current item found at 5 moves the
                    // cursor to 5, and -1 leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so saved state and rows
                // match what is actually playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Set when the audio service connects and cleared in onDestroy; most methods check it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * On connection: refresh the seek bar, start blinking when paused, and reconcile playlists. A
     * service without tracks receives this playlist without autoplay; a service holding the same
     * playlist becomes the owner, and this screen and its adapter switch to the service's instance
     * so both share one cursor and state; a different non-empty playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending refresh starts the first track now that the service is available, then
                // clears the flag.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillis; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.action.LOAD", null,
                this, Audio225379_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225379_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the flag defers the
     * expansion to onCreateOptionsMenu.
     */
    private void showRefreshOption() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshOption() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // MenuItem has the groupId set to the type of operation and the
        //  item id set to the index
        boolean handled = false;
        // An item id of -1 carries no track index, so the item goes straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set a sound: with write-settings access the flow goes straight to
                // the storage permission step, otherwise through the settings screen first. A
                // known group counts as handled even when its feature switch is off, so the base
                // class never sees it.
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // Builds share text for the selected row, falling back to the default
                        // label when the text is empty, and sends it as plain text through
                        // ACTION_SEND.
                        Intent sendIntent = null;
                        AudioItem item1 = null;
                        if (playlist != null) {
                            item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String shareMessage = buildNowPlayingText(item1);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            IconLabels.getLabel(this, defaultStatusTextRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // Get track info
                    {
                        // Stores the row as the track whose info is wanted and shows progress
                        // dialog 3; onPrepareDialog for that id starts the actual fetch.
                        AudioItem item1 = null;
                        if (playlist != null) {
                            item1 = playlist.getItem(index);
                            if (item1 != null) {
                                boolean isLive = item1.type.isLiveStream();
                                trackInfoItem = item1;
                                showDialog(3);
                            }
                        }
                        handled = true;
                    }
                    break;
                case 11:
                    // Download and play
                    {
                        // Only downloadable tracks that are not live streams are fetched. The
                        // bound service is used directly when available, otherwise an intent
                        // starts it; the third download argument mirrors the intent path's
                        // AUTOPLAY extra, true here and false for download only.
                        AudioItem item1 = null;
                        if (playlist != null) {
                            item1 = playlist.getItem(index);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                String analyticsEvent = buildAnalyticsEvent();
                                String title = getActivityTitleForAnalytics();
                            }
                        }
                        handled = true;
                    }
                    break;
                case 12:
                    // Download only
                    {
                        AudioItem item1 = null;
                        if (playlist != null) {
                            item1 = playlist.getItem(index);
                            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        handled = true;
                    }
                    break;
                case 13:
                    // Cancelling works only through the bound cache service; there is no intent
                    // path.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = null;
                        item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    {
                        // Groups 14 and 15 both start playback at the selected row.
                        playTrackAt(index);
                        String analyticsEvent = buildAnalyticsEvent();
                        String title = getActivityTitleForAnalytics();
                        handled = true;
                    }
                    break;
                case 15:
                    {
                        playTrackAt(index);
                        String analyticsEvent = buildAnalyticsEvent();
                        String title = getActivityTitleForAnalytics();
                        handled = true;
                    }
                    break;
                case 16:
                    // Pause the selected track if it is playing
                    if (audioService != null && playlist != null) {
                        boolean playingSelectedTrack = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(index)) {
                                playingSelectedTrack = true;
                            }
                        }
                        if (playingSelectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pause);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop playback
                    if (audioService != null && playlist != null) {
                        boolean playingSelectedTrack = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(index)) {
                                playingSelectedTrack = true;
                            }
                        }
                        if (playingSelectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stop);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    // Reset the saved position of the selected track
                {
                    // For the current track of the active playlist, playback also seeks to 0; for
                    // any other row only the cache's stored progress is reset, which needs the
                    // bound cache service. Rows are redrawn either way.
                    if (audioService != null && playlist != null) {
                        boolean playingSelectedTrack = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(index)) {
                                playingSelectedTrack = true;
                            }
                        }
                        if (playingSelectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                handled = true;
                break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem item1 = null;
                        item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String analyticsEvent = buildAnalyticsEvent();
            String title = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Group ids match the cases in onContextItemSelected and the item id carries the row
        // position. An invalid position leaves the menu empty; the info entry needs a non-null
        // track, and the ringtone entry also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasCellular()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the listening_to text. A title with extras reads "Song (Artist, Year)" when the album
     * is missing, and a shareable URI u turns it into "Song (Artist, Year) u". With no title the
     * URI alone is used, or an empty string when it is also missing.
     */
    private String buildNowPlayingText(AudioItem item1) {
        String text = "";
        if (item1 != null) {
            if (item1.title == null || item1.title.length() == 0) {
                if (item1.uri != null && item1.uri.length() > 0) {
                    text = item1.uri;
                }
            } else {
                text = item1.title;
                String artist = item1.artist;
                String album = item1.album;
                String year = item1.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item1.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item1.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it, and OK or cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the fetch and removes the dialog so the
     * next showDialog(3) creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int buttonId) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;
            case 3:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills dialog 2 from the stored fields; the title falls back to the no-title string,
            // and every other section with an empty value has its heading, separator and text
            // hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until after layout, because a ScrollView
                        // clamps scroll offsets to its laid-out content and would stay at 0
                        // otherwise.
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch. Live streams fetch metadata only for a URI that
            // isNewBadHtml accepts and otherwise show empty metadata at once; assets are read
            // through an asset file descriptor; other tracks go through RemoteTrackInfoTask.
            AudioItem track = trackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        trackInfoItem = track;
                        AudioItemExpandListener listener = new AudioItemExpandListener(this, track);
                        MetadataFetchTask fetcher = new MetadataFetchTask(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{track.uri});
                    } else {
                        showTrackInfoAsync(track, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = track;
                    AudioItemSaveListener listener = new AudioItemSaveListener(this, track);
                    if (track.isAsset()) {
                        // Asset
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            // A non-empty playlist folder is prefixed to the asset name, so folder
                            // "clips" and uri "a.mp3" open "clips/a.mp3".
                            String filename = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new AudioItemLoadRunnable(this, track));
                            }
                        }
                    } else {
                        // Remote
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Without a track, an error runnable is posted to the main thread.
                if (uiHandler != null) {
                    uiHandler.post(new AudioTrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu sub = mode.getSubMenu();
            if (sub != null) {
                mode = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu sub = mode.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                mode = sub.findItem(itemId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share prefers the service's now-playing text, skipping the no_track placeholder,
            // plus the current item's shareable URI; without a service track it uses the
            // playlist's current item, and an empty result falls back to the default label.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, text);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += item1.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            IconLabels.getLabel(this, defaultStatusTextRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            // The scroll position is saved before expansion so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                String analyticsEvent = buildAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them
            // through the return expression below.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio225379.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this screen's playlist.
     * STATE_CHANGED updates buttons, blinker, progress and title and redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            // Don't update anything if we are not the active item
            String action = receiverIntent.getAction();
            boolean isPlaylistActive = isPlaylistActive();
            if (isPlaylistActive) {
                if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must hold the name of an AudioService.PlaybackState
                    // constant, since valueOf parses it.
                    String stateString = receiverIntent.getStringExtra(
                            "com.mivorio.dev540217.app705188.extra.STATE");
                    receiverIntent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            // Preparing resets progress to 0:00 and already shows pause, so the
                            // buttons change before audio starts.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            {
                                // Playing calls updateSeekBar, which sets the new duration and
                                // restarts the once-a-second progress loop.
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                if (titleBlinker != null && currentTimeView != null) {
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Stopped:
                            {
                                if (seekBar == null) {
                                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                                updatePlayPauseButtons(false);
                                if (titleBlinker != null && currentTimeView != null) {
                                    titleBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                // On stop the title is blanked unless it already shows the
                                // no_track text.
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    // Clear the current status text
                                    setTrackTitle("");
                                }
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = receiverIntent.getIntExtra(
                                "com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = receiverIntent.getStringExtra(
                            "com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty one is blanked when
                    // the service is stopped and the title is not no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                // Clear the status text when stopped
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here
                } else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                    String errorMessage = receiverIntent.getStringExtra(
                            "com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the sound is set
            } else if ("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the stored modes, sync it with the service and redraw; NOT_LOADED starts an expansion from
     * resources; an ERROR with status ERROR_EXPANDING hides the refresh option.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's
                // playlist with the old one; a service without a playlist also counts.
                boolean isActiveServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio225379_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the current modes back to the JSON file.
                    savePlaylist();
                    if (isActiveServicePlaylist) {
                        // audioService is non-null here because isActiveServicePlaylist requires
                        // it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist but without saving, since the expansion
                // request already asked the manager to save; the refresh option is hidden
                // afterwards.
                boolean isActiveServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thePlaylist = Audio225379_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isActiveServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshOption();
            } else if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev540217.app705188.Audio225379.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with valueOf, so it must name a PlaylistStatus
                // constant.
                String status = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Reconciles cache entries with the playlist and playback state on a background thread,
     * returning a Boolean that says whether any entry changed; onPostExecute then redraws the
     * rows. It reads the activity's fields through the activity reference set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio225379 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean playlistChanged;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentTrack matters only together with isActiveServicePlaylist, because
                    // both checks below pair them, so its value for an inactive playlist has no
                    // effect.
                    boolean isActiveServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isActiveServicePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    playlistChanged = false;
                    // The loop checks isCancelled on each pass, so onStop ends the scan early.
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String item = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            if (activity.audioCacheService.isInCache(item)) {
                                CacheItem trackCacheItem = activity.audioCacheService.getCacheItem(item);
                                // Drop finished entries whose file is no longer available
                                if (trackCacheItem.saved && !(cacheEnabled && activity.isCachedFileAvailable(item))) {
                                    activity.audioCacheService.setItemSaved(item, false);
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState t = trackCacheItem.state;
                                // With auto-download on, queued entries start downloading if
                                // downloadable and not live; otherwise PLAYING or STREAMING
                                // entries that are no longer the service's current track are set
                                // to STOPPED.
                                if (autoDownload && t == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((t == CacheItem.CacheState.PLAYING ||
                                        t == CacheItem.CacheState.STREAMING) &&
                                        (!isActiveServicePlaylist || !isCurrentTrack)) {
                                    // The track is no longer the one being played
                                    activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each such write counts as a
                            // change, so an active track triggers a redraw on every pass.
                            if (isActiveServicePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(item, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved-file check runs.
                    int trackCount = activity.playlist.size();
                    playlistChanged = false;
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled();
                         trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String item = track.uri;
                            if (activity.audioCacheService.isInCache(item)
                                    && activity.audioCacheService.getCacheItem(item).saved
                                    && !(cacheEnabled && activity.isCachedFileAvailable(item))) {
                                activity.audioCacheService.setItemSaved(item, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else {
                playlistChanged = false;
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task skips the redraw; otherwise rows are redrawn only when the background
         * pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean playlistChanged = (Boolean)obj;
            if (!isCancelled()) {
                if (playlistChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread removes progress dialog 3, fills the
     * info fields and shows dialog 2. Artist, album and year are blanked so those sections stay
     * hidden.
     */
    void showTrackInfoAsync(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Metadata is compared by identity with TrackMetadata.empty(). A stream title
                    // is placed under the track title after a blank line, and the status block
                    // lists online or offline (online for any non-zero streamStatus), current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (metadata.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean sFirstLaunch = true;

    private static ParentReachability sMenuHelper = new ParentReachability();

    /**
     * Supplies the audio_main layout, which must contain the recycler view that onCreate uses
     * without a null check, plus the control ids looked up elsewhere.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
