/*
 * Runs an audio playlist screen with play, pause, previous and next buttons, shuffle and repeat
 * toggles, a seek bar and a per-track context menu. In onStart it binds to the player service
 * (AudioService) and the cache service (AudioCacheService) and registers broadcast receivers;
 * onStop undoes all of that, and the receivers turn player and playlist-manager broadcasts into UI
 * updates. The playlist is either built directly from resource arrays or, when expandable, loaded
 * or expanded by the Audio225368_PlaylistManager service, which hands its result back through a
 * static current-playlist slot read after a broadcast. Shuffle and repeat modes live in a
 * shared-preferences file and are copied onto every playlist that replaces the current one. Track
 * details are fetched by background tasks, shown in managed dialogs, and kept across recreation
 * through the saved-instance bundle.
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
 * The activity is its own click listener for the control buttons, its own row-click listener and
 * its own context-menu builder for the PlaylistAdapter rows, so every user action comes back into
 * methods of this class.
 */
public class Audio225368 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * One static helper shared by every instance of this activity; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentReachability helper = new MivorioActivity.ParentReachability();

    private static boolean defaultFlag = true;
    /**
     * The three receivers are null whenever they are not registered: onStart creates and registers
     * each one only if its field is null, and onStop unregisters it and sets the field back to
     * null, so a second onStart without an onStop does not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * Last text handed to setTrackTitle. It is saved in the bundle and restored in onCreate, and
     * it is compared with the no_track string to decide whether the title should be blanked when
     * playback stops.
     */
    private String statusText;
    /**
     * True when the playlist comes through the playlist manager (load or expand) rather than
     * straight from resources. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshPlaylistView to run with both a
     * playlist and a player starts track 0 and then clears it; onCreate sets it to false.
     */
    private boolean needsPlaybackSync;

    /**
     * True while the track info dialog is on screen; cleared by its OK button or by cancelling. A
     * saved true value in onCreate makes the playlist load with a maximum age of 0 instead of a
     * day.
     */
    boolean showingTrackInfo = false;
    /**
     * These six strings hold what onPrepareDialog shows in the track info dialog. setTrackInfo and
     * the file-tag callback fill them, and an empty or null value hides that row in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Content view of the track info dialog, inflated anew in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Track whose details are being fetched. The Track Info menu entry sets it before showDialog,
     * onPrepareDialog reads it to start the fetch, and it is cleared once a result arrives, the
     * fetch is cancelled, or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task currently running for the track info dialog; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask metadataTask = null;
    /**
     * The refresh menu item, or null before the options menu is built or when refreshing isn't
     * offered. While it is null, showRefreshAction can only set startProgressWhenReady and leave
     * the work to onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-progress request made before the menu item existed, so onCreateOptionsMenu
     * can show it once the menu is built; it is also carried across recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Passed to IconLabels.getLabel to build the fallback share text when a track gives nothing to
     * describe.
     */
    int sharedColorIndex = -1;

    // Used in track info dialog:
    int trackInfoScrollY = 0;
    /**
     * Uri of the last live stream whose metadata fetch failed with one of the error ids handled in
     * onPrepareDialog; isNewHtml compares against it so that stream is not fetched again. It is
     * volatile, so a write made on any thread is seen by later reads.
     */
    volatile String lastBad7Html = null;

    /**
     * The pending ringtone type (1 ringtone, 2 notification, 3 alarm) and track index kept while a
     * permission dialog or the system settings screen is open; -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance = false;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colours for the controls; applyToolbarColors replaces both in onCreate and again
     * whenever a toolbar swatch arrives.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and their
     * handlers. With the values set here, onCreateTrackMenu adds the share entry but not the three
     * sound entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * serviceBound turns true once the player connection reports connected; serviceBinding turns
     * true as soon as a bind is requested, so onStart does not ask to bind again while a bind is
     * still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Connection to the player service. Once connected, it shares a playlist with the player and
     * brings the seek bar, the blinking time and the mode indicators up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the AudioService
            // instance; any other binder fails the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs as soon as the player is known, so the seek bar, time labels and play/pause
            // buttons show the state of any track that was already loaded.
            updateSeekBarState();
            // Connecting to a player that is already paused starts the blinking of the elapsed
            // time, the same as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Adopt the player's playlist if it matches ours, otherwise hand ours to the player
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // A player with no playlist (null or zero items) is given ours without starting
                // playback, starting from index 0.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playerPlaylist);
                    }
                }

                // Starts the first track once, then clears the flag so a reconnect doesn't start
                // it again.
                if (needsPlaybackSync) {
                    playTrackAt(0);
                    needsPlaybackSync = false;
                }
            }

            // Indicators are drawn from the modes stored in preferences, not from whatever the
            // player had.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; onStart checks serviceBinding as well, so a
            // rebind is requested only after onStop resets it.
            serviceBound = false;
        }
    };

    /**
     * cacheBound is set once the cache service connects. The cache service itself is used directly
     * where it is non-null, and commands are sent as intents when it is null. cacheTask is the
     * reconciliation task started on each connection.
     */
    private boolean cacheBound = false;
    private CacheClient cacheHandle;
    private AudioCacheService audioCacheService;
    private CacheRefreshTask cacheTask;
    /**
     * Connection to the cache service; every time it connects, a fresh CacheRefreshTask is started
     * to bring the cache entries in line with the files on disk and with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Passes this activity's cache data file name to the cache service's queueSave.
            audioCacheService.queueSave("Audio225368_cache.dat");
            // The task reads the playlist and both services through hostActivity, so that field
            // must be set before execute. onStop cancels it.
            cacheTask = new CacheRefreshTask();
            cacheTask.hostActivity = Audio225368.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity (the main
     * thread), so runnables posted here run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Blinks the elapsed-time label while playback is paused: each tick applies blinkVisible and
     * then flips it. It is started on Paused and stopped on Preparing, Stopped, Playing and in
     * onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
    /**
     * Visibility the next blink tick applies. It starts false, so the first tick hides the label
     * and the second shows it.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Keeps the seek bar and elapsed-time label moving. After each update it schedules itself
     * again 1000 ms later, but only while the player reports playing, so the loop ends by itself
     * on pause or stop. updateSeekBarState starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 from getPosition marks an unknown position, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Screen rotation read from the default display in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Lower-cases the literal and appends a suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles player broadcasts: state changes, position changes, now-playing text and errors.
     * Each case updates the title, the seek bar, the time labels, the play/pause buttons and the
     * blinking of the elapsed time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the player is currently on this activity's playlist,
            // so playback started from another playlist leaves this screen's controls untouched.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                // valueOf needs an exact constant name: an unknown name throws
                // IllegalArgumentException and a missing extra throws NullPointerException here.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);
                switch (state) {
                    // A new track is loading: its title is shown, the pause button appears,
                    // blinking stops with the label left visible, and position and elapsed time
                    // are reset to 0 and 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlsVisibility(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it may need looking up again
                        // before it can be reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updateControlsVisibility(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it is already the no_track text; for
                        // example, "Song A" becomes an empty title, while the no_track text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBarState resets the maximum, position and labels and restarts
                        // the once-a-second progress loop for the track now playing.
                        updateSeekBarState();
                        updateControlsVisibility(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time; the
                        // seek bar keeps its last position.
                        updateControlsVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                }

                // Every row is redrawn after any state change, so the now-playing marker moves to
                // the right row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // This ensures the 'now playing' icon gets updated
                }
            } else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position from the broadcast is used for both the bar and the label;
                    // 0 if the extra is missing.
                    int seekPos = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text that arrives
                // while the player is stopped is blanked unless the title currently reads
                // no_track; for example, "Song B" arriving while stopped with the title "Song A"
                // gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                // The error text takes the title's place; a broadcast without the extra changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The flag passed in is ANDed with isPlayingPlaylist, so the pause button shows only when
     * playback is of this activity's playlist; otherwise the play button shows. Exactly one of the
     * two is visible, and each is looked up lazily and cached.
     */
    private void updateControlsVisibility(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writing system settings needs a separate grant only from Android M onward; on older versions
     * it is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The device counts as having a phone radio unless the TelephonyManager reports
     * PHONE_TYPE_NONE; a null manager also counts as having one. Without a radio, the ringtone
     * entry is not offered and setAsRingtone refuses the ringtone type.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Receives results from the ringtone-setting service; both outcomes are received and nothing
     * is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager: a loaded or expanded playlist replaces the
     * current one, a failed load starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the player exists
                // and has no playlist or is on one matching the old playlist. It decides whether
                // the player is switched to the new playlist.
                boolean playerMatchesCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the swap and copied onto the loaded playlist,
                // so the user's shuffle and repeat choices win over whatever the saved file held.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // The manager does not put the playlist in the broadcast; it leaves it in the
                // static current-playlist slot, read here.
                Playlist resultPlaylist = Audio225368_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Order matters: the player is synced first, then the list is redrawn, the
                    // indicators are updated and the result is saved back through the manager.
                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Hand the new playlist to the player if it was using the old one
                    if (playerMatchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Once the player may hold the new playlist, the seek bar and buttons are
                    // refreshed against it.
                    updateSeekBarState();

                    // Keep blinking the time while the player is paused on this playlist
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist (for example, none saved or older than the age limit
                // passed to loadPlaylist), so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except for saving: the expand request already asked the
                // manager to save after expanding.
                boolean playerMatchesCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist resultPlaylist = Audio225368_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hand the new playlist to the player if it was using the old one
                    if (playerMatchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden once expansion ends, even if the manager returned
                // no playlist.
                hideRefreshAction();

            } else if ("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that has no
                    // constant; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    // Gives the player the new playlist, carrying over the current track if both playlists match
    private void syncPlayerPlaylist(Playlist resultPlaylist) {
        // Nothing happens without a player or a result. If the player's playlist is neither the
        // very object held here nor equivalent to the result, the method returns early and the
        // player keeps its playlist. Otherwise the result is given the player's current track and
        // state and then handed to the player from index 0.
        if (audioService != null && resultPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                if (!playerPlaylist.isSameObject(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(resultPlaylist)) {
                        return;
                    }
                    // They match, so set the current index on the new playlist as well
                    int trackIndex = playerPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSameTrack(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = resultPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = resultPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track that can't be found (-1) or an index outside the result leaves the
                    // result's current index as it was.
                    if (resultPlaylist.isValidIndex(trackIndex)) {
                        resultPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The result takes the player's playback state, which savePlaylistState later
                // stores under "playerState".
                resultPlaylist.playerState = audioService.getPlaybackState();
            }

            // A player with no playlist also gets the result here, since the early return needs a
            // non-null player playlist.
            audioService.setPlaylist(resultPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * scrolls back to the list position savePlaylistState stored, and finally handles a pending
     * playback sync.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225368)
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reset scroll state to previous index:
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Position of the first fully visible row when the activity last paused; 0 if
                // nothing was stored.
                int listIndex = prefs.getInt("listIndex", 0 /*default value*/);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaybackSync && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the player is stopped, or when
                // it is paused on a different playlist; a player paused on this playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrackAt(0);
                }
                needsPlaybackSync = false;
            }
        }
    }

    // Save playlist state in shared preferences
    private void savePlaylistState() {
        // Stores the first fully visible row, the playlist's player state and its current track in
        // this activity's private preferences. With no fully visible row (an empty list, or one
        // row taller than the screen) 0 is stored. commit writes synchronously, so the values are
        // on disk before onPause returns.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Expands the refresh item's action view if the menu exists; otherwise it only records the
     * request, so onCreateOptionsMenu shows it once the item is found.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and drops any deferred request, so a later
     * menu rebuild doesn't show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The manager's slot is first seeded with an empty playlist carrying the id, the
     * current modes and this class name; the result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225368_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id must stay equal to the one onCreate builds by concatenation
        // ("Audio225368/playlist_705188_540217_225368") so both ways of building give the same
        // playlist identity.
        expander.id = "Audio225368/playlist_705188_540217_225368";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio225368_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225368_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225368_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225368_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225368_track_types);
        // Same file name as savePlaylist and loadPlaylist, so an expanded list is saved where the
        // next load looks.
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225368_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until hideRefreshAction runs on expansion success or error, or in
        // onStop.
        showRefreshAction();
    }

    /**
     * Syncs the seek bar with the player. It is enabled only when the player is on this playlist;
     * its maximum becomes the track duration, position and labels are set, the progress loop
     * starts if playing, and a drag listener is attached. The bar is looked up again on every call
     * because onStop clears the cached reference.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration in the same units as getPosition, so progress
                    // and maximum can be compared directly.
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null on first use and after playTrackAt clears it, and
                    // that is when the now-playing text is pulled from the player.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // An unknown duration (-1) is shown as 0:00 rather than a formatted negative
                    // time.
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop is only started when the player is playing; for a paused
                    // track the bar stays where it was set above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. It reads the fields at call time, so it
                // always uses the current player and playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags act. The player is asked to seek only while it is on
                        // this playlist, but the elapsed-time label follows the thumb in both
                        // cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }
                });
                // audioService is non-null here because of the check above, so the buttons follow
                // the player's actual playing state.
                updateControlsVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks up the total-time label once and caches it; if the view does not exist, nothing
     * happens.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as the total-time label; titleBlinker also uses the cached view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Save the current playlist
     */
    private void savePlaylist() {
        // The playlist is not sent in the intent: it is placed in the manager's static slot first,
        // and the intent only names the file.
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.action.SAVE", null,
                Audio225368.this, Audio225368_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225368_playlist.json");

        // Must come before startService so the manager finds this playlist when it handles SAVE.
        Audio225368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load a saved playlist
     */
    private void loadPlaylist(long maxAgeSecs) {
        // Asks the manager to read the saved playlist. A saved file older than the given limit is
        // reported back as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.action.LOAD", null,
                Audio225368.this, Audio225368_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225368_playlist.json");
        // The value goes into the MAX_AGE_MILLISECS extra as given; callers pass 24*60*60*1000 =
        // 86,400,000 (one day) or 0.
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSecs);
        startService(intent);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has a phone radio when the type is a ringtone. If
     * all pass, the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService; each failure shows its own long toast instead.
     */
    private void setAsRingtone(int track, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio225368.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio225368.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    Audio225368.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the toasts; any other type throws
     * IllegalArgumentException. Callers in this class pass only the alarm, notification and
     * ringtone types.
     */
    private String ringtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Reads the stored repeat mode; OFF when nothing is stored. valueOf throws if the stored text
     * is not a constant name. The fallbacks below apply only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences stickyPrefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",
                Context.MODE_PRIVATE);
        if (stickyPrefs != null) {
            mode = Playlist.RepeatMode
                    .valueOf(stickyPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Applies a repeat mode everywhere it lives: the player, the playlist, the indicator and the
     * stored preference. The toast is shown only for a non-empty message, so menu selections pass
     * null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }
        if (playlist != null) {
            playlist.repeatMode = newValue;
        }
        updateRepeatIndicator(newValue);
        SharedPreferences stickyPrefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",
                Context.MODE_PRIVATE);
        if (stickyPrefs != null) {
            SharedPreferences.Editor editor = stickyPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newValue.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws the repeat button for the given mode. OFF uses the plain repeat icon in the muted
     * iconColor, ONE_TRACK uses the repeat-one icon in accentColor, and ALL_TRACKS uses the plain
     * icon in accentColor, so the icon shape tells one track from all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist and, if the player holds a playlist, on that one too;
     * switching to SHUFFLE reorders them. The player's playlist is reshuffled only when there is
     * no playlist here or hasSameOrder reports a different order, so one object shared with the
     * player is not shuffled twice. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newValue);
        SharedPreferences stickyPrefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",
                Context.MODE_PRIVATE);
        if (stickyPrefs != null) {
            SharedPreferences.Editor editor = stickyPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newValue.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the muted iconColor; SHUFFLE only recolours the current
     * icon with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL by default; as with the repeat mode, the fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences stickyPrefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",
                Context.MODE_PRIVATE);
        if (stickyPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    stickyPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Builds share text of the form "title (album, artist, year) uri", leaving out empty parts and
     * the uri unless it is shareable, then wraps it in the listening_to string. For example, an
     * empty album, artist "Band" and year "1999" give "Song (Band, 1999)". An item with no title
     * uses just its uri, or an empty string.
     */
    private String describeItem(AudioItem item) {
        String retVal = "";
        if (item != null) {
            retVal = item.title;
            if (retVal != null && retVal.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    retVal += " (";
                    if (hasAlbum) {
                        retVal += album;
                        if (hasArtist) {
                            retVal += ", " + artist;
                        }
                        if (hasYear) {
                            retVal += ", " + year;
                        }
                    } else if (hasArtist) {
                        retVal += artist;
                        if (hasYear) {
                            retVal += ", " + year;
                        }
                    } else if (hasYear) {
                        retVal += year;
                    }
                    retVal += ")";
                }

                if (item.hasShareableUri()) {
                    String shoutcast = item.uri;
                    if (retVal.length() > 0) {
                        retVal += " ";
                    }
                    retVal += shoutcast;
                }
            } else {
                // No title - just go for URL
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    retVal = item.uri;
                } else {
                    retVal = "";
                }
            }
        }

        return getString(R.string.listening_to, retVal);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225368_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up the controls and the list, restores saved state, and then gets a playlist: built
     * right away from resources, or requested from the playlist manager when expandable and the
     * manager is idle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225368_activity_title);

        boolean savedShowingTrackInfo = false;
        boolean haveRecentTrackInfo = false;

        // The music controls are inflated into the stub; if inflation gives nothing, the stub is
        // hidden. The buttons looked up below come from this layout.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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

        // The layout must contain the recycler; there is no null check. A fixed size lets
        // RecyclerView skip re-measuring itself when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores the track-info fields, the title and the refresh-menu flags saved by
        // onSaveInstanceState; a title that was saved is put back at once.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose details were being fetched counts as recent track info, which shortens
            // the load age below.
            if (!haveRecentTrackInfo && pendingTrackItem != null) {
                haveRecentTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 /* default value */);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsPlaybackSync = false;
        // Expandability is worked out again only when the manager is not busy; otherwise the flags
        // restored above stand, and the manager's result arrives through the receiver registered
        // in onStart.
        if (!Audio225368_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225368_track_types, R.array.Audio225368_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is one day. A restored info dialog or pending info fetch passes 0
                // instead.
                long maxAgeMillis = !savedShowingTrackInfo && !haveRecentTrackInfo ? 86400000 : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist needs no manager: it is built from the four resource
                // arrays with the stored modes and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio225368" + "/" + "playlist" + "_" + "705188" + "_" + "540217" + "_" + "225368";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio225368_track_files,
                        R.array.Audio225368_track_titles, R.array.Audio225368_track_descriptions,
                        R.array.Audio225368_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // With no saved state to supply the flags, they are worked out again so the refresh
            // menu item is right.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225368_track_types,
                        R.array.Audio225368_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is already running shows progress (or defers it until the menu
            // exists).
            if (Audio225368_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make volume controls work with current stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ad layout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so theme colours are applied until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int toolbarIconColor) {
        // -1 means no dominant colour; otherwise it becomes the background of the music controls.
        if (dominantColor != -1) {
            // Update the music controls
            toolbarColor = dominantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarIconColor);
    }

    private void applyToolbarColors(int toolbarIconColor) {
        // Derives accentColor from the swatch icon colour, or from the toolbar theme's text colour
        // when none is given, and iconColor as the theme's secondary text colour based on the
        // accent. Buttons and time labels get the accent, and the shuffle and repeat indicators
        // get the muted colour until their update methods recolour an active mode.
        if (toolbarIconColor == -1) { // No icon color specified for palette swatch: use default accent color
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = toolbarIconColor;
        }
        iconColor = accentColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; the grant is checked again with
        // canWriteSettings. When granted, the pending request moves on to the storage-permission
        // step; when refused, it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStorageForSetting(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a title and remembers it in statusText, which is saved across recreation and used by
     * the stop and now-playing handling.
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

    /**
     * One Toast object is reused: each new message replaces its text and shows it again. Null or
     * empty messages are ignored.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu entries carry the track index as their item id and the action as their group id, as
        // set up in onCreateTrackMenu.
        int trackIndex = item.getItemId();
        boolean handledIt = false;

        // Permission request types: 1 = ringtone, 2 = notification sound, 3 = alarm
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // The three sound entries go through the same chain: write-settings grant,
                    // then the storage permission, then setAsRingtone. Each is marked handled even
                    // when its flag is off.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForSetting(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handledIt = true;
                    break;
                case 2: // Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForSetting(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handledIt = true;
                    break;
                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageForSetting(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handledIt = true;
                    break;
                case 4: { // Share
                    // Shares the row's description as plain text through the system send chooser;
                    // if the description is empty, it falls back to the label text.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item4 = playlist.getItem(trackIndex);
                            if (item4 != null) {
                                String description = describeItem(item4);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            IconLabels.getLabel(this, sharedColorIndex));
                                }
                                intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(Audio225368.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio225368.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handledIt = true;
                    break;
                }
                // Storing the item and then showing the loading dialog triggers onPrepareDialog,
                // which starts the fetch for pendingTrackItem.
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            contextItem.type.isLiveStream();
                            pendingTrackItem = contextItem;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                    handledIt = true;
                    break;
                // Downloads a non-live, downloadable track and plays it when ready. If the cache
                // service is bound, it is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY true starts it. The third download argument matches that AUTOPLAY
                // value.
                case 11: // Cache in background and play when ready
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable()) {
                            if (!cacheItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handledIt = true;
                    break;
                // Same as the previous case but without playing afterwards (false in both the
                // direct call and the intent extra).
                case 12: // Cache in background
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isDownloadable()) {
                            if (!cacheItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handledIt = true;
                    break;
                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13: // Cancel caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            audioCacheService.cancelDownload(contextItem.uri);
                        }
                    }
                    handledIt = true;
                    break;
                case 14: // Play Track by Position
                    playTrackAt(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    handledIt = true;
                    break;
                case 15: // Play Selected Track
                    playTrackAt(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    handledIt = true;
                    break;
                // Pause and stop act only when this row is the player's current track on this
                // playlist, so a menu opened on another row does nothing.
                case 16: // Pause Selected Track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handledIt = true;
                    break;
                case 17: // Stop Selected Track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handledIt = true;
                    break;
                // Resets stored progress to 0 for the row. If the row is the player's current
                // track, the player also seeks to 0. The list is redrawn only when something was
                // actually reset.
                case 18: // Reset Selected Track
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Send a seek-to command to the player:
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            needsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            needsUpdate = true;
                        } else {
                            needsUpdate = false;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handledIt = true;
                    break;
                // Deletes the cached file for the row, through the bound service or else through a
                // DELETE intent carrying the uri.
                case 19: // Delete Selected File
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(contextItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", contextItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handledIt = true;
                    break;
            }
        }
        if (!handledIt) {
            handledIt = super.onContextItemSelected(item);
        }
        return handledIt;
    }

    /**
     * Stores the pending type and track, then asks the user to open the system write-settings
     * screen for this package. The result comes back in onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener yesToWrite = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener setWriteToCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), yesToWrite, setWriteToCancel);
    }

    /**
     * Makes sure external-storage write permission is held, then sets the sound. If it isn't held,
     * the request goes out (after a rationale dialog when the platform asks for one) with the
     * ringtone type as the request code, and onRequestPermissionsResult finishes it. If it is
     * held, the type is mapped to its RingtoneManager constant at once and the pending values are
     * cleared.
     */
    private void requestStorageForSetting(int ringtoneType, final int track) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener yesToWrite = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio225368.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType
                                );
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener setWriteToCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), yesToWrite, setWriteToCancel);
            } else {
                ActivityCompat.requestPermissions(Audio225368.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
            }

        } else {
            switch (pendingPermissionType) {
                case 1:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesToWrite, DialogInterface.OnCancelListener setWriteToCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesToWrite)
                .setNegativeButton(android.R.string.cancel, yesToWrite)
                .setOnCancelListener(setWriteToCancel)
                .create()
                .show();
    }

    /**
     * Makes the given index current on this playlist, hands the playlist to the player and sends a
     * play intent carrying the index. Nothing is sent without an adapter item at that index or
     * without a bound player.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing the cached title view makes the next updateSeekBarState pull the
            // now-playing text from the player.
            trackTitleView = null;
            // Binding with the play intent covers a player that isn't bound yet; its connection
            // callback then refreshes the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions (such as RecyclerView.NO_POSITION, -1) are ignored.
        if (trackIndex >= 0) { // A valid list position
            playTrackAt(trackIndex);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu for a valid row. The group id selects the action and the item
        // id carries the row index back to onContextItemSelected; the ringtone entry also requires
        // a phone radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6 /* track info */, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1 /* ringtone */, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2 /* notification sound */, trackIndex,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3 /* alarm */, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4 /* share */, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with the player's state, in the
     * background. doInBackground returns true when any entry was changed, and only then does
     * onPostExecute redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        Audio225368 hostActivity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean retVal;
            if (hostActivity.playlist != null && hostActivity.audioCacheService != null) {
                boolean deleteUnused = CachePreferences.isCacheEnabled();
                boolean autoresume = CachePreferences.isAutoDownloadEnabled();
                // With a player available, each playlist item is checked for a missing file, a
                // queued download to resume, and a stale playing or streaming status.
                if (hostActivity.audioService != null) {
                    boolean playerMatchesCurrent = hostActivity.playlist.isSamePlaylist(hostActivity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playerMatchesCurrent) {
                        currentTrack = hostActivity.audioService.getCurrentItem();
                    } else {
                        // When the player is on another playlist, an empty placeholder item stands
                        // in for its current track in the comparisons below.
                        currentTrack = AudioItem.empty();
                    }
                    int itemCount = hostActivity.playlist.size();
                    retVal = false;
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops it
                    // between items.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = hostActivity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrackMatches = item.isSameTrack(currentTrack);
                            if (hostActivity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = hostActivity.audioCacheService.getCacheItem(fromUri);
                                // In case the cache metadata does not correspond to an actual file, delete it
                                if (cacheItem.saved
                                        && !(deleteUnused
                                            && hostActivity.isCacheFilePresent(fromUri))) {
                                    hostActivity.audioCacheService.setItemSaved(fromUri, false);
                                    retVal = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry for a downloadable,
                                // non-live track has its download restarted.
                                if (autoresume && cacheState == CacheItem.CacheState.QUEUED) {
                                    // If the selected track hasn't been cached yet, kick off a background cache operation
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        hostActivity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playerMatchesCurrent || !currentTrackMatches)) {
                                    hostActivity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }

                            // Fix up player state if it and the current track match:
                            if (playerMatchesCurrent && currentTrackMatches) {
                                if (hostActivity.audioService.isPlaying()) {
                                    if (hostActivity.audioService.isStreaming()) {
                                        hostActivity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        hostActivity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    retVal = true;
                                } else if (hostActivity.audioService.isPaused()) {
                                    hostActivity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the saved-file check runs.
                    int itemCount = hostActivity.playlist.size();
                    retVal = false;
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = hostActivity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (hostActivity.audioCacheService.isInCache(fromUri)
                                    && hostActivity.audioCacheService.getCacheItem(fromUri).saved
                                    && !(deleteUnused && hostActivity.isCacheFilePresent(fromUri))) {
                                hostActivity.audioCacheService.setItemSaved(fromUri, false);
                                retVal = true;
                            }
                        }
                    }
                }
            } else {
                retVal = false;
            }
            return new Boolean(retVal);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw after cancellation or when nothing changed, and when the list view
            // is gone.
            if (!isCancelled() && result.booleanValue() && hostActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = hostActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO_LOADING: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog, so a later request builds it again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            Audio225368.this.removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });

                result = progress;
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

                break;
            }
            default:
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    /**
     * True for a non-null id that differs from the last stream whose metadata fetch failed; for
     * example, after a failure for uri X, X gives false and its empty details are shown without
     * fetching.
     */
    private boolean isNewHtml(String id) {
        return id != null && !id.equals(lastBad7Html);
    }

    /**
     * False without a bound cache service or with an empty uri; otherwise it checks whether the
     * service's path for that uri exists on disk.
     */
    private boolean isCacheFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    @Override
    protected void onDestroy() {
        // Stops the info fetch and the blinker and drops the player reference so nothing keeps
        // updating this activity's views.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        titleBlinker.stop();
    }

    /**
     * True only when a player is connected, a playlist is held here, and isSamePlaylist matches it
     * with the player's playlist; it gates most player-driven UI updates.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the player and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass())
                    );
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass())
                    );
                }
            } else if (id == R.id.prev) {
                // With the player on this playlist, previous and next are sent to the player.
                // Otherwise only this playlist's current index moves, and the list is redrawn to
                // show it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass())
                    );
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio225368.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass())
                    );
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio225368.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button flips between sequential and shuffle, with a toast for each.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // with a toast for each step.
                switch (mode) {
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View descScrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (descScrollView != null) {
                trackInfoScrollY = descScrollView.getScrollY();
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

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Filling happens only while showingTrackInfo is set; a dialog shown without it keeps
            // whatever its views already held.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_LOADING) {
            // Kept in a final local so the callbacks below use this item even after
            // pendingTrackItem changes.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams are fetched only when isNewHtml allows it; a stream that failed
                // before gets empty details shown at once.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        MetadataFetchTask.LoadCallback metaHandler = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onTrackMetadataLoaded(TrackMetadata trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }

                            // A server that answers no status page is remembered, so its status
                            // isn't asked again.
                            @Override
                            public void onMetadataError(String url, int errorId) {
                                // Remembering the url makes isNewHtml refuse later fetches for
                                // this stream until another stream's fetch fails and replaces it.
                                if (errorId == -1 || errorId == -3) {
                                    lastBad7Html = url;
                                }
                            }
                        };

                        MetadataFetchTask streamTask = new MetadataFetchTask(metaHandler);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        TrackMetadata trackInfo = TrackMetadata.empty();
                        showTrackInfo(trackItem, trackInfo);
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    // For files, the basic fields come from the item, and the artist, album and
                    // year come from the tag result; the dialog opens even when the tags are
                    // missing.
                    TrackInfoCallback metaHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                            setTrackInfo(trackItem, TrackMetadata.empty());
                            // The file's tags fill artist, album and year; an unreadable file
                            // leaves them blank.
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            }
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // A bundled asset is opened as folder/uri when the playlist has a folder, else
                    // as uri alone, and read by AssetInfoTask.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metaHandler);
                        this.metadataTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetFileName;
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + fileName;
                            } else {
                                assetFileName = fileName;
                            }
                            // openFd throws IOException, for example for a missing asset; the
                            // catch still shows the dialog with the item's own fields.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                                        setTrackInfo(trackItem, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything else is read remotely by its uri.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metaHandler);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // Just hide the dialog if no track item is available
                if (uiHandler != null) {
                    // Posted through uiHandler, so the removal runs after this prepare call has
                    // returned.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    });
                }
            }
        }
    }

    // Fills the track info fields from the item and any stream metadata
    private void setTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        // With real stream metadata, the title becomes the item title, a blank line and the song
        // title, for example "Radio X", a blank line, then "Song Y". The stream text is online or
        // offline followed by listener and bitrate lines. Without metadata, only the item title is
        // used and the stream text is empty.
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = trackInfo.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += newLine
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Tags start blank; the file-tag callback fills them after this call returns.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Forgets the running fetch at once, then posts to uiHandler to close the loading dialog, fill
     * the fields and show the details dialog from the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The player is bound with a START action; the connection callback then shares the
            // playlist and refreshes the controls.
            Intent startIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null,
                    Audio225368.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter receiverIntentFilter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            receiverIntentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverIntentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            receiverIntentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            receiverIntentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            // The default category is added to each filter, alongside its actions.
            receiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                MivorioApplication.registerAppReceiver(this, audioServiceReceiver, receiverIntentFilter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, filter);
            }
        }
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio225368_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // No need to keep getting updates when the activity isn't visible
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

        // Clean up view references
        trackTitleView = null;
        // onStop drops these cached views; updateSeekBarState and setTrackTitle look them up
        // again.
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored on every pause, so refreshPlaylistView
        // can scroll back after recreation or a reload.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false/*create*/);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        selectedItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        selectedItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        selectedItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledIt = false;

        // Share uses the player's now-playing text plus its shareable uri, else the description of
        // this playlist's current item, else the label fallback. The shuffle entries leave
        // handledIt false, so the superclass handler runs too.
        switch (item.getItemId()) {
            case R.id.share: {
                // Share currently playing track
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    message = describeItem(item1);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, IconLabels.getLabel(this, sharedColorIndex));
                }
                Intent intent = new Intent(
                            Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handledIt = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handledIt = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist is held; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledIt = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledIt = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledIt = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The list position is stored first so the list can scroll back after the expanded
                // playlist arrives.
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handledIt = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio225368.this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handledIt = true;
                break;
        }

        if (!handledIt) {
            handledIt = super.onOptionsItemSelected(item);
        }
        return handledIt;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the pending ringtone type (1 ringtone, 2 notification, 3 alarm), so
        // each grant goes to setAsRingtone for the pending track with the matching RingtoneManager
        // type. The pending values are cleared afterwards whether or not permission was granted,
        // even for codes handled by the superclass.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist depending on what the playlist manager last did
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio225368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
