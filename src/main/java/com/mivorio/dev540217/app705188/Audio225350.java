/*
 * Audio player screen that lists a playlist of tracks in a RecyclerView and drives playback
 * through a bound AudioService, keeping the seek bar, time labels, title and play, pause, shuffle
 * and repeat controls in step with the broadcasts that service sends. The playlist is either built
 * straight from resource arrays or, when those resources are expandable, loaded, expanded and
 * saved by Audio225350_PlaylistManager, whose results arrive as broadcasts and are read back
 * through its static current playlist. onCreate wires the views and builds or requests the
 * playlist, onStart binds the audio and cache services and registers three receivers, and onStop
 * saves, cancels the cache sync task, unbinds and unregisters. A bound AudioCacheService is
 * reconciled with playback by CacheStateSyncTask, and context-menu actions set sounds after a
 * write-settings then storage permission chain. Track info runs from a progress dialog through a
 * background task to showTrackInfo and a details dialog.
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
import android.graphics.Color;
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

public class Audio225350 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Shared preferences file that stores the shuffle and repeat modes under PLAYLIST_MODE and
	 * REPEAT_MODE; the list-position keys below go to the activity's own getPreferences file
	 * instead.
	 */
	static final String PREFS_NAME = "com.mivorio.dev540217.app705188.AudioActivity";
	/**
	 * File name handed to the playlist manager for every load, expand and save request.
	 */
	static final String PLAYLIST_FILE = "Audio225350_playlist.json";
	/**
	 * Cache file name queued for saving each time the cache service connects.
	 */
	static final String PLAYLIST_CACHE = "Audio225350_cache.dat";
	/**
	 * Keys written by savePlaylistPosition; refreshList reads listIndex back to restore the scroll
	 * position.
	 */
	static final String KEY_LAST_PLAYLIST_POSITION = "listIndex";
	static final String KEY_PLAYER_STATE = "playerState";
	static final String KEY_CURRENT_PLAYLIST_TRACK = "currentTrack";
	static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String REPEAT_MODE = "REPEAT_MODE";

	private static boolean autoStartEnabled = true;
	/**
	 * Label id passed to IconLabels.getLabel when no track description is available for sharing.
	 */
	int listeningSourceId = -1;
	/**
	 * Shared helper that isParentReachable delegates to.
	 */
	private static MivorioActivity.ParentReachability navigationHelper = new MivorioActivity.ParentReachability();

	/**
	 * Set when a bind to AudioService has been issued but not yet connected, so onStart and
	 * playTrack do not bind again; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the track resources must be expanded by the playlist manager; it selects load
	 * versus direct build in onCreate, and onStop and onRestart act on the playlist file only when
	 * it is set.
	 */
	private boolean playlistExpandable;

	/**
	 * Flags that decide which per-track context-menu entries are added and whether their handlers
	 * act.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	/**
	 * Last text given to setTitleText, kept even when the title view is missing and saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * Text and icon colors; normalColor marks active controls and accentColor the dimmer inactive
	 * indicators. Both are recomputed by applyToolbarColors.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * This screen's playlist; it may be replaced by the service's copy of the same playlist or by
	 * one the playlist manager delivers.
	 */
	private Playlist playlist;
	private CacheStateSyncTask cacheStateTask;
	private CacheClient cacheConnection;
	/**
	 * Player type read from preferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Request codes used both as runtime permission request codes and as selectors that map to a
	 * RingtoneManager type in setItemAsSound callers.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Pending sound-setting request and track row, kept while a dialog or the system settings
	 * screen is open; -1 in either means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshMenuItem is known.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept when the options menu is built.
	 */
	private boolean refreshWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills each one.
	 */
	private static final int TRACK_INFO_DLG = 2;
	private static final int GET_TRACK_INFO_PROGRESS = 3;
	/**
	 * Contents of the track-info dialog; all are written in onSaveInstanceState and read back in
	 * onCreate so a shown dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri compared in isNewErrorHtml: a live stream whose uri equals it skips the metadata fetch
	 * and shows empty metadata instead.
	 */
	volatile String lastFailedHtml;
	/**
	 * Track whose info is being fetched; finding it in saved state tells onCreate a fetch was in
	 * progress.
	 */
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;

	/**
	 * One Toast reused by showToast so a new message replaces the previous one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Screen rotation captured in onCreate; -1 means no display was available.
	 */
	private int displayRotation = -1;

	/**
	 * Connection callbacks for AudioService; on connect the service is taken from the binder's
	 * serviceRef and this screen's playlist is reconciled with the one the service holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar and buttons first so they reflect whatever the service is
			// already doing.
			updateProgressViews();
			// A paused service keeps a steady time label, so the blink started elsewhere is
			// stopped.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			// If this is a new playlist, set the new playlist in the audio service.
			if (playlist != null) {
				if (audioService != null) {
					Playlist playlist2 = audioService.getPlaylist();
					// A service with no playlist or an empty one takes this screen's playlist,
					// starting at index 0 with autoplay off.
					if (playlist2 == null || (playlist2 != null && playlist2.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else {
						// Adopt the service's copy of this playlist.
						if (playlist.isSamePlaylist(playlist2)) {
							// Sharing one object means index and mode changes the service makes
							// are seen here, and the adapter is pointed at the same list; a
							// different playlist already in the service is left untouched.
							playlist = playlist2;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist2);
							}
						}
					}

					// Pending autoplay is honoured only here, once the service exists, and the
					// flag is cleared so it fires once.
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Indicators are drawn from the stored preferences rather than from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Connection callbacks for AudioCacheService; each connect queues the cache file for saving
	 * and starts a fresh CacheStateSyncTask that reconciles cache states with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueSave(PLAYLIST_CACHE);
			cacheStateTask = new CacheStateSyncTask();
			cacheStateTask.activity = Audio225350.this;
			cacheStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Blink tick: each run alternates the current-time label between visible and invisible; it
	 * does nothing before the label has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	/**
	 * Derives the control colors: passing Color.WHITE means use the toolbar theme's text color,
	 * otherwise the given color is used directly. accentColor is the theme's secondary text color
	 * for that base, or the base itself when the theme attribute is absent. Play, pause, prev,
	 * next, title and times get normalColor; shuffle and repeat indicators get accentColor until
	 * their update methods recolor them.
	 */
	private void applyToolbarColors(int accentColor) {
		if (accentColor == Color.WHITE) {
			int styleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
			}
		} else {
			normalColor = accentColor;
		}
		// Default so accentColor still has a value when the theme lookup below finds no style.
		this.accentColor = normalColor;
		int styleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), normalColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * Starts playback of a row: marks it current, and only when the adapter has an item there and
	 * the service is bound, hands the playlist to the service and sends a play command carrying
	 * TRACK_INDEX. When not yet bound it binds with the same intent, and the connect callback
	 * refreshes the views; recyclerView must already be set up.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes updateProgressViews fetch the now-playing
				// text again and setTitleText look the view up anew.
				titleView = null;

				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateProgressViews();
				}
			}
		}
	}

	/**
	 * Returns "audio_event", built by lower-casing the prefix and adding the suffix.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen by
	 * isSamePlaylist; broadcasts, the seek bar and the play state all depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Sets the mode on this screen's playlist and on the service's, shuffling both for SHUFFLE.
	 * The service copy is reshuffled only when its order differs from this one or there is no
	 * local playlist, so a shared object shuffled above is not shuffled again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Keep the playlists in synch.
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so a getShuffleMode call right after already reads
				// the new mode.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to this playlist directly, then is
	 * persisted and announced like the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon dimmed with accentColor; ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both in normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only brightens the existing drawable; SEQUENTIAL and any other mode reset the
	 * shuffle icon and dim it with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeView != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleModeView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws
	 * IllegalArgumentException for a name that is not a constant. The playlist, service and
	 * SEQUENTIAL fallbacks are reached only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the stored default and the
	 * final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	 * Re-finds the seek bar each call and enables it only while the service plays this playlist.
	 * With a track loaded, max is the duration and progress the position, both in the units the
	 * service reports; a position or duration of -1 shows 0:00. It also installs the seek listener
	 * and syncs the play and pause buttons.
	 */
	private void updateProgressViews() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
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
						// Starts the one-second refresh loop; progressUpdater keeps rescheduling
						// itself while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// fromTouch separates user drags from the setProgress calls this class
						// makes, so only drags seek, and only while this playlist is the one
						// playing.
						if (fromTouch && audioService != null) {
							// Only change position if this playlist is being played.
							if (isPlayingThisPlaylist()) {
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
	 * Once a second, copies the service position into the seek bar and current-time label; a -1
	 * position shows 0:00 and SeekBar clamps the progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Rescheduling stops once playback stops; a later Playing broadcast restarts
					// it through updateProgressViews.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Shows exactly one of the two buttons: pause while the service is playing this playlist, play
	 * otherwise, looking each view up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();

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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * statusText is stored before the view check so the text is saved across recreation even when
	 * the view is missing.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as phone-capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * for ringtones a phone-capable device; then asks SetRingtoneService to do the work. errString
	 * wins over errStringId, and an empty errString marks success with no toast. Example: a
	 * ringtone request on a device without telephony shows unable_to_set_ringtone_on_wifi, while a
	 * notification sound there is sent.
	 */
	private void setItemAsSound(int index, int ringtoneType) {
		int errStringId = -1;
		String errString = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						errString = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						errStringId = R.string.unable_to_set_ringtone_on_wifi;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						errString = "";
					}
				} else {
					errStringId = R.string.error_could_not_get_selected_item;
				}
			} else {
				errStringId = R.string.error_no_playlist;
			}
		} else {
			errString = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
		}
		if (errString != null) {
			if (errString.length() > 0) {
				Toast.makeText(this, errString, Toast.LENGTH_LONG).show();
			}
		} else if (errStringId != -1) {
			Toast.makeText(this, errStringId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			default:
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
	}

	/**
	 * Applies playback broadcasts from AudioService, ignoring every action unless the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant for valueOf to
					// accept it.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// Preparing shows the pause button and the new title, resets progress to
						// 0:00 and starts the blink while the track loads.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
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

						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
							break;

						// Stopped resets progress, shows play, blinks 0:00 and blanks the title
						// unless it already shows the no-track text.
						case Stopped:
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

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;

						// Playing re-runs updateProgressViews, which sets the duration and
						// restarts the one-second updater.
						case Playing:
							updateProgressViews();
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
					}

					// Every state change redraws the rows so per-track play markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position extra defaults to 0 when absent.
						int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no-track text; a real title arriving while
					// stopped is blanked, matching the Stopped branch.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Blank the title if playback is stopped but we have a current track title.
							title = "";
						}
					}
					setTitleText(title);
				} else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action)) {
					// Do nothing.
				} else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Errors replace the title text; a missing message leaves the title
						// unchanged.
						setTitleText(errorMessage);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing - no message needed;
			} else if ("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing - no message needed;
			}
		}
	}

	/**
	 * Applies results from the playlist manager: loaded or expanded playlists replace this
	 * screen's one, a load miss triggers an expansion, and expansion errors stop the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so it compares the service against
				// the previous playlist: true when the service has none or holds that same
				// playlist.
				boolean shouldUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are taken from preferences so the delivered playlist carries the user's
				// current choices rather than those stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio225350_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist();
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the delivered playlist back to the file with the applied modes.
					savePlaylistFile();

					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateProgressViews();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, minus the save, since the expand request
				// already asked the manager to save, and minus the progress refresh; the refresh
				// progress is then hidden even when no playlist was delivered.
				boolean shouldUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio225350_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist();
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing - no message needed;
			} else if ("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							// Do nothing - no message needed;
							break;
					}
				}
			}
		}

		/**
		 * Carries the service's playing position and state over to a new object for the same
		 * playlist, then hands this playlist to the service. The service's index is kept when its
		 * own list holds the current item there; otherwise the current item is found in the new
		 * playlist by item and then by uri. A service holding a different playlist makes it return
		 * without touching the service.
		 */
		private void syncServicePlaylist() {
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					if (!servicePlaylist.isSameObject(playlist)) {
						if (!servicePlaylist.isSamePlaylist(playlist)) {
							return;
						}
						// Check to see if playing track is still at same index.
						int newIndex = servicePlaylist.getCurrentIndex();
						// Example: the service index is -1, so the current item is looked up; if
						// indexOf finds no match but its uri is the sixth entry, indexOfUri
						// returns 5 and row 5 becomes current.
						if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
							// Look up the current track in the new playlist track list.
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								newIndex = playlist.indexOf(currentItem);
								if (newIndex == -1) {
									newIndex = playlist.indexOfUri(currentItem.uri);
								}
							} else {
								newIndex = -1;
							}
						}

						if (playlist.isValidIndex(newIndex)) {
							playlist.setCurrentIndex(newIndex);
						}
					}
					// The playback state is copied even when the objects are the same, so
					// playerState matches the service when saved.
					playlist.playerState = audioService.getPlaybackState();
				}
				// Apply the changed playlist to the service.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Background pass over the playlist that fixes cache entries against settings and playback and
	 * returns true when any entry changed, so onPostExecute redraws the list. It reads the
	 * activity's fields from the worker thread and stops early when cancelled.
	 */
	final class CacheStateSyncTask extends AsyncTask {
		Audio225350 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean canKeepInDevicePlaylist = CachePreferences.isCacheEnabled();
				boolean canDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Decides whether per-item play states may be set at all: only the service's
					// own playlist has a current track.
					boolean currentListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in for the current item when another playlist is
					// playing.
					AudioItem currentItem = currentListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						// Checked per item so onStop's cancel ends the loop between items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isInCache(uri)) {
								// Check the 'saved' state of the item in the cache.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A saved entry loses its saved flag when keeping downloads is
								// turned off, the uri is empty, or the file is no longer at its
								// cache path.
								if (cacheItem.saved) {
									if (!canKeepInDevicePlaylist || uri == null || uri.length() == 0 || activity.audioCacheService == null
										|| !(new File(activity.audioCacheService.getItemPath(uri)).exists())) {
										activity.audioCacheService.setItemSaved(uri, false);
										result = true;
									}
								}

								// Check to see if the item should be downloaded.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only when auto-download is on and
								// the item is downloadable and not live, with the same flags as
								// the Download only menu action.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else {
									// A PLAYING or STREAMING state left on any item other than the
									// current track of the playing playlist is reset to STOPPED.
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
										if (!currentListPlaying || !sameItem) {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											result = true;
										}
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state its entry is left as it is.
							if (currentListPlaying && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the saved-flag check runs.
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								// Check the 'saved' state of the item in the cache.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (!canKeepInDevicePlaylist || uri == null || uri.length() == 0 || activity.audioCacheService == null
											|| !(new File(activity.audioCacheService.getItemPath(uri)).exists())) {
										activity.audioCacheService.setItemSaved(uri, false);
										result = true;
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
			}
			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Object resultObj) {
			// A cancelled task or a pass with no change leaves the list as it is.
			boolean result = (Boolean)resultObj;
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio225350_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A white primary color leaves the control bar background unchanged; the accent goes to
	 * applyToolbarColors, where white again means use the theme text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio225350_activity_title);

		// Inflates the control bar into the stub; NO_ID lets the inflated root keep its own layout
		// id, so the button lookups below find views inside it.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null) {
				controlStub.setVisibility(View.GONE);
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

		// The recycler view is required; later code dereferences it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		boolean hasSavedState = false;
		// Restores dialog, title and refresh state; a saved GettingTrackInfo item means a
		// track-info fetch was running when the activity was destroyed.
		if (savedInstanceState != null) {
			hasSavedState = true;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshWhenReady = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;

		// When the manager is not already loading, expandable resources are requested from the
		// saved file and plain ones are built here. The maximum age is 24 * 60 * 60000 =
		// 86,400,000 ms, or 0 while track info is shown or fetched.
		if (!Audio225350_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio225350_track_types,
					R.array.Audio225350_track_files);
			if (playlistExpandable) {
				refreshWhenReady = true;
				// Use a one-day maximum age unless track info is being shown or fetched.
				long maxAgeMillis;
				if ((!showingTrackInfo && !gettingTrackInfo)) {
					maxAgeMillis = 24 * 60 * 60000;
				} else {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable playlists are built straight from the four resource arrays, with
				// the stored modes and a fixed id, and shown at once.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.id = "Audio225350/playlist_705188_540217_225350";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Audio225350_track_files, R.array.Audio225350_track_titles, R.array.Audio225350_track_descriptions, R.array.Audio225350_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// A load is already running; its broadcast will deliver the playlist. Without saved
			// state the expandable flag is recomputed, otherwise the restored flags stand.
			if (!hasSavedState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio225350_track_types,
					R.array.Audio225350_track_files);
				refreshWhenReady = playlistExpandable;
			}

			if (Audio225350_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-based colors apply until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(Color.WHITE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the audio service unless it is bound or a bind is pending, binds the cache service
	 * unless bound, and registers the three receivers only if they are not already registered;
	 * onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent serviceIntent = new Intent("com.mivorio.dev540217.app705188.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
				// PLAYER_TYPE 0 matches the value the play button sends.
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				MivorioApplication.registerAppReceiver(this, audioReceiver, statusIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				MivorioApplication.registerAppReceiver(this, ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ringtoneIntentFilter.addAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ringtoneIntentFilter.addAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ringtoneIntentFilter.addAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ringtoneIntentFilter.addAction("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.broadcast.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				MivorioApplication.registerAppReceiver(this, playlistReceiver, ringtoneIntentFilter);
			}
		}

		// Draws whatever state is known now; with the service still unbound the seek bar is left
		// disabled until the connect callback runs.
		updateProgressViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can scroll back to it.
		savePlaylistPosition();
		configChanging = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the expandable playlist unless the manager is already saving it.
		if (playlistExpandable && !(Audio225350_PlaylistManager.isSaving(this))) {
			savePlaylistFile();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		blinkTimer.stop();
	}

	/**
	 * Stores the first fully visible row, 0 when none is, along with the playlist's player state
	 * and current index.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int corePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (corePos == RecyclerView.NO_POSITION) {
				corePos = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(KEY_LAST_PLAYLIST_POSITION, corePos);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_PLAYLIST_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Key names must match those read in onCreate; the scroll offset is read from the live
		// dialog only while track info is shown.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshWhenReady);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		// After a restart, an expanded playlist is expanded again and a saved one is loaded with
		// the one-day maximum age; other statuses do nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio225350_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60000);
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. Pending autoplay starts track 0 only when the service is stopped, or paused on a
	 * different playlist, and is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// Attach or update the playlist adapter.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225350));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt(KEY_LAST_PLAYLIST_POSITION, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Seeds the manager's static current playlist with one carrying this playlist's id, source,
	 * modes and owner, then asks it to expand from the resource arrays and save the result to
	 * PLAYLIST_FILE, showing refresh progress meanwhile.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225350_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Audio225350/playlist_705188_540217_225350";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio225350_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225350_track_files);
		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225350_track_titles);
		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225350_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225350_track_types);
		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILE, passing the maximum age in milliseconds; the result
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.action.LOAD", null, this, Audio225350_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	private void savePlaylistFile() {
		Intent playlistIntent = new Intent("com.mivorio.dev540217.app705188.Audio225350.PlaylistManager.action.SAVE", null, this, Audio225350_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager takes the playlist from its static slot, so it must be set before the save
		// command starts.
		Audio225350_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Expands the refresh action view when the menu exists; otherwise remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen.
		if (requestCode == 50) {
			// Request code 50 is the one requestWriteSettingsPermission uses; with the setting
			// granted, the remembered request moves on to the storage permission, otherwise it is
			// dropped.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes, with unknown
		// repeat modes shown as off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem toggleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (toggleItem != null) {
					toggleItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatResId;
				switch (repeatMode) {
					case OFF:
						repeatResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;
					default:
						repeatResId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatResId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Formats "title (artist, album, year)" with only the parts present. For example, "Song", "A",
	 * no album, "1999" gives "Song (A, 1999)". hasShareableUri adds a space and the uri. A track without a
	 * title uses its uri or "".
	 */
	private String describeTrack(AudioItem item) {
		StringBuilder builder = null;
		String title = "";
		if (item != null) {
			// A null or empty title falls to the uri branch below.
			title = item.title;
			if (title != null && title.length() > 0) {
				// Show the track artist, album and year as well, if available.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					builder = new StringBuilder();
					builder.append(title)
						.append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ").append(album);
						}
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(", ").append(year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(")");
					title = builder.toString();
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}
		// Every path ends in the listening_to format; a null item uses "" as its argument.
		return getString(R.string.listening_to, title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
			case R.id.refresh:
				// Refresh saves the list position and re-expands the playlist from resources.
				savePlaylistPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String text = "";

				// Prefers the service's now-playing text, skipping the no-track text, plus its
				// shareable uri; otherwise describes this playlist's current track; an empty
				// result falls back to the source label.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, IconLabels.getLabel(this, listeningSourceId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The shuffle entries leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat entries change the mode and count as handled only when a playlist exists.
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

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Pins the share item to the action bar, or removes it when sharing is hidden.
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
		// The refresh item is kept and remembered only when refreshWhenReady; a progress request
		// made before the menu existed is replayed here.
		if (refreshWhenReady) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Always true below API 23, where no separate write-settings grant exists.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Remembers the request, then explains why system-settings access is needed; OK opens that
	 * settings screen for this package with request code 50, and cancel or dismissal clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int setRingtoneCode, int trackIndex) {
		permissionRequestCode = setRingtoneCode;
		permissionTrackIndex = trackIndex;

		String promptString = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showPermissionDialog(promptString, listener, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each known request code maps to one sound type; a grant applies it to the remembered
		// row, and the pending request is cleared whatever the result.
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * With storage permission already held the sound is set at once; when a rationale should be
	 * shown, a dialog asks first and OK requests with the stored code; otherwise the permission is
	 * requested directly.
	 */
	private void requestStoragePermission(int ringtoneCode, int trackIndex) {
		permissionRequestCode = ringtoneCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first; the permission is requested once the user accepts it.

				String promptString = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio225350.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				showPermissionDialog(promptString, listener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneCode);
			}
		} else {
			switch (ringtoneCode) {
				case SET_RINGTONE_PERMISSION_REQUEST:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_PERMISSION_REQUEST:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_PERMISSION_REQUEST:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String promptString, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(promptString)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play : {
					// Hands this playlist to the service and plays its current index, or row 0
					// when there is no playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventKey();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause : {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop : {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.prev: {
					// While this playlist plays, prev and next go to the service; otherwise only
					// the local current row moves and the list is redrawn, with no playback.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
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
					break;
				}

				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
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
					break;
				}

				case R.id.indicator_shuffle : {
					// Toggles between SEQUENTIAL and SHUFFLE.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat : {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
					break;
				}
			}
		}
	}

	/**
	 * Group ids encode the action and item ids the row position, which onContextItemSelected
	 * decodes; groups 1 to 4 and 6 are added here.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isPhoneCapable()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		// The item id carries the row position; -1 goes straight to the base class.
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case 1: // Set as ringtone.
					if (ringtoneEnabled) {
						// Write-settings access is needed first; once it is held the chain
						// continues with the storage permission and then sets the sound.
						if (canWriteSettings()) {
							requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, index);
						} else {
							requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
						}
					}
					break;

				case 2: // Set as notification sound.
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
						} else {
							requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
						}
					}
					break;

				case 3: // Set as alarm sound.
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_ALARM_PERMISSION_REQUEST, index);
						} else {
							requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, index);
						}
					}
					break;

				case 4: // Share.
					if (shareEnabled) {
						Intent inviteIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String trackDesc = describeTrack(audioItem);
								if (trackDesc.length() == 0) {
									trackDesc = getString(R.string.listening_to, IconLabels.getLabel(this, listeningSourceId));
								}
								inviteIntent = new Intent(Intent.ACTION_SEND);
								inviteIntent.setType("text/plain");
								inviteIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (inviteIntent != null) {
							startActivity(inviteIntent);
						}
					}
					break;

				case 6 : // Track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.type.isLiveStream();
							// The progress dialog's onPrepareDialog reads pendingTrackItem and
							// starts the fetch.
							pendingTrackItem = item;
							showDialog(GET_TRACK_INFO_PROGRESS);
						}
					}
					break;

				case 11: // Download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// The bound cache service is called directly; without it the same
							// download goes out as a start command whose AUTOPLAY extra is true.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12: // Download only
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				case 14: // Play
					playTrack(index);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case 15: // Play
					playTrack(index);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause
					// Acts only on the row that is current in the playlist the service is playing.
					if (audioService != null && playlist != null) {
						boolean isCurrentListAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentListAndPlaying && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null) {
						boolean isCurrentListAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isCurrentListAndPlaying && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 18: // Reset track progress
					if (audioService != null && playlist != null) {
						boolean isCurrentListAndPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean changed = false;
						// The current track is also rewound in the service; any other row only has
						// its cached progress zeroed, which needs the cache service.
						if (isCurrentListAndPlaying && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete downloaded track
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// Uses the bound cache service when available, otherwise sends a
							// DELETE start command for the uri.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app705188.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				// Unknown groups return the base class result, skipping handled = true below.
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			// The Toast is created once with empty text and then reused with new text on each
			// call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DLG:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GET_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress cancels the running fetch, drops the pending item and
				// discards the dialog instance.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_PROGRESS);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DLG:
				// Each section's heading, divider and text are shown only when its value is
				// non-empty; a missing title shows the no-title text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View textViewSeparator = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.album_heading);
					textViewSeparator = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.year_heading);
					textViewSeparator = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					textViewSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headerView = trackInfoView.findViewById(R.id.description_heading);
					textViewSeparator = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout; a restored offset
								// applies only when the description section is shown.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (textViewSeparator != null) {
							textViewSeparator.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Starts the fetch for the pending track: live streams fetch metadata unless the uri
			// matches lastFailedHtml, which shows empty metadata at once; bundled assets are read
			// from the asset file; other tracks use the remote task. No pending track posts
			// TrackInfoFailureTask.
			case GET_TRACK_INFO_PROGRESS:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewErrorHtml(item.uri)) {
							pendingTrackItem = item;
							TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoDialogCallback listener = new TrackInfoDialogCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String assetPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder prefixes the asset path: folder "audio" and
								// uri "a.mp3" open "audio/a.mp3"; an empty or null folder leaves
								// the uri as is.
								if (folder != null && !("".equals(folder))) {
									assetPath = folder + "/" + assetPath;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException ioe) {
								// An unreadable asset clears the task and pending track and
								// removes the progress dialog on the UI thread.
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GET_TRACK_INFO_PROGRESS);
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
				} else {
					if (uiHandler != null) {
						uiHandler.post(new TrackInfoFailureTask(this));
					}
				}
				break;
		}
	}

	private boolean isNewErrorHtml(String url) {
		// False for a null uri or one equal to lastFailedHtml.
		return url != null && !(url.equals(lastFailedHtml));
	}

	// The steps the track-info helper TrackInfoDialogCallback takes around filling the fields: the
	// finished task and the pending item are dropped, and the dialog opens scrolled to the top.
	void cancelDialogCallback() {
		trackInfoTask = null;
	}

	void showMetadataButtonIfAvailable() {
		trackInfoScrollY = 0;
	}

	void cancelRemoveMetadataButtonAfterDelay() {
		pendingTrackItem = null;
	}

	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Called with the fetch result; clears the task and pending track, then on the main thread
	 * swaps the progress dialog for the details dialog. With metadata, a song title is added below
	 * the track title after two line breaks, and an online or offline line, listener counts, peak,
	 * maximum and bitrate fill the Shoutcast section.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_PROGRESS);
					// Compared by reference, so only the shared empty instance counts as no
					// metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String CR = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + CR + CR + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder builder = new StringBuilder();
						// Any non-zero streamStatus is shown as online.
						builder.append(metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								.append(CR)
								.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(CR)
								.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(CR)
								.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(CR)
								.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so their sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DLG);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

}
