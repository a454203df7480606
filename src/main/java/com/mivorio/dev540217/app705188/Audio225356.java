/*
 * Drives a music-player screen: a RecyclerView lists the tracks of one playlist, and a control bar
 * with play, pause, previous, next, shuffle and repeat buttons steers a bound AudioService. The
 * playlist is built straight from resource arrays, or, when expandable, comes from
 * Audio225356_PlaylistManager, which loads, expands and saves it as a JSON file and answers
 * through broadcasts; the receiver then swaps the activity's playlist and syncs it into the
 * service. onStart binds the audio and cache services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so code that touches audioService or cacheService must cope
 * with null. Context-menu actions on a row cover track-info dialogs, sharing, caching and setting
 * a ringtone, which passes through a write-settings and storage permission chain; pendingRequest
 * and pendingType carry the choice across those steps.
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

import com.mivorio.dev540217.app705188.Playlist.RepeatMode;
import com.mivorio.dev540217.app705188.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio225356 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {
	
	// Request codes for dangerous permission requests
	private static final int PERMISSION_REQUEST_STORAGE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_STORAGE_ALARM = 3;

	// Request code for the system "modify system settings" screen
	private static final int PLEASE_WRITESETTINGS = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_TRACK_INFO has the
	 * same value as PERMISSION_REQUEST_STORAGE_NOTIFICATION, and this does not clash because
	 * dialog ids and permission request codes go to separate callbacks.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	// Parent Reachability
	private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    private static boolean firstRun = true;
	
	/**
	 * The last text passed to setTrackTitle. It is saved under "StatusText", restored in onCreate,
	 * and compared with the no_track string when playback stops to decide whether to blank the
	 * title.
	 */
	private String statusText;

	/**
	 * pendingType holds the track position of a pending ringtone request, and pendingRequest holds
	 * its permission code. Both go back to -1 once the request completes, is declined or is
	 * cancelled, and -1 means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingRequest = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * applyThemeColors always replaces repeatColor and also replaces shuffleColor unless no
	 * toolbar theme resolves. It runs at the end of onCreate and on each toolbar swatch. After
	 * that, shuffleColor tints the main controls and active modes, and repeatColor tints the idle
	 * mode indicators.
	 */
	private int shuffleColor = -1 & ~(1 << 29);
	private int repeatColor = -1 & ~(1 << 29);
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceStarting marks a bind that is still in progress, so onStart does not call bindService
	 * a second time before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean retainedInstance;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * These three flags survive recreation through the saved state. refreshNeeded decides whether
	 * the refresh menu item is kept, and progressWhenReady remembers a spinner request made before
	 * that menu item exists.
	 */
	private boolean playlistExpandable;
	int shareTitleIndex = -1;
	/**
	 * When true, whichever of setupAdapter or onServiceConnected first finds both a playlist and
	 * the service plays track 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	private boolean blinkVisible = false;
    /**
     * The trackInfo fields hold the track-info dialog's text. They are fields so that
     * onPrepareDialog can fill the inflated view and onSaveInstanceState can carry the text across
     * recreation.
     */
    boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	/**
	 * The handler is created together with the activity, so runnables posted to it run on that
	 * thread's looper. Fetch callbacks use it to dismiss or show dialogs.
	 */
	private final Handler handler = new Handler();
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the track whose info is being fetched. It is saved as a parcelable so that a
     * recreated activity can restart the fetch. trackInfoTask is the running fetch, and it is
     * cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because fetch callbacks write it. It holds the uri of the last live stream
     * whose status lookup failed, so a later info request for the same uri skips the fetch and
     * shows the dialog without stream statistics.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheClient cacheTask;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each tick flips the current-time label between visible and invisible, which makes the
	 * position blink while playback is paused. stopProgressBlink halts it and forces the label
	 * back to visible, so the label is never left hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable(){
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
	
	/**
	 * Builds the share text for one item. Worked example: title "Song", album "A", no artist and
	 * year "1999" give "Song (A, 1999)"; a shareable uri is then appended after a space. An empty
	 * title falls back to the uri alone, and a null item gives an empty title. Every path wraps
	 * the result in the listening_to string.
	 */
	private String buildTrackDescription(AudioItem item) {
		String title = "";
		if(item != null) {
			String description = item.title;
			if( (description != null) && (description.length() > 0) ) {
				title = description;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if(hasAlbum) {
						title += album;
						if(hasArtist) {
							title += ", " + artist;
						}
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasArtist) {
						title += artist;
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasYear) {
						title += year;
					}
					title += ")";
				}
				
				if(item.hasShareableUri()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else { // title is empty
				String uri = item.uri;
				if( (uri != null) && (uri.length() > 0) ) {
					title = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Below API 23 there is no runtime write-settings grant, so the method reports true; from API
	 * 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Registers a freshly built playlist, carrying its id, source, current modes and owner class,
	 * with the manager. It then asks the manager service to expand that playlist from the four
	 * resource arrays and to save the result under the JSON file name. The refresh spinner stays
	 * up until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225356_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio225356/playlist_705188_540217_225356";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName =  getClass().getName();
		Audio225356_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225356_track_files);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225356_track_titles);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225356_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225356_track_types);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225356_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * Creates the PlaylistAdapter once; later calls only point the existing adapter at the current
	 * playlist. This keeps the RecyclerView's adapter object stable across playlist reloads.
	 */
	private void setupAdapter() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225356);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
			}

			// Restores the scroll position that saveListState wrote under "listIndex" in the
			// activity's private preferences, or 0 when nothing has been stored yet.
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if(state != null) {
				int position = state.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

	        // A pending start plays track 0 only when the service is stopped, or is paused on a
	        // different playlist. This way a paused track from this same playlist is not restarted
	        // from the top.
	        if(startPlaybackPending && (playlist != null) && (audioService != null) ) {
                boolean isNewPlaylist = !playlist.isSamePlaylist( audioService.getPlaylist() );
	    		if(audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrackAt(0);
                }
	    		startPlaybackPending = false;
	        }
		}
	}
	
	/**
	 * Lower-cases a constant name; nothing here depends on an input.
	 */
	private static String getEventName() {
		String eventName = "Audio_event";
		eventName = eventName.toLowerCase();
		return eventName;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts. Callers in this class pass
	 * only the three RingtoneManager constants; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type = "";
		
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			type = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			type = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return type;
	}
	
	
	/**
	 * Reads the mode name stored under "REPEAT_MODE" in the shared AudioActivity preferences file,
	 * defaulting to OFF, and converts it with valueOf; an unrecognised stored name makes valueOf
	 * throw. The playlist, the service and finally OFF are consulted only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",MODE_PRIVATE);
		if(prefs != null) {
			String stateAsString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(stateAsString);
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	
	/**
	 * Same scheme as getRepeatMode, using the key "PLAYLIST_MODE" with SEQUENTIAL as the default.
	 * setShuffleMode writes this key, so it survives across activities and restarts.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",MODE_PRIVATE);
		if(prefs != null) {
			String stateAsString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(stateAsString);
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index. It runs from onPause and before a refresh so that
	 * setupAdapter can scroll back afterwards.
	 */
	private void saveListState() {
		if(layoutManager != null) {
			int firstVisibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleChild == RecyclerView.NO_POSITION) {
				firstVisibleChild = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if(state != null) {
				SharedPreferences.Editor editor = state.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleChild);
					if(playlist != null) {
						String stateAsString = playlist.playerState.name();
						editor.putString("playerState", stateAsString);
						int trackNum = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackNum);
					}
					editor.commit();
				}
			}
		}
	}
	
	
	/**
	 * Returns true for a non-null uri that differs from the last stream whose status lookup
	 * failed; a null uri always gives false.
	 */
	private boolean isDifferentFromLastHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }
    
    
    @Override
    protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}
	
	
	/**
	 * True only when the service is bound and holds the same playlist as this activity. Seek-bar
	 * updates, play/pause visibility and every service broadcast are gated on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null)
		&& playlist.isSamePlaylist( audioService.getPlaylist() );
	}
	
	
	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * NONE does. setRingtone and the ringtone menu entry both depend on the result.
	 */
	private boolean hasTelephony() {
		boolean available = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if( (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ) {
			available = true;
		}
		
		return available;
	}
	
	
	/**
	 * Requires a bound cache service and a non-empty uri, then checks that a file exists at the
	 * path the cache service reports for that uri.
	 */
	private boolean isSavedFileAvailable(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getItemPath(uri)).exists();
	}
	
	
	/**
	 * Asks the manager service to load the saved JSON playlist, passing the maximum age the caller
	 * accepts. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMillisecs) {
		Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.action.LOAD", null, this, Audio225356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225356_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(intent);
	}
	
	
	/**
	 * Records the request before any dialog so that the rationale dialog, the permission callback
	 * and onActivityResult can all see which track and action are pending.
	 */
	private void requestStoragePermission(int actionCode, int position) {

		pendingRequest = actionCode;
		pendingType = position;
		
		// When the permission is missing and the system advises a rationale, a confirm dialog
		// comes first; only OK goes on to request the permission. Cancel, back or any other button
		// clears the pending state.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);		
				showConfirmDialog(message, new DialogInterface.OnClickListener(){
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio225356.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
								break;

							default:
								pendingRequest = -1;
								pendingType = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener(){
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionCode);
			}
		} else {
			// If storage access is already granted, the ringtone is set right away and the pending
			// state is cleared, because no callback will come back to do it.
			switch(actionCode) {
			case PERMISSION_REQUEST_STORAGE_RINGTONE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_STORAGE_ALARM:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequest = -1;
			pendingType = -1;
		}
	}
		
	
	/**
	 * Asks the user to open the system write-settings screen. The pending fields stay set while
	 * that screen is open, and onActivityResult then continues with requestStoragePermission, or
	 * clears them if the grant is still missing.
	 */
	private void requestWriteSettingsPermission(int actionCode, int position) {
		pendingRequest = actionCode;
		pendingType = position;
		
		String message = getString(R.string.write_settings_permission_request);		
		showConfirmDialog(message, new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequest = -1;
					pendingType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
					startActivityForResult(intent, PLEASE_WRITESETTINGS);
					break;
				default:
					pendingRequest = -1;
					pendingType = -1;
					break;
				}
			}
			
		}, new DialogInterface.OnCancelListener(){
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingType = -1;
			}
		});
	}
	

	/**
	 * The playlist is handed to the manager before the SAVE intent is started, so the save request
	 * refers to the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.action.SAVE", null, this, Audio225356_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225356_playlist.json");
		Audio225356_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	
	/**
	 * Looks the label up on the first call and keeps it; a layout without the view makes this a
	 * silent no-op.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	
	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	
	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and, for the RINGTONE type only, telephony available. Each failure shows a
	 * toast. Otherwise the item, its folder and the type go to SetRingtoneService, which reports
	 * back by broadcast.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if( !hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE) ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Applies the mode to the activity playlist, then to the service's playlist, updates the
	 * button and persists the mode under "PLAYLIST_MODE". A toast appears only for non-empty text,
	 * so menu callers pass null to stay silent.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist service = null;
		if(audioService != null) {
			service = audioService.getPlaylist();
		}
		if(service != null) {
			service.shuffleMode = shuffleMode;
			if(shuffleMode == ShuffleMode.SHUFFLE) {
				// When both references point to the same object, it was already shuffled above and
				// hasSameOrder holds, so this skips a second shuffle. A separate service playlist
				// is shuffled only if its order differs from the activity's.
				if( (playlist == null) || !service.hasSameOrder(playlist) ) {
					service.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if( (toastText != null) && (toastText.length() > 0) ) {
			showToast(toastText);
		}
	}
	
	
	/**
	 * Pushes the mode to the service and the playlist, updates the indicator and persists it under
	 * "REPEAT_MODE", so getRepeatMode returns it on later reads.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app705188.AudioActivity",MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if( (toastText != null) && (toastText.length() > 0) ) {
			showToast(toastText);
		}
	}
	
	
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	
	/**
	 * Fills the dialog fields for one item. Artist, album and year are always blanked here, so a
	 * caller that has tags must assign them after this call. With metadata, the title gets the
	 * stream's song title after a blank line, and a statistics block is built.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The check compares against the shared empty instance by reference, so only that exact
		// object counts as "no metadata".
		if( (metadata != null) && (metadata != TrackMetadata.empty()) ) {
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0) {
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
	 * Clears the fetch state, then posts the dialog swap through the handler so that removing the
	 * progress dialog and showing the info dialog run on the handler's looper, whichever thread
	 * the fetch result came from.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	
	/**
	 * Hands a newly loaded playlist to the service while keeping the track the service is on. When
	 * the service already holds a different playlist, the method returns without touching it. If
	 * the service has no playlist, the new one is set directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if( (audioService != null) && (newPlaylist != null) ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if( !servicePlaylist.isSameObject(playlist) ) {
					if( !servicePlaylist.isSamePlaylist(newPlaylist) ) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int correctIndex = servicePlaylist.getCurrentIndex();
					// Worked example: the service's index is 3, but its item 3 is no longer the
					// track being played. The current item is then searched for in the new
					// playlist, first by item and then by uri. If it is found at 5, the new
					// playlist's index becomes 5; a miss gives -1 and the index is left as it was.
					if( (correctIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(correctIndex), audioService.getCurrentItem()) ) {
						AudioItem serviceCurrentTrack = audioService.getCurrentItem();
						if(serviceCurrentTrack != null) {
							correctIndex = newPlaylist.indexOf(serviceCurrentTrack);
							if(correctIndex == -1) {
								correctIndex = newPlaylist.indexOfUri( serviceCurrentTrack.uri );
							}
						} else {
							correctIndex = -1;
						}
					}
					if( newPlaylist.isValidIndex(correctIndex) ) {
						newPlaylist.setCurrentIndex(correctIndex);
					}
				}
				// Copies the service's playback state so that rows and indicators drawn from the
				// new playlist match what the service is doing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	
	private void startProgressBlink() {
		if(progressBlinker != null) {
			progressBlinker.start();
		}
	}
	
	
	private void stopProgressBlink() {
		if( (progressBlinker != null) && (currentTimeView != null) ) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Reads both modes from preferences and redraws their buttons; called after the service
	 * connects and after each playlist reload.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/**
	 * One listener serves both OK and Cancel; callers tell the buttons apart by switching on the
	 * which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message).
		setPositiveButton(android.R.string.ok, actionListener).
		setNegativeButton(android.R.string.cancel, actionListener).
		setOnCancelListener(cancelListener).
		create().
		show();
	}
	
	
	/**
	 * The refresh item only exists after onCreateOptionsMenu. If it is not there yet, the request
	 * is stored in progressWhenReady, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
        }
	}
	
	
	private void hideRefreshProgress() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}
	
	
	/**
	 * ONE_TRACK and ALL_TRACKS use the active colour, while OFF uses the idle colour. Unknown
	 * values fall into the OFF branch.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch(repeatMode) {
			default:
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	/**
	 * SHUFFLE only re-tints the current drawable with the active colour; the other modes also
	 * reset the drawable to the shuffle icon and use the idle colour.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			switch(shuffleMode) {
			case SHUFFLE:
				indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	
	/**
	 * Looks up the seek bar again on each call, because onStop clears it. The bar is enabled only
	 * while the service plays this playlist; its max is the track duration and its progress is the
	 * position, with -1 shown as 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			boolean enabled = (audioService != null) && isPlayingCurrentPlaylist();
			if(enabled) {
				seekBar.setEnabled(true);

				if(audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if(trackTitleView == null) {
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTime( TimeFormatter.format(position) );
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTime( TimeFormatter.format(duration) );
					} else {
						setTotalTime("0:00");
					}

					if( audioService.isPlaying() ) {
						// Starts the one-second progressUpdater chain; it reposts itself only
						// while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else { // ! data source
					seekBar.setProgress(0);
				}

				// The listener seeks only for touch changes, so programmatic setProgress calls
				// from the updater and broadcasts do not feed back into the service. The label
				// still follows the finger even when another playlist is playing.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
					@Override
					public final void onProgressChanged(SeekBar s, int progress, boolean fromTouch) {
						if(fromTouch && (audioService != null)) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime( TimeFormatter.format(progress) );
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar s) {}
					@Override
					public final void onStopTrackingTouch(SeekBar s) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else { // !isPlayingCurrentPlaylist
				seekBar.setEnabled(false);
			}
		}
	}

    
    /**
     * The pause button shows only if playback is running and the service holds this activity's
     * playlist; in every other case the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
		boolean playPause = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * themeColor -1 means the colour is derived from the toolbar theme's text colour; otherwise
	 * the given colour is used. The secondary text colour of that theme becomes repeatColor, then
	 * every control and label of the bar is re-tinted.
	 */
	private void applyThemeColors(int themeColor) {
		if(themeColor == -1) {
			int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if(resId != 0) {
				Context styleId = ThemeUtils.getThemedContext(this, resId);
				shuffleColor = ThemeUtils.getTextColor(styleId);
			}
		} else {
			shuffleColor = themeColor;
		}
		repeatColor = shuffleColor;
		int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if(resId != 0) {
			repeatColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext(this, resId), shuffleColor);
		}
		ImageView indicator = (ImageView)findViewById(R.id.play);
		if(indicator != null) {
			indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.pause);
		if(indicator != null) {
			indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if(text != null) {
			text.setTextColor(shuffleColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if(text != null) {
			text.setTextColor(shuffleColor);
		}
		indicator = (ImageView)findViewById(R.id.prev);
		if(indicator != null) {
			indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.next);
		if(indicator != null) {
			indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if(text != null) {
			text.setTextColor(shuffleColor);
		}
	}
	
    
    /**
     * Moves the playlist to the position, gives the playlist to the service and starts the play
     * action with TRACK_INDEX. recyclerView must already exist, which onCreate guarantees. A null
     * adapter item or an unbound service makes the call do nothing beyond moving the index.
     */
    private void playTrackAt(int position) {
		if(playlist != null) {
	    	playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(position);
		}
		if( (item != null) && (audioService != null) ) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar look it up again and
			// load the service's now-playing text into it.
			trackTitleView = null;
			if(!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
            }
        }
    }
	
	
	/**
	 * A single Toast is reused, so quick repeated toggles replace the visible message instead of
	 * queueing several toasts.
	 */
	private void showToast(String text) {
		if( (text != null) && (text.length() > 0) ) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	
	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio225356_activity_title);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	
	/**
	 * Play starts the playlist's current index, or 0 without a playlist. Pause and stop need a
	 * bound service. Prev and next drive the service only while it plays this playlist; otherwise
	 * they just move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View target) {
		if(target != null) {
			int id = target.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					int position = 0;
					if(playlist != null) {
						position = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				if( isPlayingCurrentPlaylist() ) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if( isPlayingCurrentPlaylist() ) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the persisted value, not the
				// playlist field, so the button agrees with getShuffleMode.
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
	            	setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
	            	setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Each tap advances the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, persisting the new mode and showing a toast for it.
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Every entry uses the track index as its item id and the action as its group id;
	 * onContextItemSelected reads both back. Info needs a non-null item, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackNum) {
		if( (playlist != null) && playlist.isValidIndex(trackNum) ) {
			AudioItem item = playlist.getItem(trackNum);
			if(item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackNum, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, trackNum, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, trackNum, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareAllowed) {
				menu.add(4, trackNum, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * After the settings screen, the storage step continues only if both pending fields were kept;
	 * a still-missing grant drops the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case PLEASE_WRITESETTINGS:
			if( canWriteSettings() ) {
				if( (pendingRequest != -1) && (pendingType != -1) ) {
					requestStoragePermission(pendingRequest, pendingType);
				}
			} else {
				pendingRequest = -1;
				pendingType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * The item id is the track position set in onCreateTrackMenu, and the group id picks the
	 * action. Group ids 11 to 19 handle cache and playback entries whose menu items use those
	 * groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled = false;
		switch(position) {
		// Items without a track position go straight to the superclass.
		case -1:
			handled = super.onContextItemSelected(item);
			break;
		default:
			handled = true;
			
			switch(item.getGroupId()) {
			case 1: // Ringtone
				if(ringtoneAllowed) {
					// If settings can already be written, the request goes on to the storage
					// permission step; otherwise the user is first sent to grant write-settings
					// access.
					if( canWriteSettings() ) {
						requestStoragePermission(PERMISSION_REQUEST_STORAGE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_RINGTONE, position);
					}
				}
				break;
			case 2: // Notification sound
				if(notificationAllowed) {
					if( canWriteSettings() ) {
						requestStoragePermission(PERMISSION_REQUEST_STORAGE_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_NOTIFICATION, position);
					}
				}
				break;
				
			case 3: // Alarm sound
				if(alarmAllowed) {
					if( canWriteSettings() ) {
						requestStoragePermission(PERMISSION_REQUEST_STORAGE_ALARM, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_STORAGE_ALARM, position);
					}
				}
				break;
				
			case 4: // Share
				if(shareAllowed) {
					Intent share = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							String text = buildTrackDescription(audioItem);
							if(text.length() == 0) {
								text = getString(R.string.listening_to, IconLabels.getLabel(this, shareTitleIndex));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(share != null) {
						startActivity(share);
					}
				}
				break;
			// Stores the track and opens the progress dialog; onPrepareDialog starts the actual
			// fetch for pendingTrack.
			case 6: // Info
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						boolean isLive = audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			// Saving needs a downloadable, non-live item. The bound cache service is called
			// directly, and when it is not bound a DOWNLOAD intent is sent instead; the autoplay
			// flag is the only difference from plain Save.
			case 11: // Save and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if( (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
						if(cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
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
			case 12: // Save
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if( (audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
						if(cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling requires a bound cache service; without one the entry does nothing.
			case 13: // Cancel
				if( (playlist != null) && (cacheService != null) ) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // Play now
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // Play next
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				if(audioService != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is holding.
					if( (playlist != null) && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(position) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if(audioService != null) {
					if( (playlist != null) && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(position) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the track being played, seeks to 0 and resets its saved progress; for any other
			// row, only the saved progress is reset, and only while the cache service is bound.
			// Rows are redrawn when something changed.
			case 18: // Start over
				if( (audioService != null) && (playlist != null) ) {
					boolean modified = false;
					if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(position) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						modified = true;
					} else if(cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						modified = true;
					}
					if(modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		return handled;

	}
	
	
	/**
	 * Order matters here: controls are inflated before the buttons are looked up, saved state is
	 * restored before the playlist decision uses showingTrackInfo, and theme colours are applied
	 * last, once every view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio225356_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if(controls == null) {
				// Inflater failure
				controlsStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if(btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declaring a fixed size lets the RecyclerView skip re-measuring itself when the adapter's
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        boolean hasTrackInfoTask = false;
		
		// Restores the track-info dialog text and the fetch state. A pending track or an open
		// dialog is remembered in hasTrackInfoTask, which changes the load age below.
		if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfoTask = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null) {
                hasTrackInfoTask = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		startPlaybackPending = false;

		// If the manager is already loading or expanding, the activity only waits for its
		// broadcast and re-shows the spinner for an expansion. Otherwise an expandable playlist is
		// loaded from the JSON file, and a plain one is built at once from the resource arrays.
		if( Audio225356_PlaylistManager.isLoadingOrExpanding(this) ) {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio225356_track_types, R.array.Audio225356_track_files);
				refreshNeeded = playlistExpandable;
			}
			if( Audio225356_PlaylistManager.isExpanding(this) ) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio225356_track_types, R.array.Audio225356_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// Saved playlists up to one day old are accepted; when a track-info dialog or
				// fetch is pending, 0 is passed instead.
				long maxAge = 86400000L;
                if(showingTrackInfo || hasTrackInfoTask) {
                    maxAge = 0L;
                }
				loadPlaylist(maxAge);
			} else {
				// The fixed playlist needs no manager round trip, so it gets the persisted modes
				// and is bound to the list immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); 
				expander.id = "Audio225356/playlist_705188_540217_225356";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio225356_track_files, R.array.Audio225356_track_titles, R.array.Audio225356_track_descriptions, R.array.Audio225356_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				setupAdapter();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors derive the colours from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

    
    /**
     * The track-info dialog's OK and cancel both clear showingTrackInfo so it is not reopened
     * after recreation. The progress dialog is indeterminate, and cancelling it aborts the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case DIALOG_TRACK_INFO:
			
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public final void onClick(DialogInterface d, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public final void onCancel(DialogInterface d) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			
			progress.setMessage( getString(R.string.getting_track_info) );
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Dismissal happens only when a fetch exists; the dialog is removed rather
					// than dismissed, so onCreateDialog builds it fresh next time.
					if(trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
                        pendingTrack = null;
						removeDialog(DIALOG_PROGRESS);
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
	 * Shows share as an action with its icon, or removes it. The refresh item is kept only when
	 * the playlist is refreshable, and a spinner request that came earlier is replayed now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Stops background work tied to this instance: cancels the info fetch, drops the service
	 * reference and halts the blink timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrack = null;
		audioService = null;
		progressBlinker.stop();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		// Share text comes from the service's now-playing text plus a shareable uri, or else from
		// the playlist's current item, or else from a generic label. The no_track placeholder text
		// is never shared as a title.
		case R.id.share:
			handled = true;
			String text = "";
			if( (audioService != null) && audioService.hasTrack() ) {
				String title = audioService.getNowPlayingText();
				if( (title != null) && (title.length() > 0) && !title.equals( getString(R.string.no_track) ) ) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if( (item2 != null) && item2.hasShareableUri() ) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
				text = buildTrackDescription( playlist.getCurrentItem() );
			}
			if(text.length() == 0) {
				text = getString(R.string.listening_to, IconLabels.getLabel(this, shareTitleIndex));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(share);
			break;
			
		case R.id.stop:
			handled = true;
			if(audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Saves the scroll position first so that setupAdapter can return to it once the expanded
		// playlist arrives.
		case R.id.refresh:
			handled = true;
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat choices from the menu are handled only while a playlist exists.
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
		}
		
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	
	/**
	 * Persists the list position on every pause, so returning from any other screen restores it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainedInstance = false;
	}
	
	
	/**
	 * For the info dialog, each optional section (artist, album, year, stream statistics,
	 * description) has a heading, a divider and a text view that are shown together when the text
	 * is non-empty and hidden together otherwise. For the progress dialog, this is where the fetch
	 * starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && (trackInfoView != null) ) {
				TextView trackName = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(trackName != null) {
					if( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
						trackName.setText(trackInfoTitle);
					} else {
						trackName.setText( getString(R.string.track_has_no_title) );
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistName = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistName != null) {
						artistName.setText(trackInfoArtist);
						artistName.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistName != null) {
						artistName.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumName = (TextView)trackInfoView.findViewById(R.id.album_text);
				if( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumName != null) {
						albumName.setText(trackInfoAlbum);
						albumName.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumName != null) {
						albumName.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so that it runs after the dialog's layout
						// pass; scrolling before layout would have no content height to scroll
						// within.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null) {
                            Runnable action = new Runnable(){
                            	@Override
                            	public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							};
							scroll.post(action);
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == DIALOG_PROGRESS) {
			// Live streams get server status statistics unless their uri last failed. Other tracks
			// get tags from the asset file or the remote uri. Every failure path still removes the
			// progress dialog.
			final AudioItem track = pendingTrack;
			if(track != null) {
                if(track.type.isLiveStream()) {

                    if(isDifferentFromLastHtml(track.uri)) {
                        pendingTrack = track;
                        MetadataFetchTask.LoadCallback client = new MetadataFetchTask.LoadCallback() {
                            public final void onTrackMetadataLoaded(TrackMetadata data) {
                                if (data != null) {
                                    showTrackInfo(track, data);
                                } else {
                                    lastBadHtml = track.uri;
                                    showTrackInfo(track, TrackMetadata.empty());
                                }
                            }

                            // A server that answers no status page is remembered, so its status
                            // isn't asked again.
                            public final void onMetadataError(String url, int errorId) {
                                if (errorId == -1 || errorId == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask metaTask = new MetadataFetchTask(client);
                        trackInfoTask = metaTask;
                        metaTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoCallback client = new TrackInfoCallback() {
                        public final void onTrackInfoLoaded(TrackInfo data) {
                            if (data != null) {
                                // The tags join the item's title and description.
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_PROGRESS);
                                setTrackInfo(track, TrackMetadata.empty());
                                trackInfoArtist = data.artist;
                                trackInfoAlbum = data.album;
                                trackInfoYear = data.year;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            } else {
                                trackInfoTask = null;
                                pendingTrack = null;
                                Runnable action = new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                };
                                if (handler != null) {
                                    handler.post(action);
                                }
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder. Example: folder "music"
                    // and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if(track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(client);
                        trackInfoTask = assetTask;
                        try {
                            String uri = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if(handler != null) {
                                handler.post(new Runnable(){
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else { // !local
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(client);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            } else if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
			}
		}
	}
	
	
	
	/**
	 * Checks the submenu entries that match the persisted modes each time the menu opens; unknown
	 * repeat values check OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				MenuItem toCheck = submenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch(repeatMode) {
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem toCheck = submenu.findItem(id);
				if(toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}	
		return super.onPrepareOptionsMenu(menu);
	}

	
	/**
	 * On a grant, the stored track position is used to set the chosen sound type. Every outcome
	 * for these codes, granted or not, clears the pending state afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int actionCode, String[] args, int[] results) {
		boolean granted = (results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED);
		switch(actionCode) {
		case PERMISSION_REQUEST_STORAGE_RINGTONE:
			if(granted) {
				setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_STORAGE_NOTIFICATION:
			if(granted) {
				setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_STORAGE_ALARM:
			if(granted) {
				setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(actionCode, args, results);
			break;
		}
		pendingRequest = -1;
		pendingType = -1;
	}
	
	
	/**
	 * When the activity returns, a playlist the manager already expanded is expanded again, and a
	 * saved one is reloaded if it is no older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus statusResult = Audio225356_PlaylistManager.getStatus(this);
			if(statusResult == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(statusResult == PlaylistStatus.SAVED) {
				final long MAX_AGE_ONE_DAY = 86400000L;
				loadPlaylist(MAX_AGE_ONE_DAY);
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
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    
	/**
	 * The keys here must match those read in onCreate. The info dialog's scroll position is taken
	 * from the live view only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && (trackInfoView != null) ) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	
	/**
	 * Binds the player service unless a bind exists or is in progress, binds the cache service,
	 * and registers each receiver only when it is null. onStop reverses all of this, so start and
	 * stop calls stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
	    	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
		if(!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				MivorioApplication.registerAppReceiver(this, audioServiceReceiver, filter);
			}
	    }

		if(ringtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
			ringtoneReceiver = new SetRingtoneReceiver();
	    	if(ringtoneReceiver != null) {
	    		MivorioApplication.registerAppReceiver(this, ringtoneReceiver, filter);
	    	}
	    }

	    if(playlistReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
	    	if(playlistReceiver != null) {
	    		MivorioApplication.registerAppReceiver(this, playlistReceiver, filter);
	    	}
		}
	    
		
		// Refreshes the bar at once; if the service is not connected yet, onServiceConnected calls
		// this again.
		updateSeekBar();
	}
	
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It also
	 * cancels the cache sync, unbinds both services and unregisters the receivers, then clears
	 * cached views so later updates look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && !Audio225356_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound) {
			unbindService(playerConnection);
	    	serviceBound = false; 
	    	serviceStarting = false;
	    }
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null; 

		hideRefreshProgress();
	}


	/**
	 * A text colour other than -1 is kept and painted as the controls' background; the toolbar
	 * theme colour is then passed on so every control is re-tinted.
	 */
	@Override
	protected void onToolbarSwatchReady(int textColor, int toolbarThemeColor) {
		if(textColor != -1) {
			toolbarColor = textColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarThemeColor);
	}

	
	@Override
	protected void onUserLeaveHint() {
	}

	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * On connection, the activity refreshes the bar, blinks the time if paused, and reconciles
	 * playlists. An empty service takes the activity's playlist; a service holding the same
	 * playlist lends its object to the activity and adapter, so both share one index and order.
	 */
	private ServiceConnection playerConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName name, IBinder svc) {
			audioService = (AudioService)((ServiceBinder)svc).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startProgressBlink();
			}

			if( (playlist != null) && (audioService != null) ) {
	        	Playlist service = audioService.getPlaylist();
	        	if( (service == null) || (service.size() == 0) ) {
	        		audioService.setPlaylist(playlist);
	        		audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if( playlist.isSamePlaylist(service) ) {
	        		playlist = service;
	        		audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(service);
					}
				}
	        	
	        	// A start requested before the service was bound runs now that playTrackAt can
	        	// reach the service.
	        	if(startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
	        	}
	        }
	        
			updateModeIndicators();
	    }
	    
	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
	    }
	};
	
	/**
	 * Once bound, the cache service is told which file holds this activity's cache data, and a
	 * CacheSyncTask starts reconciling cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public final void onServiceConnected(ComponentName name, IBinder svc) {
			cacheService = (AudioCacheService)((ServiceBinder)svc).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueSave("Audio225356_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio225356.this;
			cacheSyncTask.execute();
	    }
	    
	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheTask = null;
	    }
	};

	
	/**
	 * Each run copies the service position into the bar and the label and reposts itself after
	 * 1000 ms while playback continues. The chain ends when playback stops or the service or seek
	 * bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int updateTime = audioService.getPosition();
					if(updateTime != -1) {
						seekBar.setProgress(updateTime);
						setCurrentTime( TimeFormatter.format(updateTime) );
					} else {
						seekBar.setProgress(updateTime);
						setCurrentTime("0:00");
					}

					if( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} 
			}
		}
	};

	
	/**
	 * Walks the playlist and brings cache entries in line with reality. Saved flags whose files
	 * are gone, or whose caching is off, are cleared; queued items are downloaded when auto
	 * download is on; stale PLAYING or STREAMING marks become STOPPED; and the current track gets
	 * STREAMING, PLAYING or PAUSED. The loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio225356 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			
			if( (activity.playlist != null) && (activity.cacheService != null) ) {
				boolean keepSaved = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int n = activity.playlist.size();
					changed = false;
					for(int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean itemIsCurrent = item.isSameTrack(playingItem);
							if(activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A saved item only stays saved while its file is still there
								if(cacheItem.saved && !(keepSaved && activity.isSavedFileAvailable(uri))) {
									activity.cacheService.setItemSaved(uri, false);
									changed = true;
								}
								
								CacheItem.CacheState status = cacheItem.state;
								// Live streams and items that cannot be downloaded stay queued
								// without a download starting.
								if(downloadQueued && (status == CacheItem.CacheState.QUEUED) ) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if( ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING) )
										&& (!playingThisPlaylist || !itemIsCurrent) ) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current track's status is set last, so it replaces any STOPPED
							// mark the earlier check may have applied to the same entry.
							if(playingThisPlaylist && itemIsCurrent) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // No audioService
					// Without a player service only the saved-file check runs, because no item can
					// be current.
					int n = activity.playlist.size();
					changed = false;
					for(int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(activity.cacheService.isInCache(uri) && activity.cacheService.getCacheItem(uri).saved
									&& !(keepSaved && activity.isSavedFileAvailable(uri))) {
								activity.cacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			
			return Boolean.valueOf(changed);
		}

		
		@Override
		protected final void onCancelled() {
		}

		
		/**
		 * The rows are redrawn only when the pass changed some entry and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if( !isCancelled() && changed && (activity.recyclerView != null) ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the playlist, apply the persisted modes, sync the service,
	 * rebind the adapter and redraw the indicators. NOT_LOADED falls back to expanding from
	 * resources. Only ERROR_EXPANDING hides the spinner, and PLAYLIST_SAVED is received but not
	 * acted on.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if( "com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
	    		// This is computed before the playlist field is replaced, so it compares the
	    		// service with the previous playlist; a service with no playlist also counts as
	    		// current.
	    		boolean playlistIsCurrent = (audioService != null)
	    				&& ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) );
	    		RepeatMode repeatMode = getRepeatMode();
	    		ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist loadedPlaylist = Audio225356_PlaylistManager.getCurrentPlaylist();
	    		if(loadedPlaylist != null) {
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncServicePlaylist(playlist);
		    		setupAdapter();
		    		updateModeIndicators();
		    		// The loaded playlist is saved again right away, with its modes and synced
		    		// index.
		    		savePlaylist();
	    			if(playlistIsCurrent) {
	    				audioService.setPlaylist(playlist);
	    				audioService.startIndex = 0;
	    			}
		    		updateSeekBar();
	    			if( (audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
	    				startProgressBlink();
	    			}
	    		}
	    	} else if( "com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
	    		expandPlaylist();
	    	} else if( "com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
	    		boolean playlistIsCurrent = (audioService != null)
	    				&& ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) );
	    		RepeatMode repeatMode = getRepeatMode();
	    		ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist loadedPlaylist = Audio225356_PlaylistManager.getCurrentPlaylist();
	    		if(loadedPlaylist != null) {
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncServicePlaylist(playlist);
					setupAdapter();
		    		updateModeIndicators();
			    	if(playlistIsCurrent) {
			    		audioService.setPlaylist(playlist);
			    		audioService.startIndex = 0;
			    	}
	    		}
	    		// The spinner started by expandPlaylist is hidden whether or not a playlist came
	    		// back.
	    		hideRefreshProgress();
	    	} else if( "com.mivorio.dev540217.app705188.Audio225356.PlaylistManager.broadcast.ERROR".equals(action) ) {
	    		String statusString = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
	    		if(statusString != null) {
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	    			switch(status) {
	    			case ERROR_EXPANDING:
	    				hideRefreshProgress();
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
	    	if( "com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action) ) {
	    		
	    	} else if( "com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action) ) {
	    		
	    	}
	    }
	}
	
	
	/**
	 * All broadcasts are ignored unless the service is playing this activity's playlist, so
	 * another screen's playback never moves these controls. A state change also redraws the rows,
	 * since their status follows playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if(isPlayingCurrentPlaylist()) {
	    		if( "com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action) ) {
		    		String stateStr = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
		    		intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
		    		AudioService.PlaybackState state2 = AudioService.PlaybackState.valueOf(stateStr);
		    		switch(state2) {
		    		// Preparing shows the pause button and resets the position to 0:00 before the
		    		// first position update arrives.
		    		case Preparing:
		    			if(audioService != null) {
		    				setTrackTitle( audioService.getNowPlayingText() );
		    			}
		    			updatePlayPauseButtons(true);
		    			stopProgressBlink();
                        if(seekBar != null) {
		    				seekBar.setProgress(0);
		    			}
		    			setCurrentTime("0:00");
		    			break;
		    		case Stopped:
		    			if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
		    			if(seekBar != null) {
		    				seekBar.setProgress(0);
		    			}
		    			setCurrentTime("0:00");
		    			updatePlayPauseButtons(false);
		    			stopProgressBlink();
		    			// A real title is blanked on stop, but the no_track text is left as it is.
		    			if( (statusText != null) && !statusText.equals( getString(R.string.no_track) ) ) {
		    				String newStatus = "";
		    				setTrackTitle(newStatus);
		    			}
		    			break;
		    		case Playing:
		    			// updateSeekBar re-reads the duration and restarts the one-second updater
		    			// for the new playing state.
		    			updateSeekBar();
		    			updatePlayPauseButtons(true);
		    			stopProgressBlink();
		    			break;
		    		case Paused:
		    			updatePlayPauseButtons(false);
		    			// Pausing stops the updater chain, because the service no longer reports
		    			// playing, and starts the blink instead.
		    			startProgressBlink();
		    			break;
		    		default:
		    			break;
		    		}
		    		
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if(adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
		    	} else  if( "com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action) ) {
		    		if(seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
		    			seekBar.setProgress(seekPosition);
		    			setCurrentTime( TimeFormatter.format(seekPosition) );
		    		}
		    	} else  if( "com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
		    		// Empty text shows the no_track string. Text arriving while stopped blanks the
		    		// label, unless the label already shows no_track.
		    		String newStatus = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
                    if( (newStatus == null) || (newStatus.length() == 0) ) {
                        newStatus = getString(R.string.no_track);
                    } else if( (audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals( getString(R.string.no_track) ) ) {
                        newStatus = "";
                    }
		    		setTrackTitle(newStatus);
		    	} else  if( "com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action) ) {
		    		String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
		    		if(errorMessage != null) {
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
}
