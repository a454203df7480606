/*
 * Plays a list of audio tracks on screen. The activity binds to AudioService for playback and to
 * AudioCacheService for download and progress state, and turns row taps, row context-menu actions
 * and transport buttons into intents or direct calls on them. The playlist is either built at once
 * from resource arrays or, when those arrays need expanding, loaded or expanded by
 * Audio225371_PlaylistManager; the manager's broadcasts reach PlaylistManagerReceiver, which swaps
 * in the new playlist. Playback broadcasts reach AudioServiceReceiver, which updates the seek bar,
 * time labels, title and play/pause buttons only while the service holds this activity's playlist.
 * Shuffle and repeat modes live in one shared preferences file and are copied into both the local
 * and the service playlist when they change, while setting a track as a ringtone, notification or
 * alarm sound walks a chain of write-settings and storage permission steps.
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
 * Acts as the click listener for the control bar buttons and as the adapter's row-tap and row
 * context-menu callback, so every kind of user input ends in this class.
 */
public class Audio225371 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

  /**
   * Context-menu group IDs naming the chosen action, while the menu item ID carries the row
   * position. The first three also serve as request codes for the storage permission request, so
   * onRequestPermissionsResult can tell which sound type to set.
   */
  private static final int ORDER_RINGTONE_SOUND = 1;
  private static final int ORDER_NOTIFICATION_SOUND = 2;
  private static final int ORDER_ALARM_SOUND = 3;
  private static final int ORDER_SHARE = 4;
  private static final int ORDER_TRACK_INFO = 6;
  private static final int ORDER_PLAY = 14;
  private static final int ORDER_PAUSE = 16;
  private static final int ORDER_STOP = 17;
  private static final int ORDER_RESTART = 18;
  private static final int ORDER_DOWNLOAD = 11;
  private static final int ORDER_DOWNLOAD_OPEN = 12;
  private static final int ORDER_DOWNLOAD_CANCEL = 13;
  private static final int ORDER_DELETE_DOWNLOAD = 19;
  /**
   * IDs for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills it or
   * starts its fetch on every showing.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult checks for it before
   * passing the result on to the base class.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Extra carrying the track position on play intents sent to the audio service.
   */
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev540217.app705188.extra.TRACK_INDEX";

  /**
   * Static, so one reachability checker is shared by every instance of this activity;
   * isParentReachable asks it.
   */
  private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

  /**
   * Last text given to setTrackTitle; saved and restored with the instance state so the title line
   * survives recreation, and compared with the no-track string when playback stops.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver stateReceiver;
  /**
   * True from the cache service's connection callback until onStop unbinds or the service
   * disconnects; onStart binds only while it is false.
   */
  private boolean cacheBound;
  private View infoView;
  /**
   * Reconciliation task started on every cache connection; onStop cancels it and drops the
   * reference.
   */
  private CacheUpdateTask cacheTask;
  private AudioCacheService cacheService;
  /**
   * Set once a bind to the audio service has been requested but not yet connected, so onStart does
   * not bind a second time; onStop clears it only when the service was bound.
   */
  private boolean serviceBinding;
  /**
   * Display rotation read once in onCreate; stays -1 when no display is returned.
   */
  private int rotation = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * Passed to IconLabels.getLabel to build the fallback share text when no track description is
   * available.
   */
  int themeIndex = -1;
  private int toolbarColor;
  /**
   * Whether the refresh item stays in the options menu; set when the playlist comes from
   * PlaylistManager and saved with the instance state.
   */
  private boolean needRefresh;
  private static boolean flagEnabled = true;
  /**
   * True when the resource arrays describe a playlist that needs expanding; it makes onRestart
   * reload or re-expand and onStop save through PlaylistManager.
   */
  private boolean playlistExpandable;
  private MenuItem refreshItem;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheClient cacheSession;
  /**
   * Action and row waiting on a permission step, with -1 meaning nothing is pending. They must
   * outlive the rationale dialog, the settings screen and the permission prompt, because those
   * callbacks return only a request code; the cancel and negative paths and the permission result
   * reset both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * Records that the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu starts it once the refresh item is found, and it is saved with the
   * instance state.
   */
  private boolean progressWhenReady;

  /**
   * Control bar colors, replaced by applyThemeColors: textColor tints active controls and
   * indicators that are on, accentColor the shuffle and repeat indicators when they are off.
   */
  private int textColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;
  private boolean serviceBound = false;
  /**
   * Gate both the row menu entries and their handling; with these defaults the row menu offers
   * only track info and share.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the current-time blink, flipped on every timer tick.
   */
  private boolean blinkVisible = false;
  /**
   * When true, the next service connection or setupAdapter call starts track 0; onCreate resets it
   * and each consumer clears it after acting.
   */
  private boolean pendingRefresh;

  /** Handler for updating UI */
  private final Handler handler = new Handler();
  /**
   * On connection the service reference is stored and cacheBound set before CacheUpdateTask
   * starts, since the task reads owner.cacheService and does nothing when it is null; queueSave is
   * first given this activity's cache file name.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      cacheService.queueSave("Audio225371_cache.dat");
      cacheTask = new CacheUpdateTask();
      cacheTask.owner = Audio225371.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheSession = null;
    }
  };
  /**
   * Decides on connection which playlist object the activity and the service share, then refreshes
   * the seek bar and both mode indicators.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Update UI
      updateSeekBar();
      // A paused service stops the blink timer, so the current time stops flashing while nothing
      // advances.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        // The service has no playlist yet: it gets this one with auto play off and startIndex 0,
        // so connecting alone does not start playback.
        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else {
          // The service already holds a matching playlist: the activity adopts the service's
          // instance so current index and player state are shared, and the adapter is pointed at
          // it. A different, non-empty service playlist is left alone and the activity keeps its
          // own.
          if (playlist.isSamePlaylist(p)) {
            playlist = p;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        // A refresh requested earlier starts the first track once both playlist and service exist.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      // The indicators are drawn from the stored preference values, read again here.
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /** Toggles the visibility of the current time */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the current-time label; since blinkVisible starts false, the first tick
      // hides the label and the next shows it, so one on/off cycle takes two ticks. Ticks do
      // nothing until the label has been looked up.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  private Toast toast = null;

  private TextView currentTimeView;
  private TextView totalTimeView;

  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  /** Runnable for updating progress */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Copies the service position into the seek bar and time label, showing "0:00" when the
      // position is -1. It reposts itself every 1000 ms only while the service reports playing, so
      // the loop ends on pause or stop; updateSeekBar starts it again.
      if (audioService != null && seekBar != null) {
        int pos = audioService.getPosition();
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Schedule for UI update again in a second
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * True for a non-null URL other than the last one recorded as failing; onPrepareDialog uses it
   * to skip the stream metadata fetch for a URL that failed before.
   */
  private boolean isNewBadHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and the cache's file for it
   * exists on disk; CacheUpdateTask uses it to decide whether a saved flag is kept.
   */
  private boolean hasCachedFile(String uri) {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
  }

  /**
   * Builds share text: the title, then whichever of artist, album and year exist in parentheses
   * joined by ", ", then the URI when the item reports it shareable. Example: title "Song", artist
   * "Band", no album, year "1999" gives "Song (Band, 1999)". Without a title only the URI is used,
   * and a null item leaves the text empty. Whatever results is always passed through the
   * listening_to format string.
   */
  private String describeTrack(AudioItem item) {
    String trackDescription = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        trackDescription = title;
        if (haveArtist || haveAlbum || haveYear) {
          trackDescription += " (";
          if (haveArtist) {
            trackDescription += artist;
            if (haveAlbum) trackDescription += (", " + album);
            if (haveYear) trackDescription += (", " + year);
          }
          else if (haveAlbum) {
            trackDescription += album;
            if (haveYear) trackDescription += (", " + year);
          }
          else {
            // We must have year, or this code wouldn't be running
            if (haveYear) trackDescription += year;
          }
          trackDescription += ")";
        }
        // The URI follows the bracketed part after one space; this happens only on the branch
        // where a title exists.
        if (item.hasShareableUri()) {
          if (trackDescription.length() > 0) trackDescription += " ";
          trackDescription += item.uri;
        }
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          trackDescription = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackDescription);
  }

  /**
   * Stores the action and row as pending first, because the permission callbacks return only a
   * request code. If storage writing is already granted the sound is set at once and the pending
   * values cleared; otherwise the system prompt runs, preceded by an explanation dialog when the
   * platform asks for a rationale, and onRequestPermissionsResult finishes the job. A granted
   * request with a code other than the three sound orders sets nothing.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the stored pendingRequestCode, equal to the requestCode parameter saved
                    // above, so the result comes back under the same sound type.
                    ActivityCompat.requestPermissions(
                        Audio225371.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  // Cancel, or any button other than OK, abandons the pending action.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      switch (requestCode) {
        case ORDER_RINGTONE_SOUND:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case ORDER_NOTIFICATION_SOUND:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ORDER_ALARM_SOUND:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks PlaylistManager to load the saved JSON playlist, passing maxAgeInMillis through as the
   * maximum age. Callers pass 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 from onCreate while a
   * track info dialog is being restored; the outcome arrives in PlaylistManagerReceiver as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeInMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.action.LOAD", null, this, Audio225371_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225371_playlist.json");
    loadIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(loadIntent);
  }

  /** Compared against in isNewBadHtml() */
  volatile String lastBadHtml;

  /**
   * Vertical scroll offset of the info dialog; read from the live view in onSaveInstanceState,
   * reapplied after layout in onPrepareDialog and reset to 0 for each new result.
   */
  int infoScrollY;
  /**
   * Texts shown by the info dialog; onPrepareDialog hides every section whose text is null or
   * empty, and all of them are saved with the instance state so a recreated dialog keeps its
   * content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /** Item for which track info is being fetched */
  AudioItem trackInfoItem;

  /** Background task for fetching track info */
  TrackInfoTask trackInfoTask;

  /** Saved state for track info is visible */
  boolean showingTrackInfo;

  /**
   * Clears task and item at once, then does the dialog work through handler.post, so it runs on
   * the thread the handler was created on, the activity's main thread, even if the metadata
   * callback arrives elsewhere. With stream metadata the title gets the current song after a blank
   * line, and the stream text lists status, current and unique listeners, peak, maximum and
   * bitrate, one per line. Artist, album and year are blanked and the description comes from the
   * item.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String newline = System.getProperty("line.separator");
          // Null or the shared empty metadata gives only the item's title and an empty stream
          // text, so onPrepareDialog hides that section.
          if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else {
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // A non-zero streamStatus counts as online.
            trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            trackInfoShoutcast += (newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            trackInfoShoutcast += (newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            trackInfoShoutcast += (newline + getString(R.string.metadata_max_listeners, metadata.maxListeners));
            trackInfoShoutcast += (newline + getString(R.string.metadata_bitrate, metadata.bitrate));
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /** Hands the given playlist to the audio service, keeping the service's current track where possible */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a bound service or a new playlist. If the service holds a different
    // object that is not the same playlist, it returns early and the service keeps its own list.
    // Otherwise the service's current track is located in the new list and made current, the
    // playback state is copied, and the list is handed over with startIndex 0; a service with no
    // playlist gets the new one directly.
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        // When the service holds this activity's own current playlist object, the index lookup is
        // skipped and only the state copy and hand-over run.
        if (!audioServicePlaylist.isSameObject(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int myCurrentIndex = audioServicePlaylist.getCurrentIndex();
          // The service list's index is reused only while it still points at the service's current
          // item; if it is -1 or stale, the item is searched for in the new list.
          if (myCurrentIndex == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(myCurrentIndex), audioService.getCurrentItem())) {
            AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
            if (audioServiceCurrentItem != null) {
              myCurrentIndex = newPlaylist.indexOf(audioServiceCurrentItem);
              // When no equal item is found, the search falls back to matching the URI.
              if (myCurrentIndex == -1) myCurrentIndex = newPlaylist.indexOfUri(audioServiceCurrentItem.uri);
            }
            else {
              myCurrentIndex = -1;
            }
          }
          // An index that is still invalid, such as -1, leaves the new list's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(myCurrentIndex)) newPlaylist.setCurrentIndex(myCurrentIndex);
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Taps at negative positions are ignored; others start that row through playTrack.
   */
  @Override
  public void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds a row's menu with the row position as item ID and the action as group, so
   * onContextItemSelected can recover both. Track info appears only for a non-null item, and an
   * invalid position yields an empty menu.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(ORDER_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs hasTelephony, matching the check setRingtone makes for that
      // type.
      if (ringtoneEnabled) {
        if (hasTelephony()) {
          menu.add(ORDER_RINGTONE_SOUND, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationEnabled) {
        menu.add(ORDER_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(ORDER_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(ORDER_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio225371_activity_title);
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

  /**
   * Reachability comes from the shared static checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * On return from the write-settings screen the result code is not used; canWriteSettings is
   * asked directly. If access is now granted and an action is pending, the chain moves on to the
   * storage permission step; if not, the pending action is dropped. The base class still sees
   * every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and sends the play action with the playlist's current
   * index, or 0 without a playlist. Pause and stop send service actions only when bound.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio225371.this, audioService.getClass());
          serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio225371.this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio225371.this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      else if (viewId == R.id.prev) {
        // Previous and next go to the service when it plays this playlist; otherwise they only
        // move this playlist's cursor and redraw the rows without starting audio, or toast when
        // there is no playlist.
        if (isPlayingCurrentPlaylist()) {
          final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio225371.this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          final Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio225371.this, audioService.getClass());
          startService(serviceIntent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step stored and announced by a
        // toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    // The item ID holds the track index, the group ID the chosen action
    int order = item.getItemId();
    // An item ID of -1 skips all handling and goes to the base class. Each known group reports
    // handled even when its feature flag is off, so a disabled action is not passed on.
    if (order != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Sound actions: without write-settings access the settings screen comes first and
        // onActivityResult resumes the chain; with it, the storage permission step runs directly.
        case ORDER_RINGTONE_SOUND:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(ORDER_RINGTONE_SOUND, order);
            }
            else {
              requestWriteSettingsPermission(ORDER_RINGTONE_SOUND, order);
            }
          }
          handled = true;
          break;

        case ORDER_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(ORDER_NOTIFICATION_SOUND, order);
            }
            else {
              requestWriteSettingsPermission(ORDER_NOTIFICATION_SOUND, order);
            }
          }
          handled = true;
          break;

        case ORDER_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(ORDER_ALARM_SOUND, order);
            }
            else {
              requestWriteSettingsPermission(ORDER_ALARM_SOUND, order);
            }
          }
          handled = true;
          break;

        // Builds a plain-text ACTION_SEND from the chosen row; a missing playlist or item shows a
        // toast and sends nothing.
        case ORDER_SHARE:
          if (shareEnabled) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(order);
              if (selectedItem != null) {
                String itemDescription = describeTrack(selectedItem);
                if (itemDescription.length() == 0) itemDescription = getString(R.string.listening_to, com.mivorio.dev540217.app705188.IconLabels.getLabel(this, themeIndex));
                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          handled = true;
          break;

        // Only records the item and opens the progress dialog; onPrepareDialog starts the fetch
        // suited to a stream or a file.
        case ORDER_TRACK_INFO:
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(order);
            if (trackItem != null) {
              if (trackItem.type.isLiveStream()) {
                trackInfoItem = trackItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
              }
              else {
                trackInfoItem = trackItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          }
          handled = true;
          break;

        case ORDER_PLAY:
          playTrack(order);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        case 15:
          playTrack(order);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;

        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track; other rows are ignored.
        case ORDER_PAUSE:
          if (audioService != null && playlist != null) {
            boolean serviceAudio = playlist.isSamePlaylist(audioService.getPlaylist());
            if (serviceAudio && playlist.isCurrentIndex(order)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio225371.this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          handled = true;
          break;

        case ORDER_STOP:
          if (audioService != null && playlist != null) {
            boolean serviceAudio = playlist.isSamePlaylist(audioService.getPlaylist());
            if (serviceAudio && playlist.isCurrentIndex(order)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio225371.this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          handled = true;
          break;

        // On the current track, restart seeks to 0 and resets the cached progress; on any other
        // row only the cached progress is reset. The rows are redrawn when either happened.
        case ORDER_RESTART:
          if (audioService != null && playlist != null) {
            boolean refreshUi = false;
            boolean serviceAudio = playlist.isSamePlaylist(audioService.getPlaylist());
            if (serviceAudio && playlist.isCurrentIndex(order)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(order), 0);
              }
              refreshUi = true;
            }
            else if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(order), 0);
              refreshUi = true;
            }
            if (refreshUi) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;

        // Downloads only downloadable items that are not live streams. A bound cache service is
        // called directly, otherwise an intent is sent; ORDER_DOWNLOAD passes true as the last
        // argument and AUTOPLAY, ORDER_DOWNLOAD_OPEN passes false for both.
        case ORDER_DOWNLOAD:
          if (playlist != null) {
            AudioItem downloadItem = playlist.getItem(order);
            if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(downloadItem.uri, false, true);
              }
              else {
                Intent serviceIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", downloadItem.uri);
                serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
                startService(serviceIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          handled = true;
          break;

        case ORDER_DOWNLOAD_OPEN:
          if (playlist != null) {
            AudioItem downloadItem = playlist.getItem(order);
            if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(downloadItem.uri, false, false);
              }
              else {
                Intent serviceIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", downloadItem.uri);
                serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
          handled = true;
          break;

        // Delete works with or without a bound cache service, by direct call or intent.
        case ORDER_DELETE_DOWNLOAD:
          if (playlist != null) {
            AudioItem deleteItem = playlist.getItem(order);
            if (deleteItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(deleteItem.uri);
              }
              else {
                Intent serviceIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", deleteItem.uri);
                startService(serviceIntent);
              }
            }
          }
          handled = true;
          break;

        // Cancel is only possible through a bound cache service; without one the selection is
        // consumed with no effect.
        case ORDER_DOWNLOAD_CANCEL:
          if (playlist != null && cacheService != null) {
            AudioItem cancelItem = playlist.getItem(order);
            if (cancelItem != null) {
              cacheService.cancelDownload(cancelItem.uri);
            }
          }
          handled = true;
          break;
      }
    }

    return handled || super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio225371_activity_title);

    // The control bar comes from a stub; setInflatedId(NO_ID) lets the inflated root keep the id
    // from its own layout rather than taking a new one. The stub is hidden when inflation returns
    // nothing.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each control button is optional; a missing one is skipped, and play and pause are kept in
    // fields for updatePlayPauseButtons.
    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showInfo = false;
    // Restores the info dialog, title and menu state from the keys written in onSaveInstanceState.
    if (savedInstanceState != null) {
      showInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending fetch counts as a showing dialog, which makes the playlist load below use a
      // maximum age of 0.
      if (trackInfoItem != null) showInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // A refresh pending in the previous instance is dropped, since pendingRefresh is not saved.
    pendingRefresh = false;

    // With the manager idle, the source is chosen now: expandable arrays go through loadPlaylist
    // and arrive later by broadcast, while other arrays are built at once from the four resource
    // arrays with the stored modes and bound to the list.
    if (!Audio225371_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio225371_track_types, R.array.Audio225371_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // Example: a fresh start passes 86,400,000 ms; restoring an info dialog or a pending fetch
        // passes 0.
        loadPlaylist(((!showingTrackInfo && !showInfo) ? (24 * 60 * 60 * 1000) : 0));
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string and owner class name are used in expandPlaylist, so both build paths
        // describe the same playlist.
        expander.id = "Audio225371/playlist_705188_540217_225371";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio225371_track_files, R.array.Audio225371_track_titles, R.array.Audio225371_track_descriptions, R.array.Audio225371_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();

        setupAdapter();
      }
    }
    else {
      // With the manager busy, its broadcast will deliver the playlist; only a fresh start
      // recomputes the expandable flag.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio225371_track_types, R.array.Audio225371_track_files);
        needRefresh = playlistExpandable;
      }

      // While the manager is expanding, the refresh spinner is shown, or remembered until the menu
      // exists.
      if (Audio225371_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Allow volume keys to control audio volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Attaches ads, records the rotation, and applies colors with -1 so they come from the toolbar
    // theme until onToolbarSwatchReady supplies a text color.
    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display dsp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (dsp != null) rotation = dsp.getRotation();
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog gettingInfoDialog = new ProgressDialog(this);
        gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingInfoDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running fetch and forgets its item; with no
        // task set it does nothing further.
        gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return gettingInfoDialog;

      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in infoView because onPrepareDialog fills its views and
        // onSaveInstanceState reads its scroll position.
        infoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear showingTrackInfo, so a later save does not bring the
                // dialog back.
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
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Conditionally hide the share button
    if (shareMenuVisible) {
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
      // Hide the menu item
      menu.removeItem(R.id.share);
    }

    // Hide the refresh item unless it is needed
    if (needRefresh) {
      // refreshItem is kept so showRefreshAction and hideRefreshAction can expand or collapse its
      // action view; a spinner asked for before the menu existed starts now.
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Finishes through the base class's three-argument variant with the same inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any metadata fetch, drops the service reference and stops the blink timer.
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
    blinkTimer.stop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // Handle item selection
    switch (item.getItemId()) {
      // Going to the current track only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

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

      // Refresh saves the list position first, so setupAdapter can scroll back once the expanded
      // playlist arrives, then asks PlaylistManager to expand again.
      case R.id.refresh:
        {
          saveListState();
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio225371.this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;

      // Share prefers the service's now-playing text, unless it is the no-track string, plus the
      // current item's shareable URI; without a service track it describes this playlist's current
      // item.
      case R.id.share:
        {
          String itemDescription = "";
          if (audioService != null && audioService.hasTrack()) {
            String currentTitle = audioService.getNowPlayingText();
            if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
              itemDescription = getString(R.string.listening_to, currentTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasShareableUri()) {
              if (itemDescription.length() > 0) itemDescription += " ";
              itemDescription += currentItem.uri;
            }
          }
          else {
            // With no current index the text stays empty, so the label-based fallback below is
            // used.
            int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
            if (currentIndex != -1) {
              itemDescription = describeTrack(playlist.getCurrentItem());
            }
          }
          if (itemDescription.length() == 0) itemDescription = getString(R.string.listening_to, com.mivorio.dev540217.app705188.IconLabels.getLabel(this, themeIndex));

          Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
          sendIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
          startActivity(sendIntent);
          handled = true;
        }
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position, player state and current track so setupAdapter can scroll back later.
   */
  @Override
  protected void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Fills the info dialog only while it is meant to show; each of artist, album, year,
        // stream status and description shows heading, divider and text only when its text is
        // non-empty, otherwise all three are GONE.
        if (showingTrackInfo && infoView != null) {
          TextView infoTitle = (TextView) infoView.findViewById(R.id.title_text);
          if (infoTitle != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              infoTitle.setText(trackInfoTitle);
            }
            else {
              infoTitle.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = infoView.findViewById(R.id.artist_heading);
          View artistLine = infoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }
          View albumHeading = infoView.findViewById(R.id.album_heading);
          View albumLine = infoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }
          View yearHeading = infoView.findViewById(R.id.year_heading);
          View yearLine = infoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }
          View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = infoView.findViewById(R.id.description_heading);
          View descriptionLine = infoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog's layout, when the content has
                // a height to scroll into.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, infoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        // Starts the fetch for the recorded item; each success path ends in showing
        // DIALOG_TRACK_INFO.
        if (trackInfoItem != null) {
          final AudioItem item = trackInfoItem;
          // Streams are fetched only for URLs not recorded as failing; a known-failing URL opens
          // the dialog at once with empty metadata.
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              trackInfoItem = item;
              AudioTrackListener listener = new AudioTrackListener(Audio225371.this, item);
              MetadataFetchTask task = new MetadataFetchTask(listener);
              trackInfoTask = task;

              task.execute(item.uri);
            }
            else {
              showTrackInfo(item, TrackMetadata.empty());
            }
          }
          else {
            trackInfoItem = item;
            AudioMetadataListener listener = new AudioMetadataListener(Audio225371.this, item);

            // Assets are opened from the app's assets and read by AssetInfoTask; other files go to
            // RemoteTrackInfoTask. Both report to AudioMetadataListener.
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String itemUri = item.uri;
                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a missing playlist
                // or a null or empty folder opens "a.mp3".
                String fileName = (playlist == null || playlist.folder == null || "".equals(playlist.folder)) ? itemUri : playlist.folder + "/" + itemUri;
                AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                task.execute(assetFd);
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new AudioMetadataRunnable(Audio225371.this, item));
                }
              }
            }
            else {
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
              trackInfoTask = task;

              task.execute(item.uri);
            }
          }
        }
        else {
          // With no recorded item there is nothing to fetch, so a posted runnable removes the
          // progress dialog.
          if (handler != null) {
            handler.post(new TrackInfoErrorRunnable(Audio225371.this));
          }
        }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Always make sure the correct shuffle/repeat menu item is marked
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode modeValue = getPlaylistMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on item.
        int menuId = (modeValue == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode modeValue = getRepeatMode();
        int menuId;
        switch (modeValue) {
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          // An unknown repeat mode checks the off item.
          default:
            menuId = R.id.repeat_mode_off;
            break;
        }

        item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request codes are the sound constants passed by requestStoragePermission, and
   * pendingTrackIndex supplies the row since only the code comes back. A denial or empty result
   * sets nothing, and other codes go to the base class; the pending values are cleared afterwards
   * for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case ORDER_RINGTONE_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case ORDER_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      case ORDER_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, refreshes ads and re-syncs with the manager's last result.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio225371_PlaylistManager.getStatus(this);
      // EXPANDED starts a new expansion; SAVED reloads with a one-day maximum age; other states
      // change nothing.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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
   * Marks that the instance is being kept across a configuration change; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match those read in onCreate, including the spelling of "LastBad7Html".
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // key is left out and onCreate falls back to 0.
    if (showingTrackInfo && infoView != null) {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the three receivers for this visible period; onStop undoes
   * each step.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Set player mode to current preference
    playbackMode = PodcastPreferences.getPlayerType(this);

    // The audio service is bound only when neither bound nor already binding, and the play type 0
    // goes with it as on play intents.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playerIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
      playerIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound whenever cacheBound is false.
    if (!cacheBound) {
      bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null; onStop unregisters it and nulls
    // the field, keeping registration paired with start and stop.
    if (stateReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      stateReceiver = new AudioServiceReceiver();
      MivorioApplication.registerAppReceiver(this, stateReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      MivorioApplication.registerAppReceiver(this, ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      MivorioApplication.registerAppReceiver(this, playlistReceiver, filter);
    }

    // Runs now and again when the service connects.
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist, cancels reconciliation, unbinds both services and unregisters
   * the receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Audio225371_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // serviceBinding is reset together with serviceBound, so the next onStart can bind again.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (stateReceiver != null) {
      unregisterReceiver(stateReceiver);
      stateReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // titleView and seekBar are cleared so the next setTrackTitle and updateSeekBar look them up
    // again; updateSeekBar sets the title only while titleView is null.
    titleView = null;
    seekBar = null;

    // Collapses the refresh spinner and clears the request to show it.
    hideRefreshAction();
  }

  /**
   * A color of -1 means no toolbar color; only a real color tints the control bar, but the text
   * color is always applied.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(bodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * True only when a bound service holds a playlist matching this one; most UI updates and seeks
   * are gated on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Always yields "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_" + "event";
  }

  /**
   * Settings.System.canWrite exists only from API level 23 (M); earlier versions report true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * One listener serves OK and Cancel, told apart by the button argument; dismissing the dialog
   * goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Stores the pending action, then asks for confirmation before opening the system write-settings
   * screen; the result returns to onActivityResult.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent i = new Intent();
                i.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the settings screen on this app's own switch.
                i.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Reuses one Toast, so a new message replaces the text of the one showing; null or empty
   * messages are ignored.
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

  private void applyThemeColors(int color) {
    if (color == -1) {
      // -1 asks for the toolbar theme's text color; if the theme attribute is missing, textColor
      // keeps its previous value.
      int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      textColor = color;
    }
    // accentColor equals textColor unless a toolbar theme exists, in which case it is the theme's
    // secondary color derived from textColor.
    accentColor = textColor;
    int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(textColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(textColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(textColor);
    }
  }

  /**
   * Looks the label up lazily and caches it; nothing happens while the view is missing.
   */
  private void setTotalTime(String newText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(newText);
    }
  }

  private void setCurrentTime(String newText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(newText);
    }
  }

  /**
   * Records the text in statusText even when no view is found, so it can still be saved and
   * restored.
   */
  private void setTrackTitle(String newText) {
    statusText = newText;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(newText);
    }
  }

  /**
   * Shows pause only when playing and the service holds this playlist; otherwise play is shown.
   * Exactly one of the two is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * ONE_TRACK gets the repeat-one icon in text color, ALL_TRACKS the plain icon in text color, and
   * OFF or anything else the plain icon in accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * SEQUENTIAL and unknown modes get the shuffle icon in accent color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        // SHUFFLE keeps the current drawable and only switches to the text color.
        case SHUFFLE:
          button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Hands the playlist to the manager through its static setter before starting the save service,
   * so the service finds it when it runs.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.action.SAVE", null, this, Audio225371_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225371_playlist.json");
    Audio225371_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Stores the first fully visible row, 0 when none is fully visible, plus the player state name
   * and current track when a playlist exists; commit writes synchronously.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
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
   * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a null manager counts as
   * having it.
   */
  private boolean hasTelephony() {
    boolean value = false;
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) value = true;
    return value;
  }

  /**
   * Reads the mode from the shared file, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String resultName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException for a stored name that is not a constant; the
      // fallback chain below runs only when no preferences object is returned.
      result = Playlist.ShuffleMode.valueOf(resultName);
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      }
      else if (audioService != null) {
        result = audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Sets the mode on the local playlist, shuffling it for SHUFFLE, and then on the service's
   * playlist, stores it and updates the indicator.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    Playlist newPlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      newPlaylist = audioService.getPlaylist();
    }
    if (newPlaylist != null) {
      newPlaylist.shuffleMode = mode;
      // The service list is shuffled only if its order differs from the local list; when the
      // service holds the very object just shuffled the orders match, so it is not shuffled twice.
      if (mode == Playlist.ShuffleMode.SHUFFLE) if (playlist == null ? true : !newPlaylist.hasSameOrder(playlist)) newPlaylist.shuffle();
    }
    updateShuffleIndicator(mode);

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Mirrors getPlaylistMode for repeat: default OFF, and the fallback chain only without
   * preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String resultName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(resultName);
    }
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      }
      else if (audioService != null) {
        result = audioService.getRepeatMode();
      }
      else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Applies the mode to the service and local playlist, redraws the indicator and stores the name.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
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

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * With the refresh item present its action view expands at once; otherwise progressWhenReady
   * records the request for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if the item exists and always clears the pending request.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Requires mounted external storage and a valid row, and refuses live streams. On success
   * SetRingtoneService gets the item, the playlist folder and the sound type; its result
   * broadcasts go to SetRingtoneReceiver. Each refusal shows a toast.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else {
            // A ringtone needs telephony; notification and alarm sounds do not.
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setRingtoneIntent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than the three sound constants.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Looks up the seek bar again on every call and enables it only while the service plays this
   * playlist. With a track loaded, max is the duration and position and total time are shown, with
   * -1 shown as 0 or "0:00", and the progress loop starts if playing; without one, progress is 0.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is set from the service only after titleView was cleared, by onStop or
          // playTrack.
          if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          final int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            // Schedule for UI update again in a second
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A fresh listener is installed on each call; user drags always update the time label but
        // seek the service only while it plays this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // Only seek the service when it is playing this playlist
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Buttons follow the service's state; outside that branch the bar is just disabled.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Makes the row current, then hands the playlist to the service and sends a play intent with the
   * row index. Nothing is sent when the adapter has no item at that position or no service
   * reference exists.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is taken from the adapter, so a missing adapter stops playback from starting.
    AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
    if (trackItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio225371.this, audioService.getClass());
        serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        startService(serviceIntent);
        // Clearing titleView lets the next updateSeekBar write the new track's title.
        titleView = null;

        // If not bound, the play intent is also used to bind, and the connection callback
        // refreshes the UI; otherwise the seek bar refreshes at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Creates the adapter on first use or points the existing one at the current playlist, then
   * scrolls to the position saved by saveListState.
   */
  private void setupAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225371));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // A pending refresh starts track 0 only when the service is stopped, or paused on a
      // different playlist, so playback of this list is not interrupted.
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean matchesCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
          playTrack(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * Seeds the manager with an expander-built playlist carrying id, source, stored modes and owner,
   * then passes the four resource array IDs and file name so the manager expands and saves it; the
   * refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225371_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio225371/playlist_705188_540217_225371";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The seed is set before startService so the manager finds it when the intent runs.
    Audio225371_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225371_track_files);
    expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225371_track_titles);
    expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225371_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225371_track_types);
    expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225371_playlist.json");
    // Saving after expanding is why the EXPANDED branch of PlaylistManagerReceiver does not call
    // savePlaylist itself.
    expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    showRefreshAction();
  }

  /**
   * Reconciles the cache service's per-track state with the playlist and the audio service: it
   * clears saved flags, restarts queued downloads, stops stale playing entries and marks the
   * current track. It reports whether anything changed so onPostExecute can redraw the rows.
   */
  class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
    Audio225371 owner;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean changed = false;

      // Without a playlist or bound cache service there is nothing to reconcile and the result is
      // false.
      if (owner.playlist != null && owner.cacheService != null) {
        boolean removeUnused = CachePreferences.isCacheEnabled();
        boolean restartDownload = CachePreferences.isAutoDownloadEnabled();

        if (owner.audioService != null) {
          boolean serviceAudio = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem currentItem = null;

          if (serviceAudio) {
            currentItem = owner.audioService.getCurrentItem();
          }
          else {
            // A placeholder item when the service plays another list; currentAudio matters only
            // together with serviceAudio, so no row is treated as current then.
            currentItem = AudioItem.empty();
          }

          int trackCount = owner.playlist.size();
          // The loop checks isCancelled on every row, so cancelling in onStop ends it early.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              boolean currentAudio = item.isSameTrack(currentItem);
              if (owner.cacheService.isInCache(itemUri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);

                // Example: a saved entry with caching off loses its saved flag; with caching on it
                // keeps the flag only while its file exists on disk.
                if (cacheItem.saved && !(removeUnused && owner.hasCachedFile(itemUri))) {
                  owner.cacheService.setItemSaved(itemUri, false);
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, a queued downloadable, non-stream entry is sent to
                // download again; this check runs before the stale-state check.
                if (restartDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.cacheService.download(item.uri, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceAudio || !currentAudio)) {
                  owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; other states leave it unchanged.
              if (serviceAudio && currentAudio) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (owner.audioService.isPaused()) {
                  owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a bound audio service only the saved flags are reconciled.
          int trackCount = owner.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              if (owner.cacheService.isInCache(itemUri) && owner.cacheService.getCacheItem(itemUri).saved
                  && !(removeUnused && owner.hasCachedFile(itemUri))) {
                owner.cacheService.setItemSaved(itemUri, false);
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // Rows are redrawn only when not cancelled and something changed.
      if (!isCancelled()) {
        if (changed && owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Fills the activity's info fields from a file's TrackInfo and replaces the progress dialog with
   * the info dialog.
   */
  class AudioMetadataListener implements TrackInfoCallback {
    Audio225371 owner;
    AudioItem item;

    AudioMetadataListener(Audio225371 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo result) {
      if (owner == null) {
        return;
      }
      if (result != null) {
        // An empty result title falls back to the item's title; a null result blanks every field,
        // description included.
        if (result.title.length() > 0) {
          owner.trackInfoTitle = result.title;
        } else {
          owner.trackInfoTitle = item.title;
        }
        owner.trackInfoArtist = result.artist;
        owner.trackInfoAlbum = result.album;
        owner.trackInfoYear = result.year;
        owner.trackInfoDescription = item.description;
      } else {
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = "";
      }
      owner.trackInfoShoutcast = "";

      // Clearing task and item before the dialogs switch keeps a later save from restarting the
      // fetch.
      owner.trackInfoTask = null;
      owner.trackInfoItem = null;
      owner.infoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
      owner.showDialog(DIALOG_TRACK_INFO);
    }
  }

  /**
   * Forwards stream metadata to showTrackInfo, which posts the dialog work to the handler.
   */
  class AudioTrackListener implements MetadataFetchTask.LoadCallback {
    Audio225371 owner;
    AudioItem item;

    AudioTrackListener(Audio225371 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public void onTrackMetadataLoaded(TrackMetadata metadata) {
      if (owner != null) {
        owner.showTrackInfo(item, metadata);
      }
    }

    // A server that answers no status page is remembered, so its status isn't asked again.
    @Override
    public void onMetadataError(String url, int errorId) {
      // Only error IDs -1 and -3 record the URL; other errors leave lastBadHtml unchanged.
      if (errorId == -1 || errorId == -3) {
        owner.lastBadHtml = url;
      }
    }
  }

  /**
   * Posted when an asset cannot be opened, so the dialog still shows the item's own title and
   * description.
   */
  class AudioMetadataRunnable implements Runnable {
    Audio225371 owner;
    AudioItem item;

    AudioMetadataRunnable(Audio225371 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public void run() {
      if (owner != null) {
        owner.showTrackInfo(item, TrackMetadata.empty());
      }
    }
  }

  /**
   * Posted when no item is recorded, so the progress dialog is removed.
   */
  class TrackInfoErrorRunnable implements Runnable {
    Audio225371 owner;

    TrackInfoErrorRunnable(Audio225371 owner) {
      this.owner = owner;
    }

    @Override
    public void run() {
      if (owner != null) {
        owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
      }
    }
  }

  /**
   * Receives the ringtone service's success and error broadcasts, registered in onStart; both
   * branches take no action.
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
   * Turns audio service broadcasts into control bar updates.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service plays this activity's playlist.
      if (isPlayingCurrentPlaylist()) {
        if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
          // The state name extra is converted with valueOf.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing shows the new title, the pause button and a blinking time reset to "0:00".
            case Preparing:
              {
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
                setCurrentTime("0:00");
              }
              break;

            // Playing refreshes the seek bar, which restarts the progress loop, and keeps the time
            // blinking.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            // Paused shows the play button and stops the blink.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
              break;

            // Stopped resets the seek bar and time, shows play and keeps the time blinking.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // The title is blanked unless it already shows the no-track string.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
              break;

            default:
              break;
          }
          // Rows are redrawn after any state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
          // A position broadcast moves the seek bar and time label directly.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no-track string.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            // Keep the title blank while playback is stopped
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && (statusText != null && !statusText.equals(getString(R.string.no_track)))) nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        }
        else if (!"com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
          // TRACK_CHANGED is ignored; ERROR shows its message in the title line.
          String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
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
   * Receives the playlist manager's results.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // On a load, the manager's playlist replaces the local one, gets the stored modes, is synced
      // with the service, bound to the list and saved back.
      if ("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service against the old
        // list; a service with no playlist also counts as matching.
        boolean matchesCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode rm = getRepeatMode();
        Playlist.ShuffleMode sm = getPlaylistMode();
        Playlist myPlaylist = Audio225371_PlaylistManager.getCurrentPlaylist();
        if (myPlaylist != null) {
          playlist = myPlaylist;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved again after the stored modes are applied.
          savePlaylist();
          // audioService is non-null here because matchesCurrent requires it.
          if (matchesCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();

          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          }
        }
      } else if ("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved to load: expand the resource arrays instead.
        expandPlaylist();
      } else if ("com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, minus the save, since the manager saves after expanding; the
        // spinner is hidden either way.
        boolean matchesCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode rm = getRepeatMode();
        Playlist.ShuffleMode sm = getPlaylistMode();
        Playlist myPlaylist = Audio225371_PlaylistManager.getCurrentPlaylist();
        if (myPlaylist != null) {
          playlist = myPlaylist;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;
          syncServicePlaylist(playlist);
          setupAdapter();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          if (matchesCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      }
      else if (!"com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev540217.app705188.Audio225371.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status hides the spinner; PLAYLIST_SAVED and other statuses
        // change nothing.
        String statusName = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {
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
}
