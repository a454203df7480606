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
 * Acts as the click listener for every control button and as PlaylistAdapter's row-click and
 * row-menu listener, so row taps and context-menu building both arrive in this class.
 */
public class Audio225377 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.TrackMenuListener {

    /**
     * Created in onCreate; bindList scrolls it to the saved row and savePosition reads the first
     * fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Turns AudioService broadcasts (state, position, now-playing text, error) into updates of the
     * title, seek bar, time labels and play/pause buttons. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this screen's would otherwise move this
            // screen's seek bar and buttons, so they are all dropped here.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a PlaybackState constant; a
                // missing extra or any other string throws instead of being ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                switch (state) {
                    case Stopped:
                        // onStop nulls seekBar, so a stop that arrives after a restart looks the
                        // view up again before resetting it to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blink is not enough on its own: the timer may have left the
                        // label invisible mid-blink, so visibility is forced back.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no-track
                        // placeholder, which is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing resets progress and time to zero and shows the pause button
                    // straight away, before any position broadcast has arrived.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls reloads duration, position and the title from the service
                        // and restarts the progress poller while playing.
                        updateControls();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, blinkTimer toggles the current-time label's visibility on each
                    // tick. The other states stop it and make the label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so rows can show the new state of the
                // playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text is replaced by the no-track placeholder
                // rather than leaving a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // After a stop the title has already been cleared; a late text update is also
                    // blanked here, so the stopped state does not show a track name again.
                    if (audioService != null &&
                        AudioService.PlaybackState.Stopped.equals(audioService.getPlaybackState()) &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a broadcast without the message extra
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart and unregistered in onStop together with the other receivers, for the
     * two ringtone-service result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the requests sent by loadPlaylist and expandPlaylist. LOADED and
     * EXPANDED adopt the manager's current playlist and reconcile it with the one the service is
     * running. NOT_LOADED falls back to expanding, and an expanding error ends the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // runs the old one, in which case the new playlist is pushed to it further down.
                boolean playbackStateMatches = audioService != null &&
                                                (audioService.getPlaylist() == null ||
                                                 audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences, not from the loaded file, so the user's last
                // shuffle and repeat choice overrides whatever was stored with the playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio225377_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && newPlaylist != null) {
                        Playlist runningPlaylist = audioService.getPlaylist();
                        boolean isRunningPlaylist = true;

                        if (runningPlaylist != null) {
                            Playlist.prepare();

                            // If the service already holds this very object nothing needs merging.
                            // A different playlist leaves the service alone (isRunningPlaylist
                            // false). The same playlist in a new object gets its current index
                            // carried over.
                            if (!runningPlaylist.isSameObject(playlist)) {
                                if (!runningPlaylist.isSamePlaylist(newPlaylist)) {
                                    isRunningPlaylist = false;
                                } else {
                                    // The running playlist's index is kept while it still points
                                    // at the service's current item; otherwise that item is looked
                                    // up in the new list, first with indexOf and then by uri.
                                    // Example: the running index is 3 but the playing item now
                                    // sits at 5 in the new list, so indexOf returns 5 and 5
                                    // becomes the current index.
                                    int currentIndex = runningPlaylist.getCurrentIndex();

                                    if (currentIndex == -1 || !AudioItem.isSameTrack(runningPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem item = audioService.getCurrentItem();

                                        if (item != null) {
                                            currentIndex = newPlaylist.indexOf(item);
                                            if (currentIndex == -1) {
                                                currentIndex = newPlaylist.indexOfUri(item.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    // When both lookups return -1, isValidIndex rejects it and the
                                    // new playlist keeps its own current index.
                                    if (newPlaylist.isValidIndex(currentIndex)) {
                                        newPlaylist.setCurrentIndex(currentIndex);
                                    }
                                }
                            }
                            if (isRunningPlaylist) {
                                // Copying the service's state into the playlist lets the rows show
                                // the running track's state at once.
                                newPlaylist.playerState = audioService.getPlaybackState();
                            }
                        }
                        // This also runs when the service had no playlist (runningPlaylist null),
                        // because isRunningPlaylist starts true, so an idle service receives the
                        // new list.
                        if (isRunningPlaylist) {
                            audioService.setPlaylist(newPlaylist);
                            // Every setPlaylist call in this class is followed by setting
                            // startIndex to 0; keep the pair together.
                            audioService.startIndex = 0;
                        }
                    }
                    // bindList swaps the adapter's data, restores the saved scroll position and
                    // may start a pending playback, so it must run after playlist has been
                    // replaced.
                    bindList();
                    setSavedModes();
                    // Only the LOADED path saves again; the expand request asks the manager to
                    // save after expanding (SAVE_AFTER_EXPANDING).
                    savePlaylist();
                    if (playbackStateMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Neither bindList nor updateControls starts the blink, so a service already
                    // paused on this playlist needs it restarted here.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as the LOADED branch, without the extra save, because the
                // expand request already asks the manager to save.
                boolean playbackStateMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio225377_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && newPlaylist != null) {
                        Playlist runningPlaylist = audioService.getPlaylist();
                        boolean isRunningPlaylist = true;

                        if (runningPlaylist != null) {
                            Playlist.prepare();

                            if (!runningPlaylist.isSameObject(playlist)) {
                                if (!runningPlaylist.isSamePlaylist(newPlaylist)) {
                                    isRunningPlaylist = false;
                                } else {
                                    int currentIndex = runningPlaylist.getCurrentIndex();

                                    if (currentIndex == -1 || !AudioItem.isSameTrack(runningPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem item = audioService.getCurrentItem();

                                        if (item != null) {
                                            currentIndex = newPlaylist.indexOf(item);
                                            if (currentIndex == -1) {
                                                currentIndex = newPlaylist.indexOfUri(item.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(currentIndex)) {
                                        newPlaylist.setCurrentIndex(currentIndex);
                                    }
                                }
                            }
                            if (isRunningPlaylist) {
                                newPlaylist.playerState = audioService.getPlaybackState();
                            }
                        }
                        if (isRunningPlaylist) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.startIndex = 0;
                        }
                    }
                    bindList();
                    setSavedModes();
                    if (playbackStateMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator that expandPlaylist started is stopped even when the
                // manager supplied no playlist.
                stopRefresh();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; valueOf throws for a name that is not a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only an expanding error affects this screen: it ends the refresh indicator.
                    // Other statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no-track placeholder to decide whether a stop should clear the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Set in the cache connection callback and cleared in onStop or on disconnect; onStart binds
     * the cache service again whenever it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track arrays need the manager to expand them. It selects the load path in
     * onCreate and onRestart and enables saving in onStop, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists and
     * saved with the instance.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * When true, the first of bindList or onServiceConnected that finds both a playlist and a
     * service starts track 0 and clears the flag.
     */
    private boolean pendingPlayback;
    /**
     * Records a refresh request made before the options menu existed, so onCreateOptionsMenu can
     * start the indicator once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    /**
     * Passed to IconLabels.getLabel to build the share text when no track text is available.
     */
    int iconIndex = -1;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Track whose info is being fetched. A non-null value in saved state makes the recreated
     * progress dialog start the fetch again in onPrepareDialog.
     */
    AudioItem trackInfoItem;

    private int toolbarColor;
    private CacheStatusTask cacheStatusTask;
    private CacheClient cacheClient;
    /**
     * pendingType and pendingIndex hold a ringtone request across the permission and
     * system-settings round trips; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Milliseconds between seek-bar refreshes posted by progressUpdater and updateControls.
     */
    private static final int UPDATE_FREQUENCY = 1000;
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean enabled = true;
    private Toast toast = null;
    /**
     * Static, so every instance of this activity shares one reachability helper.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();
    /**
     * activeColor and inactiveColor start equal and are replaced by applyColors once the toolbar
     * or theme colors are known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindingRequested stops a second bindService while a connection is still pending; onStop
     * resets it together with serviceBound.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers: ringtone, notification
     * and alarm entries are off and share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The trackInfo fields hold what the info dialog shows; onSaveInstanceState and onCreate carry
     * them over recreation so the dialog can be refilled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of a stream whose metadata fetch failed with one of the two error ids checked in
     * onMetadataError. It is written from that callback, hence volatile, and later info requests
     * for the same uri skip the fetch.
     */
    volatile String lastBadHtml;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * With blinkOn starting false, the first tick hides the current-time label and the second
     * shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Each tick of blinkTimer flips the current-time label between visible and invisible. It is
     * started while paused and stopped by every other state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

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
     * Created on the thread that builds the activity, so task callbacks post dialog work through
     * it to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Refreshes the seek bar and time label from the service and re-posts itself every
     * UPDATE_FREQUENCY ms only while the service reports playing, so a pause or stop ends the loop
     * after one more run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225377_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and a fixed key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * An rgb of -1 means no swatch: the controls bar keeps its background, but the text color is
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleColor);
   }

    /**
     * Colors the control bar. With textColor -1 the active color comes from the toolbar theme, and
     * if that theme is missing activeColor keeps its previous value. The inactive color is the
     * theme's secondary text color derived from the active one. Shuffle and repeat start inactive
     * until their update methods recolor them by mode.
     */
    private void applyColors(int textColor) {
        // -1 means: take the text color from the toolbar theme
        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeColor = textColor;
        }
        // Without a toolbar theme, the inactive color stays equal to the active one.
        inactiveColor = activeColor;

        int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225377_activity_title);

        // The controls bar is a ViewStub. NO_ID keeps the inflated layout's own ids, and a null
        // inflate result hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View v2 = controls.inflate();

            if (v2 == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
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

        // Use the default recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Enhance the recycler view's performance
        recyclerView.setHasFixedSize(true);

        // Create and set a layout manager for the recycler view. This default app uses a linear
        // layout manager.
        this.layoutManager = new LinearLayoutManager(this);
        // recyclerView is used without null checks elsewhere (playTrack, the receivers), so the
        // layout must provide R.id.recycler.
        recyclerView.setLayoutManager(layoutManager);

        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState; "LastBad7Html" is
            // spelled the same in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was in progress, which affects the max age
            // passed to loadPlaylist below.
            getTrackInfo = trackInfoItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playback is never started automatically at creation; only a later true value would start
        // track 0.
        pendingPlayback = false;

        // While the manager is already loading or expanding, no new request is sent: its broadcast
        // will deliver the list. A restored instance keeps its saved expandable and refresh flags.
        if (Audio225377_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225377_track_types,
                        R.array.Audio225377_track_files);
                needRefresh = playlistExpandable;
            }

            // If the menu does not exist yet, startRefresh only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the indicator later.
            if (Audio225377_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        else {
            if ((playlistExpandable = Playlist.isExpandable(this, R.array.Audio225377_track_types,
                                                                R.array.Audio225377_track_files))) {
                needRefresh = true;
                // The max age is 24 * 3600 * 1000 = 86,400,000 ms, one day. 0 is passed instead
                // when a track-info dialog is showing or a fetch was pending.
                loadPlaylist(showingTrackInfo || getTrackInfo ? 0 : 24 * 3600 * 1000);
            }
            else {
                // Non-expandable arrays are built synchronously with the saved modes and bound
                // straight away, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio225377/playlist_705188_540217_225377";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                                        R.array.Audio225377_track_files,
                                                        R.array.Audio225377_track_titles,
                                                        R.array.Audio225377_track_descriptions,
                                                        R.array.Audio225377_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                bindList();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies real ones.
        applyColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which is seen only
     * while the receiver is registered.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.action.LOAD", null,
                this, Audio225377_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225377_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, so row listeners
     * stay in place. It then scrolls to the row saved by savePosition and may start a pending
     * playback.
     */
    private void bindList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                                R.layout.audio_list_row_audio225377));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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

            if (pendingPlayback && playlist != null && audioService != null) {
                boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Track 0 starts only if the service is stopped, or paused on another playlist;
                // playback already running is not interrupted.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isRunningPlaylist)) {
                    playTrack(0);
                }
                pendingPlayback = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The visible row and player state are written before the activity can be stopped or
        // killed.
        savePosition();
        retaining = false;
    }

    /**
     * Stores the first fully visible row in the activity's preferences, where bindList reads it,
     * along with the playlist's player state and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list; it is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start so a change made elsewhere takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent i = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);

            // The bind intent carries player type 0, the same value the play button sends.
            i.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound again on each start; cacheConnection then queues a save and
        // starts a cache status scan.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop; the null checks prevent registering the
        // same kind twice.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                MivorioApplication.registerAppReceiver(this, ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date with whatever service state is already known when the
        // screen becomes visible.
        updateControls();
    }

    /**
     * Returning from the stopped state re-reads the manager's status. An expanded list is expanded
     * again, and a saved one is loaded with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio225377_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is saving or expanding, so a running expand is not
        // overwritten by the older list.
        if (playlistExpandable && !Audio225377_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache scan reads activity fields from a background thread, so it is cancelled before
        // the services are unbound.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so they are looked up again after a restart; a null trackTitleView
        // also makes updateControls refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Ends the refresh indicator; the receiver that would do this is no longer registered.
        stopRefresh();
    }

    /**
     * The playlist is not placed in the intent; it is handed over through setCurrentPlaylist just
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.action.SAVE", null,
                this, Audio225377_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225377_playlist.json");
        Audio225377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the info task keeps its callback from posting dialogs to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Stops the blink so the timer no longer touches the label after destruction.
        blinkTimer.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is written only when a fetch is pending; on restore its presence marks
        // that fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read live from its ScrollView because it is not tracked
        // while the user scrolls.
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a refresh requested before
        // the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's own three-argument overload instead of the framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle and repeat submenus are re-checked from preferences each time the menu opens, so
     * they follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                                                                        R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(id);

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem submenuItem = submenu.findItem(id);

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text for one item: the title followed by the non-empty artist, album and
     * year in parentheses, then the uri if it is shareable. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". Without a title only the uri is used, with no
     * shareable check. The result is wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String titleText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                titleText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText += ", " + album;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleText += album;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleText += year;
                    }

                    titleText += ")";
                }
                if (item.hasShareableUri()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    titleText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share prefers the service's now-playing text and current uri, then this playlist's
            // current item, and finally the icon label when nothing else gave text.
            case R.id.share:
                String titleText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.hasShareableUri()) {
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleText = getListeningText(playlist.getCurrentItem());
                }
                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to, IconLabels.getLabel(this, iconIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved before expanding so bindList can restore it when the
            // new list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                logEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives these
            // selections.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are taken only when a playlist exists; without one, the item falls
            // through to the superclass.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then stores it under
     * PLAYLIST_MODE. The running list is reshuffled only when its order differs from the local
     * one. Example: if the service holds the same object, playlist.shuffle() has already reordered
     * it, hasSameOrder is true, and it is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist runningPlaylist = null;

        if (audioService != null) {
            runningPlaylist = audioService.getPlaylist();
        }
        if (runningPlaylist != null) {
            runningPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !runningPlaylist.hasSameOrder(playlist) : true)) {
                runningPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the local playlist, the indicator and the REPEAT_MODE preference are all
     * updated, so later reads through getSavedRepeatMode agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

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
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            // SHUFFLE only recolors the button with the active color; SEQUENTIAL and any other
            // mode reset the icon and use the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon in the
            // active color; OFF and other modes show it in the inactive color.
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The group id carries the operation and the item id carries the row index;
     * onContextItemSelected decodes both. An invalid row adds no entries at all.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_OPERATION_CODE, itemPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone; notification and alarm sounds do not.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(SET_RINGTONE_OPERATION_CODE, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_OPERATION_CODE, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_OPERATION_CODE, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_OPERATION_CODE, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * treated as phoneless.
     */
    private boolean hasPhone() {
        boolean hasPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Seeds the manager with a fresh playlist carrying this screen's id, saved modes and owner
     * class, then passes the resource array ids to expand. The manager saves after expanding, and
     * the refresh indicator runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225377.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225377_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio225377/playlist_705188_540217_225377";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio225377_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio225377_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio225377_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio225377_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio225377_track_types);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225377_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Sets the current index before checking the adapter, so a position with no item still moves
     * the index. It then hands the playlist to the service with autoplay off and sends the play
     * action with the track index. If the service is not bound yet, it binds with the same intent;
     * otherwise it refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view makes updateControls reload the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
   }

    /**
     * Connection to AudioService. When the service's playlist is this one, the service's object is
     * adopted, so index and state changes made by the service show in the list. An empty service
     * receives this playlist. A different running playlist is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // A service that is already paused when the connection comes up needs the blink
            // started here, because no state broadcast will arrive for it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist runningPlaylist = audioService.getPlaylist();

                if (runningPlaylist == null || runningPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(runningPlaylist)) {
                    playlist = runningPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(runningPlaylist);
                    }
                }
                if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }
            // Indicators are set from preferences only after the playlist has been settled.
            setSavedModes();
        }

        // Only the flag is cleared; audioService still holds the old reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connect queues a save of the cache file and starts a
     * new CacheStatusTask over the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.queueSave("Audio225377_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio225377.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is absent; a stored name that is not a
     * RepeatMode constant throws. The playlist, service and OFF fallbacks are used only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when absent; the fallback chain matches
     * getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);

        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setSavedModes() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Pause shows only when the caller says playing and this screen's playlist is the running one;
     * otherwise play shows. Example: while the service plays another playlist, this screen shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean updateState = false;

        if (isPlaying) {
            updateState = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (updateState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (updateState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds the same playlist in any playback state, including stopped or
     * paused.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, for example from a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            logEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Below Android M there is no runtime write-settings grant, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Kept apart from the operation codes 1 to 3, which are used as permission request codes.
     */
    private static final int CHECK_WRITE_SETTINGS_CODE = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the grant is checked again and the stored request is
        // retried, or cleared when still not allowed.
        if (requestCode == CHECK_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestRingtone(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package, whose result returns with CHECK_WRITE_SETTINGS_CODE; any other button or a
     * cancel clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                        startActivityForResult(intent, CHECK_WRITE_SETTINGS_CODE);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateTrackMenu; -1 means the item was not built
        // with a row.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case SHARE_OPERATION_CODE:
                if (shareEnabled) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null) {
                            String text = getListeningText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, IconLabels.getLabel(this, iconIndex));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            case SET_RINGTONE_OPERATION_CODE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(SET_RINGTONE_OPERATION_CODE, index);
                    }
                    else {
                        requestWriteSettings(SET_RINGTONE_OPERATION_CODE, index);
                    }
                }
                break;

            case SET_NOTIFICATION_OPERATION_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(SET_NOTIFICATION_OPERATION_CODE, index);
                    }
                    else {
                        requestWriteSettings(SET_NOTIFICATION_OPERATION_CODE, index);
                    }
                }
                break;
            case SET_ALARM_OPERATION_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(SET_ALARM_OPERATION_CODE, index);
                    }
                    else {
                        requestWriteSettings(SET_ALARM_OPERATION_CODE, index);
                    }
                }
                break;

            // Pause is sent only when the row is the current track of the playlist the service is
            // running.
            case 16:
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop uses the same current-track condition as pause.
            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a track's progress. On the running track the service seeks to 0 and the cache
            // progress is cleared; on other rows only the cache progress is cleared, and only
            // while the cache service is bound. The list is redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean queued = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        queued = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        queued = true;
                    }
                    if (queued) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or with a DELETE intent to the
            // cache service when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);

                    if (item1 == null) {
                        break;
                    }

                    if (cacheService != null) {
                        cacheService.deleteItem(item1.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item1.uri);
                        startService(intent);
                    }
                }
                break;

            // Download without autoplay; live streams and items that cannot be downloaded are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Same as the plain download but with autoplay set, through either the bound service
            // or the intent's AUTOPLAY extra.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        logEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 14:
                playTrack(index);
                logEvent();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);
                logEvent();
                getActivityTitleForAnalytics();
                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case TRACK_INFO_OPERATION_CODE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);

                    if (item1 != null) {
                        item1.type.isLiveStream();

                        trackInfoItem = item1;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // All handled groups report true, including those whose conditions did nothing.
        return true;
    }

    /**
     * One listener serves both buttons, telling them apart by the which argument; cancelling by
     * back or an outside touch goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                                DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * These codes serve both as context-menu group ids and as runtime-permission request codes,
     * which onRequestPermissionsResult matches.
     */
    private static final int SET_RINGTONE_OPERATION_CODE = 1;
    private static final int SET_NOTIFICATION_OPERATION_CODE = 2;
    private static final int SET_ALARM_OPERATION_CODE = 3;
    private static final int SHARE_OPERATION_CODE = 4;
    private static final int TRACK_INFO_OPERATION_CODE = 6;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, a rationale dialog or a
     * direct request follows, with the operation code as request code and the index kept in
     * pendingIndex. With it, the sound is set at once and the pending request is cleared.
     */
    private void requestRingtone(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

            if (showRational) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio225377.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio225377.this,
                                                    new String[] { permission },
                                                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case SET_RINGTONE_OPERATION_CODE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_OPERATION_CODE:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_OPERATION_CODE:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Sends the item, the playlist folder and the sound type to SetRingtoneService. This needs
     * mounted external storage, a playlist, a valid row, a track that is not a live stream, and,
     * for TYPE_RINGTONE only, a phone. Each failed condition shows its own toast.
     */
    private void setRingtone(int index, int type) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this,
                                            getString(R.string.unable_to_set_live_stream,
                                            getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                                Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                                    getRingtoneTypeName(type)),
                                            Toast.LENGTH_LONG);

            toast.show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName  = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName  = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Uses pendingIndex stored before the request. The pending request is cleared after every
     * result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_OPERATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_OPERATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_OPERATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Looks the seek bar up again on each call. It is disabled unless this playlist is the running
     * one. Otherwise the max comes from the service's duration, the position and times are filled
     * in, the progress poller is posted while playing, and a listener is installed that seeks only
     * on user drags.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration means the value is unknown, so the label
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_FREQUENCY);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the poller and
                        // receivers arrive with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    logEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // While this playlist runs, the service moves tracks. Otherwise only the local
                // index changes and the list is redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, based on the stored mode and not the
                // playlist's field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Returns "audio_event" built from the type string.
     */
    private static String logEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background scan that reconciles cache entries with the playlist and playback state. It reads
     * activity fields from a worker thread and returns whether any row needs redrawing. It checks
     * isCancelled on each item so onStop can end it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio225377 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateAdapter = false;

            // The scan needs a playlist and a bound cache service; otherwise it returns false and
            // nothing is redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoRemove = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isRunningPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist runs, rows are compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem playlistItem = isRunningPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemIndex = 0;
                    int numItems = activity.playlist.size();

                    while (itemIndex < numItems && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri;
                            boolean isRunningItem;

                            uri = item.uri;
                            isRunningItem = item.isSameTrack(playlistItem);

                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem;
                                boolean keepAudio;

                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // a saved item stays saved only while its cached file still exists
                                if (cacheItem.saved) {
                                    keepAudio = autoRemove && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                                        new File(activity.cacheService.getItemPath(uri)).exists();
                                    if (!keepAudio) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued entries start downloading unless
                                // the item cannot be downloaded or is a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isRunningPlaylist || !isRunningItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                            // The running track's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isRunningPlaylist && isRunningItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                        itemIndex++;
                    }
                }
                else {
                    int itemIndex = 0;
                    int numItems = activity.playlist.size();

                    while (itemIndex < numItems && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String uri;
                            boolean keepAudio;

                            uri = item.uri;

                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem;

                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    keepAudio = autoRemove && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(uri)).exists();
                                    if (!keepAudio) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        updateAdapter = true;
                                    }
                                }
                            }
                        }
                        itemIndex++;
                    }
                }
            }
            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean rebindList = (Boolean) result;

            // Runs on the main thread; the list is redrawn only if the scan changed something and
            // was not cancelled.
            if (!isCancelled() && rebindList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // -------------
    // Refresh stuff
    // -------------

    private void startRefresh() {
        // Without the menu item, the request is remembered in startProgressWhenReady and replayed
        // by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Called from fetch callbacks, so the dialog work is posted to the handler. Stream metadata
     * adds the song title under the item title, separated by two line separators, and fills the
     * status, listener and bitrate lines. Example: "Radio" with song "Tune" becomes "Radio", a
     * blank line, then "Tune". Artist, album and year are cleared for streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metaData) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Without metadata (null or the empty instance), only the item title is shown
                    // and the stream section is cleared.
                    if (metaData == null || metaData == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String CR = System.getProperty("line.separator");

                        if (metaData.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + CR + CR + metaData.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = (metaData.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                CR + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) +
                                CR + getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                                CR + getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                                CR + getString(R.string.metadata_bitrate, metaData.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Running fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * True for a non-null uri other than the last one whose metadata fetch failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Dialogs are created once per id and reused until removeDialog. The info view is kept in
     * trackInfoView for onPrepareDialog and for saving its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets its item, so its
                // callback does not open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog, including after recreation, so the dialogs are refilled from fields
     * here. Each info section hides its heading, line and text when its value is empty.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView;
                    View heading;
                    View line;
                    TextView valueTextView;

                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoArtist);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoAlbum);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoYear);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoShoutcast);
                            valueTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setText(trackInfoDescription);
                            valueTextView.setVisibility(View.VISIBLE);
                            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                final ScrollView finalScroller = scroller;
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; restoring it earlier would be clamped by the old height.
                                finalScroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueTextView != null) {
                            valueTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem audioItem;

                // Chooses the fetch: live streams fetch metadata unless their uri failed before;
                // files read their tags from an asset or through RemoteTrackInfoTask. A null item,
                // such as after a restore with no fetch pending, only removes the progress dialog.
                audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String html = audioItem.uri;

                        if (isNewHtml(html)) {
                            trackInfoItem = audioItem;
                            MetadataFetchTask.LoadCallback listener =
                                    new MetadataFetchTask.LoadCallback() {
                                @Override
                                public void onTrackMetadataLoaded(TrackMetadata result) {
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onMetadataError(String url, int errorId) {
                                    // For these two error ids the uri is remembered, so the next
                                    // request shows the info without fetching.
                                    if (errorId == -1 || errorId == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);

                            infoTask = task;
                            task.execute(html);
                        }
                        else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItem;
                        TrackInfoCallback listener =
                                new TrackInfoCallback() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo result) {
                                // The file's tags go under the playlist's title; a file without
                                // tags shows the title and description only.
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = result != null ? result.artist : "";
                                trackInfoAlbum = result != null ? result.album : "";
                                trackInfoYear = result != null ? result.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            infoTask = task;

                            try {
                                String path = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // The asset path joins the playlist folder and the uri; with a
                                // null or empty folder the uri is used alone. Example: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                task.execute(getAssets().openFd(folder == null || "".equals(folder) ? path : folder + "/" + path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any item that is not an asset has its uri passed to
                            // RemoteTrackInfoTask.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);

                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // Posting defers removing the dialog until onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }
}
