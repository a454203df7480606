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
 * The activity listens for its own transport buttons through onClick, and is passed to
 * PlaylistAdapter as both the row click listener and the row context-menu builder, so all list
 * interaction comes back into this class.
 */
public class Audio225372 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Last text given to setTrackTitle; it is saved in instance state and compared with the
     * no_track string so a stop only blanks a real title and leaves the "no track" message in
     * place.
     */
    private String statusText;

    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop sets it back to null, so a second onStart never registers twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    
    //
    // Dialog handling
    //
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog: DIALOG_TRACK_INFO shows the collected details,
     * and DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view to remember how far the user scrolled.
     */
    private View trackInfoView;
    /**
     * Saved scroll offset of the info dialog, restored after layout in onPrepareDialog and reset
     * to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below hold exactly what the info dialog shows; they are filled by
     * AssetCallback or showTrackInfo and saved to the bundle so the dialog can be rebuilt after
     * the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Started each time the cache service connects and cancelled in onStop, so at most the latest
     * sync is referenced here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means no action is waiting; otherwise it holds the sound action 1, 2 or 3 chosen from the
     * context menu, kept across the rationale dialog, the system permission request and the
     * write-settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending sound action applies to, or -1; it is cleared
     * together with pendingRequestCode on every path that ends the request.
     */
    private int pendingTrackIndex = -1;

    /**
     * Resource id given to IconLabels.getLabel for the share text when the described item yields
     * an empty string.
     */
    int sharePlaceholderResId = -1;

    /**
     * True when the playlist comes from Audio225372_PlaylistManager rather than straight from
     * resources; it enables the refresh action, the reload in onRestart and the save in onStop,
     * and it is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0; onCreate
     * always resets it to false.
     */
    private boolean expandPending;

    /**
     * Set true while the system asks to retain a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * expands; null before the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu expands
     * the action view once the item is available; it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Track whose info is being fetched; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog starts the fetch from it, and
     * it is saved as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the info dialog is open; both its OK button and cancel clear it, and it is saved
     * so the dialog is restored with the activity.
     */
    boolean showingTrackInfo;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's current playlist; after the service connects it may be replaced by the
     * service's own instance of the same playlist so both share one current index.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheClient pendingPlaylistLoader;

    /**
     * The view fields below are looked up lazily and may be null; onStop and playTrackAt null
     * trackTitleView, and onStop nulls seekBar, so they are found again after the layout changes.
     */
    private TextView trackTitleView = null;
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    /**
     * Toolbar background colour from onToolbarSwatchReady, also used as the transport bar
     * background.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons, title and times; it keeps this initial constant until
     * applyToolbarColors sets it.
     */
    private int accentColor = -536870913;
    /**
     * Dimmer tint for the shuffle and repeat indicators when they are off, derived from
     * accentColor in applyToolbarColors.
     */
    private int secondaryColor = -536870913;

    /**
     * Playback service taken from the binder in onServiceConnected; it is nulled only in
     * onDestroy, so it can still be set while unbound after onStop.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
     * bindService is called, so onStart and playTrackAt do not bind again while a bind is in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Cache service and its bound flag, set in cacheServiceConnection and cleared on disconnect or
     * in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Switches for the context-menu actions; each is checked both when the menu is built and again
     * when an item is chosen. Only sharing is on by default.
     */
    private boolean showRingtoneAction = false;
    private boolean showNotificationAction = false;
    private boolean showAlarmAction = false;
    private boolean showShareAction = true;

    /**
     * Whether the share item stays in the options menu and is shown as an action.
     */
    private boolean showShareMenuItem = true;

    /**
     * The metadata or tag fetch now running; cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by every callback that finishes a fetch.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last stream whose status page failed, remembered so isLastBadHtmlDifferent skips
     * a new metadata fetch for it; volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; both sides must use the
     * same constant for a value to survive recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String PENDING_TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_VISIBLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Name of the shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate
     * from getPreferences, which savePosition uses for the scroll index.
     */
    private static final String PREFERENCE_PREFIX = "com.mivorio.dev540217.app705188.AudioActivity";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the sound request codes 1 to 3 used for the storage permission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    
    /**
     * Visibility the next blink tick applies to the current time, flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Handler on the thread that creates the activity; the info-dialog callbacks post their dialog
     * changes through it.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * One toast reused by showToast, so a quick second message replaces the text of the first.
     */
    private Toast toast = null;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Handles playback service broadcasts; every action is ignored unless the service is playing
     * this activity's playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must hold an exact PlaybackState constant name, because
                    // valueOf throws on null or an unknown name.
                    String playbackStateStr = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                    
                    intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                                       
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);

                    switch (playbackState)
                    {
                    // Preparing shows the pause button at once and resets the position to zero
                    // before the first position broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // The blinker may have left the time INVISIBLE, so stopping it is followed
                        // by forcing the view visible.
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // seekBar may have been nulled in onStop, so it is looked up again before
                    // resetting progress.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        
                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title is blanked on stop, but the "no track" message is kept;
                        // when statusText is null the title is left as it is.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar also schedules progressUpdater while the service is playing,
                    // so the time starts advancing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused keeps the position but starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                    }

                    // Every handled action in this branch redraws the list, so per-row state
                    // follows the playback state; recyclerView is set in onCreate before any
                    // receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position is in milliseconds, the same unit as the seek bar maximum, so it
                    // feeds both the bar and TimeFormatter; for example 75000 would show as one
                    // minute fifteen.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes the "no track" message; a non-empty text received
                    // while the service is stopped is blanked, unless the current status already
                    // is the "no track" message.
                    String title = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");

                    if ((title == null || title.length() == 0))
                    {
                        title = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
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
                    // A playback error replaces the title with the service's message; a missing
                    // message leaves the title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Handles Audio225372_PlaylistManager results; the new playlist itself arrives through the
     * manager's static getCurrentPlaylist, not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, so it compares the service's playlist with
                // the old one: the service is updated only when it has no playlist or was already
                // playing this one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences, so the user's stored choice overrides whatever
                // the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio225372_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the service's current track and player state onto
                    // the new playlist before the adapter redraws with it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with the modes applied, is written back through the
                    // manager.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service was left paused on this playlist, the time resumes blinking
                    // to match.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager found no usable saved playlist, so it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, but without a save here, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio225372_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden even when no playlist came back, so it never
                // stays expanded after an expansion ends.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error changes the screen, by hiding the refresh progress; the
                // STATUS extra must name a PlaylistStatus constant exactly.
                String statusStr = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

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
     * Listens for SetRingtoneService results; both branches leave the screen as it is.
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
     * Background pass that brings cache entries in line with the playlist and the playback state;
     * it returns whether anything changed, and onPostExecute redraws the list only in that case.
     * It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, as cacheServiceConnection does, because doInBackground reads
         * everything through it.
         */
        Audio225372 audio;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task skips
            // the redraw.
            final boolean changed = (Boolean)param;

            // Refresh the list if any cache state changed.
            if (!isCancelled())
            {
                if (changed == true)
                {
                    if (audio.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        
        @Override
        protected final Object doInBackground(Object[] aparams)
        {
            boolean changed = false;

            // Nothing is done without a playlist or a bound cache service, and the result is then
            // false.
            if (audio.playlist != null && audio.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean download = CachePreferences.isAutoDownloadEnabled();

                if (audio.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item so no track here counts as current.
                    boolean playingCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = audio.playlist.size();
                    
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Cancellation is checked once per track, so cancelling in onStop ends the
                        // pass at the next item.
                        if (isCancelled() == true)
                        {
                            break;
                        }

                        AudioItem item = audio.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (audio.audioCacheService.isInCache(uri))
                            {
                                // This is a cache item.
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                // A saved entry loses its saved flag when caching is off or its
                                // file is gone; for example, with caching disabled every saved
                                // entry in the playlist is cleared in one pass.
                                if (cacheItem.saved && !(cacheEnabled && audio.cachedFileExists(uri)))
                                {
                                    // Clear the saved flag unless the cached file is still there.
                                    audio.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }

                                // Take action based on the item's status.
                                CacheItem.CacheState status = cacheItem.state;
                                
                                // With auto-download on, queued entries start downloading, except
                                // tracks that are not downloadable or are live streams.
                                if (download && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Should be downloading.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audio.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // Only the current track of the playing playlist may stay
                                    // playing or streaming, so any other entry still marked that
                                    // way is set to stopped.
                                    if (!playingCurrentPlaylist || !isCurrentItem)
                                    {
                                        // Items other than the current one are no longer playing or streaming.
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry is set each pass to streaming, playing or
                            // paused from the service state, and each such set counts as a change,
                            // so the list redraws whenever that track is playing or paused.
                            if (playingCurrentPlaylist)
                            {
                                if (isCurrentItem)
                                {
                                    // Update state of currently playing item.
                                    if (audio.audioService.isPlaying() == true)
                                    {
                                        if (audio.audioService.isStreaming() == true)
                                        {
                                            audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else
                                        {
                                            audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (audio.audioService.isPaused() == true)
                                    {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service
                    int trackCount = audio.playlist.size();
                    
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled() == true)
                        {
                            break;
                        }

                        AudioItem item = audio.playlist.getItem(i);
                        
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (audio.audioCacheService.isInCache(uri)
                                    && audio.audioCacheService.getCacheItem(uri).saved
                                    && !(cacheEnabled && audio.cachedFileExists(uri)))
                            {
                                // Clear the saved flag unless the cached file is still there.
                                audio.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
    
            // Boxed so onPostExecute can unbox it as the task result.
            return new Boolean(changed);
        }
    }

    //
    //   MetadataCallback
    //
    // Receives the stream metadata fetched for a live stream and shows it in the track info dialog.
    //
    public class MetadataCallback implements MetadataFetchTask.LoadCallback
    {
        /**
         * The activity and item are captured when the fetch starts, so the result is shown for
         * that item even if another one was chosen later.
         */
        Audio225372 activity;

        AudioItem item;

        MetadataCallback(Audio225372 activityParam, AudioItem itemParam)
        {
            activity = activityParam;
            item = itemParam;
        }

        /**
         * showTrackInfo clears the fetch state and posts the dialog change to the UI handler, so
         * this may be called from any thread.
         */
        public void onTrackMetadataLoaded(TrackMetadata metadata)
        {
            activity.showTrackInfo(item, metadata);
        }

        // A server that answers no status page is remembered, so its status isn't asked again.
        public void onMetadataError(String url, int errorId)
        {
            if (errorId == -1 || errorId == -3)
            {
                activity.lastBadHtml = url;
            }
        }
    }

    //
    //   AssetCallback
    //
    // Receives the tags read from a track and shows them in the track info dialog.
    //
    public class AssetCallback implements TrackInfoCallback
    {
        Audio225372 activity;

        AudioItem item;

        AssetCallback(Audio225372 activityParam, AudioItem itemParam)
        {
            activity = activityParam;
            item = itemParam;
        }

        /**
         * Clears the fetch state, closes the progress dialog and fills the dialog fields before
         * showDialog, whose onPrepareDialog reads them.
         */
        public void onTrackInfoLoaded(TrackInfo info)
        {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // The tag title is used only when non-empty, otherwise the playlist title; when no
            // tags came back at all, artist, album and year are empty.
            activity.trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
            activity.trackInfoArtist = info != null ? info.artist : "";
            activity.trackInfoAlbum = info != null ? info.album : "";
            activity.trackInfoYear = info != null ? info.year : "";
            // File tracks have no stream status section, and the scroll offset starts at the top.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;

            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    //
    //   AssetErrorRunnable
    //
    // Shows the basic track info when the asset could not be opened.
    //
    final class AssetErrorRunnable implements Runnable
    {
        Audio225372 activity;

        AudioItem item;

        AssetErrorRunnable(Audio225372 activityParam, AudioItem itemParam)
        {
            activity = activityParam;
            item = itemParam;
        }

        /**
         * Falls back to showing only the playlist title and description, using empty metadata.
         */
        public final void run()
        {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    //
    //   NoItemRunnable
    //
    // Closes the progress dialog when there is no item to get info for.
    //
    final class NoItemRunnable implements Runnable
    {
        Audio225372 activity;

        NoItemRunnable(Audio225372 activityParam)
        {
            activity = activityParam;
        }

        /**
         * Closes the progress dialog and tells the user no item could be found.
         */
        public final void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }
    
    private static boolean isFirstRun = true;

    /**
     * Shared by every instance of this activity and used by isParentReachable.
     */
    private static ParentReachability appHelper = new ParentReachability();

    //
    // buildEventName()
    //
    // Builds the analytics event name for this activity type.
    //
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * An accentColor of -1 takes the text colour of the toolbar theme; if no toolbar theme
     * resolves, the previous accent is kept. The secondary colour is derived from the accent, so
     * the accent must be settled first.
     */
    private void applyToolbarColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        this.secondaryColor = this.accentColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // Each view is looked up and tinted only if present, because the controls layout may not
        // have been inflated.
        final ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.accentColor);
        }

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.accentColor);
        }

        final ImageView prevView = (ImageView)findViewById(R.id.prev);

        if (prevView != null)
        {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView)findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    //
    // setContentView()
    //
    // The top level activity layout.
    //
    @Override
    protected void setContentView()
    {
        // The top level activity layout.
        setContentView(R.layout.audio_main);
    }

    //
    // describeItem()
    //
    // Builds the "listening to" text for an item, used when sharing it.
    //
    private String describeItem(AudioItem item)
    {
        // Builds the "listening to" text. With title "Song", artist "A", no album and year "1999"
        // it gives "Song (A, 1999)", then a space and the URI if the item has a shareable one, all
        // passed into the listening_to string.
        String title;
        
        if (item != null)
        {
            title = item.title;
            
            // An item without a title is described by its URI alone, with no artist, album or
            // year, and by an empty string when the URI is empty too.
            if (title == null || title.length() <= 0)
            {
                title = item.uri;
                
                if (title != null && title.length() > 0)
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // The parenthesis appears only when at least one of artist, album or year is
                // non-empty, and the present ones are joined with commas in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    
                    if (hasArtist)
                    {
                        title += artist;
                        
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    
                    title += ")";
                }
                
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    
                    title += item.uri;
                }
            }
        }
        else
        {
            title = "";
        }
        
        // A null item still yields the listening_to text with an empty title.
        return getString(R.string.listening_to, title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared helper with the "material" key whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True for a non-null URI other than the remembered failing one; while lastBadHtml is null
     * every stream URI counts as different.
     */
    private boolean isLastBadHtmlDifferent(String badHtml)
    {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    //
    // progressUpdater
    //
    // This is the task that runs to update the progress bar and current time while playback is progressing.
    //
    private Runnable progressUpdater = new Runnable()
    {
        // Shows the service position every second while playing; it stops rescheduling itself as
        // soon as the service is no longer playing, and a later updateSeekBar starts it again.
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int playbackPos = audioService.getPosition();

                    // A position of -1 means the service has none, so the time shows 0:00.
                    if (playbackPos != -1)
                    {
                        seekBar.setProgress(playbackPos);
                        setCurrentTimeText(TimeFormatter.format(playbackPos));
                    }
                    else
                    {
                        seekBar.setProgress(playbackPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted through the seek bar, so it runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //
    // setCurrentTimeText(String text)
    //
    private void setCurrentTimeText(String text)
    {
        // The view is looked up only when the field is null; if it still is not found, the text is
        // dropped.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    //
    // setTotalTimeText(String text)
    //
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * A playing stream counts only when the service plays this activity's playlist; exactly one of
     * the play and pause buttons is then visible.
     */
    private void updatePlayPauseButtons(boolean streamPlaying)
    {
        boolean playing = streamPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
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
     * Reads REPEAT_MODE from the preferences file with OFF as default; valueOf throws if the
     * stored name is not a RepeatMode constant. The playlist, service and OFF fallbacks are used
     * only if no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences appPrefs = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);

        if (appPrefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to the service, the activity's playlist and the indicator, stores it with
     * commit so the write is done before returning, and shows the message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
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

        SharedPreferences appPrefs = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);

        if (appPrefs != null)
        {
            SharedPreferences.Editor editor = appPrefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon in the secondary colour; SHUFFLE only recolours the icon
     * to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                case SHUFFLE:
                {
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the preferences file with SEQUENTIAL as default; valueOf throws if
     * the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences appPrefs = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);

        if (appPrefs != null)
        {
            String modeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Shuffles the activity's playlist, then the service's playlist unless its order already
     * matches; when both are the same object, the first shuffle already changed it, so it is not
     * shuffled twice. The mode is stored with commit and the message shown if non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences appPrefs = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);

        if (appPrefs != null)
        {
            SharedPreferences.Editor edit = appPrefs.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Marks the position current, hands the playlist to the service and starts playback of that
     * index through a play intent; without a bound service the index is still set but nothing
     * plays.
     */
    private void playTrackAt(int playlistPosition)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(playlistPosition);
        }

        // The adapter must be a PlaylistAdapter, as refreshPlaylistAdapter installs, and the item
        // is taken from the adapter rather than the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(playlistPosition) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", playlistPosition);

            startService(intent);

            // Cleared so the next updateSeekBar looks the view up and sets the title from the
            // service.
            trackTitleView = null;

            // The play intent also binds the service when no binding exists; once bound, the seek
            // bar is refreshed right away.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    // From PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    // From PlaylistAdapter.TrackMenuListener
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each item's group id names the action and its item id is the track position, which
        // onContextItemSelected decodes; invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone action is offered only on devices with phone hardware.
            if (showRingtoneAction && isPhoneCapable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //
    //  onContextItemSelected(MenuItem item)
    //
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position; -1 means the item did not come from the track menu.
        int id = item.getItemId();

        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound; write-settings
            // access is obtained first, then storage permission, and the group id is reused as the
            // request code that onRequestPermissionsResult maps back to a sound type.
            case 1:
            {
                if (showRingtoneAction == true)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThen(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermissionThen(1, id);
                    }
                }

                break;
            }
            
            case 2:
            {
                if (showNotificationAction == true)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThen(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermissionThen(2, id);
                    }
                }

                break;
            }
            
            case 3:
            {
                if (showAlarmAction == true)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThen(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermissionThen(3, id);
                    }
                }

                break;
            }

            // Shares the chosen track's description as plain text through the system chooser; a
            // missing playlist or item shows an error toast instead.
            case 4:
            {
                if (showShareAction)
                {
                    Intent pickerIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null)
                        {
                            String describeStr = describeItem(item2);

                            if (describeStr.length() == 0)
                            {
                                describeStr = getString(R.string.listening_to, IconLabels.getLabel(this, sharePlaceholderResId));
                            }

                            pickerIntent = new Intent(Intent.ACTION_SEND);

                            pickerIntent.setType("text/plain");
                            pickerIntent.putExtra(Intent.EXTRA_TEXT, describeStr);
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

                    if (pickerIntent != null)
                    {
                        startActivity(pickerIntent);
                    }
                }

                break;
            }
            
            // The item is stored before showDialog, because preparing the progress dialog starts
            // the fetch for pendingTrackInfoItem.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }
            
            // Downloads and then plays the track; with no bound cache service the request goes as
            // a DOWNLOAD intent carrying AUTOPLAY true.
            case 11: // Download
            {
                // Get the item, and download it.
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null)
                    {
                        if (item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item2.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }

                    }
                }
                break;
            }

            // Same as download but without playing afterwards, so AUTOPLAY is false.
            case 12: // Save
            {
                // Get the item, and download it.
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null)
                    {
                        if (item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item2.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Stop download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }

                break;
            }

            case 14:
            {
                playTrackAt(id);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15:
            {
                playTrackAt(id);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16: // Pause
            {
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                
                break;
            }

            case 17: // Stop
            {
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }

                break;
            }

            // Resets the saved progress of the track to 0; if it is the service's current track,
            // playback also seeks to the start. The list redraws only when something was reset.
            case 18: // Clear position
            {
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }

                        refresh = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            refresh = true;
                        }
                    }

                    if (refresh)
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
            
            // Removes the track's cache entry, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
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

        // Every handled group returns true even when its action was skipped.
        return true;
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state and
     * current track, in this activity's own preferences; nothing is stored before the layout
     * manager exists.
     */
    private void savePosition()
    {
        int index = 0;

        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            
            SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);

            if (audioPrefs != null)
            {
                SharedPreferences.Editor editor = audioPrefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null)
                    {
                        // Requires a non-null playerState on the playlist.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and playlist exist and the service holds the same playlist as
     * this activity.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    //
    // onCreateDialog(int id)
    //
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the managed dialogs; the info dialog's layout is kept in trackInfoView so
        // onPrepareDialog can fill it each time it is shown.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialogInterface, final int whichButton)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // restore a closed dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next request creates and prepares it afresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * callers pass only those three.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName;
        
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        
        return typeName;
    }
    
    /**
     * A missing telephony manager counts as phone capable; only PHONE_TYPE_NONE makes this false.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then either shows the rationale dialog, asks for the permission with
     * the sound code as request code, or, with permission already granted, performs the action at
     * once and clears the pending state.
     */
    private void requestStoragePermissionThen(int requestCode, int whichItem)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = whichItem;

        // Do we have WRITE_EXTERNAL_STORAGE permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If permission has already been denied, explain why it's needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending fields stay set on OK so onRequestPermissionsResult
                                // can find the track; every other answer, including cancel, clears
                                // them.
                                ActivityCompat.requestPermissions(Audio225372.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Use the callback to perform the operation requested. (see onRequestPermissionsResult)
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Go ahead with the operation requested.
            switch (requestCode)
            {
                // Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same
                // mapping onRequestPermissionsResult uses.
                case 1:
                    setAsSound(whichItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(whichItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(whichItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Explains the need, then opens the system screen for writing settings; onActivityResult
     * continues to the storage step only if access was granted.
     */
    private void requestWriteSettingsPermissionThen(int requestCode, int whichItem)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = whichItem;

        // Explain why write settings permission is required.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public final void onClick(final DialogInterface dialogInterface, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The screen is opened for this app's own package, named by a package URI.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Needs mounted external storage, a playlist and a valid index; live streams are refused, and
     * a ringtone is refused on devices without phone hardware. Otherwise the item, the playlist
     * folder and the type go to SetRingtoneService, and every refusal is reported by toast.
     */
    private void setAsSound(int whichItem, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(whichItem) ? playlist.getItem(whichItem) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneCapable() == false && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    //
    //  onCreateOptionsMenu()
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareMenuItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's own variant receives the inflater and menu to finish building.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //
    // onPrepareOptionsMenu(Menu menu)
    //
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, checking the shuffle and repeat radio items from the
        // stored modes so they match changes made through the transport buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem shuffleModeOff = null;
                
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleModeOff = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    shuffleModeOff = subMenu.findItem(R.id.shuffle_mode_on);
                }
                
                if (shuffleModeOff != null)
                {
                    shuffleModeOff.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem repeatModeItem2 = null;
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (repeatMode)
                {
                case OFF:
                    repeatModeItem2 = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    repeatModeItem2 = subMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatModeItem2 = subMenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    repeatModeItem2 = subMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                
                if (repeatModeItem2 != null)
                {
                    repeatModeItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    // 
    // onDestroy()
    //
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
    }

    //
    // onOptionsItemSelected(MenuItem item)
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether the base class still sees the item; the shuffle items leave it
        // false, so they also go on to the base class.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            // Saves the scroll position first, then rebuilds the playlist through the manager.
            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise they go on to the
                // base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
				
            case R.id.stop:
                // Stop playing any current URI.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
                
            // Prefers the service's now-playing text plus the current item's shareable URI; when
            // the service has no track, the playlist's current track is described instead, and an
            // empty result falls back to the placeholder label.
            case R.id.share:
            {
                // Share the current track or, if none, the playlist's current track.
                String describeStr = "";

                if (audioService != null && audioService.hasTrack() == true)
                {
                    String narrowTitle = audioService.getNowPlayingText();

                    if (narrowTitle != null && narrowTitle.length() > 0 && !narrowTitle.equals(getString(R.string.no_track)))
                    {
                        describeStr = getString(R.string.listening_to, narrowTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (describeStr.length() > 0)
                        {
                            describeStr += " ";
                        }
                        
                        describeStr += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem trackItem = playlist.getCurrentItem();
                    describeStr = describeItem(trackItem);
                }

                if (describeStr.length() == 0)
                {
                    describeStr = getString(R.string.listening_to, IconLabels.getLabel(this, sharePlaceholderResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, describeStr);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (handled == true)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    //
    // onPause()
    //
    @Override
    protected void onPause()
    {
        // Saves the list position each time the activity leaves the foreground, so
        // refreshPlaylistAdapter can scroll back to it.
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    //
    // onPrepareDialog(int id, final Dialog dialog)
    //
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Fills the info dialog from the trackInfo fields, or starts the fetch when the progress
        // dialog is prepared.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section below, with its heading, divider and text, is shown only when its
                // string is non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView infoView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (infoView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            infoView.setText(trackInfoTitle);
                        }
                        else
                        {
                            infoView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after layout; scrolling before the text is measured would have no
                            // room to move.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            
            // Starting the fetch here ties it to each showing of the progress dialog.
            case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null)
                {
                    // Live streams fetch stream metadata unless this URI is the remembered
                    // failure, in which case the basic info is shown directly.
                    if (audioItem.type.isLiveStream())
                    {
                        if (isLastBadHtmlDifferent(audioItem.uri) == true)
                        {
                            pendingTrackInfoItem = audioItem;
                            MetadataCallback callback = new MetadataCallback(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(callback);

                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        AssetCallback callback = new AssetCallback(this, audioItem);

                        // Asset tracks read tags from the asset file, and other tracks go through
                        // RemoteTrackInfoTask; both report to AssetCallback.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try
                            {
                                String assetPath = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder is prefixed, so folder "audio" and
                                // URI "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && "".equals(audioFolder) == false)
                                {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);

                                task.execute(new AssetFileDescriptor[] { descriptor });
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // The fallback is posted rather than run here, so it runs after
                                // showDialog has finished preparing the progress dialog it will
                                // remove.
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new AssetErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    if (uiHandler != null)
                    {
                        // Also posted, so the progress dialog is removed after it has been shown.
                        uiHandler.post(new NoItemRunnable(this));
                    }
                }
                
                break;
            }
        }
    }

    //
    // onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    //
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //
    // onRestart()
    //
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio225372_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    //
    // onResume()
    //
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //
    // onRestoreInstanceState(Bundle state)
    //
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    //
    // onRetainCustomNonConfigurationInstance()
    //
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained before the base class answers.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // onSaveInstanceState(Bundle state)
    //
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null)
        {
            state.putParcelable(PENDING_TRACK_INFO_ITEM_KEY, pendingTrackInfoItem);
        }
        
        state.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read only while the dialog is open; otherwise the last known value
        // is not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        state.putBoolean(START_PROGRESS_WHEN_VISIBLE_KEY, startProgressPending);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    //
    // onStart()
    //
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        // Both flags are checked so a bind still in flight, started here or in playTrackAt, is not
        // repeated.
        if (serviceBound == false && serviceBindRequested == false)
        {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (cacheBound == false)
        {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, playlistManagerFilter);
            }
        }
        
        // Runs before the service connects as well, which leaves the seek bar disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    //
    // onStop()
    //
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio225372_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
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

        // The views are forgotten so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Takes the playback service from the binder, then reconciles playlists: an empty service gets
     * the activity's playlist, and a service already holding the same playlist has its instance
     * adopted here so both share one current index.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;
            
            updateSeekBar();

            // A service that is already paused makes the current time blink at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }
            
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        // The adapter switches to the service's instance too, so rows reflect the
                        // index the service moves.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // A playlist expanded before the service connected starts its first track now.
                if (expandPending)
                {
                    playTrackAt(0);
                    expandPending = false;
                }
            }
            
            // Bring the shuffle and repeat indicators up to date with the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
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
     * On connect, the cache service is asked to save to this activity's cache file and a new sync
     * task starts with this activity as its target.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            
            cacheBound = true;
            audioCacheService.queueSave("Audio225372_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio225372.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };

    /**
     * Enables the seek bar only when the service plays this activity's playlist; the bar's maximum
     * is the track duration, and the position and total time are refreshed before the progress
     * updater is scheduled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Max and progress are both in milliseconds, so format takes either
                    // value directly.
                    seekBar.setMax(audioService.getDuration());

                    // The title is set from the service only when the title view was forgotten, as
                    // after playTrackAt or onStop.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playbackPos = audioService.getPosition();

                    if (playbackPos != -1)
                    {
                        seekBar.setProgress(playbackPos);
                        setCurrentTimeText(TimeFormatter.format(playbackPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total.
                    int durationMs = audioService.getDuration();

                    if (durationMs != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(durationMs));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set on each call; only user drags seek, and only while the
                // service plays this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // audioService is known to be non-null on this path.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static field before the SAVE intent
     * starts, because the manager reads it from there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.action.SAVE", null, this, Audio225372_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225372_playlist.json");

        Audio225372_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Records the text as statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    //
    // syncServicePlaylist()
    //
    // Carries the audio service's current track and player state over to a newly loaded
    // playlist and hands the playlist to the service.
    //
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null)
            {
                Playlist.prepare();

                if (!audioPlaylist.isSameObject(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = audioPlaylist.getCurrentIndex();

                    // The service playlist's own index is kept when it still points at the
                    // service's current track; otherwise the track is searched for.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Get the audio that's playing.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                // Find it by looking for matching URI
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index not found in the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Both the new playlist's player state and the service's playlist are updated
                // whenever the service already had a playlist, after the early return above.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache path
     * for it.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * After the write-settings screen, the pending sound request continues to the storage step if
     * access is now granted, and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionThen(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Expands the refresh item's action view as a progress indicator, or records the request until
     * onCreateOptionsMenu provides the item.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared in every case, so a hidden progress is not shown later by
     * onCreateOptionsMenu.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }

    /**
     * Clears the fetch state on the calling thread and posts the dialog work to the UI handler, so
     * metadata callbacks may arrive from any thread.
     */
    private void showTrackInfo(final AudioItem itemParam, final TrackMetadata trackParam)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        
        // Post a runnable to display that.
        if (uiHandler != null)
        {
            uiHandler.post(
                new Runnable()
                {                
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                        // Without metadata only the playlist title is shown; with a song title the
                        // dialog title becomes the playlist title, two line breaks, then the song
                        // title.
                        if (trackParam == null || trackParam == TrackMetadata.empty())
                        {
                            trackInfoTitle = itemParam.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            String lineSep = System.getProperty("line.separator");
                            
                            if (trackParam.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = itemParam.title + lineSep + lineSep + trackParam.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = itemParam.title;
                            }
                            
                            // The status block gives online or offline by streamStatus, then
                            // current and unique listeners, peak, maximum and bitrate, one per
                            // line.
                            trackInfoShoutcast = (trackParam.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                                 getString(R.string.metadata_current_listeners, trackParam.currentListeners, trackParam.uniqueListeners) + lineSep +
                                                 getString(R.string.metadata_peak_listeners, trackParam.peakListeners) + lineSep +
                                                 getString(R.string.metadata_max_listeners, trackParam.maxListeners) + lineSep +
                                                 getString(R.string.metadata_bitrate, trackParam.bitrate);
                        }
                
                        // Streams carry no artist, album or year, so those sections are hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = itemParam.description;
                        trackInfoScrollY = 0;
                        
                        showingTrackInfo = true;
                        
                        showDialog(DIALOG_TRACK_INFO);
                        
                        isLastBadHtmlDifferent(itemParam.uri);
                    }
                }); 
        }
    }
    
    /**
     * The same listener serves both buttons and tells them apart by whichButton; cancelListener
     * covers the back key and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Empty or null text shows nothing; otherwise the one toast is created on first use and its
     * text replaced.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Registers an empty playlist shell with this activity's id, modes and owner as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays and save
     * it; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225372_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio225372/playlist_705188_540217_225372";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        Audio225372_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225372_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225372_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225372_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225372_track_types);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225372_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        // Progress shows until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Asks the manager for the saved playlist no older than maxAge milliseconds; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.action.LOAD", null, this, Audio225372_PlaylistManager.class);
        
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225372_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Creates the adapter once with this activity as its listeners, otherwise swaps the playlist
     * in, then scrolls to the row saved by savePosition.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225372));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences audioPrefs = getPreferences(MODE_PRIVATE);
            
            if (audioPrefs != null)
            {
                int offset = audioPrefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(offset);
                }
            }

            // A pending expansion starts track 0 only when the service is stopped, or paused on a
            // different playlist, so ongoing playback is not interrupted.
            if (expandPending && playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrackAt(0);
                }

                expandPending = false;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio225372_activity_title);
    }

    /**
     * A background of -1 keeps the current controls background; the text colour is passed on,
     * where -1 means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarColor)
    {
        if (toolbarBgColor != -1)
        {
            this.toolbarColor = toolbarBgColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    //
    // onCreate(Bundle state)
    //
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio225372_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();

            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        if (state != null)
        {
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = state.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem)state.getParcelable(PENDING_TRACK_INFO_ITEM_KEY);
            // A fetch in progress or an open dialog both mean track info is being restored.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = state.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = state.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            // The saved title is shown right away, before any service broadcast arrives.
            statusText = state.getString(STATUS_TEXT_KEY);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = state.getBoolean(START_PROGRESS_WHEN_VISIBLE_KEY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Cleared on every create, so a recreated activity never starts track 0 on its own.
        expandPending = false;

        // When the manager is already loading, as after a configuration change, no second request
        // is started; the result arrives by broadcast.
        if (!Audio225372_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225372_track_types, R.array.Audio225372_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Accept a cached playlist up to a day old unless track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio225372/playlist_705188_540217_225372";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio225372_track_files,
                        R.array.Audio225372_track_titles,
                        R.array.Audio225372_track_descriptions,
                        R.array.Audio225372_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (state == null)
            {
                // Without saved state the flags are worked out again from the resources; with
                // state they were restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio225372_track_types, R.array.Audio225372_track_files);
            }

            // An expansion still running shows the refresh progress again.
            if (Audio225372_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display's rotation is recorded when one is returned.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
    }

    // Does nothing when the user leaves the activity.
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Transport buttons: play hands the playlist to the service and plays its current index, or 0
     * without a playlist; prev and next go to the service only while it plays this playlist,
     * otherwise they just move the playlist's index and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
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
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
            }
        }
    }
}
