/*
 * Runs the screen for one audio playlist: it builds or loads the playlist, lists it in a
 * RecyclerView, and passes play, pause, seek, shuffle and repeat commands to a bound AudioService
 * while mirroring that service's state back into the control bar. Commands go out through
 * startService intents and direct calls on the bound service. Results come back through three
 * broadcast receivers that are registered in onStart and unregistered in onStop. An expandable
 * playlist is loaded or expanded off-screen by Audio225358_PlaylistManager, which hands the result
 * over through its static loaded-playlist slot and a broadcast. CacheSyncTask reconciles a bound
 * AudioCacheService with the list. Context-menu actions set ringtones, share, fetch track info and
 * manage downloads, and the ringtone paths keep their pending request in pendingRequestCode and
 * pendingRingtoneType across permission prompts.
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
 * One instance handles control-button taps, row taps and row context menus, because it is passed
 * to the buttons as their click listener and to PlaylistAdapter as both callbacks.
 */
public class Audio225358
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.ParentReachability themeHelper = new MivorioActivity.ParentReachability();

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it from the trackInfo fields, and onSaveInstanceState reads the scroll position of its
     * scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view. It is saved only while the dialog is
     * showing, reset to 0 for each newly shown track, and reapplied in a posted runnable after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream-status and description text for the track-info dialog.
     * showTrackInfo fills them and the saved bundle restores them. A null or empty value hides
     * that section's heading, rule and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The Track Info context action sets it before
     * showDialog(3), and onPrepareDialog reads it to start the fetch. It is cleared when
     * showTrackInfo runs or the fetch fails or is cancelled. It is parcelled into the saved state,
     * so a recreated activity counts the info as retained and reloads the playlist with no age
     * allowance.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isDifferentFromLastHtml: a live-stream item with this uri skips the metadata
     * fetch and is shown with empty metadata. It is saved under the key "LastBad7Html". Because it
     * is volatile, a read sees the latest write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list must be expanded by the playlist manager. onRestart uses
     * it to decide whether to re-expand or reload, and onStop uses it to decide whether to save;
     * it is also kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList or onServiceConnected starts track 0 once both a playlist and a
     * service exist, then clears it; onCreate resets it to false.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, kept only when needRefreshAction held while the menu was created.
     * While it is null, startRefreshAnimation defers through startProgressWhenReady instead of
     * expanding it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh-animation request made before the menu existed, so that
     * onCreateOptionsMenu can start it. Saved across recreation so a rotation during expansion
     * still shows the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * restored from the saved bundle.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo opens dialog 2 until the dialog's OK button or cancel
     * clears it. onPrepareDialog fills the view only while it holds, and onSaveInstanceState
     * records the scroll position only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected or a manager broadcast it can be the
     * very object the service plays, in which case shuffling or moving the index here also changes
     * what the service holds.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private CacheClient cacheLoader;

    /**
     * Last text passed to setTrackTitle, stored even when the view is missing. The Stopped and
     * now-playing branches compare it with the no-track string, and it survives recreation under
     * "StatusText".
     */
    private String statusText;
    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar, so they are
     * found again after a restart; the other handlers re-run findViewById when the cached view is
     * null.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * -1 means no request is pending. Codes 1, 2 and 3 select ringtone, notification or alarm.
     * pendingRingtoneType holds the playlist position from the context menu, which setAsSound
     * receives as its first argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message updates the existing toast rather than creating
     * another each time shuffle or repeat is toggled.
     */
    private Toast toast = null;

    /**
     * Colour argument for IconLabels.getLabel when building the fallback share text; it stays at
     * -1 in this code.
     */
    int accentColor = -1;
    /**
     * Tints for active and inactive controls. applyThemeColors overwrites both at the end of
     * onCreate and again each time the toolbar swatch arrives; the shuffle and repeat updaters
     * read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy. Nearly every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between a connection and onStop. bindRequested keeps onStart and
     * playTrackAt from issuing a second bind while one is outstanding. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the track context
     * menu, and the matching branches in onContextItemSelected.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ringtoneAllowed = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean notificationSoundAllowed = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean alarmSoundAllowed = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its icon
     * or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blinker tick applies to the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created as the activity is constructed on the main thread, so runnables posted to it run on
     * the main thread's queue, where dialog and view calls belong.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * when null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Bound cache service and its bound flag. The download and delete actions fall back to intents
     * when the service is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Mirrors AudioService broadcasts into the control bar. Every event is dropped unless the
     * service holds this screen's playlist, so playback started elsewhere does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                //noinspection UnusedAssignment
                int playerType = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException if the extra names no
                // PlaybackState, and NullPointerException if the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Before playback really starts, the title is taken from the service, the
                    // pause button is shown, the time starts blinking, and the bar and text
                    // restart at 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseVisibility(true);

                        // Start time blinking and reset time text
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            //noinspection ResourceType
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:
                    {
                        // onStop nulls seekBar, so a Stopped event arriving after a restart looks
                        // the view up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();        // Starts the blinking
                            //noinspection ResourceType
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text unless it shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateSeekBar re-reads duration and position and posts the one-second
                    // progressUpdater loop, so the bar advances between position broadcasts.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);

                        // Start time blinking
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            //noinspection ResourceType
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Pause stops the blinker without touching the time text's current visibility.
                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                        break;
                    }
                }

                // Every row is rebound after any state change, so per-row playback indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra reads as 0 and resets the bar and text to the start.
                if (seekBar != null)
                {
                    int time = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. While the service is stopped,
                // any other text is blanked unless the title already shows no-track, which matches
                // what the Stopped case does.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error broadcasts; neither action
     * changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. The playlist itself comes from
     * Audio225358_PlaylistManager.getLoadedPlaylist, not from the intent, so the manager must fill
     * its slot before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the previous playlist, before it is replaced. By operator
                // precedence the test reads "no service, or (service has a playlist and it
                // differs)", so a service with no playlist keeps notifyService true.
                boolean notifyService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    notifyService = false;
                }

                // The modes are read from preferences before the swap, so the user's saved shuffle
                // and repeat choices override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist mgrPlaylist = Audio225358_PlaylistManager.getLoadedPlaylist();
                if (mgrPlaylist != null)
                {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Breaking out of this labelled block skips the hand-over whenever the service
                    // holds a different list, so another playlist's playback is left alone.
                    sync_current_track_and_state: {
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                // When the service already holds this same object, its index is
                                // already shared, so only the player state is copied across.
                                if (!servicePlaylist.isSameObject(playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                                        break sync_current_track_and_state;
                                    }
                                    // Map the service's current track onto the new playlist
                                    int newIndex = servicePlaylist.getCurrentIndex();
                                    // The service's index is trusted only if the item at that
                                    // index is still the one playing. Otherwise the current item
                                    // is searched by indexOf and then by uri. Example: the service
                                    // is playing uri X at index 4, and the new list has X at 2, so
                                    // 2 becomes the current index.
                                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                        AudioItem serviceCur = audioService.getCurrentItem();
                                        if (serviceCur != null) {
                                            newIndex = playlist.indexOf(serviceCur);
                                            if (newIndex == -1) {
                                                newIndex = playlist.indexOfUri(serviceCur.uri);
                                            }
                                        } else {
                                            newIndex = -1;
                                        }
                                    }
                                    // A result of -1 or one outside the list keeps the loaded
                                    // playlist's own current index.
                                    if (playlist.isValidIndex(newIndex)) {
                                        playlist.setCurrentIndex(newIndex);
                                    }
                                }
                                playlist.playerState = audioService.getPlaybackState();
                            }
                            // From here the service plays the loaded object itself, so later index
                            // changes on either side are shared.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    // Rebinds the list, then repaints the shuffle and repeat icons from the saved
                    // preferences.
                    refreshTrackList();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Update stored playlist
                    savePlaylist();

                    // A second hand-over gated by the earlier check; it repeats what the labelled
                    // block did whenever both ran.
                    if (notifyService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes bar, times and play/pause for the new list, which matters when the
                    // service now plays it.
                    updateSeekBar();

                    // Check if current state needs to be synced
                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            // Paused playback keeps its time text steady, so the blinker is
                            // stopped.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.stop();
                                }
                            }
                        }
                    }

                }
            }
            else if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved copy, the playlist is expanded from resources instead; that
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same hand-over as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist asked the manager to save after expanding.
                boolean notifyService = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    notifyService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist mgrPlaylist = Audio225358_PlaylistManager.getLoadedPlaylist();
                if (mgrPlaylist != null)
                {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync_current_track_and_state: {
                        if (audioService != null && playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                if (!servicePlaylist.isSameObject(playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                                        break sync_current_track_and_state;
                                    }
                                    // Map the service's current track onto the new playlist
                                    int newIndex = servicePlaylist.getCurrentIndex();
                                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                                        AudioItem serviceCur = audioService.getCurrentItem();
                                        if (serviceCur != null) {
                                            newIndex = playlist.indexOf(serviceCur);
                                            if (newIndex == -1) {
                                                newIndex = playlist.indexOfUri(serviceCur.uri);
                                            }
                                        } else {
                                            newIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(newIndex)) {
                                        playlist.setCurrentIndex(newIndex);
                                    }
                                }
                                playlist.playerState = audioService.getPlaybackState();
                            }
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshTrackList();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (notifyService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // The spinner ends even when the manager's slot came back empty.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING is acted
                // on, and it just ends the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    //noinspection SwitchStatementWithTooFewBranches
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds share text as "title (artist, album, year)" followed by the uri when the item says it
     * can be shared. Missing parts are skipped along with their commas. Example: title "Song",
     * artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". Without a title the uri alone
     * is used, and a null item gives empty text. The result is then wrapped in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        // Get description string
        String nowPlayingText = "";
        if (audioItem != null)
        {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean addArtist = (artist != null && artist.length() > 0);
                boolean addAlbum = (album != null && album.length() > 0);
                boolean addYear = (year != null && year.length() > 0);
                if (addArtist || addAlbum || addYear)
                {
                    String description = nowPlayingText + " (";
                    if (addArtist)
                    {
                        description = description + artist;
                        if (addAlbum)
                        {
                            description = description + ", " + album;
                        }
                        if (addYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if (addAlbum)
                    {
                        description = description + album;
                        if (addYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if (addYear)
                    {
                        description = description + year;
                    }
                    nowPlayingText = description + ")";
                }
                // The title is non-empty on this branch, so the separating space is added before
                // the uri every time.
                if (audioItem.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            }
            else
            {
                // Without a title the raw uri stands in, even when the item does not report it as
                // shareable.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
                else
                {
                    nowPlayingText = "";
                }

            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request so an asynchronous permission result can finish it. Without
     * WRITE_EXTERNAL_STORAGE it either shows a rationale whose OK asks again, or asks directly;
     * onRequestPermissionsResult then calls setAsSound. With the permission granted it calls
     * setAsSound at once, mapping codes 1, 2 and 3 to ringtone, notification and alarm, and clears
     * the pending pair.
     */
    private void handleStoragePermission(int setRingtoneRequest, int setRingtoneType)
    {
        pendingRequestCode = setRingtoneRequest;
        pendingRingtoneType = setRingtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Need to request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation:
                String permissionRequest = getString(R.string.file_save_permission_request);
                // Dismissing the rationale drops the pending request, so a later onActivityResult
                // cannot resume it.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only OK continues the request; Cancel and any other button clear it.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code doubles as the permission request code, so the
                                // result reaches the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio225358.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                setRingtoneRequest);
            }
        }
        else
        {
            // Codes other than 1 to 3 set nothing, yet the pending pair is still cleared.
            switch (setRingtoneRequest)
            {
                case 1:
                {
                    setAsSound(setRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(setRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(setRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, with maxAgeMsecs as the age
     * allowance. onCreate passes 0 when track info was retained and otherwise 60*60*24*1000 =
     * 86,400,000 ms (24 hours); onRestart passes the 24 hours. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMsecs)
    {
        Intent prepIntent = new Intent("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.action.LOAD", null, this, Audio225358_PlaylistManager.class);
        prepIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225358_playlist.json");
        prepIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(prepIntent);
    }

    /**
     * Takes a track and its fetched metadata, where null or the empty instance mean none. It
     * clears the pending fetch at once, then on the main thread closes the progress dialog, fills
     * the trackInfo fields and opens dialog 2, whose onPrepareDialog copies those fields into the
     * view.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTrackItem = null;
        metadataTask = null;

        if (handler != null)
        {
            // All dialog and field work is posted, so this method can be handed results from a
            // background task.
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);		// Remove "Getting Track Info" dialog
                    // Metadata is compared by reference with TrackMetadata.empty(). Either case
                    // gives the item title alone and an empty stream section, which
                    // onPrepareDialog then hides.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // With a song title the dialog title reads: item title, a blank line, then
                        // the song title.
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 reads offline and anything else online; the listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are cleared every time, so those sections stay hidden
                    // for any item shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top; only a recreation restores an earlier
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);		// Show track info dialog
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour. SEQUENTIAL and any
     * other mode reset the drawable and use the inactive colour.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and separately to the service's, then repaints
     * the icon, stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the toast when
     * one is given. Choosing SHUFFLE reorders the lists; SEQUENTIAL only records the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // This list is shuffled first, so the service-side check below can see whether it
            // already has the same order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            // hasSameOrder guards the second shuffle, so a list shared with this screen, or one in
            // identical order, is not reshuffled into a different order from what the screen
            // shows.
            servicePlaylist.shuffleMode = mode;

            // Shuffle service playlist unless its content matches this playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needShuffle;
                if (playlist != null)
                {
                    needShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                else
                {
                    needShuffle = true;
                }
                if (needShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        // The shared "AudioActivity" preference file holds both modes, read back by getShuffleMode
        // and getRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint; the last filter set is
     * the one that shows.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode)
    {
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, repaints the icon, stores it under
     * REPEAT_MODE, and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonClickListener)
        .setNegativeButton(android.R.string.cancel, buttonClickListener)
        .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pause shows only while playing and only when the service holds this screen's playlist;
     * otherwise play shows. Once both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean showAsPlaying = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showAsPlaying)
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
            if (showAsPlaying)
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
     * A null uri counts as not different. Any other uri that is not equal to lastBadHtml,
     * including when lastBadHtml is null, counts as different.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        boolean differentFromLast = false;
        if (uri != null)
        {
            differentFromLast = !uri.equals(lastBadHtml);
        }
        return differentFromLast;
    }

    /**
     * Stores the pending request, explains it, and on OK opens the system write-settings page for
     * this package with request code 50. onActivityResult matches that code and continues with
     * handleStoragePermission once writing is allowed.
     */
    private void requestWriteSettingsPermission(int setRingtoneRequest, final int setRingtoneType)
    {
        pendingRequestCode = setRingtoneRequest;
        pendingRingtoneType = setRingtoneType;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // startActivityForResult is used so that the return from the settings page
                        // reaches onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        showPermissionDialog(permissionRequest, clickListener, cancelListener);
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and reused
     * afterwards.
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
     * A value of -1 means no toolbar colour was given, so the active colour becomes the toolbar
     * theme's text colour, and stays unchanged if the theme attribute is absent. The inactive
     * colour is the theme's secondary text colour derived from it, or equal to it without a theme.
     * Play, pause, prev, next, the title and both times get the active colour; shuffle and repeat
     * start with the inactive one.
     */
    private void applyThemeColors(int toolbarSelectedItemColor)
    {
        if (toolbarSelectedItemColor == -1)
        {
            int themeStyleRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeStyleRes != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyleRes));
            }
        }
        else
        {
            activeColor = toolbarSelectedItemColor;
        }
        inactiveColor = activeColor;
        int themeStyleRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeStyleRes != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeStyleRes), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service Connection:
    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connect the service is taken from the binder and the playlists are reconciled. An
        // empty service gets this playlist without autoplay; a service holding the same list makes
        // this screen adopt the service's object, so index and order are shared; a different list
        // is left playing.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cast assumes the service returns a ServiceBinder; any other binder throws
            // ClassCastException here.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Set up the progress bar and current time
            updateSeekBar();

            // Check if current state needs to be synced
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                }
            }

            // Make sure we have a playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this playlist but not started.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The adapter is pointed at the same object, so the rows follow the service's
                    // order and current index.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh deferred until the service arrived starts the first track now.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The service may carry different modes, so the icons are repainted from the stored
            // preferences.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; the audioService reference remains until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it queues a save to "Audio225358_cache.dat" and starts a CacheSyncTask to
     * reconcile cache states with this playlist; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.queueSave("Audio225358_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio225358.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Runs off the main thread, walking the playlist and correcting the cache service's per-track
     * saved flags and states. It returns true when anything changed, and onPostExecute then
     * rebinds the rows unless the task was cancelled. It reads the activity's fields directly, so
     * activity must be set before execute.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        Audio225358 activity;

        @Override
        protected Object doInBackground(Object[] arg0)
        {
            boolean needSave;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // autoRemove comes from isCacheEnabled and controls the file-exists check;
                // autoResume comes from isAutoDownloadEnabled and controls restarting queued
                // downloads.
                boolean autoRemove = CachePreferences.isCacheEnabled();
                boolean autoResume = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    AudioItem current = AudioItem.empty();
                    String uri;
                    AudioItem audioItem;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    boolean playing;
                    boolean sameTrack;

                    needSave = false;

                    // Only when the service plays this list is current replaced by the service's
                    // item; otherwise current stays AudioItem.empty() for the comparisons below.
                    playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playing)
                    {
                        current = activity.audioService.getCurrentItem();
                    }

                    int size = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // walk at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            sameTrack = audioItem.isSameTrack(current);
                            if (activity.audioCacheService.isInCache(uri))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved)
                                {
                                    // A saved entry keeps its flag only when the cache is enabled,
                                    // the uri is non-empty and the file exists at getItemPath. For
                                    // example, with the cache disabled every saved entry is marked
                                    // unsaved.
                                    boolean fileExists = (autoRemove &&
                                                          activity.audioCacheService != null &&
                                                          uri != null &&
                                                          uri.length() > 0 &&
                                                          new File(activity.audioCacheService.getItemPath(uri)).exists());
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        needSave = true;
                                    }
                                }

                                cacheState = cacheItem.state;
                                // Queued downloads restart only when auto-download is on and the
                                // item is downloadable and not a live stream; the last two
                                // arguments ask for no forced restart and no autoplay, as in the
                                // Download menu action.
                                if (autoResume && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry still marked as playing or streaming is reset to
                                    // STOPPED unless it is the track the service is on.
                                    if (!playing || !sameTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needSave = true;
                                    }
                                }
                            }

                            // The service's current track is then stamped with its live state:
                            // STREAMING or PLAYING while playing, or PAUSED when paused. A stopped
                            // service leaves the state set above.
                            if (playing && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needSave = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needSave = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needSave = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the saved-file check runs.
                    needSave = false;
                    String uri;
                    AudioItem audioItem;

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved)
                                {
                                    boolean fileExists = (autoRemove &&
                                                          activity.audioCacheService != null &&
                                                          uri != null &&
                                                          uri.length() > 0 &&
                                                          new File(activity.audioCacheService.getItemPath(uri)).exists());
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        needSave = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                needSave = false;
            }

            return new Boolean(needSave);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean withChanges = (Boolean) result;

            // onPostExecute runs on the main thread, so the adapter can be touched here; a
            // cancelled task or an unchanged cache skips the rebind.
            if (!isCancelled() && withChanges && activity.recyclerView != null)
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
     * Declared but not registered in this code; its handler does nothing.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, and blinkVisible
     * remembers what the next run applies. Nothing happens until the view has been cached.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    //noinspection ResourceType
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    //noinspection ResourceType
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the bar and time text, then reposts itself one second later
     * while the service reports playing, which ends the loop on pause or stop. A position of -1
     * shows 0:00. The loop stops once the service or the cached seek bar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            else if (seekBar != null)
            {
                int position = audioService.getPosition();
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The intent carries only the file name, so the playlist is placed in the manager's static
     * slot first for the SAVE action to pick up.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.action.SAVE", null, this, Audio225358_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225358_playlist.json");
        Audio225358_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * A missing view is looked up on each call until it is found; the text is dropped while it is
     * absent.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Produces "audio_event" on every call.
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for the failure toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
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
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * statusText is recorded even when the view is absent, so the text is saved and restored with
     * the instance.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Seeds the manager's slot with a playlist that carries this screen's id, modes and owner
     * class but is not filled from resources. It then asks the manager to expand it from the four
     * resource arrays and save it afterwards. The result returns as PLAYLIST_EXPANDED or ERROR,
     * and the spinner starts now.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225358_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio225358/playlist_705188_540217_225358";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio225358_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225358_track_files);
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225358_track_titles);
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225358_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225358_track_types);
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225358_playlist.json");
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter; later calls swap its playlist. The list then scrolls to
     * the listIndex saved by savePlaybackPosition, or to 0 when none is stored.
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225358));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Perform pending refresh if playlist loaded and service connected
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean sameContent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or when it is paused on a different
                // list; a paused copy of this list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !sameContent))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Marks position as current, hands the playlist to the service and sends a play intent
     * carrying TRACK_INDEX. If not bound, it binds with that same intent; otherwise it refreshes
     * the seek bar now. With no adapter item or no service, nothing plays, though the current
     * index has already changed.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
            startService(svcIntent);
            // Clearing the cached title view makes the next updateSeekBar write the service's
            // now-playing text into the title.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }

        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. A stored name that matches no mode makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Default to playlist or service's mode if not saved
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name that matches no mode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Default to playlist or service's mode if not saved
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when none is fully visible), plus the
     * playlist's player state and current index, in this activity's private preferences;
     * refreshTrackList reads listIndex back.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) writing is assumed allowed; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWriteSystemSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWriteSystemSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSystemSettings;
    }

    /**
     * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE counts as without.
     */
    private boolean hasPhoneCapability()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is deferred through startProgressWhenReady until
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred start, so a spinner requested before the menu existed never appears.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the bar on every call. When the service holds this playlist it enables seeking,
     * sets the duration as the maximum, copies position and both times, starts the progress loop
     * while playing, installs the seek listener and fixes play/pause. Otherwise it only disables
     * the bar.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // If a track is loaded, show its title and position
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when no title view is cached,
                    // which playTrackAt and onStop arrange by clearing it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // The progressUpdater loop continues itself while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while this
                // playlist is in the service; moves made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Set position on progress change
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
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

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // Disable the seekbar unless this playlist is in the service
                seekBar.setEnabled(false);
            }

        }
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position, a non-live item,
     * and phone capability for ringtones. Each failure shows its own toast. On success it starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneCapability() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent counts as reachable only by the shared helper's "material" check.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent screens, from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio225358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used by requestWriteSettingsPermission. If writing is still not allowed,
        // the pending request is dropped.
        if (requestCode == 50)
        {
            // Check that return of write settings request was granted
            // before going through to permission processing
            boolean haveWriteSettings = canWriteSystemSettings();
            if (haveWriteSettings)
            {
                // Take further action only if another permission request is pending
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    // Both parts must be set, so a request already cleared by a dialog cancel is
                    // not resumed.
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ticks the submenu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL ticks "on", and an unknown repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                int selectedItem;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    selectedItem = R.id.shuffle_mode_off;
                }
                else
                {
                    selectedItem = R.id.shuffle_mode_on;
                }
                MenuItem selectedMenuItem = submenu.findItem(selectedItem);
                if (selectedMenuItem != null)
                {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                int selectedItem;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
                    case OFF:
                    {
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem selectedMenuItem = submenu.findItem(selectedItem);
                if (selectedMenuItem != null)
                {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with its icon or removed from the menu
        // altogether.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner deferred before
        // the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The refresh, repeat, stop, share and go-to-current items are marked handled. Shuffle choices
     * leave handled false, so those items also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String nowPlayingText;
        AudioItem audioItem;

        String shareText = null;
        boolean handled = false;
        switch (item.getItemId())
        {
            // Saves the scroll position before re-expanding, so refreshTrackList can return to it
            // when the new list arrives.
            case R.id.refresh:
            {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat choices are ignored, and passed on to the superclass, until a playlist
                // exists.
                if (playlist != null)
                {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                // The service's own now-playing text is preferred when a track is loaded. The
                // no-track string is not shared; the shareable uri of the current item is
                // appended.
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    nowPlayingText = "";
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.hasShareableUri())
                        {
                            if (nowPlayingText.length() > 0)
                            {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + audioItem.uri;
                        }
                    }
                    shareText = nowPlayingText;
                    handled = true;
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a loaded service track, this screen's current item is described
                    // instead.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    shareText = nowPlayingText;
                    handled = true;
                }
                else
                {
                    shareText = "";
                    handled = true;
                }

                // shareText is non-null here because every branch sets it. Empty text falls back
                // to the listening_to string with the IconLabels label.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, IconLabels.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                //noinspection ConstantConditions
                startActivity(shareIntent);

                break;
            }
            case R.id.goto_current_track:
            {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context items carry the track position as their item id and the action as their group id: 1
     * to 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download with or without autoplay,
     * 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18 resets position and 19 deletes. Known
     * groups return true and unknown ones go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        AudioItem audioItem = null;
        boolean takeAction = false;

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        // Writing system settings is needed first, then storage; either prompt
                        // keeps the code and position pending.
                        if (canWriteSystemSettings())
                        {
                            handleStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSystemSettings())
                        {
                            handleStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSystemSettings())
                        {
                            handleStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4:
                {
                    // After choosing Share from context menu in audio activity
                    if (shareAllowed)
                    {
                        // Text is built by getNowPlayingText, with the label fallback if it comes
                        // back empty; a missing item or playlist shows an error toast and nothing
                        // is sent.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, IconLabels.getLabel(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    // After choosing Track Info from context menu
                    if (playlist != null)
                    {
                        // The progress dialog's onPrepareDialog picks up pendingTrackItem and
                        // starts the matching fetch.
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);		// Show progress dialog and trigger loading of (HTML) track info
                        }
                    }
                    break;
                }
                case 11:
                {
                    // After choosing Download with Autoplay from context menu
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped without any
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A direct call is made when the cache service is bound; otherwise the
                            // same request is sent as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12:
                {
                    // After choosing Download from context menu
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // After choosing Cancel from context menu
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // here.
                        if (audioItem != null && audioCacheService != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Play and Stream share one path through playTrackAt.
                case 14:
                case 15:
                {
                    // After choosing Play or Stream from context menu
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // After choosing Pause from context menu
                    if (audioService != null && playlist != null)
                    {
                        // Acts only on the row the service is currently on within this same
                        // playlist; other rows are ignored.
                        takeAction = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (takeAction)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17:
                {
                    // After choosing Stop from context menu
                    if (audioService != null && playlist != null)
                    {
                        takeAction = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (takeAction)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18:
                {
                    // After choosing Reset Position from context menu
                    if (audioService != null && playlist != null)
                    {
                        // The row the service is on is sought back to 0 and its stored progress
                        // zeroed. Any other row only has its stored progress zeroed, and only when
                        // the cache service is bound. Rows are rebound when something changed.
                        takeAction = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (takeAction)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            takeAction = true;
                        }
                        if (takeAction)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // After choosing Delete File from context menu
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // A direct delete is made when bound; otherwise a DELETE intent starts
                            // the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        // A position of -1 skips all handling and goes to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Play hands the playlist to the service and plays its current index. Prev and next go to the
     * service when it holds this list; otherwise they move only this list's index and redraw.
     * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Hand the playlist to the service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent svcIntent =
                new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
                // Without a playlist the service is given null and asked for index 0.
                svcIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                startService(svcIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                null,
                this,
                audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays another list, prev and next only move the highlighted track
            // here and start nothing.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(),
                null,
                this,
                audioService.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(),
                null,
                this,
                audioService.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }

        }
    }

    /**
     * Builds the long-press menu for a row, using the position as each item's id so
     * onContextItemSelected can recover it. An invalid position adds nothing, and the ringtone
     * entry also needs a phone-capable device.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }
        if (!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item; the header falls back to a
            // generic title otherwise.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneCapability())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A background of -1 leaves the control frame's colour; the item colour goes to
     * applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int itemTextSelectedColor)
    {
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout controlFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (controlFrame != null)
            {
                controlFrame.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(itemTextSelectedColor);
    }

    /**
     * Sets up controls and the list, restores dialog and title state, then gets the playlist by
     * one of three routes: a load already running, a load of a saved expandable list, or a direct
     * build from resources. It finishes by applying the default theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio225358_activity_title);

        // The control bar arrives as a ViewStub that is swapped for the music_controls layout
        // before any button lookup.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to NO_ID, the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached and wired to onClick; any button missing from the layout is skipped.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state from instance state if possible
        boolean retainedTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as retained when a fetch was pending or the dialog was open, which makes
            // the playlist load below use an age allowance of 0.
            retainedTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any service reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When a load is already running, for example across a rotation, no new one starts; its
        // broadcast will fill the list.
        if (!Audio225358_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio225358_track_types,
            R.array.Audio225358_track_files);
            // Show progress bar if expandable (when retained or launched)
            if (playlistExpandable == true)
            {
                // An expandable list shows the refresh item and loads its saved copy; the list
                // appears once PLAYLIST_LOADED or the later expansion arrives.
                needRefreshAction = true;

                // Loading will cause a refresh of the list, so there's
                // no need for immediate initialization

                // Load expandable playlist if retaining track info;
                // allow up to 24 hours delay before refetching if not
                loadPlaylist(retainedTrackInfo ? 0 : (60*60*24*1000));
            }
            else
            {
                // A fixed list is built straight from the four resource arrays with the stored
                // modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio225358/playlist_705188_540217_225358";
                builder = builder.fromResources(this,
                R.array.Audio225358_track_files,
                R.array.Audio225358_track_titles,
                R.array.Audio225358_track_descriptions,
                R.array.Audio225358_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else
        {
            // Expandability is recomputed only on a fresh start; after recreation the saved flags
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio225358_track_types,
                R.array.Audio225358_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner if the running load is an expansion.
            if (Audio225358_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Default colours apply until the toolbar swatch arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Binds the player and cache services, registers the three receivers, and syncs the seek bar;
     * onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Class<? extends AudioService> serviceClass = AudioService.class;
            Intent startIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, serviceClass);
            startIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache bind has no pending flag, so it is issued on each start while not yet
        // connected.
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            // Each filter lists the actions its receiver's onReceive tests for.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, filter);
            }
        }

        // Set up the progress bar and current time
        updateSeekBar();
    }

    /**
     * Saves the scroll and player state each time the screen leaves the front.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        // Cleared here and set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * An expandable list is refreshed according to the manager's stored status: EXPANDED
     * re-expands, and SAVED reloads with the 24-hour allowance. Other statuses leave the list as
     * it is, and ads refresh only on this path.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio225358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(60*60*24*1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it is expandable
        if (playlistExpandable && !Audio225358_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is already saving or expanding, so saves do not overlap.
            savePlaylist();
        }

        // Cancelling interrupts the background walk, and the cancelled task's onPostExecute rebind
        // is skipped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes later updates look them up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Hiding the spinner here also clears a deferred start.
        stopRefreshAnimation();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is stored only while the info dialog
     * shows, and the pending item only when a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog)
    {
        super.onPrepareDialog(which, dialog);

        // Dialog 2 is filled from the trackInfo fields. Each section's heading, rule and text show
        // only when its text is non-empty, and the title falls back to the no-title string.
        if (which == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleHeader = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleHeader != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleHeader.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleHeader.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post, after the new text has been laid
                        // out; it runs only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (which == 3)
        {
            // Start task to fetch metadata when progress dialog has been created

            final AudioItem trackItem = pendingTrackItem;
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams use MetadataFetchTask
            // unless their uri equals lastBadHtml; packaged assets are read through AssetInfoTask;
            // any other item uses RemoteTrackInfoTask. Without an item an error toast is posted
            // instead.
            if (trackItem != null)
            {
                boolean isLive = trackItem.type.isLiveStream();
                if (isLive)
                {
                    // A uri equal to lastBadHtml skips the fetch and is shown with empty metadata.
                    if (isDifferentFromLastHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        ItemLoadCallback callback = new ItemLoadCallback(this, trackItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        String trackUri = trackItem.uri;
                        task.execute(trackUri);
                    }
                    else
                    {
                        // Show the item without fetched metadata
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoHandler callback = new TrackInfoHandler(this, trackItem);
                    boolean isAsset = trackItem.isAsset();
                    if (isAsset)
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try
                        {
                            final  String uri = trackItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            String resourcePath = uri;
                            // The playlist folder prefixes the asset path, so folder "audio" with
                            // uri "a.mp3" opens "audio/a.mp3"; an empty or null folder uses the
                            // uri alone.
                            if (folder != null && !"".equals(folder))
                            {
                                resourcePath = folder + "/" + resourcePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(resourcePath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // Failing to open the asset clears the pending fetch, and a posted
                            // TrackDialogReset handles the dialog for that item.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackDialogReset(this, trackItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        metadataTask = task;
                        String trackUri = trackItem.uri;
                        task.execute(trackUri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int which)
    {
        // The progress dialog id, matching showDialog(3) in the Track Info action and
        // removeDialog(3) in showTrackInfo.
        final int PROGRESS_DIALOG = 3;

        Dialog dialog;
        switch (which)
        {
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // request builds a fresh one; with no task running, nothing is cleared.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it; OK and cancel both mark the dialog closed.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            default:
            {
                // Ids other than 2 and 3 go to the superclass.
                return super.onCreateDialog(which);
            }
        }

        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops any fetch still running and drops the service reference and the pending item.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        blinker.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 come from handleStoragePermission and carry the stored position. A denial
        // does nothing, but the pending pair is cleared either way.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // In event of granted permission or not, reset pending request information
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
