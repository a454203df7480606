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

import com.mivorio.dev540217.app705188.AudioService.PlaybackState;
import com.mivorio.dev540217.app705188.CacheItem.CacheState;
import com.mivorio.dev540217.app705188.Playlist.AdvanceReason;
import com.mivorio.dev540217.app705188.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app705188.Playlist.PlaylistSource;
import com.mivorio.dev540217.app705188.Playlist.RepeatMode;
import com.mivorio.dev540217.app705188.Playlist.ShuffleMode;
import com.mivorio.dev540217.app705188.PlaylistAdapter.ItemClickListener;
import com.mivorio.dev540217.app705188.PlaylistAdapter.TrackMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for every transport button and as both item-click and track-menu
 * listener of the PlaylistAdapter, which is why setupAdapter passes this activity three times to
 * the adapter constructor.
 */
public class Audio225369 extends MivorioActivity
        implements View.OnClickListener, ItemClickListener, TrackMenuListener {

	static private boolean firstLaunch = true;
	/**
	 * Static, so one reachability checker is shared by every instance of this activity;
	 * isParentReachable asks it about MATERIAL_PARENT.
	 */
	private static ParentReachability parentChecker = new ParentReachability();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Resolved from the string resource on every call, so the title follows the current locale
		// rather than one captured at startup.
		return getString(R.string.Audio225369_activity_title);
	}

	/**
	 * Each receiver field is null while unregistered; onStart creates and registers one only when
	 * its field is null, and onStop unregisters and nulls it, which keeps a receiver from being
	 * registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position, so both do nothing useful until that dialog
     * has been created once.
     */
    private View trackInfoView;
    /**
     * True when showRefreshAction ran before the options menu existed; onCreateOptionsMenu then
     * expands the refresh item, and the flag is saved in the instance state so a rotation keeps
     * the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all; onCreate sets it for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set; showRefreshAction and
     * hideRefreshAction fall back to the startProgressWhenReady flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds the request code (1, 2 or 3) of a ringtone, notification or alarm request that waits
     * on a permission, or -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the track that the pending request targets, or -1;
     * onRequestPermissionsResult passes it to setRingtone as the index.
     */
    private int pendingPermissionType = -1;
    private int toolbarColor;
    /**
     * Passed to IconLabels.getLabel to build share text when no track text can be produced.
     */
    int fallbackShareId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private CacheStatusTask cacheStatusTask;

    /**
     * One toast is reused so a rapid series of mode changes replaces the visible text instead of
     * queuing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Last text handed to setTrackTitle; it is kept even when the title view is missing so
     * onSaveInstanceState can save it and onCreate can restore it.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it, and
     * onCreate treats it as a reason to load the saved playlist with no age allowance.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null from the context menu choice until
     * showTrackInfo, a cancel or an asset read error clears it, and it is saved so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch came back as the empty metadata; isNewHtml
     * compares against it so the same failing stream is not fetched again, and it is written from
     * the fetch callback, hence volatile.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindPending marks a
     * bindService call already made, so onStart does not bind again while a connection is on its
     * way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean playlistExpandable;
    /**
     * When true, setupAdapter or onServiceConnected switches playback to the first track and
     * clears it again.
     */
    private boolean shouldRefreshPlaylist;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkVisible = false;

    /**
     * Placeholder colour that applyThemeColors overwrites from the argument or the toolbar theme
     * when onCreate finishes.
     */
    private int primaryColor = -536870913;
	private int accentColor = -536870913;

	private Playlist playlist;
	private CacheClient cacheLoader;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Created with no looper argument on the thread that builds the activity, so runnables posted
     * to it run on the UI thread; showTrackInfo relies on that when a background callback calls
     * it.
     */
    private final Handler handler = new Handler();

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing happens until setCurrentTimeText has looked the view up; the flag flips
			// after each tick, so the first tick hides the time, the second shows it, and so on
			// until stopBlink forces it visible.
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

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio225369_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id
		// from its layout instead of replacing it with another id.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View createdLayout = musicControls.inflate();
			if (createdLayout == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is optional and null-checked, so a layout can leave any of them out; all of
		// them end up in onClick.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that changes to its contents do not change its own size, so it
		// can skip relayout of itself on item changes.
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// True when the saved state held an open info dialog or an unfinished info fetch; together
		// with showingTrackInfo it decides how fresh the loaded playlist must be.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// a pending track info request counts as showing track info
			restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title right away instead of leaving the title empty until the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
        shouldRefreshPlaylist = false;
        // Only one manager run is started at a time: if the manager is already loading or
        // expanding, its result arrives later through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio225369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225369_track_types, R.array.Audio225369_track_files);
            // An expandable playlist is loaded asynchronously by the manager, while a plain one is
            // built synchronously from the resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                long freshest = 0;   // force reload/refresh for remote files
                // The maximum age is 0 while track info is shown or being restored, and 86400000
                // ms (one day) otherwise, so a saved playlist under one day old is reused in the
                // usual case.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    freshest = 86400000L;
                }
                startPlaylistLoad(freshest);
            } else {
                PlaylistExpander playlistBuilder = new PlaylistExpander(this);
                playlistBuilder.id = "Audio225369/playlist_705188_540217_225369";
                PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio225369_track_files, R.array.Audio225369_track_titles,
                        R.array.Audio225369_track_descriptions, R.array.Audio225369_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // On a fresh start while the manager is busy these flags are computed here; on a
            // restore the bundle has already supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225369_track_types, R.array.Audio225369_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner while expansion is under way so the user sees the playlist
            // is still being built.
            if (Audio225369_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// Passing -1 makes applyThemeColors take the primary colour from the toolbar theme, since
		// no swatch colour is known yet.
		applyThemeColors(-1);
	}

    /**
     * Attaches the playlist to the list, restores the saved scroll position and, when
     * shouldRefreshPlaylist is set, restarts playback at the first track. The first call creates
     * the adapter; later calls only hand the existing adapter the new playlist so its view state
     * is kept.
     */
    private void setupAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225369);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore saved scrolling position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int restoredListIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredListIndex);
            }
        }

        if (shouldRefreshPlaylist && playlist != null && audioService != null) {
            // The first track is played only when the service is stopped, or paused on a different
            // playlist; a service paused on this same playlist keeps its place.
            boolean sameAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAudioService)) {
                // Change to the 1st track
                playTrackAt(0);
            }
            shouldRefreshPlaylist = false;
        }
    }

	/**
	 * File shared by getShuffleModeSetting, getRepeatModeSetting, setPlaylistMode and
	 * setRepeatMode to persist the two modes.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app705188.AudioActivity";
	private static final String PLAY_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Reads the stored repeat mode by enum name, defaulting to OFF when nothing is stored;
	 * Enum.valueOf throws IllegalArgumentException for a stored name that RepeatMode does not
	 * have. The fallback chain of playlist, then service, then OFF runs only when mode stays null,
	 * which needs prefs to be null.
	 */
	private RepeatMode getRepeatModeSetting() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatModeSetting for the shuffle mode: the stored name under
	 * PLAY_MODE_KEY, defaulting to SEQUENTIAL, with the playlist and service as fallbacks only
	 * when prefs is null.
	 */
	private ShuffleMode getShuffleModeSetting() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString(PLAY_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(value);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";

    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns "audio_event": the lowercase of "Audio" followed by "_event".
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Saves the list scroll position and, when a playlist exists, its player state name and
	 * current index. Called from onPause and before a refresh so the position survives recreation
	 * and a rebuilt playlist.
	 */
	private void savePreferencesState() {
        if (layoutManager == null) {
            return;
        }

	    int currentFirstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back when no item is fully visible, for instance with an empty list,
        // and is stored as 0 so setupAdapter scrolls to the top.
        if (currentFirstVisiblePosition == RecyclerView.NO_POSITION) {
            currentFirstVisiblePosition = 0;
        }

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, currentFirstVisiblePosition);
				if (playlist != null) {
					editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is known and holds the same playlist as this activity; receivers,
	 * the seek bar and the prev and next buttons use it to avoid acting on another activity's
	 * playback.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as values of
	 * pendingPermissionRequest; 50 is the activity-result code of the write-settings screen.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	@Override
	public void onCreateTrackMenu(ContextMenu menu, final int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				final AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					menu.setHeaderTitle(playlistItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					if (hasTelephony()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set in onCreateTrackMenu; -1 means the item did not
		// come from a track menu, so it goes to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Setting a sound needs write-settings access first; without it the
						// settings screen is requested and onActivityResult resumes the storage
						// permission step with the pending values.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
						}
					}
					break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist !=null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // Builds the text from the chosen row, not from the playing track,
                                // and falls back to the fallbackShareId label when the text is
                                // empty.
                                String nowPlayingText = buildNowPlayingText(item2);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, IconLabels.getLabel(this, fallbackShareId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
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
					break;
                case 6:
                    // Track Info
                    if (playlist !=null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The progress dialog's onPrepareDialog reads this field to start the
                            // fetch, so it must be set before showDialog.
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_TRACK_PROGRESS_ID);
                        }
                    }
                    break;
                case 11:
					// Save to cache and play
					if (playlist !=null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// Live streams and non-downloadable items are skipped; when the cache
							// service is bound it downloads directly, otherwise a DOWNLOAD intent
							// with AUTOPLAY true starts the service.
							if (item2.isDownloadable() && !item2.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					// Download to cache
					if (playlist !=null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.type.isLiveStream()) {
								if (audioCacheService != null) {
									// Same as the save-and-play case but with autoplay false in
									// both paths, so the track is only stored.
									audioCacheService.download(item2.uri, false, false);
								} else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 13:
					// Remove from cache
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 14:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause audio
					if (audioService != null) {
						if (playlist != null) {
							boolean currentTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
							if (currentTrackSelected && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 17:
					// Stop audio
					if (audioService != null) {
						if (playlist != null) {
							boolean currentTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
							if (currentTrackSelected && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 18:
					// Clear cache status
					if (audioService != null) {
						if (playlist != null) {
							boolean currentTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean update = false;
							// For the current track the service rewinds to 0 and the stored
							// progress is cleared; for any other track only the stored progress is
							// cleared, and only when the cache service is bound. The list is
							// redrawn whenever something changed.
							if (currentTrackSelected && playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								update = true;
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(position), 0);
								}
							} else {
								if (audioCacheService != null) {
									update = true;
									audioCacheService.setItemProgress(playlist.getUri(position), 0);
								}
							}
							if (update) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19:
					// Delete from cache
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// Deletes through the bound cache service, or through a DELETE intent
							// to it when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item2.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports true so the system stops dispatching the selection.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is pending; onCreate reads it back and counts it as
		// restoring track info.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_7HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is captured only while the info dialog shows; otherwise no value is
		// written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(IS_EXPANDABLE_PLAYLIST, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Hands the manager a playlist built without resources through the static setLoadedPlaylist,
	 * then sends EXPAND with the resource array ids, the JSON file name and a save-after-expanding
	 * flag. The result comes back as PLAYLIST_EXPANDED or ERROR, and both hide the refresh spinner
	 * shown here.
	 */
	private void loadPlaylistFromResources() {
		// start playlist manager service to expand the playlist from the resources
		Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225369_PlaylistManager.class);
        PlaylistExpander playlistBuilder = new PlaylistExpander(this);
        playlistBuilder.id = "Audio225369/playlist_705188_540217_225369";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeSetting();
        playlistBuilder.repeatMode = getRepeatModeSetting();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio225369_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio225369_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio225369_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio225369_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio225369_track_types);
		intent.putExtra(EXTRA_FILENAME, "Audio225369_playlist.json");
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);

        showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than the given age;
	 * PLAYLIST_LOADED adopts it and PLAYLIST_NOT_LOADED falls back to loadPlaylistFromResources.
	 */
	private void startPlaylistLoad(long freshestMillisecs) {
		// start playlist manager service to load the saved playlist
		Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.action.LOAD", null,
                this, Audio225369_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio225369_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", freshestMillisecs);
        startService(intent);
    }

	/**
	 * The view is looked up lazily because onStop nulls it; refreshSeekBar uses a null
	 * trackTitleView as its cue to set the title from the service.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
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
	protected boolean isParentReachable() {
		// Delegates to the static checker with MATERIAL_PARENT as the parent kind.
		return parentChecker.isReachable(this, MATERIAL_PARENT);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryLightColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

        applyThemeColors(primaryLightColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Tints play, pause, prev, next and the title and time texts with the primary colour, and the
	 * shuffle and repeat indicators with the accent colour. With -1 and no toolbar theme the
	 * primary colour keeps its previous value, and the accent is the primary colour unless the
	 * theme supplies a secondary text colour.
	 */
	private void applyThemeColors(int primaryLightColor) {
		// Without a given color (-1), take it from the toolbar theme
        if (primaryLightColor != -1) {
            primaryColor = primaryLightColor;
        } else {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        accentColor = primaryColor;
		// The theme is looked up again for the accent because the first lookup only happens on the
		// -1 path.
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is applied now through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            // Prefers the service's now-playing text plus a shareable uri, then the playlist's
            // current item, then the fallbackShareId label. For example, title "Song" with
            // shareable uri "U" gives the listening_to text for "Song" followed by " U".
            case R.id.share:
            {   String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as no title, so only the uri can
                    // be shared in that case.
                    if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUri()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
                            nowPlayingText += item2.uri;
						}
					}
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, IconLabels.getLabel(this, fallbackShareId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
			case R.id.stop:
				if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
				}
				handled = true;
				break;
            case R.id.refresh:
                // Saves the scroll position and current track before the playlist is rebuilt, so
                // setupAdapter can restore them afterwards.
                savePreferencesState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			// handled stays false for the two shuffle items, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; without one they pass
				// on to the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
                break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
                break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
                break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and the permission itself is checked again; on success the
		// stored request replays, for example request 1 with index 4 calls
		// requestStoragePermission(1, 4).
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings grant, so it is always allowed; from API
	 * 23 Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed ();
	}

	@Override
	protected void onStart() {
		super.onStart();

        // bind to audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending stops a second bindService while a connection is still on its way;
        // onStop resets both flags.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound with its own connection; connecting starts the
            // CacheStatusTask.
            bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for track state changes
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver= new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				MivorioApplication.registerAppReceiver(this, audioServiceReceiver, filter);        // for receiving state changes
			}
        }
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST);
			filter.addAction(RINGTONE_ERROR_BROADCAST);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver= new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				MivorioApplication.registerAppReceiver(this, setRingtoneReceiver, filter);        // for receiving ringtone status
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(Audio225369.BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(Audio225369.BROADCAST_PLAYLIST_SAVED);
			filter.addAction(Audio225369.BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(Audio225369.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, filter);        // for receiving loaded/saved status
			}
		}

        // Runs before any connection arrives, so on a first start audioService is null and the bar
        // stays disabled; after a restart audioService still holds the previous instance, because
        // onStop does not null it.
        refreshSeekBar();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status leads to a new
		// expansion, a SAVED status to a load with one day of allowed age, and other statuses to
		// nothing.
		if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus status = Audio225369_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            }
			else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and track on every pause, since the activity may be killed
		// afterwards without onStop.
		savePreferencesState();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist unless the manager is already saving or expanding, which would
		// otherwise start a second write.
		if (playlistExpandable && !Audio225369_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling with interruption lets the task's loop stop at its next isCancelled check.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        // Dropping the views makes setTrackTitle and refreshSeekBar look them up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set in onCreate from the default display's rotation; -1 means no display was available.
     */
    private int displayRotation = -1;

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
    }

    /**
     * Moves the playlist to the position and asks the service to play it. Without a service only
     * the playlist index changes; with one, the playlist is handed over and a play intent with
     * TRACK_INDEX is started, and the service is bound if it is not yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // notify player to switch to the selected track
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing the view makes the next refreshSeekBar fetch the title of the new track
                // from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    // Binding with the play intent itself lets onServiceConnected finish the
                    // setup; when already bound the seek bar is refreshed at once.
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshSeekBar();
                }
            }
        }
	}


    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog; 2 is the
     * info dialog and 3 the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_TRACK_PROGRESS_ID = 3;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, shoutcast, description) shows its heading,
		// line and text when its string is non-empty, and hides all three with GONE otherwise, so
		// the dialog has no empty headings.
		if (id == DIALOG_TRACK_INFO_ID) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				String title = trackInfoTitle;
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((title != null) && (title.length() > 0)) {
						titleText.setText(title);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				}
				else {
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
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				}
				else {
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
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				}
				else {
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
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				}
				else {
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
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll runs after the dialog has laid out the text;
                            // scrolling earlier would be limited by a view with no height yet. For
                            // example a saved value of 240 puts the text back 240 pixels down.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
				else {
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
        }
        else if (id == DIALOG_TRACK_PROGRESS_ID) {
            // Starts the fetch for the pending item. Live streams go through MetadataFetchTask,
            // packaged assets through AssetInfoTask and any other item through
            // RemoteTrackInfoTask, and each path ends in showTrackInfo, which replaces this dialog
            // with the info dialog.
            final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last fetch came back empty is not fetched again; its info
					// shows at once with empty metadata.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
							@Override
							public void onTrackMetadataLoaded(TrackMetadata metadata) {
								// This is a reference comparison, so only the shared empty
								// instance counts as a failed fetch and records the uri in
								// lastBadHtml.
								if (metadata != TrackMetadata.empty()) {
									lastBadHtml = null;
								} else {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}

							@Override
							public void onMetadataError(String url, int errorId) {
								// The empty result that follows records the uri.
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					TrackInfoReadyListener listener = new TrackInfoReadyListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							// Packaged tracks are read from the assets, inside the playlist's folder if it has one
							String fileLocation = item.uri;

							// For example folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder leaves the uri unchanged.
							String folder = (playlist != null) ? playlist.folder : null;
							String assetFilePath;
							if ((folder != null) && !"".equals(folder)) {
								assetFilePath = folder + "/" + fileLocation;
							} else {
								assetFilePath = fileLocation;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Removal is posted because showDialog shows the dialog right after this method
				// returns; removing it inline would be followed by that show.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_PROGRESS_ID);
						}
					});
				}
			}
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills the sections of this view each
                // time the dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
						        .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_TRACK_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a task running, cancelling stops it, clears the pending item and
                        // removes the dialog so the next showDialog builds it anew; with no task,
                        // cancelling only dismisses it.
                        if (trackInfoTask != null) {
                            // Cancel loading
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a fetch that would otherwise call back into a finished activity.
		if (trackInfoTask != null) {
			// Cancel loading
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
        // Drops the service reference so callbacks that arrive later find no service.
        audioService = null;
        blinkTimer.stop();
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getShuffleModeSetting();
				MenuItem modeItem = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatModeSetting();
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means the
		// device cannot take calls.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// The current index may be -1 when the playlist has no current track; the
					// service receives it as it is.
					serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", (playlist != null) ?
							playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// local playlist pointer moves and the list is redrawn, with no playback started.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, with a toast naming the new state.
				if (getShuffleModeSetting() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatModeSetting();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, shuffling each when
	 * turning shuffle on. The service's copy is shuffled only when its order differs from the
	 * local one or there is no local one, so a shared instance is not shuffled twice. The mode is
	 * then stored under PLAY_MODE_KEY.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String statusMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == ShuffleMode.SHUFFLE) &&
					((playlist == null) || !currentPlaylist.hasSameOrder(playlist))) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// store the current setting
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// update play mode
				editor.putString(PLAY_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}

	/**
	 * Runs in the background over the playlist to bring cache records in line with reality: clears
	 * saved flags whose file is gone or whose caching is off, starts downloads of queued items
	 * when auto-download is on, and resets PLAYING or STREAMING marks on tracks that are not
	 * current. It returns whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {

		Audio225369 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoSaveEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, the empty item stands in, and
                    // itemIsCurrentlyPlaying only matters together with activePlaylist.
                    AudioItem currentAudioItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistItemKey = item.uri;
                            boolean itemIsCurrentlyPlaying = item.isSameTrack(currentAudioItem);
                            if (activity.audioCacheService.isInCache(playlistItemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemKey);
                                // For example saved=true with caching on and the file missing, or
                                // saved=true with caching off, both end with saved=false.
                                if (cacheItem.saved && !(cacheEnabled && activity.cacheFileExists(playlistItemKey))) {
                                    // the cached file is gone or caching is off
                                    activity.audioCacheService.setItemSaved(playlistItemKey, false);
                                    changed = true;
                                }
                                CacheState status = cacheItem.state;
                                // Queued items are downloaded without setting changed, so the list
                                // is not redrawn for them.
                                if (autoSaveEnabled && (status == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
                                        && (!activePlaylist || !itemIsCurrentlyPlaying)) {
                                    activity.audioCacheService.setItemStatus(playlistItemKey, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is otherwise.
                            if (activePlaylist && itemIsCurrentlyPlaying) {
                                // Update cache status of the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(playlistItemKey, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(playlistItemKey, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(playlistItemKey, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
					// Without a service only the saved-flag check runs, since the current track is
					// unknown.
					int listSize = activity.playlist.size();
					changed = false;
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String playlistItemKey = item.uri;
							if (activity.audioCacheService.isInCache(playlistItemKey)
									&& activity.audioCacheService.getCacheItem(playlistItemKey).saved
									&& !(cacheEnabled && activity.cacheFileExists(playlistItemKey))) {
								activity.audioCacheService.setItemSaved(playlistItemKey, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task or a missing list skips the redraw.
			if (!isCancelled() && changed && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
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
	 * A null or empty uri counts as missing, as does having no bound cache service.
	 */
	private boolean cacheFileExists(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * A null uri is never new, so no fetch starts for it; with no recorded failure every non-null
	 * uri is new.
	 */
	private boolean isNewHtml(String currentHtmlFileName) {
		if (currentHtmlFileName != null) {
			return !currentHtmlFileName.equals(lastBadHtml);
		}
		return false;
	}

    private static final String CACHE_FILENAME = "Audio225369_cache.dat";
    private static final String MATERIAL_PARENT = "material";

    /**
     * With real metadata the title becomes the item title, two line separators and the song title,
     * and the shoutcast block lists online status (streamStatus non-zero means online), current
     * and unique listeners, peak, maximum and bitrate on separate lines. Without it only the item
     * title remains and the shoutcast block is empty; artist, album and year are always blanked
     * and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a background callback, so the fields are cleared at once and the dialog
     * work is posted to the UI thread: the progress dialog goes, the info is set, the scroll
     * resets to the top and the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
	                removeDialog(DIALOG_TRACK_PROGRESS_ID);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // For TrackInfoReadyListener: the fetch is over, the dialog opens at the top, no item is pending.
    static void access$5100(Audio225369 activity) {
        activity.trackInfoTask = null;
    }

    static void access$4900(Audio225369 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void access$5300(Audio225369 activity) {
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Receives the bound AudioService, then syncs playlists, restarts the blink when paused and
     * updates indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The instance comes from the binder's serviceRef, so audioService is the service
            // object itself rather than a proxy.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlink();
            }

            // Keep the service's playlist and ours in sync
            if ((playlist != null) && (audioService != null)) {
                Playlist updatingPlaylist = audioService.getPlaylist();
                // When the service holds the same non-empty playlist, the activity adopts the
                // service's instance so both share one current index and state; an empty or
                // missing playlist on the service is replaced by ours; a different non-empty
                // playlist is left alone.
                if ((updatingPlaylist != null) && (updatingPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(updatingPlaylist)) {
                        playlist = updatingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(updatingPlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (shouldRefreshPlaylist) {
                    playTrackAt(0);
                    shouldRefreshPlaylist = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On each connection the cache is queued for saving to CACHE_FILENAME and a new
            // CacheStatusTask reconciles the playlist's cache records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueSave(CACHE_FILENAME);
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio225369.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Ignores every broadcast unless the service plays this activity's playlist, so another
     * playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
                    // Preparing shows the pause button and resets progress to 0:00; Stopped resets
                    // the bar and clears the title unless it already reads no_track; Playing
                    // refreshes the bar, which restarts the one-second updater; Paused starts the
                    // blink.
                    switch (PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                        {    refreshSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the rows show the new
                    // playback state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
						// The position arrives in milliseconds, the same unit as the bar's maximum
						// set from getDuration.
						int positionMilliseconds = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionMilliseconds);
                        setCurrentTimeText(TimeFormatter.format(positionMilliseconds));
                    }
                } else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; a stopped service clears any other title so a
					// finished track's name does not stay visible.
					if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
						PlaybackState state = audioService.getPlaybackState();
						if (state == PlaybackState.Stopped
                                && ( statusText != null && !statusText.equals(getString(R.string.no_track)) )) {
							// Clear out the text if stopped
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
    }

	/**
	 * The manager saves the playlist it holds statically, so setLoadedPlaylist must come before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.action.SAVE", null,
                this, Audio225369_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, "Audio225369_playlist.json");

		// the manager saves the playlist it holds
		Audio225369_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Runs only once the time view is known, and forces it visible so a stop never leaves the time
	 * hidden mid-blink.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static final String BUNDLE_AUDIO = "com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM";
	private static final String BUNDLE_FOLDER = "com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER";
	private static final String BUNDLE_RINGTONE_TYPE = "com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET_BROADCAST = "com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR_BROADCAST = "com.mivorio.dev540217.app705188.SetRingtoneService.ERROR";

	/**
	 * Receives the result and error broadcasts of the ringtone service; neither is shown to the
	 * user.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET_BROADCAST.equals(action)) {
				// the result is not shown to the user
			} else if (RINGTONE_ERROR_BROADCAST.equals(action)) {
				// errors are not shown to the user
			}
		}
	}

	private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
            "com.mivorio.dev540217.app705188.Audio225369.PlaylistManager.broadcast.ERROR";

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
	 * missing saved playlist triggers expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean sameAudioService;
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or the same one as the old local playlist, in which case the service also
                // receives the new one.
                sameAudioService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode lastRepeatMode = getRepeatModeSetting();
				ShuffleMode lastShuffleMode = getShuffleModeSetting();
				Playlist loadedPlaylist = Audio225369_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The stored modes win over the ones saved in the file, so a mode changed
					// while loading is not lost.
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					mergeLoadedPlaylist(playlist);
					setupAdapter();
					updateIndicators();
					// Writes the loaded playlist back with the applied modes and merged current
					// index.
					savePlaylist();

					if (sameAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
							(audioService.getPlaybackState() == PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                loadPlaylistFromResources();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same steps as a load, without saving or refreshing the seek bar, followed by
				// hiding the refresh spinner.
				sameAudioService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode lastRepeatMode = getRepeatModeSetting();
				ShuffleMode lastShuffleMode = getShuffleModeSetting();
				Playlist loadedPlaylist = Audio225369_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)  {
					playlist = loadedPlaylist;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					mergeLoadedPlaylist(playlist);
					setupAdapter();
					updateIndicators();

					if (sameAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// nothing to do after saving
			} else if (BROADCAST_ERROR.equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Records the request and index, then either explains and asks, asks directly, or, when
     * storage access is already granted, sets the sound at once and clears the pending values. For
     * example group 2 on row 5 with the permission granted calls setRingtone(5,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int requestType, int track) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending request code so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio225369.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
										pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
						new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE: {
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case REQUEST_STORAGE_PERMISSION_ALARM: {
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

	/**
	 * Needs mounted external storage, a playlist, a valid index, a non-live track and, for
	 * ringtones, telephony; each failure shows a toast. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								Audio225369.this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneService = new Intent(this, SetRingtoneService.class);
							ringtoneService.putExtra(BUNDLE_AUDIO, item);
							String folder = playlist.folder;
							ringtoneService.putExtra(BUNDLE_FOLDER, folder);
							ringtoneService.putExtra(BUNDLE_RINGTONE_TYPE, ringtoneType);
							startService(ringtoneService);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION_RINGTONE:
				// An empty grantResults array, which comes back when the request was interrupted,
				// is treated as a denial.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_STORAGE_PERMISSION_ALARM:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared for every request code, including codes passed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
	        DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.setOnCancelListener(onCancelListener)
						.create().show();
	}

    /**
     * Records the request, then offers the system write-settings screen for this package; the
     * answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS, and declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int track) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
								pendingPermissionType = -1;
                                break;
                        }
                    }
                },
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
    }

	/**
	 * Builds "title (artist, album, year)" with only the parts present, then a space and the uri
	 * when it is shareable. For example title "Song", artist "Ann" and album "Live" give "Song
	 * (Ann, Live)". An empty title falls back to the uri, a null item to an empty name, and the
	 * result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String fileName = "";
		if (item != null) {
			fileName = item.title;
			if (fileName != null && fileName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					fileName += " (";
					if (hasArtist) {
						fileName += artist;
						if (hasAlbum) {
							fileName += ", " + album;
						}
						if (hasYear) {
							fileName += ", " + year;
						}
					} else if (hasAlbum) {
						fileName += album;
						if (hasYear) {
							fileName += ", " + year;
						}
					} else if (hasYear) {
						fileName += year;
					}
					fileName += ")";
				}
				if (item.hasShareableUri()) {
					if (fileName.length() > 0) {
						fileName += " ";
					}
					fileName += item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					fileName = item.uri;
				} else {
					fileName = "";
				}
			}
		}
		return getString(R.string.listening_to, fileName);
	}

	/**
	 * Sequential mode restores the plain icon with the accent tint; shuffle only switches to the
	 * primary tint and keeps the current icon.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the bar up again on every call, since onStop nulls it. The bar is enabled only while
	 * the service plays this playlist; its maximum is the duration, a position or duration of -1
	 * shows 0:00, and a playing service starts the one-second progress updater.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int currentPositionInUnits = audioService.getPosition();
					if (currentPositionInUnits != -1) {
						seekBar.setProgress(currentPositionInUnits);
						setCurrentTimeText(TimeFormatter.format(currentPositionInUnits));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.format(totalDuration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seeks only for user drags and only while this playlist is the active one; the
				// time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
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
	 * A playing state is downgraded to not playing unless the service plays this playlist, and
	 * exactly one of play and pause is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing) {
			playing = isPlayingCurrentPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
            if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the bar and the time text once per second and reposts itself only while the service
	 * keeps playing, so it stops on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPositionInUnits = audioService.getPosition();
					if (currentPositionInUnits != -1) {
						seekBar.setProgress(currentPositionInUnits);
						setCurrentTimeText(TimeFormatter.format(currentPositionInUnits));
					} else {
						seekBar.setProgress(currentPositionInUnits);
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
	 * Reconciles a freshly loaded playlist with what the service is playing and hands it to the
	 * service. When the service's playlist is another instance of the same playlist, the current
	 * index is kept if it still matches the playing item, otherwise searched in the loaded
	 * playlist by item and then by uri; for example index -1 with uri "u" found at row 4 sets row
	 * 4. A different playlist on the service leaves the service untouched.
	 */
	private void mergeLoadedPlaylist(final Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.isSameObject(playlist)) {
					if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is still -1 or out of range leaves the loaded playlist's own
					// current index in place.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or records the wish in
	 * startProgressWhenReady until onCreateOptionsMenu can apply it.
	 */
	private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when there is no menu item, so a later menu does not
     * show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

	private void showToast(String statusMsg) {
		if (statusMsg != null && statusMsg.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(statusMsg);
				statusToast.show();
			}
		}
	}

	private void updateIndicators() {
		// Update the mode indicators
		ShuffleMode shuffleSetting = getShuffleModeSetting();
		updateShuffleIndicator(shuffleSetting);
		RepeatMode repeatSetting = getRepeatModeSetting();
		updateRepeatIndicator(repeatSetting);
	}

	/**
	 * OFF shows the plain icon with the accent tint, ONE_TRACK the repeat-one icon with the
	 * primary tint, and ALL_TRACKS the plain icon with the primary tint, since the second
	 * setColorFilter call replaces the first.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * mode under REPEAT_MODE_KEY and shows the message when one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// store the current setting
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// update repeat mode
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}

}
