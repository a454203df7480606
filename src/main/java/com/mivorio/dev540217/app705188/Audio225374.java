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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The playlist screen of Audio225374: its playlist, played by the AudioService, with the player controls, repeat and
 * shuffle, share and track info (done by the helpers Audio225374_MetadataListener, _TrackInfoCallback,
 * _TrackInfoRunnable and _ToastRunnable).
 */
public class Audio225374 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/** The preferences file holding the repeat and shuffle modes, shared by the screens. */
	private static final String MODES = "com.mivorio.dev540217.app705188.AudioActivity";
	private static final String MANAGER = "com.mivorio.dev540217.app705188.Audio225374.PlaylistManager";
	private static final String EXTRA = "com.mivorio.dev540217.app705188.PlaylistManager.extra.";
	private static final String PLAYLIST_FILE = "Audio225374_playlist.json";
	private static final long ONE_DAY = 86400000L;

	private Playlist playlist;
	private RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean blinkVisible;
	private Toast toast;
	private final Handler uiHandler = new Handler();

	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceBindRequested;

	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressPending;
	private MenuItem refreshMenuItem;

	private View trackInfoView;
	private TrackInfoTask<?, ?> trackInfoTask;
	private AudioItem pendingTrackInfoItem;
	private int trackInfoScrollY;
	/** A live stream URL whose server had no status page: its status isn't asked again. */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the player's news about this screen's playlist is shown.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE))) {
				case Preparing:
					setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					showPosition(0);
					break;
				case Stopped:
					showPosition(0);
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
					titleBlinker.start();
					break;
				}
				notifyPlaylistChanged();
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				showPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String title = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				String message = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	};

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = (MANAGER + ".broadcast.PLAYLIST_LOADED").equals(action);
			if (loaded || (MANAGER + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// The service takes the new list if it had none or played this one.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist newPlaylist = Audio225374_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = getRepeatMode();
					playlist.shuffleMode = getShuffleMode();
					syncServicePlaylist();
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (loaded) {
						// An expanded playlist is saved by the manager itself.
						savePlaylist();
					}
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					if (loaded) {
						updateSeekBar();
						if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
							titleBlinker.start();
						}
					}
				}
				if (!loaded) {
					hideRefreshAction();
				}
			} else if ((MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((MANAGER + ".broadcast.ERROR").equals(action)) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
					hideRefreshAction();
				}
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder<?>) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.isPaused()) {
				titleBlinker.start();
			}
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The screen shows the service's own list from now on: one cursor, one order.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/** Blinks the current time while paused. */
	private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/** Moves the seek bar and the time each second while playing. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				showPosition(audioService.getPosition());
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** The stream status shown in the track-info dialog, on the UI thread. */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				if (metadata != null && metadata != TrackMetadata.empty()) {
					String lineSeparator = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
					}
					trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** The track-info fetch is over. */
	static void clearTrackInfo(Audio225374 activity) {
		activity.trackInfoTask = null;
	}

	/** The track-info dialog opens at its top. */
	static void refreshTrackInfoViews(Audio225374 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** No track waits for its info. */
	static void prepareTrackInfoDialog(Audio225374 activity) {
		activity.pendingTrackInfoItem = null;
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
		return new ParentReachability().isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio225374_activity_title);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setToolbarTitle(R.string.Audio225374_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		controls.setLayoutResource(R.layout.music_controls);
		controls.setInflatedId(View.NO_ID);
		controls.inflate();
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}
		currentTimeView = (TextView) findViewById(R.id.time_current);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					currentTimeView.setText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		boolean restoringTrackInfo = false;
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingTrackInfoItem = state.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			if (state.getString("StatusText") != null) {
				setTrackTitle(state.getString("StatusText"));
			}
			startProgressPending = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		// While the manager is busy, its broadcasts bring the playlist.
		if (!Audio225374_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio225374_track_types, R.array.Audio225374_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The stored playlist is taken up to a day old, but not when track info is being restored.
				startPlaylistLoad(restoringTrackInfo ? 0L : ONE_DAY);
			} else {
				playlist = newPlaylistExpander().fromResources(this, R.array.Audio225374_track_files, R.array.Audio225374_track_titles,
						R.array.Audio225374_track_descriptions, R.array.Audio225374_track_types).build();
				refreshPlaylistAdapter();
			}
		} else {
			if (state == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio225374_track_types, R.array.Audio225374_track_files);
			}
			if (Audio225374_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarColor) {
		if (toolbarBgColor != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(toolbarBgColor);
		}
		// Without a colour the controls take the toolbar theme's.
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarColor != -1) {
			accentColor = toolbarColor;
		} else if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		secondaryColor = toolbarTheme != 0 ? ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor) : accentColor;
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			((ImageView) findViewById(id)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			((TextView) findViewById(id)).setTextColor(accentColor);
		}
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0),
					serviceConnection, BIND_AUTO_CREATE);
		}
		IntentFilter playerFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		playerFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		playerFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		playerFilter.addAction(AudioService.BROADCAST_ERROR);
		playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(audioServiceReceiver, playerFilter);
		IntentFilter managerFilter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
		managerFilter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
		managerFilter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
		managerFilter.addAction(MANAGER + ".broadcast.ERROR");
		managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(playlistManagerReceiver, managerFilter);
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio225374_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(ONE_DAY);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio225374_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(playlistManagerReceiver);
		trackTitleView = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			state.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
						.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0)
						.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				sendToPlayer(audioService.getPauseAction());
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// With another playlist playing, only the cursor moves.
			if (isPlayingCurrentPlaylist()) {
				sendToPlayer(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				notifyPlaylistChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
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

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/** The context menu's items carry the track's position as their id, the action as their group. */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
		switch (item.getGroupId()) {
		case 4:
			if (track != null) {
				share(describeItem(track));
			} else {
				Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case 6:
			if (track != null) {
				// The fetch starts when the progress dialog is prepared.
				pendingTrackInfoItem = track;
				showDialog(3);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			expandPlaylist();
			return true;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
						: item.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.stop:
			if (audioService != null) {
				sendToPlayer(audioService.getStopAction());
			}
			return true;
		case R.id.share:
			// What the player plays is shared first, else the playlist's current track.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri()) {
					text += (text.length() > 0 ? " " : "") + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			share(text.length() > 0 ? text : getString(R.string.listening_to, IconLabels.getLabel(this, -1)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
			showTrackInfoSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
			showTrackInfoSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
			showTrackInfoSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
			showTrackInfoSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == 3) {
			AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				uiHandler.post(new Audio225374_ToastRunnable(this));
			} else if (item.type.isLiveStream()) {
				if (item.uri != null && !item.uri.equals(lastBadHtml)) {
					MetadataFetchTask task = new MetadataFetchTask(new Audio225374_MetadataListener(this, item));
					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, TrackMetadata.empty());
				}
			} else if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(new Audio225374_TrackInfoCallback(this, item));
				trackInfoTask = task;
				try {
					task.execute(getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri));
				} catch (IOException e) {
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					uiHandler.post(new Audio225374_TrackInfoRunnable(this, item));
				}
			} else {
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio225374_TrackInfoCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
	}

	/** A section of the track-info dialog shows only with a value. */
	private void showTrackInfoSection(String value, int headingId, int lineId, int textId) {
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void sendToPlayer(String action) {
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	/** Hands the playlist to the player and plays the track; binds to the player if not bound. */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null && adapter.getItem(position) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra(AudioService.EXTRA_TRACK_INDEX, position);
			startService(intent);
			// The next updateSeekBar shows the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void updateSeekBar() {
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			showPosition(audioService.getPosition());
			int duration = audioService.getDuration();
			((TextView) findViewById(R.id.time_total)).setText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/** The position in ms, -1 for none. */
	private void showPosition(int position) {
		seekBar.setProgress(position);
		currentTimeView.setText(position != -1 ? TimeFormatter.format(position) : "0:00");
	}

	private void stopBlinking() {
		titleBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/** Pause shows while this playlist plays, play otherwise. */
	private void updatePlayPauseButtons(boolean streamPlaying) {
		boolean playing = streamPlaying && isPlayingCurrentPlaylist();
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		trackTitleView.setText(title);
	}

	private void notifyPlaylistChanged() {
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences(MODES, MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.valueOf(getSharedPreferences(MODES, MODE_PRIVATE).getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(toastMessage);
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled unless it is the screen's list, shuffled above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		showToast(toastMessage);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		repeatView.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		repeatView.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryColor : accentColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? accentColor : secondaryColor, PorterDuff.Mode.SRC_IN);
	}

	/** One toast, so quick taps replace its text. */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	/** "Listening to" the title, its artist, album and year in brackets, and a web address. */
	private String describeItem(AudioItem item) {
		String text = item.title;
		if (text == null || text.length() == 0) {
			text = item.uri != null ? item.uri : "";
		} else {
			StringBuilder details = new StringBuilder();
			for (String detail : new String[] { item.artist, item.album, item.year }) {
				if (detail != null && detail.length() > 0) {
					details.append(details.length() > 0 ? ", " : "").append(detail);
				}
			}
			if (details.length() > 0) {
				text += " (" + details + ")";
			}
			if (item.hasShareableUri()) {
				text += " " + item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void share(String text) {
		startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	private Playlist.PlaylistExpander newPlaylistExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio225374/playlist_705188_540217_225374";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225374));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/** Carries the player's track and state over to a newly loaded copy of the playlist it plays. */
	private void syncServicePlaylist() {
		if (audioService == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			if (!servicePlaylist.isSameObject(playlist)) {
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					return;
				}
				AudioItem current = audioService.getCurrentItem();
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), current)) {
					index = current == null ? -1 : playlist.indexOf(current) != -1 ? playlist.indexOf(current) : playlist.indexOfUri(current.uri);
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			playlist.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
	}

	private void startPlaylistLoad(long maxAge) {
		startService(new Intent(MANAGER + ".action.LOAD", null, this, Audio225374_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	/** The manager builds the playlist from the track arrays and saves it; progress shows until it is done. */
	private void expandPlaylist() {
		Audio225374_PlaylistManager.setLastPlaylist(newPlaylistExpander().build());
		startService(new Intent(MANAGER + ".action.EXPAND", null, getApplicationContext(), Audio225374_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio225374_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio225374_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio225374_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio225374_track_types)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		showRefreshAction();
	}

	private void savePlaylist() {
		Audio225374_PlaylistManager.setLastPlaylist(playlist);
		startService(new Intent(MANAGER + ".action.SAVE", null, this, Audio225374_PlaylistManager.class).putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
	}

	/** Shows the refresh progress, or once the menu exists. */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}
}
