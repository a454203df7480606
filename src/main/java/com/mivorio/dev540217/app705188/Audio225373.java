/*
 * Drives a playback screen for one playlist that is described by resource arrays of track files,
 * titles, descriptions and types. onCreate either builds that playlist on the spot or, when
 * Playlist.isExpandable says so, asks the Audio225373_PlaylistManager service to load or expand
 * it; the result arrives as a broadcast to PlaylistManagerReceiver, which installs it and syncs it
 * into the bound AudioService. onStart binds AudioService and AudioCacheService and registers
 * three receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters them. Transport buttons and menu entries send action intents to the audio service,
 * and broadcasts from it update the seek bar, time labels, title and play/pause buttons. Ringtone,
 * notification and alarm requests pass through a write-settings step and a storage-permission step
 * that share the pendingRequestCode and pendingRingtoneType fields.
 */
package com.mivorio.dev540217.app705188;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.PorterDuff.Mode;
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
import com.mivorio.dev540217.app705188.Playlist.RepeatMode;
import com.mivorio.dev540217.app705188.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and track-menu listener, so the transport buttons
 * wired in onCreate and the PlaylistAdapter built in refreshPlaylistAdapter call back into
 * onClick, onItemClick and onCreateTrackMenu here.
 */
public class Audio225373 extends MivorioActivity
                               implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                          PlaylistAdapter.TrackMenuListener
{
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the pending ringtone request. It must differ from the
	 * three permission codes below.
	 */
	private static final int GOT_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * These three codes are used both as runtime permission request codes and as the selector that
	 * tells requestStoragePermissionThenSet and onRequestPermissionsResult which RingtoneManager
	 * type to pass to setRingtoneOfType.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle; GETTING_TRACK_INFO
	 * shows a spinner while a fetch runs and is removed by showTrackInfo before DIALOG_TRACK_INFO
	 * is shown.
	 */
	private static final int GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int SET_RINGTONE = 1;
	/**
	 * Each value is a context menu group id: onContextItemSelected switches on the group and reads
	 * the playlist position from the item id, so the values must stay unique among the groups.
	 */
	private static final int SET_NOTIFICATION = 2;
	private static final int SET_ALARM = 3;
	private static final int SHARE_ITEM = 4;
	private static final int TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY = 11;
	private static final int DOWNLOAD_TRACK = 12;
	private static final int REMOVE_DOWNLOAD = 13;
	private static final int PLAY_TRACK = 14;
	private static final int SET_LISTENING_POSITION = 15;
	private static final int PAUSE_PLAYBACK = 16;
	private static final int STOP_PLAYBACK = 17;
	private static final int RESET_POSITION = 18;
	private static final int DELETE_DOWNLOAD = 19;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so it is registered at most once per start/stop cycle.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Holds the value handed to the metadata error callback for codes -1 and -3; hasChangedHtml
	 * compares a stream uri with it, and an equal uri makes onPrepareDialog skip the fetch. It is
	 * volatile so a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Set before bindService in onStart and playTrack so a second bind is not requested while the
	 * first is still pending; onStop clears it together with serviceBound.
	 */
	private boolean bindingRequested = false;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays, also restored from
	 * the saved bundle; it decides whether the playlist comes from the manager service, whether
	 * onStop saves it and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and the service exist; whichever of
	 * onServiceConnected or refreshPlaylistAdapter sees both first consumes it and clears it.
	 */
	private boolean pendingPlayback;
	private boolean retainingInstance;
	/**
	 * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh entry; refreshPending
	 * records a request to show the refresh action made before that entry existed, and is replayed
	 * when the menu is built. Both are kept across recreation through the saved bundle.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean refreshNeeded;

	/**
	 * Mirror of the text in the track title view, written by setTrackTitle, so it can be saved in
	 * the bundle and compared with the "no track" string by the service receiver.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView titleView;

	/**
	 * -1 means no request is pending. The two fields are set together before any prompt and reset
	 * together on denial, cancel or completion, so the permission callbacks can find the position
	 * the user chose.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * True between a successful connection and onStop; playTrack uses it to choose between binding
	 * with the play intent and redrawing the progress UI.
	 */
	private boolean serviceBound = false;

	/**
	 * The first three flags gate the ringtone, notification and alarm entries both when the track
	 * menu is built and again when an entry is chosen; ringtoneEnabled gates the share entry in
	 * the same two places.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Used to save the first fully visible row under "listIndex" in savePlaylistPosition and to
	 * scroll back to it in refreshPlaylistAdapter.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Flipped on every blinker tick, so the elapsed time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the UI thread, so runnables posted from task callbacks through
	 * it run there and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private static boolean autoScrollEnabled = true;
	private static ParentReachability themeHelper = new ParentReachability();
	private int displayRotation = -1;

	/**
	 * Track info dialog state: setTrackInfo fills the strings, onPrepareDialog reads them, and
	 * onSaveInstanceState and onCreate carry them and the scroll offset across recreation so the
	 * dialog reopens with the same text and position.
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
	 * The item whose information is being fetched; when it survives recreation, onCreate treats it
	 * as a request still in progress and loads the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Resource id handed to IconLabels.getLabel to build share text when no track text is
	 * available.
	 */
	int lastTitleRes = -1;

	/**
	 * Last theme colour received in onToolbarSwatchReady, applied as the background of the music
	 * controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * Second step of the ringtone flow. It stores the code and position first because the
	 * rationale dialog and the system permission result only carry the code. With the storage
	 * permission already granted it calls setRingtoneOfType at once, mapping code 1, 2 or 3 to the
	 * ringtone, notification or alarm type; otherwise the result arrives later in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			    PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// The same listener serves both buttons, so which tells OK from Cancel; any answer
				// other than the positive button drops the pending request.
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the pendingRequestCode field rather than the method parameter,
							// so the field must still hold the code when the user presses OK.
							ActivityCompat.requestPermissions(Audio225373.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
            } else {
            	ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
    					requestCode);
            }
        } else {
    		// Example: code 2 with position 5 sets track 5 as the notification sound. A code
    		// outside the three cases does nothing, but the pending pair is still cleared below.
    		switch (requestCode) {
    		case RINGTONE_PERMISSION_REQUEST_CODE:
    			setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case NOTIFICATION_PERMISSION_REQUEST_CODE:
				setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
    		case ALARM_PERMISSION_REQUEST_CODE:
				setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
				break;
    		}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
        }
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, sending the argument as the
	 * MAX_AGE_MILLISECS extra; onCreate passes 0 when track info must be restored and 86400000 ms
	 * (24 hours) otherwise. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long minAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.action.LOAD", null, this, 
				Audio225373_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225373_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
		startService(loadIntent);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder's reference, redraws the progress UI and starts
		// blinking when paused, then reconciles playlists. The playlist step runs only once the
		// activity has a playlist; if it is still loading, PlaylistManagerReceiver does the sync
		// when it arrives.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			boolean isPaused = audioService.getPlaybackState() == PlaybackState.Paused;
			if (isPaused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist simply receives the activity's list,
				// without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// When the service already holds an equal playlist, the activity adopts the
					// service's object so both share one current index and state, and the adapter
					// is pointed at it. A different non-empty service playlist is left untouched.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Consumed here only when the playlist and service were both ready;
				// refreshPlaylistAdapter covers the other order.
				if (pendingPlayback) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
			// The indicators are painted from the saved preferences even when no playlist has
			// arrived yet.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private Playlist playlist;
	protected RecyclerView recyclerView;

	private SeekBar seekBar;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once the cache service is bound, it queues a save of the cache file and starts a
		// CacheSyncTask that reconciles cache states with the playlist off the UI thread. The task
		// reads activity fields, so onStop cancels it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.queueSave("Audio225373_cache.dat");
			backgroundTask = new CacheSyncTask();
			backgroundTask.activity = Audio225373.this;
			backgroundTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};
	private CacheClient cacheClient;
	private CacheSyncTask backgroundTask;

	/**
	 * Ticks toggle the elapsed time label. The blinker is started when playback pauses, stopped
	 * with the label forced visible on stop, play and prepare, and stopped in onDestroy.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else
					visibility = View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself when playback stops; updateProgressUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none to report, so the label shows
					// "0:00" instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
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
     * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", followed by a space and the uri when the item has a shareable one.
     * An empty title falls back to the uri, or to "" when that is empty too, with no details and
     * no uri appended. The result is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
    	String nowPlaying;
    	if (currentItem != null) {
    		nowPlaying = currentItem.title;
    		if (nowPlaying == null || nowPlaying.length() <= 0) {
    			String uri = currentItem.uri;
    			if (uri != null && uri.length() > 0)
    				nowPlaying = currentItem.uri;
    			else
    				nowPlaying = "";
    		} else {
    			String artist = currentItem.artist;
    			String album = currentItem.album;
    			String year = currentItem.year;
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		// The first present field among artist, album and year opens the parentheses and
        		// the later ones are appended after ", "; with none present no parentheses are
        		// added.
        		if (hasArtist || hasAlbum || hasYear) {
        			nowPlaying += " (";
    				if (hasArtist) {
    					nowPlaying += artist;
    					if (hasAlbum)
    						nowPlaying += ", " + album;
    					if (hasYear)
    						nowPlaying += ", " + year;
    				} else if (hasAlbum) {
    					nowPlaying += album;
    					if (hasYear)
    						nowPlaying += ", " + year;
    				} else if (hasYear) {
    					nowPlaying += year;
    				}
    				nowPlaying += ")";
        		}


        		if (currentItem.hasShareableUri()) {
    				if (nowPlaying.length() > 0) {
    					nowPlaying += " ";
    				}
    				nowPlaying += currentItem.uri;
        		}
    		}
    	} else
    		nowPlaying = "";
    	
    	return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Builds an empty playlist carrying the id, saved shuffle and repeat modes and owner class,
	 * and places it in the manager's static slot before starting the service. The intent carries
	 * the four resource array ids and the file name and asks for a save after expanding. The
	 * refresh action stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Audio225373_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio225373/playlist_705188_540217_225373";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio225373_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225373_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225373_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225373_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225373_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225373_playlist.json");
		expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and only swaps its playlist later, then scrolls to the
	 * row saved by savePlaylistPosition.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225373));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Consumes pendingPlayback. Track 0 starts only when the service is stopped, or paused
			// on a different playlist, so a paused session on this same list is not restarted.
			if (pendingPlayback && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				pendingPlayback = false;
			}
		}
	}

	/**
	 * Reads the mode from the preference file shared with setRepeatMode, defaulting to OFF when
	 * the key is absent. The playlist and then the service are consulted only when no preferences
	 * object is returned.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row and the playlist's player state and current track.
	 * NO_POSITION, for example with an empty list, is saved as row 0. commit writes synchronously,
	 * so the values are on disk before onPause returns.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when the service exists and holds a playlist that isSamePlaylist matches;
	 * controls, broadcasts and the seek bar use it to ignore a service busy with another playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}
	
	/**
	 * Update the shuffle mode indicator image
	 * 
	 * @param mode the shuffle mode set by the user
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
    		// SHUFFLE only retints, keeping the current drawable; every other mode reloads the
    		// shuffle icon and applies the secondary colour.
    		switch (mode) {
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Update the repeat mode indicator image
	 * 
	 * @param mode the repeat mode set by the user
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		// ONE_TRACK swaps in the repeat-one icon; the other modes use the plain repeat icon, with
		// the primary colour marking an active mode and the secondary colour marking OFF.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
    		switch (mode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, Mode.SRC_IN);
				break;
			case OFF:
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Set the shuffle mode preference
	 * 
	 * <p>Note: Only a toast is shown if a text message is specified here.
	 * 
	 * @param shuffleMode either Shuffle or Sequential
	 * @param message may be null or empty
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		// Applies the mode to the local playlist and the service playlist, then repaints, persists
		// and optionally toasts.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when its order differs from the local list, or
				// when there is no local list, so a list already in the local order is not
				// shuffled into a different one.
				boolean shouldShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// Saved under PLAYLIST_MODE in the file getSavedShuffleMode reads; the menu items pass a
		// null message, so they produce no toast.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Set the repeat mode preference
	 * 
	 * <p>Note: Only a toast is shown if a text message is specified here.
	 * 
	 * @param repeatMode either None, Repeat once, or Repeat All
	 * @param message may be null or empty
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// The service receives the mode through its setter, the local playlist through its field,
		// and both go to the same preference file getSavedRepeatMode reads.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Expands the refresh item's action view; when the options menu has not been built yet, the
	 * request is remembered in refreshPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears refreshPending even when no menu item exists, so a hidden request is not replayed
	 * later.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Looks up the seek bar again on each call because onStop nulls it. The bar is enabled only
	 * while the service plays this playlist; then it takes the track duration as maximum and the
	 * current position, and the 1000 ms updater starts when playing.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
	                seekBar.setMax(audioService.getDuration());
					// titleView is null after onStop or playTrack, and only then is the title
					// rewritten from the service's now-playing text.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
	
					int pos = audioService.getPosition();
	
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	
					int duration = audioService.getDuration();
					if (duration != -1) {
						String totalText = TimeFormatter.format(duration);
						setTotalTimeText(totalText);
					} else {
						setTotalTimeText("0:00");
					}
	
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    	if (fromUser && audioService != null) {
    						// Rechecked inside the listener because the service may switch to
    						// another playlist after the listener is installed; in that case the
    						// drag only moves the label.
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

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause when both views exist. Example: a service playing
	 * another playlist yields playing = false, so play is visible and pause gone.
	 */
	private void updatePlayButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		int visibility = playing ? View.GONE : View.VISIBLE;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(visibility);
		visibility = playing ? View.VISIBLE : View.GONE;
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(visibility);
	}

	/**
	 * Publishes the current playlist in the manager's static slot before starting the save, so the
	 * service gets this list; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.action.SAVE", null, this, 
				Audio225373_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225373_playlist.json");
		Audio225373_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the new playlist to the audio service, carrying over the current
	 * track and playback state when the service is already playing it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, the new one is installed directly without carrying any
		// state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Compared against the playlist field, which the receiver has just set to
				// newPlaylist; when the service already holds that very object, the index work is
				// skipped.
				if (!servicePlaylist.isSameObject(playlist)) {
					// A service playing a different playlist is left alone and the method returns
					// without installing anything.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is reused when it still points at the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item and then by uri. Example: the service reports index 3 but its current
					// item is at 5 in the new list, so index 5 is set.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
														audioService.getCurrentItem())) {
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
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied into the new list before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
        }
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Every entry uses its action as group and the row position as item id. The header falls
		// back to a generic title when the item is null, in which case no track info entry is
		// added; the ringtone entry also needs a cellular radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasCellularRadio())
				menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (ringtoneEnabled)
				menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio225373_activity_title);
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
		// The parent activity class names come from a resource array rather than from code.
		String[] parents = getResources().getStringArray(R.array.activity_000_classes);
		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: with the setting now granted and a request
		// pending, the flow moves on to the storage permission step; otherwise the request is
		// dropped.
		switch (requestCode) {
		case GOT_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play hands this playlist to the service and starts at its current index, or 0 without a
		// playlist. Pause and stop go to the service whatever playlist it holds.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
							audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next drive the service only when it plays this playlist; otherwise
				// only the local current index moves and the list redraws to show the new row.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, 
							audioService.getClass());
					startService(prevIntent);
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
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode md = getSavedShuffleMode();
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, using the saved mode
				// as the current state.
				if (md == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode md = getSavedRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (md) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result;
		// The item id carries the playlist position and -1 is passed to the superclass. Handled
		// groups return true even when their enabling flag skipped the action; unknown groups
		// return the superclass result.
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
			case SET_RINGTONE:
				// Without the write-settings permission the request starts at
				// requestWriteSettingsPermission; the storage permission step follows in
				// onActivityResult.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(RINGTONE_PERMISSION_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
					}
				}
				break;
			case SET_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
					}
				}
				break;
			case SET_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(ALARM_PERMISSION_REQUEST_CODE, index);
					} else {
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, index);
					}
				}
				break;
			case SHARE_ITEM:
				if (ringtoneEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String nowPlaying = buildNowPlayingText(item);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, IconLabels.getLabel(this, lastTitleRes));
							}
							final Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							startActivity(shareIntent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// With the cache service bound, calls go to it directly; the download and delete
			// groups below fall back to starting AudioCacheService with an intent when it is not
			// bound.
			case REMOVE_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Live streams and non-downloadable items are skipped; the boolean arguments and
			// AUTOPLAY extra differ between download-and-play and plain download.
			case DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, true);
						} else {
    						Intent downloadIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, 
    								getApplicationContext(), AudioCacheService.class);
    						downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
    						downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
    						startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, false);
						} else {
    						Intent downloadIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, 
    								getApplicationContext(), AudioCacheService.class);
    						downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
    						downloadIntent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
    						startService(downloadIntent);
						}
					}
				}
				break;
			case DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
    						Intent deleteIntent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, 
    								getApplicationContext(), AudioCacheService.class);
    						deleteIntent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
    						startService(deleteIntent);
						}
					}
				}
				break;
			case RESET_POSITION:
				// When this row is the service's current track, playback seeks to 0 and the cached
				// progress is reset too; otherwise only the cached progress is reset, which needs
				// the cache service. The list redraws only when something was reset.
				if (audioService != null && playlist != null) {
					boolean updateUi;
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						updateUi = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						updateUi = true;
					} else {
						updateUi = false;
					}
					if (updateUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case PAUSE_PLAYBACK:
				if (playlist != null) {
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track.
					boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							? playlist.isCurrentIndex(index) : false;
					if (isPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case STOP_PLAYBACK:
				if (playlist != null) {
					boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							? playlist.isCurrentIndex(index) : false;
					if (isPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, 
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						// The item is stored before showDialog because the fetch itself starts in
						// onPrepareDialog, which reads gettingTrackInfoItem.
						gettingTrackInfoItem = item;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			case PLAY_TRACK:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case SET_LISTENING_POSITION:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				result = super.onContextItemSelected(menuItem);
				return result;
			}
			result = true;
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Sets up views, restores dialog and refresh state from the bundle, then obtains the playlist
	 * in one of three ways: wait for the manager when it is already loading or expanding, ask it
	 * to load when the playlist is expandable, or build the playlist here from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio225373_activity_title);

		ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicViewStub != null) {
			musicViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated root has in its own layout instead of replacing it
			// with an inflated id.
			musicViewStub.setInflatedId(ViewStub.NO_ID);
			View view = musicViewStub.inflate();
			if (view == null) {
				musicViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfo = false;
		boolean needTrackInfo = false;
		// The bundle keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				needTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlayback = false;

		// While the manager is still working, no new load is started; its broadcast will deliver
		// the playlist.
		boolean isActive = Audio225373_PlaylistManager.isLoadingOrExpanding(this);
		if (!isActive) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio225373_track_types, 
					R.array.Audio225373_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A pending or showing track info dialog forces a max age of 0; otherwise 86400000
				// ms (24 hours) is sent.
				loadPlaylist(showTrackInfo || needTrackInfo ? 0L : 86400000L);
			} else {
				// A playlist that is not expandable is built synchronously and shown at once, with
				// no refresh action.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio225373/playlist_705188_540217_225373";
				expander = expander.fromResources(this, R.array.Audio225373_track_files, 
						R.array.Audio225373_track_titles, R.array.Audio225373_track_descriptions, 
						R.array.Audio225373_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// With a saved bundle the expandable flag was already restored; only a fresh start
			// computes it here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio225373_track_types, 
						R.array.Audio225373_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio225373_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take its colours from the toolbar theme rather than from a
		// swatch.
		applyThemeColors(-1);
	}

	/**
	 * The track info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; OK and
	 * cancel both clear showingTrackInfo so the dialog is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		View messageView;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case DIALOG_TRACK_INFO:
			messageView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			trackInfoView = messageView;
			dialog = new AlertDialog.Builder(this).
					setCancelable(true).
					setView(messageView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			break;
		case GETTING_TRACK_INFO:
			ProgressDialog progressDialog;
			dialog = progressDialog = new ProgressDialog(this);
            String msg = getString(R.string.getting_track_info);
			progressDialog.setMessage(msg);
			progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	// Cancelling the spinner cancels the task and removes the dialog, so a later
                	// showDialog builds a fresh one and onPrepareDialog starts a new fetch.
                	if (infoTask != null) {
                		infoTask.cancel(true);
                		infoTask = null;
                		gettingTrackInfoItem = null;
                		removeDialog(GETTING_TRACK_INFO);
                    }
                }
            });
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share entry is pinned to the toolbar with an icon when sharing is enabled, otherwise
		// removed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareEnabled) {
    		MenuItem item = menu.findItem(R.id.share);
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
		// The refresh entry exists only when refreshNeeded; a request remembered in refreshPending
		// is replayed now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running fetch and stops the blinker so no callback touches the activity after it
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		progressBlinker.stop();
	}
	
	/**
	 * Handled entries return true; entries that return false, including the shuffle items and
	 * unknown ids, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		default:
			result = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.share:
			String message = "";
			// Share text prefers the service's now-playing text, unless it is empty or the "no
			// track" string, plus the current item's shareable uri. Without a service track it
			// uses the local current item, and as a last resort the label for lastTitleRes.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
	    		if (currentItem != null && currentItem.hasShareableUri()) {
	    			if (message.length() > 0) {
	    				message += " ";
	    			}
    				message += currentItem.uri;
	    		}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, IconLabels.getLabel(this, lastTitleRes));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and track state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}
	
	/**
	 * Fills the track info dialog from the trackInfo fields, or starts the fetch for the spinner
	 * dialog, each time the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView dialogTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (dialogTitleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						dialogTitleView.setText(trackInfoTitle);
					} else {
						dialogTitleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Each of the five optional sections shows its heading, divider and text only when
				// the text is non-empty; otherwise all three are hidden.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
    				if (artistView != null) {
    					artistView.setText(trackInfoArtist);
    					artistView.setVisibility(View.VISIBLE);
    				}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
    				if (artistView != null)
    					artistView.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
    				if (albumView != null) {
    					albumView.setText(trackInfoAlbum);
    					albumView.setVisibility(View.VISIBLE);
    				}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
    				if (albumView != null)
    					albumView.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
    				if (yearView != null) {
    					yearView.setText(trackInfoYear);
    					yearView.setVisibility(View.VISIBLE);
    				}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
    				if (yearView != null)
    					yearView.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
    				if (shoutcastView != null) {
    					shoutcastView.setText(trackInfoShoutcast);
    					shoutcastView.setVisibility(View.VISIBLE);
    				}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
    				if (shoutcastView != null)
    					shoutcastView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
    				if (descriptionView != null) {
    					descriptionView.setText(trackInfoDescription);
    					descriptionView.setVisibility(View.VISIBLE);
    					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// Posted so the saved scroll offset is applied after the dialog's
    						// views are laid out.
    						scrollView.post(new Runnable() {
    							@Override
    							public final void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    				}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
    				if (descriptionView != null)
    					descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO) {
			// Live streams fetch server metadata unless the uri equals lastBadHtml, in which case
			// the dialog opens at once with empty metadata. Other items read tags from an asset or
			// from the remote uri.
			AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String uri = item.uri;
					if (hasChangedHtml(uri)) {
						gettingTrackInfoItem = item;
						MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
							public void onTrackMetadataLoaded(TrackMetadata result) {
								showTrackInfo(item, result);
							}

							// Codes -1 and -3 keep the html, so that server isn't asked again.
							public void onMetadataError(String html, int code) {
								if (code == -1 || code == -3) {
									lastBadHtml = html;
								}
							}
						};
						MetadataFetchTask fetcher = new MetadataFetchTask(callback);
						infoTask = fetcher;
						fetcher.execute(new String[] {uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoReady callback = new TrackInfoReady(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetFetcher = new AssetInfoTask(callback);
						infoTask = assetFetcher;
						try {
							String itemUri = item.uri;
						    String folder = playlist != null ? playlist.folder : null;
							// Assets live under the playlist folder; for example uri "a.mp3" with
							// folder "music" opens "music/a.mp3".
							if (folder != null && !"".equals(folder))
								itemUri = folder + "/" + itemUri;
				            assetFetcher.execute(new AssetFileDescriptor[] {
				    			getAssets().openFd(itemUri)
				            });
				        } catch (IOException ioe) {
				            // When the asset cannot be opened the fetch state is cleared and a
				            // fallback runnable is posted to show what the item itself provides.
				            ioe.printStackTrace();
				            infoTask = null;
				            gettingTrackInfoItem = null;
				            if (handler != null) {
				            	handler.post(new TrackInfoFallback(this, item));
				            }
				        }
					} else {
						RemoteTrackInfoTask remoteFetcher = new RemoteTrackInfoTask(callback);
						infoTask = remoteFetcher;
						remoteFetcher.execute(new String[] {item.uri});
					}
				}
			} else if (handler != null) {
				// With no item to describe, a failure runnable is posted instead of leaving the
				// spinner open.
				handler.post(new TrackInfoFailure(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
    			ShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				shuffleItem = submenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}				
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				int itemId;
    			RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
			    case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
			    case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
			    case OFF:
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				repeatItem = submenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}				
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted result sets the track stored in pendingRingtoneType; a denial does nothing. The
	 * pending pair is cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_PERMISSION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
            break;
		case ALARM_PERMISSION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
	 * For expandable playlists, refreshes ads and resyncs with the manager's status: EXPANDED
	 * expands again, SAVED reloads with a 24 hour max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio225373_PlaylistManager.readStatus(this);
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
	 * The scroll offset is read from the dialog only while it is showing; otherwise the last
	 * stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		if (gettingTrackInfoItem != null) {
			outBundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outBundle.putString("LastBad7Html", lastBadHtml);
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollsView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollsView != null) {
				trackInfoScrollY = scrollsView.getScrollY();
				outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);
		outBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
		outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outBundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action and player type 0, binds the cache service,
	 * registers the receivers and draws the progress UI. The seek bar may stay disabled here until
	 * onServiceConnected redraws it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
    		Intent startIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
    		startIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
    		bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				MivorioApplication.registerAppReceiver(this, audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				MivorioApplication.registerAppReceiver(this, ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				MivorioApplication.registerAppReceiver(this, playlistReceiver, filter);
		}
		updateProgressUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and unregisters. The cached title and seek bar views are nulled so they
	 * are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio225373_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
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
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A theme colour of -1 leaves the controls background unchanged; the accent colour is always
	 * passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int themeColor, int accentColor) {
		if (themeColor != -1) {
			toolbarSwatchColor = themeColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Example: -1 takes the primary colour from the toolbar theme's text colour, while any other
	 * value is used as is. The secondary colour starts equal to the primary colour and becomes the
	 * theme's secondary text colour when a toolbar theme exists. Transport controls and time
	 * labels get the primary colour, the shuffle and repeat indicators the secondary colour.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = defaultColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		ImageView controlButton = (ImageView)findViewById(R.id.play);
		if (controlButton != null)
			controlButton.setColorFilter(primaryColor, Mode.SRC_IN);
		controlButton = (ImageView)findViewById(R.id.pause);
		if (controlButton != null)
			controlButton.setColorFilter(primaryColor, Mode.SRC_IN);
		TextView controlText = (TextView)findViewById(R.id.track_title);
		if (controlText != null)
			controlText.setTextColor(primaryColor);
		controlText = (TextView)findViewById(R.id.time_current);
		if (controlText != null)
			controlText.setTextColor(primaryColor);
		controlButton = (ImageView)findViewById(R.id.prev);
		if (controlButton != null)
			controlButton.setColorFilter(primaryColor, Mode.SRC_IN);
		controlButton = (ImageView)findViewById(R.id.next);
		if (controlButton != null)
			controlButton.setColorFilter(primaryColor, Mode.SRC_IN);
		controlButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (controlButton != null)
			controlButton.setColorFilter(secondaryColor, Mode.SRC_IN);
		controlButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (controlButton != null)
			controlButton.setColorFilter(secondaryColor, Mode.SRC_IN);
		controlText = (TextView)findViewById(R.id.time_total);
		if (controlText != null)
			controlText.setTextColor(primaryColor);
	}

	/**
	 * Before API 23 (Marshmallow) no write-settings grant exists, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * First step of the ringtone flow: explains the need, then opens the system write-settings
	 * screen for this package; the answer arrives in onActivityResult under
	 * GOT_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					@SuppressLint("InlinedApi")
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
                    startActivityForResult(intent, GOT_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * PHONE_TYPE_NONE means no cellular radio; a missing telephony service is counted as having
	 * one.
	 */
	private boolean hasCellularRadio() {
		boolean result;
		final TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			int phoneType = telMgr.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else
			result = true;
		return result;
	}

	/**
	 * One listener serves both buttons and distinguishes them by its which argument; back or
	 * outside-touch goes to the cancel listener.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		
		new AlertDialog.Builder(this)
	            .setMessage(message)
	    		.setPositiveButton(android.R.string.ok, listener)
	            .setNegativeButton(android.R.string.cancel, listener)
	            .setOnCancelListener(cancelListener)
	            .create()
	            .show();
	}

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queuing behind
	 * it.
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
	 * Any type other than notification, alarm or ringtone throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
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
	 * Requires mounted external storage, a playlist, a valid position and an item that is not a
	 * live stream; a ringtone also needs a cellular radio. The item, playlist folder and type go
	 * to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneOfType(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else
					item = null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
    						Intent setServiceIntent = new Intent(this, SetRingtoneService.class);
    						setServiceIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
    						setServiceIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    						setServiceIntent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", type);
    						startService(setServiceIntent);
						}
					}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
    				Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * The label view is looked up once and cached; the blinker uses the same field.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Keeps statusText in step with the visible title so it can be saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Sets the local current index, then reads the item from the adapter, so nothing plays until
	 * the adapter exists.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
			item = adapter.getItem(position);
		else 
			item = null;
		// The service gets this playlist with autoplay off and a play intent carrying the track
		// index.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Nulling titleView makes updateProgressUi rewrite the title for the new track.
			titleView = null;
			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// redraws the UI once connected.
			if (!serviceBound) {
					bindingRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	/**
	 * A null uri counts as unchanged, so no metadata fetch is started for it.
	 */
	private boolean hasChangedHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Fills the track info fields from the item and, for live streams, from the server metadata.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// TrackMetadata.empty() is compared by reference. With real metadata the song title
		// follows the item title after a blank line, and the stream block lists status, current
		// and unique listeners, peak, maximum and bitrate on separate lines.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the handler so it runs on the
	 * UI thread; the spinner is removed before the info dialog opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	// For the tag and asset-error helpers: the fetch is over, the dialog opens at the top, no item is pending.
	void setupDialogFields() {
		infoTask = null;
	}

	void updateDialogFields() {
		trackInfoScrollY = 0;
	}

	void finishTrackInfoRequest() {
		gettingTrackInfoItem = null;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. The activity field must be set
	 * before execute, and the list redraws only when the task finished uncancelled and reported a
	 * change.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio225373 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
					boolean enabled = CachePreferences.isCacheEnabled();
					boolean queue = CachePreferences.isAutoDownloadEnabled();
					int i;
					String itemUri;
					AudioItem currentItem;
					// With the service present, the current item is taken from it only when it
					// plays this playlist; AudioItem.empty() stands in otherwise, so no row
					// matches as current.
					if (activity.audioService != null) {
						boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						if (isPlaying) {
							currentItem = activity.audioService.getCurrentItem();
						} else {
							currentItem = AudioItem.empty();
						}
						int count = activity.playlist.size();
						for (i = 0; i < count && !isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
                                itemUri = item.uri;
                                boolean isSameItem = item.isSameTrack(currentItem);
                                if (activity.cacheService.isInCache(itemUri)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                                    // A saved flag is cleared when caching is disabled or the
                                    // cached file no longer exists.
                                    if (cacheItem.saved) {
                                        if (!enabled || (!(activity.cacheService != null && itemUri != null && itemUri.length() > 0
	                                              && new File(activity.cacheService.getItemPath(itemUri)).exists()))) {
	                                          activity.cacheService.setItemSaved(itemUri, false);
	                                          itemsChanged = true;
                                        }
                                    }
                                    CacheState status = cacheItem.state;
                                    // With auto-download on, queued downloadable non-live items
                                    // start downloading; a PLAYING or STREAMING entry that is not
                                    // the current track of this playlist is set back to STOPPED.
                                    if (queue && status == CacheState.QUEUED) {
                                    	if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                        if (!isPlaying || !isSameItem) {
                                            activity.cacheService.setItemStatus(itemUri, CacheState.STOPPED);
                                            itemsChanged = true;
                                        }
                                    }
                                }
                                // The current item gets STREAMING or PLAYING while the service
                                // plays, or PAUSED while it is paused.
                                if (isPlaying && isSameItem) {
                                	if (activity.audioService.isPlaying()) {
                                        boolean isStreaming = activity.audioService.isStreaming();
                                        if (isStreaming) {
                                            activity.cacheService.setItemStatus(itemUri, CacheState.STREAMING);
                                            itemsChanged = true;
                                        } else {
                                            activity.cacheService.setItemStatus(itemUri, CacheState.PLAYING);
                                            itemsChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheState.PAUSED);
                                        itemsChanged = true;
                                    }
                                }
							}
						}
					} else {
						// Without the service only the saved flags are checked.
						int count = activity.playlist.size();
						for (i = 0; i < count && !isCancelled(); i++) {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String uri = item.uri;
								if (activity.cacheService.isInCache(uri)) {
									CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
									if (cacheItem.saved) {
										if (!enabled || (!(activity.cacheService != null && uri != null && uri.length() > 0
				                                && new File(activity.cacheService.getItemPath(uri)).exists()))) {
											activity.cacheService.setItemSaved(uri, false);
											itemsChanged = true;
										}
									}
								}
							}
						}
					}
			}
			// The Boolean result tells onPostExecute whether the list needs redrawing.
			return new Boolean(itemsChanged);
		}
	}

	/**
	 * Handles broadcasts from the audio service, but only while the service plays this playlist;
	 * otherwise every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlaying = isPlayingCurrentPlaylist();
			if (isPlaying) {
				if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
					// The state extra must hold a PlaybackState name, since valueOf parses it.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
					default:
						break;
					// Stopped resets the bar and label to zero, shows play, stops blinking and
					// clears the title unless it already shows the "no track" string.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayButtons(false);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					// Playing redraws the whole progress UI, which also restarts the 1000 ms
					// updater.
					case Playing:
						updateProgressUi();

						updatePlayButtons(true);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);

						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Preparing shows the new title and the pause button and resets progress
					// before playback begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);

						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					// The list is redrawn after any state change so rows can show the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the "no track" string; a non-empty text received while
					// stopped is replaced by "" unless the title already shows "no track".
					if (message != null && message.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								message = "";
							}
						}
					} else {
						message = getString(R.string.no_track);
					}
					setTrackTitle(message);
				} else if (!"com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
					// Only the ERROR action shows its message as the title; TRACK_CHANGED produces
					// no change here.
					String message = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Installs playlists delivered by the manager service and reacts to its failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Evaluated before the playlist field is replaced, so it compares the service's list
			// with the old local list; a service without a playlist also qualifies.
			boolean updateService = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
			if ("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
					|| "com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				RepeatMode repeat = getSavedRepeatMode();
				ShuffleMode shuffle = getSavedShuffleMode();
				// The manager hands the loaded or expanded list through its static slot, and the
				// saved repeat and shuffle modes override whatever it carries.
				Playlist newPlaylist = Audio225373_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Syncing happens before the adapter refresh so the service state is carried
					// into the new list before it is shown.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if ("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
						// A freshly loaded playlist is written back through savePlaylist, and then
						// the progress UI and blinker are brought up to date.
						savePlaylist();
						if (updateService) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
						updateProgressUi();

						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								if (audioService.getPlaybackState() == PlaybackState.Paused) {
									if (progressBlinker != null)
										progressBlinker.start();
								}
							}
						}
					} else {
						if (updateService) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
				}
				if ("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					hideRefreshAction();
				}
			} else if ("com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be loaded, the playlist is expanded from the resource
				// arrays instead.
				expandPlaylist();
			} else if (!"com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app705188.Audio225373.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
				// Only an ERROR_EXPANDING status changes anything, by hiding the refresh action.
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
