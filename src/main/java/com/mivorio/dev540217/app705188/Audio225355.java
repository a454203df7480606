/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView and forwards play, pause,
 * seek, shuffle, repeat, share, download and ringtone requests to bound services. onStart binds
 * the player and cache services and registers three receivers, and onStop unbinds and unregisters
 * them, so those links exist only between the two calls. The playlist is built from resource
 * arrays in onCreate or, when expandable, loaded or expanded by a playlist manager service whose
 * broadcasts replace it and pass it to the player. Shuffle and repeat modes live in shared
 * preferences, and track info runs from progress dialog 3 to info dialog 2.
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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * row-menu listener, so all three kinds of callback read and change the same fields below.
 */
public class Audio225355 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    /**
     * Background color from the toolbar swatch. It is set only when onToolbarSwatchReady gets a
     * value other than -1, and is then painted onto the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It survives recreation under the "StatusText" key and is
     * compared with the no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    /**
     * Player service reference, set in playerConnection and cleared in onDestroy. Control paths
     * check it for null before use, since clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connecting until onStop unbinds or the service disconnects;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Cache service reference from cacheConnection. Download, delete and progress actions use it
     * directly when present and otherwise start the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started on each cache connection. onStop cancels it, and its loops check
     * isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Track info displayed in a dialog.
    int trackInfoScrollY;
    /**
     * For a live stream this may hold the item title, two line separators, then the song title
     * reported by the stream.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status block (online state, listeners, peak, maximum, bitrate) built by
     * showTrackInfo. It is empty for files, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose track info is being retrieved.
    AudioItem pendingTrackItem;
    /**
     * Task fetching info for pendingTrackItem. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and set to null once results are shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Last stream URL whose status request failed with error -1 or -3. isNewErrorHtml compares
     * against it, so that URL goes straight to the basic dialog; it survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastErrorHtml;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays. True means the playlist
     * comes through the manager service's load and expand actions and is saved on stop; false
     * means onCreate builds it directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next player connection or playlist view refresh starts track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when
     * needRefreshAction is false. Showing and hiding the refresh progress go through it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that came before the menu was built, so
     * onCreateOptionsMenu can replay it; it also survives recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set to true whenever the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up; the dialog's OK button and cancel both
     * clear it, and it survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheClient pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to IconLabels.getLabel to build the fallback share text when no track text is
     * available.
     */
    int appNameId = -1;
    /**
     * Ringtone request awaiting a permission or settings answer: 1 ringtone, 2 notification sound,
     * 3 alarm, -1 none. The same number is used as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting for that answer, -1 when none. Paths that finish or
     * abandon a request reset both this and pendingRequestCode to -1.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the toast object
     * already made instead of building another one.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyControlColors replaces it from onCreate and again when the
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyControlColors.
     */
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. It keeps onStart from binding a second time while
     * a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both which context menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false the share action is removed from the options menu; when true it is forced onto
     * the toolbar with the share icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next tick. It flips every tick, so the current
     * time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler attaches to the looper of the thread that builds the activity;
     * dialog changes triggered by fetch callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a serviceRef that yields the service instance; the cast assumes
            // this connection is only used for AudioService binds.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now that audioService is set, the seek bar, times and title can be read from it.
            syncSeekBar();

            // A paused player keeps the time label steady by stopping the blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Three cases. The service holds this same playlist, so the activity adopts the
            // service's instance and both see one current index; the service holds a different
            // non-empty playlist, which is left untouched; or the service has none, so this
            // playlist is handed over with autoplay off.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences rather than from either
            // playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Registers this activity's cache file name with the cache service through queueSave.
            audioCacheService.queueSave("Audio225355_cache.dat");
            // A new sync pass runs on every connection, so cache states are rechecked each time
            // the activity starts; the task reads activity fields, so activity is set before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio225355.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view may not have been looked up yet, in which case the tick does nothing.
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

    // Controls changing the position/progress indicator.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position; the label then shows 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while playing, so the loop
                    // ends by itself after a pause or stop; syncSeekBar schedules it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence from an item's tags. With title T, artist A and year Y the inner
     * text is "T (A, Y)"; with only album B it is "T (B)". A shareable URI is appended after a
     * space. Without a title the URI alone is used, and a null item gives empty inner text. The
     * result is always wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlaying = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only a URI that hasShareableUri accepts is added to the text.
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request, then either runs it now or asks for storage permission. When the system
     * asks for a rationale, a confirm dialog comes first and its OK button requests the permission
     * with pendingRequestCode, so onRequestPermissionsResult receives the same code 1, 2 or 3.
     * When permission is already granted, the code maps straight to a RingtoneManager type and the
     * pending fields are cleared.
     */
    private void checkStoragePermissionThenSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio225355.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    // Cancel and any other button abandon the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context menu groups for ringtone, notification sound and
            // alarm.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; callers pass 86400000 (24 hours) or 0. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.action.LOAD",
                null, this, Audio225355_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225355_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Called with stream metadata, or with empty metadata when the fetch is skipped or fails.
     * Pending fetch state is cleared at once, and the dialog work is posted to the handler, so the
     * dialogs change on the handler's thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the managed progress dialog, not just dismissing it, means the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    // Null metadata or the empty() instance, compared by reference, gets the
                    // title-only view with no stream block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // With a song title the dialog title becomes item title, blank line, song
                        // title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero streamStatus reads as online.
                        String online = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
                        String max = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                        StringBuilder sb = new StringBuilder();
                        sb.append(online);
                        sb.append(lineBreak);
                        sb.append(listeners);
                        sb.append(lineBreak);
                        sb.append(peak);
                        sb.append(lineBreak);
                        sb.append(max);
                        sb.append(lineBreak);
                        sb.append(bitrate);
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata carries no artist, album or year, so those sections are
                    // blanked and hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle button: primary tint while shuffling, the black shuffle icon with the
     * secondary tint otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the button and
     * the preferences. Switching to SHUFFLE reorders the local list; the service's list is
     * shuffled only when hasSameOrder reports an order different from the local one, so a list
     * already reordered above is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasNewPlaylist = true;
                if (playlist != null) {
                    hasNewPlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                if (hasNewPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newShuffleMode);
        // Stored as the enum name under PLAYLIST_MODE, which loadShuffleMode reads back; commit
        // writes synchronously before returning.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        // Button clicks pass a message, while menu selections pass null and stay silent.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Maps each repeat mode to an icon and tint: OFF uses the plain icon in the secondary tint,
     * ONE_TRACK the repeat-one icon in the primary tint, ALL_TRACKS the plain icon in the primary
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            switch (repeat) {
                case OFF: {
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, skipping whichever is null,
     * redraws the indicator and stores the name under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String statusToastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (statusToastText != null && statusToastText.length() > 0) {
            showToast(statusToastText);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service is playing this activity's
     * playlist, so a different playlist playing leaves the play button visible here. Both buttons
     * are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
     * True for a non-null URL other than the last one whose status request failed; a null URL
     * gives false.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult then continues with the stored request. Cancel or
     * dismissing drops it.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, carrying the service's
    // current track over to it when both describe the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's own playlist object there is no
                // index to carry over; when it holds an unrelated playlist the method returns and
                // the service keeps it.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the item being played.
                    // Otherwise the played item is searched for in the new list, first as an item
                    // and then by URI; with nothing playing the index becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state, which savePlaylistState later
                // stores by name.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, in which case it simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Applies the control color (-1 takes it from the toolbar theme).
    private void applyControlColors(int color) {
        // -1 means take the text color of the toolbar theme; if that theme attribute resolves to
        // 0, primaryColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = color;
        }
        // The secondary tint starts equal to the primary and is then derived by
        // getSecondaryTextColor from the toolbar theme when one is set.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        // Transport buttons, title and times take the primary tint, shuffle and repeat the
        // secondary; updateShuffleIndicator and updateRepeatIndicator later repaint active modes
        // in the primary tint.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position with an item,
     * not a live stream, and for ringtones a device with telephony. Each failure shows its own
     * long toast; success hands item, folder and type to SetRingtoneService, whose result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtoneType(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it for later calls.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Plays a row. The local playlist moves its current index and the item is read through the
     * adapter; only when both the item and the service exist is the playlist handed over and a
     * play intent with TRACK_INDEX started. Without a bind the same intent is used to bind and the
     * connection callback syncs the seek bar; otherwise it syncs now.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached title view makes syncSeekBar reload the title from the service,
            // since it sets the title only while this field is null.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncSeekBar();
            }
        }
    }

    /**
     * Cached after the first lookup; the blink runnable also reads this field.
     */
    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Localized name for the toast texts; any value other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can still be saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Starts an EXPAND request. A playlist built from the expander's id, stored modes and owner
     * class is registered with the manager through its static setter, and the intent names the
     * file, title, description and type arrays plus the JSON file to save to afterwards. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio225355_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio225355/playlist_705188_540217_225355";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio225355_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225355_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225355_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio225355_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225355_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225355_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistManagerIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist. The list
     * then scrolls to the first fully visible row that savePlaylistState stored under "listIndex",
     * 0 if none.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio225355));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the previous position in the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // With a pending refresh, track 0 starts if the player is stopped, or paused while
            // holding another playlist; && binds tighter than ||, so a stopped player always
            // qualifies while a player paused on this same playlist is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean wasPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !wasPlayingPlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name that is not a RepeatMode. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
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
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws IllegalArgumentException for
     * an unknown stored name. The playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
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
     * Stores the first fully visible row, with NO_POSITION becoming 0, plus the playlist's player
     * state name and current index in this activity's private preferences. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * True only when the service is bound and its playlist is the same playlist as this activity's
     * according to isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so this reports
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules it out, which
     * removes the ringtone entry and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view, or, if the menu is not built yet, sets a flag for
     * onCreateOptionsMenu to act on.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view and clears the deferred flag, so a later menu build does not show
     * progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes the seek bar from the service. It is enabled only when the service plays this
     * activity's playlist; then max is the duration, progress and labels come from the position
     * (-1 shows 0:00), the one-second updater is scheduled while playing, and the play and pause
     * buttons follow the service. The view is looked up on every call because onStop clears it.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the label follows the thumb for any user drag.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager service reads the playlist from its static holder, so it is set before the SAVE
     * intent starts; the PLAYLIST_SAVED reply is received but changes nothing here.
     */
    private void savePlaylistToDisk() {
        Intent playlistManagerIntent = new Intent(
                "com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.action.SAVE",
                null, this, Audio225355_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME",
                "Audio225355_playlist.json");
        Audio225355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share. The info entry needs an item; the others depend on the enable flags, and ringtone
     * also on telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225355_activity_title);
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
        // Returns the class names listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If the
     * grant is now present and a request is still stored, the flow continues into the storage
     * permission check; without the grant the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music controls by view id. Play hands this playlist to the service and starts
     * its current index, 0 without a playlist. Previous and next drive the service only when it
     * plays this playlist; otherwise they only move the local selection and redraw the list
     * without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist, so it stays in step with the
                // preference.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeat = loadRepeatMode();
                switch (repeat) {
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
     * Context actions carry the row position as item id and the action as group id; an id of -1
     * goes straight to the base class. Groups 1 to 3 first make sure system settings can be
     * written, then check storage permission. Unknown groups return the base class result
     * directly, while each known group reports the item as handled even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, itemId);
                            // This break leaves the switch, so the settings request below runs
                            // only without the grant.
                            break;
                        }
                        requestWriteSettingsThenSet(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsThenSet(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsThenSet(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            // A null item shows an error toast instead of sending.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                String shareText = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, IconLabels.getLabel(this, appNameId))
                                        : nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-stream items are fetched. With the cache service
                        // bound the call goes straight to it; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts the service.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Same as group 11 but with AUTOPLAY false; the early break skips the
                        // intent when the bound service took the request.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling goes only through the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: {
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    // Pause and stop act only when the service is playing this playlist and the
                    // row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Restart: for the current track of the playing playlist the player seeks
                        // to 0; with a bound cache service the stored progress for the row's URI
                        // is reset to 0 in either case, and the list redraws when anything
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        // Deletes the cached copy through the bound service, or with a DELETE
                        // intent when unbound.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the music controls stub, wires the buttons, sets up the list,
     * restores saved dialog and status state, then obtains the playlist and applies the control
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio225355_activity_title);
        // The controls come from a ViewStub; with NO_ID as inflated id the inflated view keeps the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is assigned here, before any playlist path that reads it runs.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when a fetch was in progress or the info dialog was
            // open.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file,
        // while a fixed playlist is built at once from the resource arrays.
        if (!Audio225355_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225355_track_types,
                    R.array.Audio225355_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist up to a day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The fixed playlist is built from the four resource arrays with the stored
                // shuffle and repeat modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio225355/playlist_705188_540217_225355";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio225355_track_files,
                        R.array.Audio225355_track_titles,
                        R.array.Audio225355_track_descriptions,
                        R.array.Audio225355_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is still busy from an earlier instance. A fresh start computes the
            // expandable flag here, while a recreation keeps the restored one; the result arrives
            // later by broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio225355_track_types, R.array.Audio225355_track_files);
            }
            // A running expansion shows the refresh progress again.
            if (Audio225355_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control tint from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view, 3 an indeterminate progress shown while info
     * loads. Both ways out of dialog 2 clear showingTrackInfo, so it is no longer saved as
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only when a task is running: the task is cancelled, the
                        // pending item dropped and the dialog removed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, then keeps or removes share and refresh. When refresh is kept, a
     * progress request made before the menu existed is replayed. The base class receives the
     * inflater and menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch, drops the service reference and stops the blink; unbinding is
     * left to onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
    }

    /**
     * Share builds text from the service when it has a track: the localized now-playing sentence
     * unless it equals the no_track text, plus a shareable URI. Otherwise it uses the playlist's
     * current item, and with no text at all the app label fills the listening_to sentence.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, IconLabels.getLabel(this, appNameId))
                        : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle items report false, so the base class also sees the selection through
            // handled || super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one they fall through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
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
     * The list position and player state are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields. Each section (artist, album, year,
        // stream status, description) shows its heading, rule and text only when its text is
        // non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out the new
                            // text; trackInfoScrollY is the offset saved across recreation, or 0
                            // for a new dialog.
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams ask the stream for
            // status unless the URL failed before, in which case the basic dialog appears at once.
            // Files read tags from the bundled asset or from the remote URI.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.LoadCallback metadataCallback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onTrackMetadataLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            // A server that answers no status page is remembered, so its status
                            // isn't asked again.
                            @Override
                            public void onMetadataError(String url, int errorId) {
                                // Only errors -1 and -3 mark the URL; other errors leave it
                                // eligible for another request.
                                if (errorId == -1 || errorId == -3) {
                                    lastErrorHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo info) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            // With null info the dialog falls back to the item title and empty
                            // album, artist and year; an empty info title also falls back to the
                            // item title.
                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = loadRepeatMode();
                int checkedId;
                switch (repeat) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones passed to requestPermissions; grantResults can be empty when the
     * request is interrupted, which counts as a refusal. The pending request is cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning to an expandable playlist rereads the manager's status: EXPANDED starts another
     * expansion, SAVED reloads the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio225355_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the info dialog shows; otherwise no offset is
     * stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless a bind is already pending or done, binds the cache service,
     * and registers three receivers that onStop removes. The closing syncSeekBar works from
     * whatever audioService currently holds; the connection callback runs it again once a bind
     * completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // playerMode is reread from the preferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 is sent with both this bind intent and the play button's intent.
            intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, filter);
            }
        }
        syncSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * clears cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio225355_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls' background alone; textColor goes to
     * applyControlColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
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
            if ("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager replies. LOADED and EXPANDED replace the field playlist with the
     * manager's current one, apply the stored modes, sync it to the service and redraw; NOT_LOADED
     * triggers an expansion; an ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the field is replaced, so it compares the service's playlist
                // with the old one; a service with no playlist counts as playing it. It can only
                // be true when audioService is non-null.
                boolean wasPlayingPlaylist = false;
                if (audioService != null) {
                    wasPlayingPlaylist =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist currentPlaylist = Audio225355_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded list is written back to disk through the manager.
                    savePlaylistToDisk();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncSeekBar();
                    // Stops the blink when the service turns out to be paused on this list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = false;
                if (audioService != null) {
                    wasPlayingPlaylist =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist currentPlaylist = Audio225355_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress hides even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app705188.Audio225355.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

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
     * Reacts to player broadcasts only while the service plays this activity's playlist; other
     * broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed by name with valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // Preparing shows the new title, the pause button and a blinking time
                        // reset to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Stopped resets the bar and time, shows the play button and starts
                        // blinking.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the title text unless there isn't any
                            // text already or it already indicates that there's no track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Playing resyncs the bar, which also schedules the one-second position
                        // loop.
                        case Playing: {
                            syncSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused shows the play button and stops the blink, leaving the time label
                        // in whatever visibility it had.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the seek bar is cached, that is between a
                    // sync and onStop.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text arriving while
                    // stopped is replaced by an empty title, unless the title is null or already
                    // reads no_track.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title text.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set before execute; the task reads its playlist and service fields
         * directly.
         */
        Audio225355 activity;

        /**
         * Walks the playlist and returns whether any cache entry changed. Saved flags are cleared
         * unless the cache setting is on and the cached file exists. With a bound player, queued
         * items are downloaded when auto-download is on, PLAYING or STREAMING rows that are not
         * current become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the
         * player. Without a player only the saved flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteUnplayed = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean hasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another playlist, the comparison uses
                    // AudioItem.empty(), so no row is treated as current.
                    AudioItem currentItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    listChanged = false;
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < n && !isCancelled(); i += 1) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                boolean deleteItem = false;
                                if (cacheItem.saved) {
                                    // Example: with the cache setting on and the file present,
                                    // deleteItem is true and the saved flag stays; if either is
                                    // missing, the flag is cleared and the list is marked changed.
                                    deleteItem = deleteUnplayed && activity.audioCacheService != null &&
                                            key != null && key.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(key)).exists();
                                    if (!deleteItem) {
                                        activity.audioCacheService.setItemSaved(key, false);
                                        listChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row showing playback that is not the player's current
                                    // track is reset to STOPPED.
                                    if (!hasPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // This also runs for the current item when it is not in the cache.
                            if (hasPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    listChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i += 1) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                boolean deleteItem = false;
                                if (cacheItem.saved) {
                                    deleteItem = deleteUnplayed && activity.audioCacheService != null &&
                                            key != null && key.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(key)).exists();
                                    if (!deleteItem) {
                                        activity.audioCacheService.setItemSaved(key, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                listChanged = false;
            }
            // The result tells onPostExecute whether the rows need redrawing.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
