/*
 * Shows one fixed playlist of audio tracks with playback controls, and keeps that list in step
 * with a bound AudioService for playback and a bound AudioCacheService for download and cache
 * states. onCreate either builds the playlist straight from resource arrays or asks
 * Audio225359_PlaylistManager, through started-service intents, to load or expand it. The
 * manager's replies, along with the playback service's state, position and title updates, arrive
 * as broadcasts that the inner receivers turn into seek bar, title, button and list changes.
 * onStart binds both services and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters in the reverse direction. The playlist, the service references and the shuffle and
 * repeat modes are shared across receivers, connection callbacks, dialogs and a background task,
 * and the modes are persisted in one shared-preferences file and read back on each use.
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
 * Acts as the click listener for the control buttons, and as the row-click and row-context-menu
 * listener that refreshList hands to PlaylistAdapter. Row menus encode the action in the menu
 * group id and the row position in the item id.
 */
public class Audio225359 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the main thread to bring the cache service's per-item flags in line with the
     * playlist and the current playback state, then refreshes the list when anything changed. The
     * connection callback sets activity before execute(), because doInBackground dereferences it
     * at once. onStop cancels the task. It reads the activity's playlist and service fields
     * directly, so it sees whatever they hold while it runs.
     */
    final class CacheStatusTask extends AsyncTask<Void,Void,Boolean> {
        Audio225359 activity;
        @Override
        protected Boolean doInBackground(Void... args) {
            // Set whenever the cache service is told to change an item, so onPostExecute redraws
            // rows only when something really changed.
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                // Both preferences are read once per run, so a change made while the loop is
                // running takes effect on the next task.
                boolean autoDelete = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // If this screen's playlist is not the one the service holds, an empty item
                    // becomes the current item, and the samePlaylist tests further down keep every
                    // row out of the live-state updates.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks cancellation on each pass. Changes already sent to the cache
                    // service stay in place, and a cancelled AsyncTask calls onCancelled instead
                    // of onPostExecute, so no redraw follows.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean sameTrack = item.isSameTrack(currentItem);
                        if (cacheService.isInCache(uri)) {
                            // Saved flags and download states are reconciled only for uris the
                            // cache service already knows.
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // a saved item whose cached file is gone is no longer saved
                            if (cacheItem.saved
                                && !(autoDelete && uri != null && uri.length() > 0
                                && new File(cacheService.getItemPath(uri)).exists())) {
                                // The whole conjunction must hold for the item to stay saved. A
                                // saved item is therefore unmarked when auto-delete is off, when
                                // the uri is null or empty, or when no file exists at the cache
                                // path.
                                cacheService.setItemSaved(uri, false);
                                dirty = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items are sent to download again, but
                            // only when the item is downloadable and is not a live stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                                && (!samePlaylist || !sameTrack)) {
                                // A PLAYING or STREAMING flag left on a row that is not the
                                // service's current track is stale. For example, if the service
                                // moved from row 2 to row 3, row 2's PLAYING flag becomes STOPPED
                                // here.
                                cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // Only the service's current track in this playlist continues past this
                        // point. The live states below are set whether or not its uri was found in
                        // the cache.
                        if (!samePlaylist || !sameTrack) continue;
                        // Maps the service state onto the row: playing and streaming gives
                        // STREAMING, playing from a file gives PLAYING, and paused gives PAUSED.
                        // Any other state leaves the row unchanged.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                dirty = true;
                                continue;
                            }
                            cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            dirty = true;
                            continue;
                        }
                        if (!activity.audioService.isPaused()) continue;
                        cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        dirty = true;
                    }
                } else {
                    // Without a bound audio service no row can be current, so only the saved-flag
                    // check runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (!cacheService.isInCache(uri)) continue;
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        if (!cacheItem.saved) continue;
                        if (autoDelete && uri != null && uri.length() > 0
                            && new File(cacheService.getItemPath(uri)).exists()) continue;
                        cacheService.setItemSaved(uri, false);
                        dirty = true;
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // The redraw needs the task to be uncancelled, at least one change, and an existing
            // list. The adapter may still be null before refreshList has run.
            if (!this.isCancelled()
                && dirty.booleanValue()
                && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Turns the playback service's broadcasts into UI changes. Every action, errors included, is
     * dropped when this screen's playlist is not the service's, so playback started elsewhere does
     * not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio225359.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                String stateNameStr = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState, so the sender must always include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateNameStr);
                switch (state) {
                    // While a track prepares, the title comes from the service, the pause button
                    // shows, any blink stops with the time forced visible, and position and time
                    // start again from zero.
                    case Preparing:
                        if (Audio225359.this.audioService != null) {
                            Audio225359.this.setTrackTitle(Audio225359.this.audioService.getNowPlayingText());
                        }
                        Audio225359.this.updatePlayPauseButtons(true);
                        if (Audio225359.this.blinkTimer != null && Audio225359.this.currentTimeView != null) {
                            Audio225359.this.blinkTimer.stop();
                            // VISIBLE is forced here so a state change during the blink's
                            // hidden phase does not leave the time invisible.
                            Audio225359.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio225359.this.seekBar != null) {
                            Audio225359.this.seekBar.setProgress(0);
                        }
                        Audio225359.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again before it is
                        // reset.
                        if (Audio225359.this.seekBar == null) {
                            Audio225359.this.seekBar = (SeekBar)Audio225359.this.findViewById(R.id.seekbar);
                        }
                        if (Audio225359.this.seekBar != null) {
                            Audio225359.this.seekBar.setProgress(0);
                        }
                        Audio225359.this.setCurrentTimeText("0:00");
                        Audio225359.this.updatePlayPauseButtons(false);
                        if (Audio225359.this.blinkTimer != null && Audio225359.this.currentTimeView != null) {
                            Audio225359.this.blinkTimer.stop();
                            Audio225359.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds the last title set through setTrackTitle. The title is
                        // cleared on stop unless it already shows the no-track text.
                        if (Audio225359.this.statusText != null
                            && !Audio225359.this.statusText.equals(Audio225359.this.getString(R.string.no_track))) {
                            Audio225359.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi reloads duration and position and schedules
                        // progressUpdater, so the seek bar starts moving once playback begins.
                        Audio225359.this.updatePlaybackUi();
                        Audio225359.this.updatePlayPauseButtons(true);
                        if (Audio225359.this.blinkTimer != null && Audio225359.this.currentTimeView != null) {
                            Audio225359.this.blinkTimer.stop();
                            Audio225359.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Audio225359.this.updatePlayPauseButtons(false);
                        if (Audio225359.this.blinkTimer != null) {
                            // The paused time starts blinking. Preparing, Stopped and Playing each
                            // stop the blink again.
                            Audio225359.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track indicators follow
                // the service. recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = Audio225359.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio225359.this.seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updatePlaybackUi takes from getDuration, and the same value is formatted for
                    // the time text.
                    int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                    Audio225359.this.seekBar.setProgress(position);
                    Audio225359.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no-track string. When the service is stopped and
                // the title shows something else, the title is cleared. For example, a stopped
                // service sending a track name leaves the title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio225359.this.getString(R.string.no_track);
                }
                else if ((Audio225359.this.audioService != null && Audio225359.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    && Audio225359.this.statusText != null
                    && !Audio225359.this.statusText.equals(Audio225359.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio225359.this.setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // A null message keeps the current title. Otherwise the error text replaces
                    // the title until the next title update.
                    Audio225359.this.setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
     * Audio225359_PlaylistManager. The playlist itself is read from the manager's static
     * current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceNeedsNewPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                serviceNeedsNewPlaylist = false;
                // Worked out before the field is replaced, by comparing the service's playlist
                // with this screen's old one. It is true when the service holds no playlist or
                // holds this screen's.
                if (Audio225359.this.audioService != null
                    && (Audio225359.this.audioService.getPlaylist() == null
                    || Audio225359.this.audioService.getPlaylist().isSamePlaylist(Audio225359.this.playlist))) {
                    serviceNeedsNewPlaylist = true;
                }
                // The modes stored in preferences override those inside the received playlist, so
                // the user's latest shuffle and repeat choice survives a reload.
                Playlist.RepeatMode repeatMode = Audio225359.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio225359.this.loadShuffleMode();
                Playlist receivedPlaylist = Audio225359_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    Audio225359.this.playlist = receivedPlaylist;
                    Audio225359.this.playlist.repeatMode = repeatMode;
                    Audio225359.this.playlist.shuffleMode = shuffleMode;
                    Audio225359.this.syncServicePlaylist(Audio225359.this.playlist);
                    Audio225359.this.refreshList();
                    Audio225359.this.updateShuffleIndicator(Audio225359.this.loadShuffleMode());
                    Audio225359.this.updateRepeatIndicator(Audio225359.this.loadRepeatMode());
                    // Only the LOAD path saves right away. The EXPAND request asks the manager to
                    // save after expanding.
                    Audio225359.this.savePlaylist();
                    if (serviceNeedsNewPlaylist) {
                        Audio225359.this.audioService.setPlaylist(Audio225359.this.playlist);
                        // startIndex is reset to 0 wherever a playlist is handed to the service in
                        // this class.
                        Audio225359.this.audioService.startIndex = 0;
                    }
                    Audio225359.this.updatePlaybackUi();
                    // After a reload the blink is started again when the service is paused on this
                    // playlist, so the paused time keeps flashing.
                    if (Audio225359.this.audioService != null
                        && Audio225359.this.isPlayingCurrentPlaylist()
                        && Audio225359.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio225359.this.blinkTimer != null) {
                            Audio225359.this.blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the list is rebuilt by expanding from the
                // resource arrays. That reply comes back as PLAYLIST_EXPANDED or ERROR.
                Audio225359.this.expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceNeedsNewPlaylist = false;
                if (Audio225359.this.audioService != null
                    && (Audio225359.this.audioService.getPlaylist() == null
                    || Audio225359.this.audioService.getPlaylist().isSamePlaylist(Audio225359.this.playlist))) {
                    serviceNeedsNewPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Audio225359.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio225359.this.loadShuffleMode();
                Playlist receivedPlaylist = Audio225359_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    Audio225359.this.playlist = receivedPlaylist;
                    Audio225359.this.playlist.repeatMode = repeatMode;
                    Audio225359.this.playlist.shuffleMode = shuffleMode;
                    Audio225359.this.syncServicePlaylist(Audio225359.this.playlist);
                    Audio225359.this.refreshList();
                    Audio225359.this.updateShuffleIndicator(Audio225359.this.loadShuffleMode());
                    Audio225359.this.updateRepeatIndicator(Audio225359.this.loadRepeatMode());
                    if (serviceNeedsNewPlaylist) {
                        Audio225359.this.audioService.setPlaylist(Audio225359.this.playlist);
                        Audio225359.this.audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden whether or not a playlist came back.
                Audio225359.this.hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: 
                            Audio225359.this.hideRefreshSpinner();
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
            if (!"com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean isFirstRun = true;
    /**
     * Built once in the static initializer and shared by every instance. isParentReachable asks it
     * about this activity.
     */
    private static MivorioActivity.ParentReachability parentResolver;
    /**
     * Holds the context-menu group behind a pending set-as-sound request: 1 for ringtone, 2 for
     * notification, 3 for alarm. The same number serves as the permission request code. -1 means
     * no request is pending.
     */
    private int pendingPermissionCode;
    /**
     * Holds the playlist position of the track waiting to be set as a sound, not a RingtoneManager
     * type, and travels with pendingPermissionCode. -1 means none.
     */
    private int pendingRingtoneType;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * The tint for active controls and indicators. applyThemeColor sets it from the toolbar theme
     * or from the toolbar swatch.
     */
    private int primaryColor;
    /**
     * The tint for inactive shuffle and repeat indicators. It is derived from primaryColor through
     * the toolbar theme.
     */
    private int secondaryColor;
    /**
     * Filled in by audioConnection. A disconnect only clears serviceBound, and onDestroy nulls
     * this field. Every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True between a connection callback and the next disconnect or onStop. It guards against
     * unbinding a service that was never bound.
     */
    private boolean serviceBound;
    /**
     * Set when a bind is requested so onStart does not request a second one. It is cleared in
     * onStop only when the bind had completed.
     */
    private boolean serviceBinding;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private TextView titleView;
    /**
     * Mirrors the last text given to setTrackTitle. It is saved in the instance state and compared
     * with the no-track string to decide whether to clear the title.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private boolean playlistIsExpandable;
    /**
     * When true, the first point where both the playlist and the service are known plays row 0,
     * and the flag is then cleared. onCreate starts it at false.
     */
    private boolean needsScrollToCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible;
    /**
     * Drives the paused-time blink. Callers that stop it also force the time visible, because
     * stopping can happen mid-cycle.
     */
    private BlinkTimer blinkTimer;
    /**
     * Polls the service position once a second while playing. It posts itself again only if the
     * service is still playing, so polling ends by itself after a pause or stop. A position of -1
     * shows 0:00, and the seek bar clamps the -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio225359.this.audioService != null && Audio225359.this.seekBar != null) {
                int pos = Audio225359.this.audioService.getPosition();
                if (pos != -1) {
                    Audio225359.this.seekBar.setProgress(pos);
                    Audio225359.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio225359.this.seekBar.setProgress(pos);
                    Audio225359.this.setCurrentTimeText("0:00");
                }
                if (Audio225359.this.audioService.isPlaying()) {
                    Audio225359.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread, so work posted to it, such as the dialog
     * changes in showTrackInfo, runs on the main thread.
     */
    private final Handler handler = new Handler();
    private CacheClient cacheClient;
    private AudioCacheService cacheService;
    private Audio225359.CacheStatusTask cacheStatusTask;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * A label id for IconLabels.getLabel. Share text falls back to that label when nothing else
     * produced text.
     */
    int shareFallbackId;
    private View trackInfoView;
    /**
     * The track-info dialog's scroll offset. It is read from the live view in onSaveInstanceState
     * and applied again after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The title shown in the track-info dialog. These trackInfo fields are filled by showTrackInfo
     * or the tag callback, and round-trip through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the fetch. It is also saved as a parcelable so a recreated
     * activity can resume the request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be visible. onCreate reads it to pick a zero maximum age
     * for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The last live-stream URL whose status fetch failed with error -1 or -3. It is compared in
     * isNewHtml, and volatile makes each write visible to reads on other threads.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the options menu kept its refresh item. The spinner methods fall back to
     * startProgressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can apply it
     * once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from the instance state.
     */
    private boolean needRefreshAction;
    private boolean configChangeRetained;
    private int toolbarColor;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int lastRotation;

    /**
     * The connections are built once here, so the same objects go to bindService and
     * unbindService. The blink runnable is also built here, so blinkTimer is never null
     * afterwards.
     */
    public Audio225359() {
        this.pendingPermissionCode = -1;
        this.pendingRingtoneType = -1;
        this.shareFallbackId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // applyThemeColor, run at the end of onCreate, overwrites both colors whenever the toolbar
        // theme resolves.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        // toggles the current time text while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable(){

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE, so the time text keeps its space
                        // while blinking and the controls beside it do not shift.
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Each tick uses the current flag, then flips it. Starting from false, the
                    // ticks go INVISIBLE, VISIBLE, INVISIBLE and so on. The flag is not reset on
                    // stop, so a later start may begin in either phase.
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.lastRotation = -1;
        this.audioConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes the service returns a ServiceBinder, and the service object is
                // read from the reference that binder holds.
                Audio225359.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio225359.this.serviceBound = true;
                // The seek bar, title and buttons are refreshed from the newly bound service
                // before the playlists are reconciled.
                Audio225359.this.updatePlaybackUi();
                if (Audio225359.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && Audio225359.this.blinkTimer != null) {
                    Audio225359.this.blinkTimer.start();
                }
                // Three cases. If the service holds this same non-empty playlist, this screen
                // adopts the service's instance, so both share one current index and order. If the
                // service's playlist is null or empty, it receives this screen's. If the service
                // holds a different non-empty playlist, nothing is changed.
                if (Audio225359.this.playlist != null && Audio225359.this.audioService != null) {
                    Playlist receivedPlaylist = Audio225359.this.audioService.getPlaylist();
                    if (receivedPlaylist != null && receivedPlaylist.size() != 0) {
                        if (Audio225359.this.playlist.isSamePlaylist(receivedPlaylist)) {
                            Audio225359.this.playlist = receivedPlaylist;
                            Audio225359.this.audioService.startIndex = 0;
                            Audio225359.this.audioService.setAutoPlay(false);
                            // The adapter may still be null if refreshList has not run yet.
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio225359.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(receivedPlaylist);
                            }
                        }
                    }
                    else {
                        Audio225359.this.audioService.setPlaylist(Audio225359.this.playlist);
                        Audio225359.this.audioService.startIndex = 0;
                        Audio225359.this.audioService.setAutoPlay(false);
                    }
                    if (needsScrollToCurrent) {
                        Audio225359.this.playTrack(0);
                        Audio225359.this.needsScrollToCurrent = false;
                    }
                }
                // Indicators always come from the stored preferences, not from either playlist
                // object.
                Audio225359.this.updateShuffleIndicator(Audio225359.this.loadShuffleMode());
                Audio225359.this.updateRepeatIndicator(Audio225359.this.loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared, and audioService keeps the old reference.
                Audio225359.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Each connection queues a save of the cache data file and then starts a fresh
                // status task, whose reference onStop uses to cancel it.
                Audio225359.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio225359.this.cacheServiceBound = true;
                Audio225359.this.cacheService.queueSave("Audio225359_cache.dat");
                Audio225359.this.cacheStatusTask = new CacheStatusTask();
                // The task reads every field through this reference, so it has to be set before
                // execute().
                Audio225359.this.cacheStatusTask.activity = Audio225359.this;
                Audio225359.this.cacheStatusTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio225359.this.cacheServiceBound = false;
                // Only the bound flag and cacheClient are cleared, and cacheService keeps its
                // reference.
                Audio225359.this.cacheClient = null;
            }
        };
    }

    /**
     * Builds the share line for a track. With title "Song", artist "A", no album and year "1999",
     * it gives "Song (A, 1999)", then adds " " and the uri if the item has a shareable uri. A
     * track without a title uses its uri whether or not it is shareable. The result is always
     * wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            boolean hasArtist;
            trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = trackName + " (";
                    if (hasArtist) {
                        trackName = trackName + artist;
                        if (hasAlbum) {
                            trackName = trackName + ", " + album;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName = trackName + album;
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (hasYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }
                if (item.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName = trackName + " ";
                    }
                    trackName = trackName + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackName = item.uri;
            } else {
                trackName = "";
            }
        }
        return this.getString(R.string.listening_to, trackName);
    }

    /**
     * The last step before setting a sound, and it needs external-storage write permission. The
     * group number (1, 2 or 3) and position are stored first, so the rationale dialog or
     * onRequestPermissionsResult can continue later. With permission already granted, the sound is
     * set at once and the pending values are cleared.
     */
    private void requestStoragePermissionAndSet(int menuItem, int trackIndex) {
        this.pendingPermissionCode = menuItem;
        this.pendingRingtoneType = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The positive button starts the system request. The
                            // negative button and any other answer drop the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio225359.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio225359.this.pendingPermissionCode);
                                break;
                            }
                            default: {
                                Audio225359.this.pendingPermissionCode = -1;
                                Audio225359.this.pendingRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio225359.this.pendingPermissionCode = -1;
                                Audio225359.this.pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio225359.this.pendingPermissionCode = -1;
                        Audio225359.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                // The group number doubles as the request code, so onRequestPermissionsResult can
                // tell ringtone, notification and alarm requests apart.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuItem);
            }
        } else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // value sets nothing but still clears the pending state.
            switch (menuItem) {
                case 1: {
                    this.setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            this.pendingPermissionCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON, subject to the given maximum age. The
     * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.action.LOAD", null, this, Audio225359_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225359_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends a fetch. It clears the task and pending item, then on the main thread closes the
     * progress dialog and opens the info dialog. With metadata, the title gains the stream's song
     * title after a blank line, and a status block lists on-line state, listener counts and
     * bitrate. The empty marker is tested by identity, and with it only the item's title is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio225359.this.removeDialog(3);
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String line;
                        line = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio225359.this.trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            Audio225359.this.trackInfoTitle = item.title;
                        }
                        Audio225359.this.trackInfoShoutcast = (metadata.streamStatus != 0 ? Audio225359.this.getString(R.string.metadata_status_online) : Audio225359.this.getString(R.string.metadata_status_offline)) + line + Audio225359.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + line + Audio225359.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + line + Audio225359.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + line + Audio225359.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        Audio225359.this.trackInfoTitle = item.title;
                        Audio225359.this.trackInfoShoutcast = "";
                    }
                    // Live streams and fetch failures carry no tags, so artist, album and year are
                    // blanked, and onPrepareDialog hides their sections.
                    Audio225359.this.trackInfoArtist = "";
                    Audio225359.this.trackInfoAlbum = "";
                    Audio225359.this.trackInfoYear = "";
                    Audio225359.this.trackInfoDescription = item.description;
                    // A new dialog always opens at the top, and only a restored one keeps its old
                    // scroll offset.
                    Audio225359.this.trackInfoScrollY = 0;
                    Audio225359.this.showingTrackInfo = true;
                    Audio225359.this.showDialog(2);
                    Audio225359.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds the very object this screen uses, the index is already
                // shared, so only the player state is copied below.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // If the service's playlist is a different one, the method returns before
                        // handing anything over, and the service keeps playing its own list.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually on. Otherwise the current item is searched in the new
                    // playlist, first as an item and then by uri. For example, a current track
                    // found at row 7 of the new list makes 7 the index.
                    if (currentIndex == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                        this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // If neither search finds the track, the index stays -1, isValidIndex rejects
                    // it, and the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied so the new list's rows show the service's actual playing, paused or
                // stopped state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A primary tint marks shuffle on and the secondary tint marks it off. SHUFFLE changes only
     * the tint and keeps whatever drawable is set, while the other cases reset the drawable as
     * well.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Switching to SHUFFLE reorders this playlist. The service's playlist is shuffled as well
     * unless it already has the same order, so the two stay in step. The mode is committed
     * synchronously under PLAYLIST_MODE, the key loadShuffleMode reads.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !(this.playlist != null ? servicePlaylist.hasSameOrder(this.playlist) : false)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu path passes null, so choosing from the menu shows no toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and unknown values use the plain icon
     * with the secondary tint, and ALL_TRACKS uses the plain icon with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon, and commits it under
     * REPEAT_MODE, the key loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or a touch
     * outside the dialog reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Play is shown whenever this screen's playlist is not the service's, even if the service is
     * playing something else.
     */
    private void updatePlayPauseButtons(boolean shouldDisplayPlay) {
        boolean isPlaying = shouldDisplayPlay && this.isPlayingCurrentPlaylist();
        // The buttons are looked up once and then cached, since onStop does not clear them.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL other than the last failed one. After error -1 on URL X,
     * isNewHtml(X) is false and the dialog shows without a fetch, while a different URL Y is still
     * fetched. A null URL is never treated as new.
     */
    private boolean isNewHtml(String source) {
        return source != null && !source.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. Confirming opens the system screen that
     * grants this package WRITE_SETTINGS with request code 50, and onActivityResult continues into
     * the storage permission step.
     */
    private void requestSettingsPermissionAndSet(int menuItem, int trackIndex) {
        this.pendingPermissionCode = menuItem;
        this.pendingRingtoneType = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                        Audio225359.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio225359.this.pendingPermissionCode = -1;
                        Audio225359.this.pendingRingtoneType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio225359.this.pendingPermissionCode = -1;
                        Audio225359.this.pendingRingtoneType = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio225359.this.pendingPermissionCode = -1;
                Audio225359.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Null or empty text shows nothing. The toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means the primary color comes from the toolbar theme's text color. If that theme
     * attribute is missing, the old primary color stays. The secondary color starts equal to the
     * primary and is then derived through the same theme. Play, pause, previous, next and both
     * time and title texts get the primary color, and the two indicators get the secondary.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = newColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * The checks run in order, and each failure shows a long toast and returns: storage not
     * mounted, no playlist, bad position, live stream, and ringtone on a device without telephony.
     * Only then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants,
            // and the callers here pass only those.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range position becomes null instead of reaching getItem.
        AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String soundTypeName = this.getSoundTypeName(ringtoneType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private void setTotalTimeText(String timeString) {
        // The view is looked up lazily and cached, so a layout without a total-time view simply
        // shows nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * The local current index always moves, but playback starts only when the adapter has a row at
     * that position and a service reference exists. The playlist is handed over before the play
     * intent, so the TRACK_INDEX extra refers to the list the service now holds.
     */
    private void playTrack(int position) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        boolean gotItem = (item = adapter != null ? adapter.getItem(position) : null) != null;
        if (gotItem && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play action is sent through startService so playback outlives the binding. It is
            // bound afterwards only when no connection exists yet.
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
            this.startService(serviceIntent);
            // Clearing the cached title view makes the next updatePlaybackUi look it up again and
            // load the title from the service.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound, so the seek bar and buttons are refreshed at once. A new binding
                // refreshes them in onServiceConnected instead.
                this.updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        // Looked up lazily because onStop does not clear this view, and receivers may call this
        // before any other lookup.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * statusText is updated even when no title view exists, so the title can be restored after
     * recreation.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Places a playlist shell, carrying the fixed id, the source, the stored modes and this class
     * as owner, in the manager's static slot before sending EXPAND with the resource array ids.
     * The manager is told to save after expanding. The spinner starts now and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio225359_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio225359/playlist_705188_540217_225359";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.loadShuffleMode();
        expander.repeatMode = this.loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio225359_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225359_track_files);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225359_track_titles);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225359_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225359_track_types);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225359_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * The adapter is created on first use with this activity as all three listeners, and later
     * calls only swap its playlist. The scroll position comes back from the listIndex value
     * saveListPosition wrote, and defaults to 0.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter mainActivityAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio225359);
                this.recyclerView.setAdapter(mainActivityAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            // A pending play of row 0 happens when the service is stopped, or paused on another
            // playlist. If the playlist or service is still null the flag stays set for the
            // service connection to handle.
            if (this.needsScrollToCurrent) {
                if (this.playlist != null && this.audioService != null) {
                    Playlist receivedPlaylist = this.audioService.getPlaylist();
                    boolean samePlaylist = this.playlist.isSamePlaylist(receivedPlaylist);
                    if (this.audioService.isStopped()) {
                        this.playTrack(0);
                    } else if (this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                    this.needsScrollToCurrent = false;
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws if the stored text is not a
     * RepeatMode name. The playlist and service fallbacks apply only if no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, under the same rules as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            SharedPreferences.Editor editor;
            // When no row is fully visible, RecyclerView.NO_POSITION becomes 0. With a playlist,
            // its player state and current index are stored next to the scroll index.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            pos = pos == RecyclerView.NO_POSITION ? 0 : pos;
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null && (editor = settings.edit()) != null) {
                editor.putInt("listIndex", pos);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23. Below that the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        else {
            can = true;
        }
        return can;
    }

    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no refresh item yet, the request is remembered, and onCreateOptionsMenu shows the
     * spinner once the item exists.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request too, so a menu created later does not show the spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. It is disabled
     * unless the service holds this playlist. A position or duration of -1 shows 0:00, and the
     * title is loaded only when no title view is cached. The change listener is replaced on every
     * call.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    pos = this.audioService.getDuration();
                    if (pos != -1) {
                        this.setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second polling, which keeps going through
                        // progressUpdater's own reposting for as long as the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it holds this playlist,
                        // but the time text follows the thumb either way.
                        if (fromUser && Audio225359.this.audioService != null) {
                            if (Audio225359.this.isPlayingCurrentPlaylist()) {
                                Audio225359.this.audioService.seekTo(progress);
                            }
                            Audio225359.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passing isPlaying means a paused or stopped service shows the play button.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.action.SAVE", null, this, Audio225359_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225359_playlist.json");
        Audio225359_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrack(position);
            Audio225359.getAudioEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids choose the action: 6 for track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. The item id carries the row position. Info is offered only for a non-null item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isCellularAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio225359_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. If the permission is now granted
        // and a request is still pending, it continues into the storage permission step. Otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestStoragePermissionAndSet(this.pendingPermissionCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and sends the play action for the current
            // index, or 0 without a playlist. Nothing happens while no service is bound.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    Audio225359.getAudioEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to it.
                // Otherwise only the local current index moves, and the rows are redrawn to show
                // the new selection.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Flips the stored shuffle mode and shows a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the stored mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // change with its toast.
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row position. An id of -1 skips the switch and goes to the
        // superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // Setting a sound needs two permissions, taken in order: system-settings
                        // writing first through the settings screen, then storage through
                        // requestStoragePermissionAndSet. A disabled menu type does nothing but
                        // still counts as handled.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, itemIndex);
                            break;
                        }
                        this.requestSettingsPermissionAndSet(1, itemIndex);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, itemIndex);
                            break;
                        }
                        this.requestSettingsPermissionAndSet(2, itemIndex);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, itemIndex);
                            break;
                        }
                        this.requestSettingsPermissionAndSet(3, itemIndex);
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        // Share text comes from getListeningText, with the fallback label used
                        // only if that text is empty. A missing playlist or item shows an error
                        // toast instead.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{IconLabels.getLabel(this, this.shareFallbackId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem == null) break;
                    audioItem.type.isLiveStream();
                    // The item is stored before showDialog(3), because onPrepareDialog starts the
                    // fetch from it.
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                    break;
                }
                case 14: {
                    this.playTrack(itemIndex);
                    Audio225359.getAudioEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemIndex);
                    Audio225359.getAudioEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 18: {
                    boolean dirty = false;
                    if (this.audioService != null && this.playlist != null) {
                        // Restart from the beginning. For the service's current track in this
                        // playlist, playback seeks to 0 and the cached progress is reset. For any
                        // other row only the cached progress is reset, which needs the cache
                        // service.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                            }
                            dirty = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    if (this.audioService == null || this.playlist == null) break;
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Pause and stop act only when the row is the service's current track in this
                    // playlist. Other rows are ignored.
                    if (!isSamePlaylist || !this.playlist.isCurrentIndex(itemIndex)) break;
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                    break;
                }
                case 17: {
                    if (this.audioService == null || this.playlist == null) break;
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (!isSamePlaylist || !this.playlist.isCurrentIndex(itemIndex)) break;
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                    break;
                }
                case 11: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                    // A bound cache service is called directly. Otherwise AudioCacheService is
                    // started with a DOWNLOAD intent. Group 11 passes true both to download and as
                    // the AUTOPLAY extra, where group 12 passes false. Live streams and
                    // non-downloadable items are skipped.
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                        this.startService(intent);
                    }
                    Audio225359.getAudioEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 12: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri, false, false);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                    break;
                }
                case 19: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem == null) break;
                    if (this.cacheService != null) {
                        // Deleting follows the same pattern: direct call when bound, DELETE intent
                        // otherwise.
                        this.cacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download has no intent path, so it needs a bound cache service.
                    if (this.playlist == null || this.cacheService == null) break;
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem == null) break;
                    this.cacheService.cancelDownload(audioItem.uri);
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        // Any recognised group with a valid position counts as handled, even when a disabled flag
        // or missing service stopped the action.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean gotSavedInfo = false;
        this.setToolbarTitle(R.string.Audio225359_activity_title);
        // The controls live in a ViewStub, and the stub is hidden if inflation returns no view.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuff = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuff != null) {
            shuff.setOnClickListener(this);
        }
        ImageButton rep = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (rep != null) {
            rep.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // recyclerView must exist in the audio_main layout, because it is dereferenced without a
        // null check here and in several receivers.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or a showing dialog counts as restored track-info state, which asks
            // for a load with a maximum age of 0.
            gotSavedInfo = this.pendingTrackInfoItem != null ? true : showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.needsScrollToCurrent = false;
        // If the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built from the four resource arrays straight away. If it is busy, this
        // screen waits for its broadcast and shows the spinner while it expands.
        if (!Audio225359_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio225359_track_types, R.array.Audio225359_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                this.startPlaylistLoad(this.showingTrackInfo || gotSavedInfo ? 0L : 0x5265C00L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio225359/playlist_705188_540217_225359";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio225359_track_files, R.array.Audio225359_track_titles, R.array.Audio225359_track_descriptions, R.array.Audio225359_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.loadShuffleMode();
                resourceExpander.repeatMode = this.loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start works them out
            // again from the resource arrays.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio225359_track_types, R.array.Audio225359_track_files);
                this.playlistIsExpandable = isExpandable;
                this.needRefreshAction = isExpandable;
            }
            if (Audio225359_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
        // Records the display rotation that this instance started with.
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme, and onToolbarSwatchReady may replace them
        // later.
        this.applyThemeColor(-1);
    }

    /**
     * Managed dialogs: id 3 is the indeterminate progress shown during a fetch, and id 2 is the
     * info dialog. Each is created once until removeDialog drops it, and onPrepareDialog runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and clears the pending
                        // item, so a recreated activity will not start it again. removeDialog
                        // makes the next request build a fresh dialog.
                        if (Audio225359.this.trackInfoTask != null) {
                            Audio225359.this.trackInfoTask.cancel(true);
                            Audio225359.this.trackInfoTask = null;
                            Audio225359.this.pendingTrackInfoItem = null;
                            Audio225359.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later recreation will not reopen
                        // the dialog.
                        Audio225359.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio225359.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item always shows in the action bar with the share icon.
        // Otherwise it is removed.
        if (this.shareActionEnabled) {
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
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels the running fetch, drops the service reference and stops the blink. blinkTimer
        // is set in the constructor, so it is never null here.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            handled = true;
            String text = "";
            // While the service has a track, the share text uses its now-playing text, unless that
            // is the no-track string, and adds the current item's uri when shareable. This can
            // describe another screen's track. Without a service track, this playlist's current
            // item is used. Example: "Song" plus a shareable uri gives the listening_to text
            // followed by " " and the uri.
            if (this.audioService != null && this.audioService.hasTrack()) {
                String audioTitle = this.audioService.getNowPlayingText();
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, new Object[]{audioTitle});
                }
                AudioItem item2 = this.audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item2.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = this.playlist.getCurrentItem();
                text = this.getListeningText(currentItem);
            }
            if (text.length() == 0) {
                text = this.getString(R.string.listening_to, new Object[]{IconLabels.getLabel(this, this.shareFallbackId)});
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(intent);
        }
        if (itemId == R.id.stop) {
            handled = true;
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            }
        }
        if (itemId == R.id.refresh) {
            handled = true;
            // The scroll position is saved before the playlist is rebuilt, so refreshList can
            // scroll back to it.
            this.saveListPosition();
            this.expandPlaylist();
            Audio225359.getAudioEventName();
            this.getActivityTitleForAnalytics();
        }
        // The shuffle items leave handled false, so the superclass also sees them.
        if (itemId == R.id.shuffle_mode_on) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        if (itemId == R.id.shuffle_mode_off) {
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        if (itemId == R.id.repeat_mode_off) {
            // Repeat changes from the menu count as handled only when a playlist exists, but a
            // missing playlist also skips the change.
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen leaves the foreground.
        this.saveListPosition();
        this.configChangeRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog on every show. Each section's heading, divider and text are
        // visible only when its text is non-empty, and gone otherwise. An empty title shows the
        // no-title string.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description has been
                            // laid out. Run right away, the scroll could be cut short against the
                            // old height.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio225359.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Starts the fetch for the item chosen in the context menu. Live streams go to a
            // metadata fetch unless their URL was the last failure, in which case the dialog opens
            // with empty metadata. Other items read tags from an asset or a remote file.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback(){

                            @Override
                            public final void onTrackMetadataLoaded(TrackMetadata trackMetadata) {
                                Audio225359.this.showTrackInfo(item, trackMetadata);
                            }

                            // A server that answers no status page is remembered, so its status
                            // isn't asked again.
                            @Override
                            public final void onMetadataError(String url, int errorId) {
                                if (errorId == -1 || errorId == -3) {
                                    // Only errors -1 and -3 record the URL. The progress dialog is
                                    // not closed by this callback.
                                    Audio225359.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    final TrackInfoCallback receiver = new TrackInfoCallback(){

                        @Override
                        public final void onTrackInfoLoaded(TrackInfo result) {
                            // The tags join the item's title and description.
                            Audio225359.this.trackInfoTask = null;
                            Audio225359.this.pendingTrackInfoItem = null;
                            Audio225359.this.removeDialog(3);
                            Audio225359.this.trackInfoTitle = item.title;
                            Audio225359.this.trackInfoArtist = result != null ? result.artist : "";
                            Audio225359.this.trackInfoAlbum = result != null ? result.album : "";
                            Audio225359.this.trackInfoYear = result != null ? result.year : "";
                            Audio225359.this.trackInfoShoutcast = "";
                            Audio225359.this.trackInfoDescription = item.description;
                            Audio225359.this.trackInfoScrollY = 0;
                            Audio225359.this.showingTrackInfo = true;
                            Audio225359.this.showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        this.trackInfoTask = task;
                        try {
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder is prefixed. For example, folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3", and an empty or null
                            // folder opens "a.mp3".
                            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + item.uri : item.uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // shows the item's own title and description, posted so it runs after
                            // this prepare call.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Audio225359.this.showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed on a later main-thread
                // turn, after the current prepare call has returned.
                if (this.handler != null) {
                    this.handler.post(new Runnable(){

                        @Override
                        public final void run() {
                            Audio225359.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem menuChecked;
        // Each time the menu opens, the shuffle and repeat submenu entries matching the stored
        // modes are checked. Unknown repeat values check "off".
        MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
        if (itemMenu != null) {
            SubMenu subItemMenu = itemMenu.getSubMenu();
            if (subItemMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuChecked = subItemMenu.findItem(id);
                if (menuChecked != null) {
                    menuChecked.setChecked(true);
                }
            }
        }
        if ((itemMenu = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu subItemMenu = itemMenu.getSubMenu();
            if (subItemMenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                    }
                }
                menuChecked = subItemMenu.findItem(id);
                if (menuChecked != null) {
                    menuChecked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the group number passed as menuItem: 1 ringtone, 2 notification, 3
        // alarm. An empty or denied result sets nothing. The pending values are cleared in every
        // case.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                this.pendingPermissionCode = -1;
                this.pendingRingtoneType = -1;
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                this.pendingPermissionCode = -1;
                this.pendingRingtoneType = -1;
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                this.pendingPermissionCode = -1;
                this.pendingRingtoneType = -1;
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                this.pendingPermissionCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. A manager status of EXPANDED expands again, SAVED
        // reloads with the fixed maximum age, and other statuses do nothing.
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio225359_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(0x5265C00L);
            }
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
        // Marks that this instance is being kept across a configuration change, and onPause clears
        // the mark.
        this.configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those onCreate reads, including the LastBad7Html
        // spelling. The scroll offset is taken from the live dialog view only while it is showing,
        // and otherwise the last stored value is not written.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start, so a preference change made elsewhere applies when the screen
        // comes back.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action and BIND_AUTO_CREATE, and it is skipped while a bind
        // is already pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound turns true only in onServiceConnected, so a repeated onStart before
        // that callback binds again.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start through
        // MivorioApplication.registerAppReceiver, and onStop unregisters it and clears the field.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225359.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.playlistReceiver, filter);
            }
        }
        // Runs before the service connection is likely to arrive, so the seek bar starts disabled
        // until onServiceConnected refreshes it.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved only while the manager is neither saving nor expanding,
        // so it does not compete with that work.
        if (this.playlistIsExpandable && !Audio225359_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling keeps a stopped activity from getting list redraws from the status task.
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title view and seek bar are dropped, so later uses look them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int txColor) {
        // A background color of -1 leaves the controls' background as it is. The text color is
        // always passed on, and -1 there means the theme color.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(txColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // onCreate looks up its views right after super.onCreate, so they come from this layout.
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Creates the one ParentReachability that every instance shares.
        parentResolver = new MivorioActivity.ParentReachability();
    }

}
