/*
 * Shows a playlist of audio tracks in a RecyclerView, with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) that drives a bound AudioService by sending it start-service
 * intents. The playlist is either built at once from resource arrays or, when those arrays need
 * expansion, loaded or expanded by Audio225351_PlaylistManager; that service hands the result back
 * through its static current playlist and a broadcast handled by PlaylistManagerReceiver. onStart
 * binds AudioService and AudioCacheService and registers three receivers, and onStop releases
 * them; the player connection reconciles the activity's playlist with the one the service already
 * holds. Shuffle and repeat modes are persisted in shared preferences and copied into both the
 * activity's and the service's playlist. A per-track context menu carries the action as the group
 * id and the track index as the item id, and a track-info dialog is filled from metadata fetched
 * asynchronously.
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

public class Audio225351 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
  /**
   * Name of the shared-preferences file that holds the shuffle and repeat modes; the list scroll
   * position is kept separately, in the activity's own getPreferences file.
   */
  private static final String SHARED_PREF_KEY = "com.mivorio.dev540217.app705188.AudioActivity";
  /**
   * Handed to the cache service's queueSave as soon as the cache connection is established.
   */
  private static final String CACHE_FILE_NAME = "Audio225351_cache.dat";
  /**
   * File name the playlist manager is told to load from, save to, and save into after expanding.
   */
  private static final String PLAYLIST_FILE_NAME = "Audio225351_playlist.json";
  /**
   * Id given to every playlist this activity builds, both the static one made in onCreate and the
   * template passed to the manager before expansion.
   */
  private static final String PLAYLIST_CACHE_KEY = "Audio225351/playlist_705188_540217_225351";
  
  // Dialog ids.
  private static final int TRACK_INFO_DIALOG = 2;
  /**
   * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them. The downloading
   * dialog is the indeterminate progress dialog shown while track info is fetched.
   */
  private static final int DOWNLOADING_TRACK_INFO_DIALOG = 3;
  
  // Context menu groups.
  private static final int MENU_ITEM_INVALID_ID = -1;
  /**
   * Context-menu group ids. onCreateTrackMenu adds each entry with one of these as its group and
   * the track index as its item id, and onContextItemSelected switches on the group. The values 1
   * to 3 match the literal ringtone codes that onContextItemSelected passes to saveWithPermission.
   */
  private static final int MENU_SET_STREAM = 1;
  private static final int MENU_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_SET_ALARM_SOUND = 3;
  private static final int MENU_SHARE_STREAM = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD_TRACK_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD_TRACK = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY = 14;
  private static final int MENU_SET_AS_CURRENT_TRACK = 15;
  private static final int MENU_PAUSE_TRACK = 16;
  private static final int MENU_STOP_TRACK = 17;
  private static final int MENU_RESET_TRACK = 18;
  private static final int MENU_DELETE_DOWNLOADED_TRACK = 19;
  
  /**
   * Looked up in onCreate and used without a null check afterwards, so the layout must contain
   * R.id.recycler.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * Shared by all instances of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static MivorioActivity.ParentReachability sParentChecker = new MivorioActivity.ParentReachability();
  
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheStatusTask cacheTask;
  /**
   * Passed to IconLabels.getLabel to produce the fallback share text when no track title can be
   * built.
   */
  int lastColor = -1;
  
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheClient pendingAdapterClassName;
  private static boolean firstLaunch = true;
  /**
   * These flags gate the set-as-ringtone, notification and alarm entries, both when the context
   * menu is built and when an entry is handled; all start false.
   */
  private boolean allowRingtone = false;
  private boolean allowNotificationSound = false;
  private boolean allowAlarmSound = false;
  /**
   * pendingRingtoneType holds the ringtone code 1, 2 or 3 and pendingRequestCode holds the track
   * index while the asynchronous permission flow runs; -1 in either means nothing is pending, and
   * every end of the flow resets both.
   */
  private int pendingRingtoneType = -1;
  private int pendingRequestCode = -1;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  /**
   * True when the track resources need expansion by the playlist manager; it is saved with the
   * instance state and decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is started once both the playlist and the service are present (in
   * refreshList or onServiceConnected); onCreate resets it to false.
   */
  private boolean pendingPlaylistRefresh;
  private Playlist playlist;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Records a spinner request made while the refresh menu item did not yet exist;
   * onCreateOptionsMenu replays it and hideRefreshSpinner clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
   * playlists and survives recreation through the saved state.
   */
  private boolean needRefreshAction;
  
  private int toolbarColor;
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyThemeColors, which onCreate calls with -1 and
   * onToolbarSwatchReady calls with the toolbar text colour.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;
  /**
   * The last text passed to setTrackTitle, even when the title view was not found; it is saved
   * with the instance state and compared against the no_track string by the service receiver.
   */
  private String statusText;
  
  /**
   * The trackInfo fields hold the text of the track-info dialog so that it can be rebuilt after
   * recreation; onSaveInstanceState writes and onCreate reads all of them.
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
   * The item whose info is being fetched; non-null also tells onCreate that a fetch was pending
   * when the activity was destroyed.
   */
  AudioItem trackInfoItem;
  TrackInfoTask infoTask;
  /**
   * Compared with an item's uri by hasNewHtml to decide whether stream metadata is fetched;
   * volatile so that a write from another thread is seen by the next read.
   */
  volatile String lastBadHtml;
  
  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
   * non-null after onServiceDisconnected or onStop; serviceBinding marks a bind request still in
   * flight so onStart and playTrackAt don't bind twice.
   */
  private AudioService audioService;
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  
  /**
   * Null until the options menu is built, and stays null when the refresh item has been removed
   * from the menu.
   */
  private MenuItem refreshItem;
  
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Flipped on every blink tick; the tick shows the current-time view when it is true and hides it
   * when it is false.
   */
  private boolean blinkOn = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Created while the activity is constructed on the main thread, so the runnables posted to it
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  
  /**
   * Captured once in onCreate from the default display's rotation.
   */
  private int displayRotation = -1;
  
  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Runs when the bind from onStart or playTrackAt completes. The seek bar is refreshed first,
    // and a paused service makes the elapsed time blink. If the service already holds a non-empty
    // playlist equal to this one, the activity adopts the service's instance so both share one
    // object and one current index; if the service holds none, it is given this playlist. When the
    // service holds a different playlist, neither side changes.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to its service in serviceRef; the cast assumes the binder
      // came from AudioService.
      audioService = (AudioService)(((ServiceBinder)service).serviceRef.get());
      serviceBound = true;
      updateSeekBar();
      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSamePlaylist(serviceList)) {
            // After this assignment playlist and the service's playlist are the same object, so
            // index changes made on either side are seen by both.
            playlist = serviceList;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // Completes a first-track start that refreshList deferred because the service was not yet
        // connected.
        if (pendingPlaylistRefresh) {
          playTrackAt(0);
          pendingPlaylistRefresh = false;
        }
      }
      // Modes are read from preferences rather than from either playlist, so the indicators match
      // what the user last chose.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * The cache service reference must be set before CacheStatusTask starts, because the task's
   * background loop reads cacheService and does nothing when it is null.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
      cacheBound = true;
      cacheService.queueSave(CACHE_FILE_NAME);
      cacheTask = new CacheStatusTask();
      cacheTask.execute();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // pendingAdapterClassName is dropped together with the binding.
      cacheBound = false;
      pendingAdapterClassName = null;
    }
  };
  
  /**
   * Each tick alternates the elapsed-time view between visible and invisible; startBlinking runs
   * it while playback is paused and stopBlinking halts it and leaves the view visible.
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
   * Polls the service once a second while it is playing. The runnable reposts itself only when
   * isPlaying is true, so polling ends on its own after a pause or stop; a position of -1 sets the
   * bar to -1 and shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * A playerColor of -1 means no colour was given, so the text colour of the toolbar theme is
   * used; if that theme attribute does not resolve, primaryColor keeps its previous value. The
   * accent is the theme's secondary text colour derived from the primary one. Play, pause,
   * previous, next, title and both time labels take the primary colour; the shuffle and repeat
   * indicators take the accent, which the indicator methods also use for their off state.
   */
  private void applyThemeColors(int playerColor) {
    if (playerColor == -1) {
      // No color specified, use toolbar theme color.
      int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
      }
    } else {
      // Color specified.
      primaryColor = playerColor;
    }
    
    // Starts equal to the primary colour so that it still has a value when the theme attribute is
    // missing.
    accentColor = primaryColor;
    int accentRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (accentRes != 0) {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, accentRes), primaryColor);
    }
    
    ImageView control = (ImageView)findViewById(R.id.play);
    if (control != null) {
      control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    control = (ImageView)findViewById(R.id.pause);
    if (control != null) {
      control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    
    control = (ImageView)findViewById(R.id.prev);
    if (control != null) {
      control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    control = (ImageView)findViewById(R.id.next);
    if (control != null) {
      control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    control = (ImageView)findViewById(R.id.indicator_shuffle);
    if (control != null) {
      control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    control = (ImageView)findViewById(R.id.indicator_repeat);
    if (control != null) {
      control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }
  
  /**
   * Builds the share text for one item. With a title, the optional artist, album and year follow
   * in brackets, comma-separated and skipping empty ones, and the uri is appended when
   * hasShareableUri is true: title Song, artist A, album B gives Song (A, B). Without a title only
   * the uri is used, whether shareable or not. The result is then placed into the listening_to
   * format string, which happens even when the item is null and the inner text is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        result = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          result += " (";
          if (haveArtist) {
            result += artist;
            if (haveAlbum) {
              result += ", " + album;
            }
            if (haveYear) {
              result += ", " + year;
            }
          } else if (haveAlbum) {
            result += album;
            if (haveYear) {
              result += ", " + year;
            }
          } else if (haveYear) {
            result += year;
          }
          result += ")";
        }
        if (item.hasShareableUri()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          result = item.uri;
        } else {
          result = "";
        }
      }
    }
    return getString(R.string.listening_to, result);
  }
  
  /**
   * Lower-cases the fixed prefix and appends _event, yielding audio_event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    // Takes the RingtoneManager constants, not the 1 to 3 codes used by the permission flow; the
    // returned name is inserted into the failure toasts of setAsRingtone.
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
  
  /**
   * Reads PLAYLIST_MODE from the SHARED_PREF_KEY file, defaulting to SEQUENTIAL. Because getString
   * returns the default when the key is absent and valueOf returns a constant or throws
   * IllegalArgumentException, the fallback to the playlist, the service and finally SEQUENTIAL
   * runs only when getSharedPreferences returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode modeResult = null;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    if (prefs != null) {
      modeResult = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (modeResult == null) {
      if (playlist != null) {
        modeResult = playlist.shuffleMode;
      } else if (audioService != null) {
        modeResult = audioService.getShuffleMode();
      } else {
        modeResult = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return modeResult;
  }
  
  /**
   * Same scheme as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode modeResult = null;
    SharedPreferences prefs = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    if (prefs != null) {
      modeResult = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (modeResult == null) {
      if (playlist != null) {
        modeResult = playlist.repeatMode;
      } else if (audioService != null) {
        modeResult = audioService.getRepeatMode();
      } else {
        modeResult = Playlist.RepeatMode.OFF;
      }
    }
    return modeResult;
  }
  
  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, to the activity's own
   * preferences file, which refreshList reads back as listIndex. When a playlist exists, its
   * player state and current index are saved too; commit writes synchronously so the values are on
   * disk before onPause returns.
   */
  private void savePlaylistPosition() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
   * Each of these setters looks its view up lazily and caches it; onStop clears the cached title
   * view and seek bar so that a later call finds them again.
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
   * statusText is updated even when no title view exists, so the saved state and the receiver's
   * comparisons still see the latest text.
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
   * Asks the playlist manager to load PLAYLIST_FILE_NAME, passing the given age limit in
   * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver, and the latter triggers expandPlaylist. Callers pass 86400000, one
   * day, or 0 when onCreate restores track-info state.
   */
  private void loadPlaylistService(long timeOutMillis) {
    Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.action.LOAD", null, this,
        Audio225351_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", timeOutMillis);
    startService(intent);
  }
  
  /**
   * Builds a template playlist with this activity's id, modes and class name and stores it as the
   * manager's current playlist before starting the EXPAND action. The intent carries the four
   * resource-array ids describing the tracks and asks the manager to save after expanding. The
   * spinner shown at the end is hidden when PLAYLIST_EXPANDED or an ERROR with status
   * ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio225351_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = PLAYLIST_CACHE_KEY;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio225351_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225351_track_files);
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225351_track_titles);
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225351_track_descriptions);
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225351_track_types);
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }
  
  /**
   * Creates the adapter on the first call and otherwise only swaps the playlist into the existing
   * adapter, then scrolls to the row saved by savePlaylistPosition. A pending first-track start
   * runs only when the service is stopped, or paused on a different playlist, so a track the
   * service is already playing or pausing on this same list is not restarted.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio225351));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      int listIndex = 0;
      if (prefs != null) {
        listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      
      if (pendingPlaylistRefresh && playlist != null && audioService != null) {
        final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(0);
        }
        pendingPlaylistRefresh = false;
      }
    }
  }
  
  /**
   * True only when the service reference exists, a playlist is loaded and the service holds the
   * same playlist; the seek bar, play/pause buttons, previous/next and the service receiver all
   * depend on this check.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Marks index as current, then takes the item from the adapter, so index must be a row the
   * adapter knows. Only when an item is found and the service reference exists is the playlist
   * handed to the service and a play intent with TRACK_INDEX sent; otherwise just the current
   * index changes.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(index);
    }
    if (item != null) {
      // Got the requested item, tell the service to play.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", index);
        startService(intent);
        
        // Dropping the cached title view makes the next updateSeekBar fetch the now-playing text
        // from the service and set the title again.
        trackTitleView = null;
        
        // Start seek progress timer.
        if (!serviceBound) {
          // If the service is not bound yet, the seek bar is refreshed later by
          // onServiceConnected.
          serviceBinding  = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }
  
  /**
   * True for any non-null string that differs from lastBadHtml; the callers pass an item's uri.
   */
  private boolean hasNewHtml(String infoPageHtml) {
    return (infoPageHtml != null && !infoPageHtml.equals(lastBadHtml));
  }
  
  // Two of the steps the track-info helpers ($17, $18) take around filling the fields: the dialog
  // opens scrolled to the top, and the pending item is dropped.
  void updateTrackInfoText() {
    trackInfoScrollY = 0;
  }
  
  void prepareTrackInfoDialog() {
    trackInfoItem = null;
  }
  
  /**
   * True only when the cache service is bound, the uri is non-empty and a file exists at the path
   * the cache service maps that uri to.
   */
  private boolean isCachedFileAvailable(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getItemPath(uri)).exists();
  }
  
  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }
  
  private void stopBlinking() {
    // The stop is skipped while currentTimeView is unknown; otherwise the view is forced visible
    // so the time isn't left hidden mid-blink.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Resets the seek bar, looking it up if onStop cleared it, and the elapsed time to 0:00.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /* Hands the given playlist to the service, keeping the service's current track where possible. */
  private void syncServicePlaylist(Playlist newList) {
    // Does nothing unless both the service and newList exist. When the service holds a different
    // playlist from newList, the method returns without handing newList over.
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        // When the service's list is not the activity's current object, the current index is
        // recomputed. The service's own index is kept if its item is the track the service is
        // playing; otherwise the playing item is searched in newList, first by equality and then
        // by uri. Example: the service list sits at 3 but is playing track X, which newList holds
        // at 5, so newList's current index becomes 5; a track not found gives -1, which
        // isValidIndex rejects.
        if (!serviceList.isSameObject(playlist)) {
          if (!serviceList.isSamePlaylist(newList)) {
            return;
          }
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newList.indexOf(current);
              if (index == -1) {
                index = newList.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The loaded playlist takes the service's playback state so rows drawn from it match the
        // player.
        newList.playerState = audioService.getPlaybackState();
      }
      // Reached both after reconciliation and when the service had no playlist at all.
      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * OFF shows the plain repeat icon in the dim accent colour, ALL_TRACKS the same icon in the
   * primary colour, and ONE_TRACK the repeat-one icon in the primary colour; any other value is
   * drawn like OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * SHUFFLE keeps whatever drawable is set and only recolours it to the primary colour; SEQUENTIAL
   * and any other value set the shuffle icon in the accent colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Exactly one of play and pause is visible: pause appears only when playing is true and this
   * playlist is the one the service holds.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * Sets the mode on the activity's playlist and shuffles it when SHUFFLE is chosen. The service's
   * list is shuffled only when hasSameOrder says it is not already in the activity's order, so a
   * list that is the same object, already shuffled above, isn't shuffled again. The mode is then
   * drawn, committed to preferences and, when a message is given, shown as a toast; the menu paths
   * pass null and get no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean isNewList = true;
        if (playlist != null) {
          isNewList = !serviceList.hasSameOrder(playlist);
        }
        if (isNewList) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Sets the mode on the service and on the activity's playlist, redraws the indicator, commits it
   * under REPEAT_MODE and shows the toast only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * The same click listener serves both buttons and tells them apart by the which argument;
   * dismissing the dialog with back calls the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Returns true when no telephony manager is available or the phone type is anything but
   * PHONE_TYPE_NONE. setAsRingtone refuses TYPE_RINGTONE when this returns false, and the ringtone
   * menu entry appears only when it returns true.
   */
  private boolean isNotPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * One Toast instance is created on first use and its text replaced on later calls, so a new
   * message updates the same toast rather than building another.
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
  
  /**
   * Always looks the seek bar up again. It is enabled only while this playlist is the service's;
   * then the maximum is the track duration, the title is set from the service if the cached title
   * view was dropped, the time labels are filled with -1 shown as 0:00, and polling starts if
   * playing. User drags seek the service only while this playlist is still the one playing, but
   * the time label follows the drag either way.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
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
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar,
              int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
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
   * Stores the activity's playlist as the manager's current playlist before starting the SAVE
   * action; the PLAYLIST_SAVED broadcast that may follow causes no action in
   * PlaylistManagerReceiver.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.action.SAVE", null, this,
        Audio225351_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    Audio225351_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * ringtoneType is the 1 to 3 code, which also serves as the permission request code so that
   * onRequestPermissionsResult can map the grant back to a ringtone type. Both pending fields are
   * set first because the rationale dialog and the permission request finish asynchronously. With
   * the permission already granted, 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and
   * TYPE_ALARM and the pending values are cleared at once.
   */
  private void saveWithPermission(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingRequestCode = trackIndex;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user asynchronously -- don't block this thread waiting for
        // the user's response! After the user sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          // OK requests the permission using the stored code as request code; Cancel or any other
          // button clears the pending request.
          @Override
          public void onClick(DialogInterface dialog,
              int which) {
            
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio225351.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingRingtoneType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingRequestCode = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingRequestCode = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            ringtoneType);
      }
    } else {
      // We have permission, do it!
      switch (ringtoneType) {
      // A code outside 1 to 3 matches no case, so nothing is set, though the pending values are
      // still cleared below.
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRingtoneType = -1;
      pendingRequestCode = -1;
    }
  }
  
  /**
   * Requires mounted external storage, a loaded playlist and a valid index. Live streams are
   * refused, and TYPE_RINGTONE is refused when isNotPhone returns false. Otherwise
   * SetRingtoneService is started with the item, the playlist's folder and the RingtoneManager
   * type; each refusal is reported with a long toast.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(Audio225351.this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if (!isNotPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Audio225351.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // Set the ringtone.
              Intent ringtoneInt = new Intent(Audio225351.this, SetRingtoneService.class);
              ringtoneInt.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneInt.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneInt.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(ringtoneInt);
            }
          }
        } else {
          Toast.makeText(Audio225351.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio225351.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio225351.this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Before API 23 the method returns true without asking; from API 23 on it asks
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canDo = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canDo = android.provider.Settings.System.canWrite(this);
    }
    return canDo;
  }
  
  /**
   * Stores the pending request, then on OK opens the system write-settings screen for this package
   * with request code 50; onActivityResult picks the flow up again from there. Cancel, dismissal
   * or any other button clear the pending values.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingRequestCode = trackIndex;
    // We don't have permission, ask user to grant it.
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRingtoneType = -1;
          pendingRequestCode = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingRequestCode = -1;
      }
    });
  }
  
  /**
   * If the menu item does not exist yet, the request is remembered so onCreateOptionsMenu can
   * expand the action view once the menu is built.
   */
  private void showRefreshSpinner() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady  = true;
    }
  }
  
  /**
   * Clears the remembered request even when no menu item exists, so a later menu build does not
   * show the spinner.
   */
  private void hideRefreshSpinner() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady  = false;
  }
  
  /**
   * Called once a fetch finishes. The work is posted to the handler, so it runs on the UI thread
   * after the progress dialog is removed. Stream metadata extends the title after two line
   * separators, so title Radio with song Tune becomes Radio, a blank line, then Tune; the stream
   * block lists online or offline status, listener counts, peak, maximum and bitrate. Artist,
   * album and year are cleared, so onPrepareDialog hides their rows.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
          String p = System.getProperty("line.separator");
          // The metadata is compared by reference with TrackMetadata.empty(); any other instance
          // counts as real metadata.
          if (metadata == null || metadata == TrackMetadata.empty()) {
            // No dynamic metadata available.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (metadata.getSongTitle().length() > 0) {
              // We have an updated title.
              trackInfoTitle = item.title + p + p + metadata.getSongTitle();
            } else {
              // No stream title, use the item title.
              trackInfoTitle = item.title;
            }
            // A non-zero streamStatus shows as online, zero as offline.
            String status = (metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) :
              getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + p +
                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                metadata.uniqueListeners) + p +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + p +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + p +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The dialog opens at the top because the scroll position is reset to 0.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          hasNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Play hands the playlist to the service and sends the play action with the playlist's current
   * index, or 0 without a playlist, and PLAYER_TYPE 0. Previous and next go to the service only
   * while it plays this playlist; otherwise the activity's own index moves and the list is redrawn
   * so rows re-bind with the new current index. Shuffle toggles between SEQUENTIAL and SHUFFLE,
   * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        // Start or resume play.
        if (audioService != null) {
          // The playlist is handed over before the play intent so the service plays this list even
          // if it held another one.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
          startService(intent);
          
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Pause play.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        // Stop play.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Move to previous track.
        if (isPlayingPlaylist()) {
          // This playlist is being played by the service.
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          // This playlist is not currently playing.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        // Move to play next track.
        if (isPlayingPlaylist()) {
          // This playlist is being played by the service.
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          // This playlist is not currently playing.
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggle shuffle mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Toggle repeat mode.
        final Playlist.RepeatMode mode = getRepeatMode();
        // Any other repeat value leaves the mode unchanged.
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
        default:
          break;
        }
      }
    }
  }
  
  @Override
  public void onItemClick(int index) {
    // The item selected was index, play it.
    if (index >= 0) {
      // Negative indices such as RecyclerView.NO_POSITION, which is -1, are ignored by the check
      // above.
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * The share item is pinned as an always-shown action with the share icon, or removed when
   * sharing is off. The refresh item is kept only for expandable playlists and is remembered in
   * refreshItem, and a spinner requested before the menu existed is started now; otherwise
   * refreshItem is nulled and the item removed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      // Set up sharing capability and mark the actions as well.
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Share prefers the service's now-playing text, skipping it when it equals the no_track string,
   * and appends the current item's uri when it is shareable. Without a track in the service, the
   * playlist's current item is formatted by buildNowPlayingText, and an empty result falls back to
   * the IconLabels label. Refresh saves the list position first, then re-expands the playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.share:
      // Share the currently playing song.
      String txt = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          txt = getString(R.string.listening_to, title);
        }
        AudioItem item2 = audioService.getCurrentItem();
        if (item2 != null && item2.hasShareableUri()) {
          if (txt.length() > 0) {
            txt += " ";
          }
          txt += item2.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // Reached only when the service has no track and the playlist has a current index.
        txt = buildNowPlayingText(playlist.getCurrentItem());
      }
      // buildNowPlayingText always returns the formatted listening_to string, so this fallback
      // applies on the service path when neither title nor uri added any text.
      if (txt.length() == 0) {
        // Can't get item title.
        txt = getString(R.string.listening_to, IconLabels.getLabel(this, lastColor));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.stop:
      // Stop play.
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    case R.id.refresh:
      savePlaylistPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // Shuffle submenu items leave handled false, so the superclass also receives them after the
    // mode is set.
    case R.id.shuffle_mode_on:
      // Set shuffle mode.
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      // Set sequential mode.
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    // The repeat submenu items change the mode only when a playlist is loaded and count as handled
    // only in that case.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        // Set repeat off.
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        // Set repeat single track.
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        // Set repeat all tracks.
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    // This item always answers with the no_current_track toast.
    case R.id.goto_current_track:
      // No current track to go to.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default:
      break;
    }
    
    return handled || super.onOptionsItemSelected(item);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated with retained state; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves everything needed to rebuild the track-info dialog and the refresh-spinner state after
   * recreation. The pending item is saved only while a fetch is outstanding, and its presence
   * later tells onCreate that it is recreating a track-info flow.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    // Save the track info.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    // The key LastBad7Html must stay identical to the one read back in onCreate.
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live dialog view, so it is stored only while the dialog
    // is showing and its view exists.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 means no toolbar colour, leaving the controls background unchanged; the text
    // colour is always passed on, and -1 there makes applyThemeColors fall back to the theme.
    if (swatchColor != -1) {
      // Toolbar color is available.
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
    if (requestCode == 50) {
      // Returning from the write settings screen.
      if (canWriteSettings()) {
        // With settings access now granted and a request still pending, the flow continues to the
        // storage-permission step with the stored code and index.
        if (pendingRingtoneType != -1 && pendingRequestCode != -1) {
          saveWithPermission(pendingRingtoneType, pendingRequestCode);
        }
      } else {
        pendingRingtoneType = -1;
        pendingRequestCode = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Request codes 1 to 3 are the ringtone codes that saveWithPermission used, so each maps back to
   * its RingtoneManager type; a denied or empty result sets nothing. Any other code goes to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Pending values are cleared on every result, granted or not.
    pendingRingtoneType = -1;
    pendingRequestCode = -1;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(R.string.Audio225351_activity_title);
    
    // Set up music playback controls.
    final ViewStub controls_stub = (ViewStub)findViewById(R.id.music_controls);
    // The control bar is inflated from the stub before any control lookups below; if the stub is
    // absent, those lookups return null and the controls are skipped.
    if (controls_stub != null) {
      controls_stub.setLayoutResource(R.layout.music_controls);

      // must set the id so that, when inflated, the ViewStub's id won't be
      // assigned to the inflated view
      controls_stub.setInflatedId(View.NO_ID);

      // if inflation can fail, don't forget to check for null!
      View inflated = controls_stub.inflate();
      if (inflated == null) {
        controls_stub.setVisibility(View.GONE);
      }
    }
    
    // Buttons are cached here and wired to this activity's onClick; updatePlayPauseButtons later
    // toggles their visibility.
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
    
    ImageButton btn = (ImageButton)findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    
    btn = (ImageButton)findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    
    btn = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    
    btn = (ImageButton)findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }
    
    // Get recycler view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    
    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // systemKilled is true when the saved state shows a fetch was pending or the info dialog was
    // open; such a restart forces the playlist to be reloaded with a zero age limit.
    boolean systemKilled = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      systemKilled = (trackInfoItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is written back to the view at once rather than waiting for the service.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // See if the playlist manager is busy.
    pendingPlaylistRefresh = false;
    // While the manager is busy, no new request is made here; the playlist is set later when
    // playlistReceiver, registered in onStart, receives a LOADED or EXPANDED broadcast.
    if (!Audio225351_PlaylistManager.isBusyLoading(this)) {
      // The playlist manager is not busy loading or saving, load the playlist now.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio225351_track_types, R.array.Audio225351_track_files);
      // An expandable playlist is loaded through the manager, whose broadcast later fills
      // playlist; a non-expandable one is built straight from the four resource arrays and shown
      // at once.
      if (playlistExpandable) {
        // Playlist needs expansion.
        needRefreshAction = true;
        // 86400000 ms is 24 hours, the age limit given to the manager on a normal start.
        long maxAgeMillis = 86400000;
        if (showingTrackInfo || systemKilled) {
          maxAgeMillis = 0;
        }
        loadPlaylistService(maxAgeMillis);
      } else {
        // Fully expanded, use the 'static' data.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The static playlist gets the same id and owner as the expanded one and takes its modes
        // from preferences.
        expander.id = PLAYLIST_CACHE_KEY;
        Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio225351_track_files,
            R.array.Audio225351_track_titles, R.array.Audio225351_track_descriptions, R.array.Audio225351_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    } else {
      // The playlist manager is busy.
      if (savedInstanceState == null) {
        // On a fresh start the expandability is computed from resources; after recreation the
        // saved values restored above are kept.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio225351_track_types, R.array.Audio225351_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The spinner is shown only when the manager is expanding, not when it is merely loading or
      // saving.
      if (Audio225351_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attach(this, layout);
    
    // The rotation is recorded only when a default display is available.
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    
    // Theme colours are applied at once; onToolbarSwatchReady applies them again when a toolbar
    // colour is available.
    applyThemeColors(-1);
  }
  
  /**
   * Cancels an outstanding info fetch and drops the item and the service reference; the blink
   * timer is stopped so it no longer toggles the time view.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    blinkTimer.stop();
  }
  
  /**
   * Saves the scroll position and current track each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistPosition();
    retainingInstance = false;
  }
  
  /**
   * For the info dialog, each of the artist, album, year, stream and description sections is shown
   * only when its text is non-empty; an empty section hides its heading, divider and text
   * together. For the progress dialog, the fetch is started according to the item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      // The view comes from onCreateDialog and is filled only while showingTrackInfo is set.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }
        // The heading, divider and text of each optional section are looked up together so they
        // can be shown or hidden as a group.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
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
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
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
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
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
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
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
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the text has been laid out; otherwise a
            // restored offset beyond the old content height could not be reached.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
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
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DOWNLOADING_TRACK_INFO_DIALOG) {
      // trackInfoItem is set by the context menu before this dialog is shown. A null item shows a
      // toast instead.
      final AudioItem item = trackInfoItem;
      // A null item means no fetch is started; a posted helper runs instead.
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose uri differs from lastBadHtml gets a metadata fetch; one equal to
          // it is shown at once with empty metadata.
          if (hasNewHtml(item.uri)) {
            // Not a known bad page, fetch the stream metadata.
            trackInfoItem = item;
            // The callback receives the activity and the item; the task runs on the stream uri.
            MetadataFetchTask.LoadCallback cb = new Audio225351$16(this, item);
            MetadataFetchTask task = new MetadataFetchTask(cb);
            infoTask = task;
            task.execute(new String[] { item.uri });
          } else {
            // Show any info we might have and hope for the best.
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          // Non-stream items are marked pending, then read either from the app's assets or from
          // their remote uri.
          trackInfoItem = item;
          TrackInfoCallback cb = new Audio225351$17(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(cb);
            infoTask = task;
            try {
              // An asset inside a playlist folder is opened as folder/uri, so folder audio with
              // uri a.mp3 opens audio/a.mp3; an empty or null folder uses the uri alone.
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              AssetFileDescriptor fd = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[] { fd });
            } catch (IOException e) {
              // If the asset can't be opened, no task runs: the pending state is cleared and the
              // failure helper is posted to the handler.
              e.printStackTrace();
              infoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio225351$18(this, item));
              }
            }
          } else {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
            infoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Audio225351$19(this));
        }
      }
    }
  }
  
  /**
   * Each dialog is built once and reused by showDialog until removeDialog discards it. The info
   * dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
   * its children, and both closing paths clear showingTrackInfo. Cancelling the progress dialog
   * cancels the fetch and removes the dialog so the next request builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case TRACK_INFO_DIALOG:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
    case DOWNLOADING_TRACK_INFO_DIALOG:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Without a running task, cancelling only dismisses the dialog; the pending item is left
          // as it was.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            trackInfoItem = null;
            removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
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
  
  /* Checks the current shuffle and repeat modes in the options menu. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Update shuffle mode menu.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    // The submenu item for the stored mode is checked each time the menu is prepared.
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode mode = getRepeatMode();
        int id;
        // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        switch (mode) {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        case OFF:
          id = R.id.repeat_mode_off;
          break;
        default:
          id = R.id.repeat_mode_off;
          break;
        }
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // Reload or re-expand an expandable playlist.
    if (playlistExpandable) {
      AdManager.refresh();
      // EXPANDED triggers a full re-expansion, SAVED a load with a one-day age limit; any other
      // status leaves the playlist as it is.
      final PlaylistStatus status = Audio225351_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Refresh all.
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Refresh if necessary.
        long maxAgeMillis = 86400000;
        loadPlaylistService(maxAgeMillis);
      }
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // Each onStart binds both services if needed, registers the three receivers and refreshes the
    // seek bar. serviceBinding prevents a second bind while one is still pending; the bind uses
    // the START action with PLAYER_TYPE 0.
    streamType = PodcastPreferences.getPlayerType(this);
    
    // Bind to the audio service.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    
    // The cache service is bound whenever not bound; its connection callback starts
    // CacheStatusTask.
    if (!cacheBound) {
      bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is created and registered only when its field is null; onStop unregisters them
    // and sets the fields back to null so the next onStart registers them again.
    if (audioReceiver == null) {
      // Listen for the audio service's broadcasts.
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        MivorioApplication.registerAppReceiver(this, audioReceiver, filter);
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
    
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        MivorioApplication.registerAppReceiver(this, playlistReceiver, filter);
      }
    }
    
    // Before the service connects this finds no service and disables the seek bar;
    // onServiceConnected refreshes it again.
    updateSeekBar();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    
    // An expandable playlist is saved on stop unless the manager is already saving one.
    if (playlistExpandable && !Audio225351_PlaylistManager.isBusySaving(this)) {
      savePlaylist();
    }
    // Cancelling the task makes its loop stop at the next isCancelled check and skips its
    // onPostExecute update.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // serviceBinding is reset only together with a completed binding.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next onStart looks them up again, and the spinner is
    // collapsed.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio225351_activity_title);
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The item id is the track index and the group id is the action, matching how onCreateTrackMenu
   * adds entries; item id -1 and unknown groups go to the superclass. Ringtone-type actions first
   * check settings access, then storage permission, using codes 1 to 3. Pause, stop and reset act
   * on the player only when the row is the current track of the playlist the service holds;
   * downloads use the bound cache service or fall back to starting AudioCacheService with an
   * intent.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // The item id carries the track index and the group id carries the action, as set in
    // onCreateTrackMenu.
    final int trackIndex = item.getItemId();
    
    if (trackIndex != MENU_ITEM_INVALID_ID) {
      int groupId = item.getGroupId();
      switch (groupId) {
      case MENU_SET_STREAM:
        if (allowRingtone) {
          // Settings access is checked first; the storage-permission step runs directly when it is
          // granted, otherwise after the system settings screen returns.
          if (canWriteSettings()) {
            saveWithPermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
        }
        handled = true;
        break;
      case MENU_SET_NOTIFICATION_SOUND:
        if (allowNotificationSound) {
          if (canWriteSettings()) {
            saveWithPermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
          
        }
        handled = true;
        break;
      case MENU_SET_ALARM_SOUND:
        if (allowAlarmSound) {
          if (canWriteSettings()) {
            saveWithPermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
        }
        handled = true;
        break;
      // Builds a share intent for the chosen row; a missing item or playlist is reported with a
      // toast and nothing is started.
      case MENU_SHARE_STREAM:
        if (allowShare) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(trackIndex);
            if (item2 != null) {
              String txt = buildNowPlayingText(item2);
              if (txt.length() == 0) {
                // Can't get item title.
                txt = getString(R.string.listening_to, IconLabels.getLabel(this, lastColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        handled = true;
        break;
      case MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            // Show a nice progress dialog here because it may take awhile to get the info.
            item2.type.isLiveStream();
            // The item is stored before showDialog because onPrepareDialog reads trackInfoItem to
            // decide what to fetch.
            trackInfoItem = item2;
            showDialog(DOWNLOADING_TRACK_INFO_DIALOG);
          }
        }
        handled = true;
        break;
      case MENU_PLAY:
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Behaves exactly like MENU_PLAY.
      case MENU_SET_AS_CURRENT_TRACK:
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case MENU_PAUSE_TRACK:
        // Pause and stop are sent only when the row is the current track of the playlist the
        // service holds; other rows are ignored but still count as handled.
        if (audioService != null && playlist != null) {
          // We can only pause the current playlist.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        handled = true;
        break;
      case MENU_STOP_TRACK:
        if (audioService != null && playlist != null) {
          // We can only stop the current playlist.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        handled = true;
        break;
      case MENU_RESET_TRACK:
        if (audioService != null && playlist != null) {
          // Resetting the current track seeks the player to 0 and clears the cached progress; for
          // any other row only the cached progress is cleared, and only when the cache service is
          // bound. The list is redrawn only when something changed.
          boolean playProgressChanged = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
            }
            playProgressChanged = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
            playProgressChanged = true;
          }
          if (playProgressChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        handled = true;
        break;
      case MENU_DOWNLOAD_TRACK_AND_PLAY:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          // Only downloadable items that are not live streams are downloaded. The bound service's
          // download call gets true as its third argument, matching the AUTOPLAY true extra used
          // on the intent path.
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(item2.uri, false, true);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
              // Without a bound cache service the download is requested through an intent sent to
              // AudioCacheService.
              intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        handled = true;
        break;
      // Same as the previous case, but with false as the download's third argument and as the
      // AUTOPLAY extra.
      case MENU_DOWNLOAD_TRACK:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(item2.uri, false, false);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
              intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        handled = true;
        break;
      case MENU_CANCEL_DOWNLOAD:
        // Cancelling needs a bound cache service; without one the request is dropped.
        if (playlist != null && cacheService != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            cacheService.cancelDownload(item2.uri);
          }
        }
        handled = true;
        break;
      // Deletion uses the bound cache service, or else starts AudioCacheService with the DELETE
      // action.
      case MENU_DELETE_DOWNLOADED_TRACK:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            if (cacheService != null) {
              cacheService.deleteItem(item2.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
              startService(intent);
            }
          }
        }
        handled = true;
        break;
      default:
        handled = super.onContextItemSelected(item);
        break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Nothing is added for an invalid index or a missing playlist. Every entry is added with the
   * track index as its item id, so onContextItemSelected can recover which row was pressed; the
   * info entry appears only when the row has an item.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires isNotPhone to return true, matching the refusal in
      // setAsRingtone.
      if (allowRingtone && isNotPhone()) {
        menu.add(MENU_SET_STREAM, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (allowNotificationSound) {
        menu.add(MENU_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarmSound) {
        menu.add(MENU_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(MENU_SHARE_STREAM, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // For LOADED and EXPANDED, whether the service should receive the new list is decided before
      // playlist is replaced: it is false when no service exists or when the service holds a
      // playlist other than the old one. A service with no playlist therefore gets the new one.
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        // Modes come from preferences, so a loaded or expanded list keeps the user's last shuffle
        // and repeat choice rather than whatever it was saved with.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager passes the loaded list through its static current playlist, not through the
        // intent.
        Playlist loaded = Audio225351_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's current track is carried into the new list before the adapter shows it.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A freshly loaded list is saved back; the expanded branch below does not save, since
          // expandPlaylist already asks the manager to save after expanding.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Blinking resumes when the loaded list is the one the service holds and playback is
          // paused.
          if (audioService != null && isPlayingPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A failed load falls back to a full expansion, which shows the spinner.
        expandPlaylist();
      } else if ("com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio225351_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when no expanded playlist was available.
        hideRefreshSpinner();
      } else if (!"com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.mivorio.dev540217.app705188.Audio225351.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR carrying the status ERROR_EXPANDING affects the UI, by hiding the spinner;
        // valueOf throws if the status string is not a PlaylistStatus constant.
        String statusExtra = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
          case ERROR_EXPANDING:
            hideRefreshSpinner();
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
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's playlist.
      if (isPlayingPlaylist()) {
        if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
          // Preparing shows the new title, the pause button and 0:00; Stopped resets progress,
          // shows play and blanks the title unless it is the no_track text; Playing restarts seek
          // polling through updateSeekBar; Paused shows play and starts blinking. The list is
          // redrawn after every state change.
          switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
          // The position extra defaults to 0 when it is missing.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
          if (text != null && text.length() != 0) {
            // An empty text becomes the no_track string; a non-empty text is blanked while the
            // service is stopped and the title shows something other than no_track.
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          } else {
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        } else if (!"com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
          // Only ERROR is acted on here; TRACK_CHANGED is excluded by the condition and causes no
          // update.
          String message = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }
  
  /* Brings the cache state of the playlist's items in line with the files and the player. */
  final class CacheStatusTask extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] params) {
      // Runs on a background thread and reads playlist, cacheService and audioService directly, so
      // a change to them while it runs can be seen part-way through the loop. It returns whether
      // any cache entry changed, which onPostExecute uses to redraw the list.
      boolean changed;
      if (playlist != null && cacheService != null) {
        // storageReady is the cache-enabled setting and downloadAllowed the auto-download setting;
        // both are read once per run.
        boolean storageReady = CachePreferences.isCacheEnabled();
        boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() is compared against each
          // item instead of the service's current item.
          AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          // The loop checks isCancelled on every item, so cancellation from onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if (cacheService.isInCache(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                // A cached item stays marked saved only while caching is enabled and its file
                // exists on disk; otherwise the saved flag is cleared.
                if (cacheItem.saved && !(storageReady && isCachedFileAvailable(uri))) {
                  cacheService.setItemSaved(uri, false);
                  changed = true;
                }
                // The state is read from the CacheItem fetched before the saved flag was changed.
                CacheItem.CacheState status = cacheItem.state;
                // Queued items are downloaded when auto-download is allowed and they are
                // downloadable non-streams; PLAYING or STREAMING markers on any track other than
                // the service's current one are reset to STOPPED.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!isCurrentList || !isCurrentItem)) {
                  cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track is marked STREAMING or PLAYING while it plays and
              // PAUSED while paused; a stopped player leaves its marker as it is.
              if (isCurrentList && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the service only the saved flags are checked, using the same rule as above.
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.isInCache(uri) && cacheService.getCacheItem(uri).saved
                  && !(storageReady && isCachedFileAvailable(uri))) {
                cacheService.setItemSaved(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (playlist != null) {
          AudioCacheService service = cacheService;
        }
        changed = false;
      }
      // The result is boxed for AsyncTask's Object result type.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The list is redrawn on the UI thread only when an entry changed and the task was not
      // cancelled.
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
