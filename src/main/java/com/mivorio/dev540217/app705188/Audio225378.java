/*
 * Shows a track list with transport controls and keeps it in step with a playback service and a
 * cache service, both bound in onStart and released in onStop. The tracks come straight from
 * resource arrays or, when the list is expandable, from a playlist-manager service that loads,
 * expands and saves a JSON file and reports back through broadcasts. Connection callbacks,
 * broadcast receivers and a one-second progress poll carry service state into the seek bar, title,
 * buttons and rows. Shuffle and repeat choices persist in preferences and go to both playlists.
 * The context menu sets sounds, shares, manages downloads or opens track info.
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

public class Audio225378 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so one helper object serves every instance of this screen; isParentReachable
     * delegates to it with the "material" key.
     */
    private static MivorioActivity.ParentReachability sHelper = new MivorioActivity.ParentReachability();
    /**
     * Last toolbar background passed to onToolbarSwatchReady, which also paints it onto the
     * music-controls bar; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle. It is kept even when the title view is
     * missing, saved and restored with the instance state, and compared with the no_track string
     * before the service receiver blanks the title.
     */
    private String statusText;
    /**
     * Taken from the binder when the connection is made and set to null only in onDestroy, so it
     * can still be non-null after onStop unbinds; every use below tests it for null instead of
     * reading serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache connection callback and onStop; onStart binds the cache service only
     * while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created each time the cache service connects and cancelled and dropped in onStop, so its
     * work does not outlive the binding that started it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, so both need this to be set before they do
     * anything.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while that dialog shows,
     * restored in onCreate, reapplied in onPrepareDialog, and reset to 0 whenever fresh info is
     * about to be shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of dialog 2. They are filled before showDialog(2), read
     * by onPrepareDialog and survive recreation through the saved-state bundle; an empty or null
     * string hides its heading, divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 shows. It is set before showDialog(3), read
     * when that dialog is prepared, cleared when a result arrives or the fetch is cancelled, and
     * saved as a parcelable so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, whichever of the metadata, asset or remote tasks was started; kept so
     * the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose status fetch reported error -1 or -3; isNewInfoHtml returns false
     * for it, so the next info request shows the dialog without fetching. Volatile, so a write
     * made on one thread is seen on the others.
     */
    volatile String lastInfoHtml;
    /**
     * True when the resource arrays need expanding through the playlist manager; it decides
     * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
     * saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as a playlist and the service are both present;
     * whichever of onServiceConnected or refreshList acts on it clears it, so at most one start
     * comes from it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    /**
     * Looked up in onCreate without a null check, so the layout must contain the recycler;
     * playTrack, the click handlers and the receivers call getAdapter on it directly.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, present only when needRefreshAction kept it in the menu; null before the
     * menu exists and after the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start asked for before the refresh item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK button and cancel clear it, and
     * onCreate uses it to pick a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. onServiceConnected may replace it with the very object the service
     * holds, after which index and mode changes made here act on the service's list too.
     */
    private Playlist playlist;
    private CacheClient cacheLoader;
    /**
     * These view references are looked up on first use and cached; onStop nulls titleView and
     * seekBar so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Label id handed to IconLabels.getLabel when a share text would otherwise be empty; it is -1
     * unless assigned elsewhere.
     */
    int fallbackTitleId = -1;
    /**
     * Pending sound request carried across the settings screen and the permission prompt: the code
     * is 1, 2 or 3 for ringtone, notification or alarm and the argument is the track position; -1
     * in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Active and inactive tints for the control icons; both start at the same value until
     * applyToolbarColors derives them from the toolbar theme or swatch.
     */
    private int iconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceBinding is set as soon as bindService
     * is called, so onStart and playTrack do not bind twice while a connection is still on its
     * way. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and the handlers in onContextItemSelected, so
     * an entry cannot act unless its flag is set.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareItem = true;
    /**
     * Phase of the paused-time blink: false means the next tick hides the elapsed-time label, true
     * means it shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; the info
     * callbacks post through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * On connect, the screen reconciles playlists with the service: if the service already holds a
     * non-empty playlist that isSamePlaylist matches, the screen adopts that object; if the
     * service holds none or an empty one, it is given this screen's list; a different non-empty
     * list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so the bound service must return that type; a
            // different binder would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so isPlayingThisPlaylist inside it
            // sees the service's playlist as it was on connect.
            updateSeekBar();
            // A service already paused when the screen connects starts the elapsed-time blink at
            // once, matching what the state broadcast does for later pauses.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means the adapter, the shuffle code and the
                    // prev/next handlers all work on the list that is actually playing rather than
                    // a parallel copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each branch that hands a playlist over resets startIndex to 0 and turns
                        // autoplay off, as playTrack and the receivers also do.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Only reached with a playlist present; playTrack(0) also needs the adapter to
                // have a first row, otherwise nothing starts but the flag is still cleared.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators read the saved preference first, so after a connection they reflect
            // the stored shuffle and repeat choice, not whatever the service's list carried.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference and serviceBinding stays
            // set until onStop.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The same ServiceBinder cast as the player connection; the cache service must hand
            // out that binder type too.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Queued before the sync task is created, so the task runs after the save request
            // under this screen's own cache file name has been made.
            cacheService.queueSave("Audio225378_cache.dat");
            // The task reads the activity's playlist and both services from its background thread,
            // so it is started only here, once cacheService is non-null.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio225378.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flag and cacheLoader are cleared; cacheService keeps its reference, so
            // later checks test that field rather than cacheBound.
            cacheLoader = null;
        }
    };
    // Toggles the elapsed-time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Skips the tick when the label has not been looked up yet; blinkOn is then left
            // unchanged, so the phase resumes where it was once the view exists.
            if (currentTimeView != null) {
                if (blinkOn) {
                    // INVISIBLE keeps the label's space, so
                    // neighbouring views do not shift while it blinks.
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each change alternates hide and show, so the label blinks at
                // twice the timer period per full cycle.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so a pause or stop ends the loop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the bar still gets -1 and
                    // the label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Posting through the seek bar ties the callback to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the sentence used when sharing a track: the title plus its known artist, album and
     * year in parentheses, then the URI when the item says it is shareable, all wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String name;
        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String withExtras;
                // Example: title "Song", artist "A", empty album, year "1999" gives "Song (A,
                // 1999)"; with only album "B" it gives "Song (B)"; with none of the three the
                // title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    withExtras = name + " (";
                    if (hasArtist) {
                        withExtras = withExtras + artist;
                        if (hasAlbum) {
                            withExtras = withExtras + ", " + album;
                        }
                        if (hasYear) {
                            withExtras = withExtras + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withExtras = withExtras + album;
                        if (hasYear) {
                            withExtras = withExtras + ", " + year;
                        }
                    } else if (hasYear) {
                        withExtras = withExtras + year;
                    }
                    name = withExtras + ")";
                }
                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
            } else {
                // Without a title the raw URI stands in as the whole name and the shareable check
                // is not applied; with neither, an empty name is passed to the format string.
                if (item.uri != null && item.uri.length() > 0) {
                    name = item.uri;
                } else {
                    name = "";
                }
            }
        } else {
            name = "";
        }
        // The result always goes through the listening_to format, so callers get the formatted
        // sentence even when the name is empty.
        return getString(R.string.listening_to, name);
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once settings can
     * be written. It saves the pending request, then either asks for storage permission or, when
     * it is already granted, acts at once and clears the request.
     */
    private void requestSetSound(int code, int position) {
        this.permissionRequestCode = code;
        this.permissionRequestArg = position;
        // A result other than PERMISSION_GRANTED means storage is not granted. The rationale
        // dialog is shown first only when Android asks for it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the explanation is shown first and the system
            // prompt follows only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than positive drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio225378.this.permissionRequestCode = -1;
                                Audio225378.this.permissionRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code doubles as the permission request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and knows which
                                // sound type to set.
                                ActivityCompat.requestPermissions(Audio225378.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio225378.this.permissionRequestCode);
                                break;
                            default:
                                Audio225378.this.permissionRequestCode = -1;
                                Audio225378.this.permissionRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio225378.this.permissionRequestCode = -1;
                        Audio225378.this.permissionRequestArg = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is requested directly; the pending fields
                // stay set so the result handler can use the saved position.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }
        } else {
            // The request codes are not RingtoneManager types: 1 maps to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4. Any other code does
            // nothing.
            switch (code) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // With permission already granted, the request is complete, so the pending state is
            // cleared here instead of in the result handler.
            this.permissionRequestCode = -1;
            this.permissionRequestArg = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist, passing how old the saved
     * copy may be in milliseconds; the receiver registered in onStart handles the LOADED and
     * NOT_LOADED broadcasts, and on NOT_LOADED it expands from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.action.LOAD", null, this, Audio225378_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225378_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the info-dialog fields for a live stream. Metadata other than the shared empty
     * instance, compared by reference, adds the current song under the station title and builds
     * the stream status block; otherwise only the title is shown.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: station title "Radio" and song "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A streamStatus of 0 selects the offline text and any other value the online text,
            // followed by four lines: current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Streams have no tag data, so artist, album and year are blanked and onPrepareDialog
        // hides their rows; the description always comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream info request: the task and pending item are cleared at once so a state
     * save cannot record a fetch still running, and the dialog swap is posted so it runs on the
     * handler's thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so a later
                    // showDialog(3) builds it afresh through onCreateDialog.
                    Audio225378.this.removeDialog(3);
                    Audio225378.this.fillTrackInfo(item, metadata);
                    Audio225378.this.trackInfoScrollY = 0;
                    Audio225378.this.showingTrackInfo = true;
                    Audio225378.this.showDialog(2);
                    Audio225378.this.isNewInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state on its button; SHUFFLE only switches to the active tint and keeps
     * the current drawable, while every other mode restores the shuffle drawable with the inactive
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle choice to the local playlist and the service's playlist, refreshes the
     * button, stores the mode name under PLAYLIST_MODE and shows the optional feedback text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the list at once; switching back to SEQUENTIAL only
            // changes the mode field here and does not reorder.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled again only when there is no local playlist or
            // hasSameOrder returns false for it, so a list the local call just shuffled is not
            // shuffled a second time when both refer to it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the next loadPlaylistMode call on this thread reads the
        // new value; the click toggle depends on that.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu handlers pass null feedback, so only the toolbar button toggle shows a toast.
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Shows the repeat state on its view: ONE_TRACK uses the repeat-one drawable, ONE_TRACK and
     * ALL_TRACKS get the active tint, and OFF or any other mode gets the plain drawable with the
     * inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat choice to the service and the local playlist, updates the indicator, stores
     * it under REPEAT_MODE and shows the optional feedback; with no service or playlist only the
     * stored value and icon change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and outside taps, which do not reach the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service is playing this activity's playlist.
        // Exactly one of play and pause is visible.
        boolean show = playing && isPlayingThisPlaylist();
        // If the layout lacks either button, only the one found is toggled; a missing view is
        // looked up again on the next call.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or for a null or empty URI; otherwise asks the cache service
     * for the item's path and tests whether that file exists on disk.
     */
    private boolean isCacheFilePresent(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getItemPath(uri)).exists();
    }

    /**
     * True for any non-null URI that differs from the remembered failing stream URL; with nothing
     * remembered, every non-null URI counts as new.
     */
    private boolean isNewInfoHtml(String candidate) {
        return candidate != null && !candidate.equals(this.lastInfoHtml);
    }

    /**
     * Used when the system does not yet allow writing settings: the pending request is stored and
     * the confirm dialog either sends the user to the write-settings screen or drops the request.
     */
    private void requestWriteSettingsPermission(int code, int position) {
        this.permissionRequestCode = code;
        this.permissionRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio225378.this.permissionRequestCode = -1;
                        Audio225378.this.permissionRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen is opened for this package with request code 50;
                        // onActivityResult checks canWriteSettings and, when allowed, resumes
                        // through requestSetSound with the stored code and position.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                        Audio225378.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio225378.this.permissionRequestCode = -1;
                        Audio225378.this.permissionRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio225378.this.permissionRequestCode = -1;
                Audio225378.this.permissionRequestArg = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track if it is still present.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the incoming list to the playlist field first, so the identity test below
        // compares the service copy with the incoming list itself; nothing happens without a
        // service or a list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object, the new list must match it by
                // isSamePlaylist; otherwise the method returns without handing anything to the
                // service, leaving its playback alone.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item at that index is still the
                    // track being played; if not, the playing item is searched in the new list,
                    // first by item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service sits on index 3 but its playing track is now at
                            // position 5 of the new list, so the new list's current index becomes
                            // 5.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, fails isValidIndex and leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it replaces the
                // old one, so saveListPosition stores the right playerState later.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // When the service had no playlist, this is reached directly and the new list is
            // handed over without any index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing toasts.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored, and the reused toast is created lazily on the first
        // real message.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the icon tints and paints every control. A toolbarTitleColor of -1 means no swatch
     * colour, so the toolbar theme's text colour is used; a theme id of 0 leaves iconColor as it
     * was.
     */
    private void applyToolbarColors(int toolbarTitleColor) {
        if (toolbarTitleColor == -1) {
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.iconColor = toolbarTitleColor;
        }
        // The inactive tint starts equal to the active one and is replaced by the theme's
        // secondary text colour, with iconColor passed along, when a toolbar theme is set.
        this.inactiveIconColor = this.iconColor;
        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.iconColor);
        }
        // The play, pause, previous and next icons and the title and time labels take the active
        // tint.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are painted inactive here; updateModeIndicators later gives the
        // selected mode its active tint, so calling this alone dims them until then.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    /**
     * Checks each precondition in turn and reports the first failure with a toast: mounted
     * external storage, a playlist, a valid position, a non-stream track, and telephony when a
     * ringtone is asked for. Only then is SetRingtoneService started with the item, the folder and
     * the type.
     */
    private void setAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become a sound; getSoundTypeName builds the message from
                    // the type and throws for anything but the three RingtoneManager types.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total-time label is looked up once and cached; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String label) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(label);
        }
    }

    /**
     * Moves the local cursor first, then starts playback only when the adapter has an item at that
     * position and the service is known; with no service the position still changes but nothing
     * plays.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        // The service gets this screen's playlist, and the play intent carries the position as
        // TRACK_INDEX.
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar fetch the service's now-playing
            // text, since it refreshes the title only when this reference is null.
            this.titleView = null;
            // When not yet bound, the play intent is also used to bind.
            // The connection callback then updates the seek bar.
            if (!this.serviceBound) {
                // Binding with the play intent lets the connection callback update the seek bar
                // once the service is bound.
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Lazily looks up and caches the elapsed-time label; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String label) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(label);
        }
    }

    /**
     * Returns "audio_event", the lowercased "Audio" followed by "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted.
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
                // Any other type is a programming error and throws rather than producing a blank
                // name.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored with the instance state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it after
     * expanding. The playlist published here carries only id, modes and owner class; the array ids
     * travel in the intent.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225378_PlaylistManager.class);
        // The expander is given the same id as the one onCreate uses, so the list it builds is
        // recognised as this screen's playlist.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio225378/playlist_705188_540217_225378";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadPlaylistMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio225378_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The four arrays must line up entry for entry: files, titles, descriptions and track
        // types.
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225378_track_files);
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225378_track_titles);
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225378_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225378_track_types);
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225378_playlist.json");
        expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner keeps running until the receiver gets PLAYLIST_EXPANDED or an ERROR whose
        // status is ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and reused after that,
     * the saved scroll position is restored, and any pending autoplay is resolved once.
     */
    private void refreshList() {
        if (this.trackList != null) {
            // The adapter gets this activity as context and as both listeners, plus the row
            // layout; later calls only swap its playlist.
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio225378));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row stored by saveListPosition, defaulting
                // to 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Needs the playlist and the service; without the service the flag stays set for
            // onServiceConnected to handle.
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Java binds && before ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; a service playing anything, or paused on this
                // list, is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException for
     * a stored name that matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // valueOf never returns null, so the playlist and service fallbacks below run only when no
        // preferences object is returned.
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup for the shuffle mode with SEQUENTIAL as default; the toggle, the menu check
     * marks and every playlist build read it from here.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the list's scroll position and, with a playlist, its player state and current index
     * in the activity's own preferences; called from onPause and before a refresh, and refreshList
     * reads listIndex back.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // When no item is fully visible, 0 is stored. The player state and current track are
            // saved only when a playlist exists.
            int topPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's list matches this
     * one by isSamePlaylist; the receivers, prev/next and seek handling all gate on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes at once.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The label is forced visible because the blinker may stop while it is hidden; without a label
     * view even the blinker is left running.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
        // disables the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu has not been built yet, only the wish is recorded and onCreateOptionsMenu starts
     * the spinner once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu built later does not start a spinner for work that
     * has already finished.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Puts the bar and the elapsed label back to zero, looking the bar up first if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-syncs the seek bar with the service. It is enabled only while the service plays this
     * screen's playlist; then the maximum, position, times and title come from the service and the
     * progress poll starts.
     */
    private void updateSeekBar() {
        // Looked up on every call rather than cached, since onStop nulls the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's range is the track duration, so the positions and seek values that
                    // follow are in the same units as getDuration.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00" rather than a formatted
                    // time.
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Only a playing service starts the one-second poll; a paused one keeps the
                    // bar where it is.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call; only moves made by the user seek, and
                // only while this screen's playlist is still the one playing, though the label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio225378.this.audioService != null) {
                            if (Audio225378.this.isPlayingThisPlaylist()) {
                                Audio225378.this.audioService.seekTo(progress);
                            }
                            Audio225378.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play versus pause visibility follows the service's playing flag each time the
                // bar is synced.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the list from its static current slot, so the playlist is published there
     * before the save intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.action.SAVE", null, this, Audio225378_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225378_playlist.json");
        Audio225378_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Starts the blink only when the timer object exists.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both indicators use the saved preferences, not the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadPlaylistMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored; otherwise the row starts playing through
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs a real item at that position; without one only the generic
                // header appears.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (this.canSetRingtone && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225378_activity_title);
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
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen, request code 50: with permission now
     * granted and a complete pending request it resumes through requestSetSound; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestArg != -1) {
                    requestSetSound(this.permissionRequestCode, this.permissionRequestArg);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands this screen's playlist to the service
     * and plays its current index, or 0 without a playlist; pause and stop just send the matching
     * action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // the local cursor moves and the list is redrawn, and with no playlist a toast
                // reports it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the saved preference rather than the playlist field, so the
                // button works even before any playlist exists.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF.
                switch (loadRepeatMode()) {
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

    /**
     * Runs a context-menu action chosen by group id on the track whose position is the item id.
     * Items with id -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        AudioItem track;
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 need the matching capability flag; with settings already writable
                // they go straight to the storage step, otherwise the write-settings dialog opens
                // first.
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Share builds text from describeTrack and sends a plain-text SEND intent; without a
            // playlist or item a toast is shown and nothing is sent.
            case 4:
                if (this.canShare) {
                    if (this.playlist != null) {
                        track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String description = describeTrack(track);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, IconLabels.getLabel(this, this.fallbackTitleId)) : description;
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
                break;
            // The info action only records the track and shows the progress dialog;
            // onPrepareDialog for dialog 3 then starts the fetch.
            case 6:
                if (this.playlist != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a downloadable, non-stream track, with autoplay for 11 and
            // without for 12; with the cache service bound it is called directly, otherwise an
            // intent starts it with the same URI and flag.
            case 11:
                if (this.playlist != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track.uri, false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(track.uri, false, false);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the action does
            // nothing.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row, exactly as a row tap does.
            case 14:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; otherwise the action is ignored.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind seeks the service to 0 when the row is the playing track and resets the
            // stored progress in the cache; for any other row only the cache progress is reset,
            // and the list redraws only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting the cached file goes through the bound cache service or, without it, an
            // intent with the track URI.
            case 19:
                if (this.playlist != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(track.uri);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, restores saved state and then
     * chooses where the playlist comes from, finishing with media volume keys, ads, the display
     * rotation and the default tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio225378_activity_title);
        // The controls are inflated from a stub; if inflation yields nothing the stub is hidden
        // and the control lookups below simply find no views.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The recycler and its layout manager must exist before refreshList runs below for a
        // non-expandable playlist.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // Every key read here is written by onSaveInstanceState; a fresh start skips all of it and
        // leaves the defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still under way counts as restoring track info even if the dialog
            // itself was not yet showing.
            restoringTrackInfo = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Autoplay is never requested from here, whatever the bundle held.
        this.pendingAutoPlay = false;
        // While the manager is already loading, no new request is sent; the expandable and refresh
        // flags are computed only on a fresh start, since a restored bundle already carries them.
        if (Audio225378_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio225378_track_types, R.array.Audio225378_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A restored screen whose manager is still expanding shows the spinner again.
            if (Audio225378_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise expandable arrays are loaded through the manager, and plain arrays are
            // built into a playlist here and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio225378_track_types, R.array.Audio225378_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved list may be up to 86,400,000 ms, one day, old; when info was showing
                // or being fetched, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The expander reads all four resource arrays directly and applies the saved
                // modes, so this path needs no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio225378/playlist_705188_540217_225378";
                Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio225378_track_files,
                        R.array.Audio225378_track_titles,
                        R.array.Audio225378_track_descriptions,
                        R.array.Audio225378_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = loadPlaylistMode();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshList();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded for later comparison; no display leaves it at -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info alert and 3 the indeterminate progress
     * shown while info loads. Managed dialogs are reused, so their contents are filled in
     * onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio225378.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio225378.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Cancelling the progress dialog stops the running task, forgets the pending item and
            // removes the dialog so its next showing starts fresh; with no task, the cancel
            // changes nothing.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio225378.this.trackInfoTask != null) {
                            Audio225378.this.trackInfoTask.cancel(true);
                            Audio225378.this.trackInfoTask = null;
                            Audio225378.this.pendingTrackInfoItem = null;
                            Audio225378.this.removeDialog(3);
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
     * Inflates the options menu, pins the share item to the toolbar or removes it, and keeps the
     * refresh item only when needed, replaying a spinner asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // This keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be set before startRefreshAnimation runs, or the request would only
        // be recorded again.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops any info task, drops the pending item and the service reference, and stops the
     * blinker; the blinker must exist by then, since it is not null-checked here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinker.stop();
    }

    /**
     * Handles the toolbar actions. Shuffle items set the mode but return false, so the superclass
     * also sees them; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is the no_track
                // string, plus its shareable URI; without a service track it describes the local
                // current item, and an empty result falls back to the label text.
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = description.length() == 0
                        ? getString(R.string.listening_to, IconLabels.getLabel(this, this.fallbackTitleId)) : description;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Jumping to the current track only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll position here means refreshList can restore it after the screen returns or
     * is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * fetch that will later replace it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section below follows one rule: a non-empty string shows its heading, line and
        // text; an empty or null one hides all three, so the dialog never shows a blank heading.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title is replaced by the track_has_no_title string rather than
                    // hidden.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The stored offset is applied in a posted runnable so it runs after
                        // layout, when the scroll view knows its content height; it is reapplied
                        // only when a description is present.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio225378.this.trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 relies on pendingTrackInfoItem set by the context menu or restored from the
            // bundle; without it the progress dialog is removed and an error toast shown.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // For a live stream, the status is fetched unless its URL failed before, in which
                // case the dialog shows at once with empty metadata, which fillTrackInfo turns
                // into title and description only.
                if (audioItem.type.isLiveStream()) {
                    if (isNewInfoHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.LoadCallback metadataListener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onTrackMetadataLoaded(TrackMetadata metadata) {
                                Audio225378.this.showTrackInfo(audioItem, metadata);
                            }

                            // A server that answers no status page is remembered, so its status isn't asked again.
                            @Override
                            public void onMetadataError(String url, int errorId) {
                                if (errorId == -1 || errorId == -3) {
                                    Audio225378.this.lastInfoHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    // File tracks are read for tags: assets through an AssetFileDescriptor, other
                    // URIs through a remote task; both report to the same callback, which posts
                    // the dialog swap to the handler.
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoCallback tagListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(final TrackInfo tags) {
                            Audio225378.this.trackInfoTask = null;
                            Audio225378.this.pendingTrackInfoItem = null;
                            Audio225378.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio225378.this.removeDialog(3);
                                    // A tag title wins when non-empty; otherwise the playlist
                                    // title is kept, and missing tags leave artist, album and year
                                    // empty so their rows hide.
                                    if (tags != null && tags.title != null && tags.title.length() > 0) {
                                        Audio225378.this.trackInfoTitle = tags.title;
                                    } else {
                                        Audio225378.this.trackInfoTitle = audioItem.title;
                                    }
                                    Audio225378.this.trackInfoArtist = tags != null ? tags.artist : "";
                                    Audio225378.this.trackInfoAlbum = tags != null ? tags.album : "";
                                    Audio225378.this.trackInfoYear = tags != null ? tags.year : "";
                                    Audio225378.this.trackInfoShoutcast = "";
                                    Audio225378.this.trackInfoDescription = audioItem.description;
                                    Audio225378.this.trackInfoScrollY = 0;
                                    Audio225378.this.showingTrackInfo = true;
                                    Audio225378.this.showDialog(2);
                                }
                            });
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set: folder
                            // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder
                            // opens the URI as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio225378.this.removeDialog(3);
                                        Audio225378.this.trackInfoTitle = audioItem.title;
                                        Audio225378.this.trackInfoAlbum = "";
                                        Audio225378.this.trackInfoArtist = "";
                                        Audio225378.this.trackInfoYear = "";
                                        Audio225378.this.trackInfoShoutcast = "";
                                        Audio225378.this.trackInfoDescription = "";
                                        Audio225378.this.trackInfoScrollY = 0;
                                        Audio225378.this.showingTrackInfo = true;
                                        Audio225378.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(tagListener);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio225378.this.removeDialog(3);
                        Toast.makeText(Audio225378.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu always
     * reflects the stored choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem choice = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatItemId;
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
                MenuItem choice = subMenu.findItem(repeatItemId);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage prompt: the request code chooses the sound type and the saved position
     * says which track; a grant of the first permission sets the sound, while denial or an empty
     * result does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestArg = -1;
    }

    /**
     * Coming back to an expandable list, an EXPANDED manager status runs the expansion again and a
     * SAVED status reloads the saved list with a one-day maximum age; other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio225378_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back; the pending item goes in only when a fetch is in
     * progress, so its absence means none was.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (this.pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", this.lastInfoHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken live from the dialog's scroll view only while the dialog
        // shows; otherwise the last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the services and registers the receivers for the visible period, then syncs the seek
     * bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds the player service with player type 0; serviceBinding prevents a
        // second bind until the callback arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound unless already bound; its connection callback starts the
        // cache sync task.
        if (!this.cacheBound) {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so a start never registers the same receiver twice.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                MivorioApplication.registerAppReceiver(this, this.playlistReceiver, intentFilter);
            }
        }
        // Runs before the player binding completes on a fresh start, so the bar is usually
        // disabled here and enabled later by the connection callback.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio225378_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is cleared only when the bind had completed; a bind still under way keeps
        // the flag set.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these makes the next start look the views up again and lets updateSeekBar
        // refresh the title from the service.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no colour, so the controls bar keeps its background; the icon tints
     * are always recomputed from the title colour, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current list,
     * apply the saved modes, sync it with the service and redraw; NOT_LOADED falls back to
     * expanding from resources; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is decided before the list is replaced: it is false with no service or
            // when the service already plays a different non-empty-matched list, so that playback
            // is not taken over.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Example: with no service, updateService is false, so the later setPlaylist call
                // on the null service is never reached.
                if (Audio225378.this.audioService == null
                        || Audio225378.this.audioService.getPlaylist() != null && !Audio225378.this.audioService.getPlaylist().isSamePlaylist(Audio225378.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio225378.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio225378.this.loadPlaylistMode();
                // With no current list on the manager, nothing changes; the LOADED branch then
                // also skips the save.
                Playlist currentPlaylist = Audio225378_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio225378.this.playlist = currentPlaylist;
                    Audio225378.this.playlist.repeatMode = repeatMode;
                    Audio225378.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist returns early for a service playing a different list, so
                    // only a matching or absent service list is replaced there.
                    Audio225378.this.syncServicePlaylist(Audio225378.this.playlist);
                    Audio225378.this.refreshList();
                    Audio225378.this.updateModeIndicators();
                    Audio225378.this.savePlaylist();
                    // When the service had no playlist or the same one, it is handed the list
                    // again, with startIndex reset to 0.
                    if (updateService) {
                        Audio225378.this.audioService.setPlaylist(Audio225378.this.playlist);
                        Audio225378.this.audioService.startIndex = 0;
                    }
                    Audio225378.this.updateSeekBar();
                    if (Audio225378.this.audioService != null && Audio225378.this.isPlayingThisPlaylist()
                            && Audio225378.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio225378.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays, which later
                // produces an EXPANDED broadcast.
                Audio225378.this.expandPlaylist();
            } else if ("com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED, but an expanded list is not saved from here, since the
                // expand request already asked the manager to save after expanding.
                if (Audio225378.this.audioService == null
                        || Audio225378.this.audioService.getPlaylist() != null && !Audio225378.this.audioService.getPlaylist().isSamePlaylist(Audio225378.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio225378.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio225378.this.loadPlaylistMode();
                Playlist currentPlaylist = Audio225378_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio225378.this.playlist = currentPlaylist;
                    Audio225378.this.playlist.repeatMode = repeatMode;
                    Audio225378.this.playlist.shuffleMode = shuffleMode;
                    Audio225378.this.syncServicePlaylist(Audio225378.this.playlist);
                    Audio225378.this.refreshList();
                    Audio225378.this.updateModeIndicators();
                    if (updateService) {
                        Audio225378.this.audioService.setPlaylist(Audio225378.this.playlist);
                        Audio225378.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager offered no list.
                Audio225378.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app705188.Audio225378.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels by enum name; valueOf throws IllegalArgumentException for a
                // name with no constant.
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio225378.this.stopRefreshAnimation();
                            break;
                        default:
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
     * Mirrors the player's broadcasts onto the controls, ignoring every broadcast unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio225378.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the now-playing text, the pause button and a zeroed bar
                        // while the track loads.
                        case Preparing:
                            if (Audio225378.this.audioService != null) {
                                Audio225378.this.setTrackTitle(Audio225378.this.audioService.getNowPlayingText());
                            }
                            Audio225378.this.updatePlayPauseButtons(true);
                            Audio225378.this.stopBlinking();
                            if (Audio225378.this.seekBar != null) {
                                Audio225378.this.seekBar.setProgress(0);
                            }
                            Audio225378.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and buttons and blanks the title, unless the
                        // title already shows the no_track string.
                        case Stopped:
                            Audio225378.this.resetSeekBar();
                            Audio225378.this.updatePlayPauseButtons(false);
                            Audio225378.this.stopBlinking();
                            if (Audio225378.this.statusText != null
                                    && !Audio225378.this.statusText.equals(Audio225378.this.getString(R.string.no_track))) {
                                Audio225378.this.setTrackTitle("");
                            }
                            break;
                        // Playing runs a full seek-bar sync, which also restarts the progress
                        // poll.
                        case Playing:
                            Audio225378.this.updateSeekBar();
                            Audio225378.this.updatePlayPauseButtons(true);
                            Audio225378.this.stopBlinking();
                            break;
                        // Paused shows play again and starts the elapsed-time blink.
                        case Paused:
                            Audio225378.this.updatePlayPauseButtons(false);
                            Audio225378.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, since the adapter shows the playing
                    // state of each track.
                    RecyclerView.Adapter adapter = Audio225378.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio225378.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                        Audio225378.this.seekBar.setProgress(position);
                        Audio225378.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty text is blanked when
                    // the service is stopped and the title is not already no_track, matching the
                    // Stopped case above.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio225378.this.audioService != null && Audio225378.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio225378.this.statusText != null
                                && !Audio225378.this.statusText.equals(Audio225378.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio225378.this.getString(R.string.no_track);
                    }
                    Audio225378.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title; TRACK_CHANGED falls through
                    // with no effect.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio225378.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles the audio cache state of every track with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist, both services
         * and the cache settings through it.
         */
        Audio225378 activity;

        /**
         * For each track, stopping early when cancelled, it clears the saved mark of entries whose
         * file is gone or whose caching is off, starts queued downloads when auto-download is on,
         * and aligns the playing states with the service. It returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // Without a player service, only the saved-mark check runs; the playing states are
                // left untouched.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item stands in for the current
                    // track; its match result never matters, because both later uses also test
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Example: an entry marked saved with caching on but no file on
                                // disk is marked unsaved, and so is every saved entry when caching
                                // is off.
                                if (cacheItem.saved && !(cachingEnabled && activity.isCacheFilePresent(uri))) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is downloaded only if the track is downloadable
                                // and not a live stream; this request does not count as a change.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked streaming or playing while it
                            // plays, or paused when paused, whether or not it had a cache entry
                            // above; a stopped service leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Same saved-mark rule as above, applied when no player service is
                            // known.
                            if (activity.cacheService.isInCache(uri) && activity.cacheService.getCacheItem(uri).saved
                                    && !(cachingEnabled && activity.isCacheFilePresent(uri))) {
                                activity.cacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for a task that finished uncancelled, reported a change and still
         * has a track list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
