/*
 * Runs a playlist screen whose tracks are loaded, built or saved by a manager service and played
 * by the bound AudioService. onCreate reads the manager's status and then waits for it, sends it a
 * LOAD with a maximum age, or builds the playlist from resource arrays directly.
 * playlistManagerReceiver adopts the manager's playlist when it is loaded or expanded, applies the
 * stored repeat and shuffle modes, hands it to the service and, after a load, saves it; a
 * PLAYLIST_NOT_LOADED broadcast starts an expansion. audioServiceReceiver drives the buttons, seek
 * bar, time and title, but only while the service plays this same playlist. Track info goes from
 * the context menu through progress dialog 3, whose preparation starts a fetch, to showTrackInfo,
 * which fills the fields that dialog 2 shows and that onSaveInstanceState keeps across recreation.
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
 * A playlist screen: its tracks, loaded and expanded by the screen's playlist manager and played by the AudioService
 * through the music controls, with repeat, shuffle, share and each track's info. A screen gives its manager, its
 * resources and the helpers that do the four track-info roles.
 */
public abstract class AudioActivity extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/** Holds the repeat and shuffle modes, shared by the playlist screens. */
	private static final String MODES = "com.mivorio.dev540217.app705188.AudioActivity";
	/**
	 * Prefix of every extra key the manager reads or sends, completed with names such as
	 * "FILENAME" or "STATUS".
	 */
	private static final String EXTRA = "com.mivorio.dev540217.app705188.PlaylistManager.extra.";
	/**
	 * Maximum age, 24 hours in milliseconds, sent as MAX_AGE_MILLISECS with ordinary loads.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * Service class that receives the LOAD, EXPAND and SAVE intents.
	 */
	private final Class<?> managerClass;
	/** The prefix of the manager's actions and broadcasts. */
	private final String manager;
	/**
	 * Sent as FILENAME with every manager intent, so load, expand and save all use the same file.
	 */
	private final String playlistFile;
	/**
	 * Set as the id of each playlist built through newExpander.
	 */
	private final String playlistId;
	/**
	 * String resource used for the toolbar title and the analytics title.
	 */
	private final int titleId;
	/**
	 * Row layout handed to the PlaylistAdapter.
	 */
	private final int rowLayoutId;
	/**
	 * These four array resources describe the tracks; they go to EXPAND and fromResources, and
	 * typesId with filesId decides playlistExpandable.
	 */
	private final int filesId;
	private final int titlesId;
	private final int descriptionsId;
	private final int typesId;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; fetch results and
	 * errors come back through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Stays null until the manager delivers a playlist or onCreate builds one, and may be swapped
	 * for the service's copy in onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * Set once in onCreate; only an expandable screen loads, saves, refreshes or shows the refresh
	 * action.
	 */
	private boolean playlistExpandable;
	/**
	 * Stays null until the menu is created, and also when the screen cannot expand.
	 */
	private MenuItem refreshMenuItem;
	/** The refresh progress was asked for before the menu existed. */
	private boolean startProgressPending;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; most uses check it for null first.
	 */
	private AudioService audioService;
	/**
	 * Pairs the bindService in onStart with the unbindService in onStop.
	 */
	private boolean serviceBound;
	private RecyclerView recyclerView;
	private SeekBar seekBar;
	/**
	 * Both colours keep this initial value until onToolbarSwatchReady replaces them.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Flipped on each blink tick; it starts false, so the first tick hides the time.
	 */
	private boolean blinkVisible;
	private Toast toast;
	/**
	 * Inflated in onCreateDialog(2) and read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * The running fetch; it is non-null only from fetchTrackInfo until showTrackInfo, a cancel, an
	 * asset error or onDestroy clears it.
	 */
	TrackInfoTask<?, ?> trackInfoTask;
	/**
	 * The item whose info was asked for; it is saved as "GettingTrackInfo", so a recreated screen
	 * still has it when dialog 3 is prepared.
	 */
	AudioItem pendingTrackInfoItem;
	/** A stream URL whose server gave no status page; its status isn't asked again. */
	volatile String lastBadHtml;
	/**
	 * The fields from here to showingTrackInfo hold what dialog 2 displays; showTrackInfo fills
	 * them, and the saved instance state carries them over.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled.
	 */
	boolean showingTrackInfo;

	private final BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts from a service that plays another playlist, or none, leave this screen
			// untouched.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				// The state extra must hold a PlaybackState name; valueOf throws on a missing or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE));
				if (state == AudioService.PlaybackState.Paused) {
					updatePlayPauseButtons(false);
					// Pause starts the blink; every other state stops it and then forces the time
					// visible, since a blink tick may have left it hidden.
					titleBlinker.start();
				} else {
					titleBlinker.stop();
					findViewById(R.id.time_current).setVisibility(View.VISIBLE);
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
					} else {
						// When neither playing nor paused, the position resets to 0:00.
						seekBar.setProgress(0);
						showTime(R.id.time_current, 0);
						// Preparing shows the service's now-playing text; other states blank the
						// title, except where it already reads no_track.
						if (state == AudioService.PlaybackState.Preparing) {
							setTrackTitle(audioService.getNowPlayingText());
						} else if (!isNoTrackShown()) {
							setTrackTitle("");
						}
					}
					// Only Stopped shows the play button; Preparing and Playing show pause.
					updatePlayPauseButtons(state != AudioService.PlaybackState.Stopped);
				}
				// Rows are redrawn so they can reflect the new player state.
				recyclerView.getAdapter().notifyDataSetChanged();
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				int position = intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0);
				seekBar.setProgress(position);
				showTime(R.id.time_current, position);
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String title = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				// An empty text shows no_track; a non-empty text is blanked while the service is
				// stopped, unless no_track is already on screen.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService.isStopped() && !isNoTrackShown()) {
					title = "";
				}
				setTrackTitle(title);
			} else if (AudioService.BROADCAST_ERROR.equals(action) && intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE) != null) {
				setTrackTitle(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}
	};

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both broadcasts adopt the manager's playlist, but only a load saves it, refreshes
			// the seek bar and resumes the blink, and only an expansion hides the progress, even
			// when the manager's playlist is null.
			boolean loaded = (manager + ".broadcast.PLAYLIST_LOADED").equals(action);
			if (loaded || (manager + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist newPlaylist = getManagerPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes win over whatever the playlist file held.
					playlist.repeatMode = getRepeatMode();
					playlist.shuffleMode = getShuffleMode();
					// Has to come before the adapter refresh, so the new copy already carries the
					// service's current index and state.
					syncServicePlaylist();
					refreshPlaylistAdapter();
					updateShuffleIndicator(playlist.shuffleMode);
					updateRepeatIndicator(playlist.repeatMode);
					if (loaded) {
						// A loaded playlist is written back, now with the current modes.
						savePlaylist();
						updateSeekBar();
						if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
							titleBlinker.start();
						}
					}
				}
				if (!loaded) {
					hideRefreshAction();
				}
			} else if ((manager + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No stored playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ((manager + ".broadcast.ERROR").equals(action)) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// The status extra must hold a PlaylistStatus name; only an expansion error ends
				// the progress.
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
					hideRefreshAction();
				}
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds the service through serviceRef, and get() returns it.
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			updateSeekBar();
			if (audioService.isPaused()) {
				titleBlinker.start();
			}
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist; if it already plays the same playlist,
				// the screen adopts the service's copy so the current track and state show. A
				// service playing a different playlist keeps it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
				}
				// After each connection the service starts from index 0 and does not play on its
				// own.
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
			}
			// The indicators follow the stored modes, whether or not a playlist exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Nothing is cleared here; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/** Blinks the current time while playback is paused. */
	private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility: hidden, shown, hidden, and so on.
			findViewById(R.id.time_current).setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/** Follows the playing track's position every second. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain reposts itself each second only while the service plays; it ends after a
			// pause or stop, and updateSeekBar starts it again.
			if (audioService != null) {
				int position = audioService.getPosition();
				seekBar.setProgress(position);
				showTime(R.id.time_current, position);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * The manager's class names its actions and broadcasts (Audio225347_PlaylistManager:
	 * "com.mivorio.dev540217.app705188.Audio225347.PlaylistManager.action.LOAD"), the screen's name its playlist file
	 * and id (Audio225347_playlist.json, Audio225347/playlist_705188_540217_225347).
	 */
	AudioActivity(Class<?> managerClass, int titleId, int rowLayoutId, int filesId, int titlesId, int descriptionsId, int typesId) {
		// getClass() gives the concrete screen, so each subclass gets its own file and id; a
		// simple name shorter than five characters would make the substring call throw.
		String name = getClass().getSimpleName();
		this.managerClass = managerClass;
		manager = managerClass.getName().replace('_', '.');
		playlistFile = name + "_playlist.json";
		playlistId = name + "/playlist_705188_540217_" + name.substring("Audio".length());
		this.titleId = titleId;
		this.rowLayoutId = rowLayoutId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.typesId = typesId;
	}

	/** The playlist the manager holds: the one it loaded or expanded, or the one to expand or save. */
	abstract Playlist getManagerPlaylist();

	/**
	 * Hands a playlist to the manager before an EXPAND or SAVE intent asks it to work on that
	 * playlist.
	 */
	abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * The manager's current stage, read in onCreate, onRestart and onStop to decide whether to
	 * load, expand or save.
	 */
	abstract PlaylistStatus readManagerStatus();

	/** Role A: takes a live stream's status. */
	abstract MetadataFetchTask.LoadCallback newMetadataCallback(AudioItem item);

	/** Role B: takes a file's tags. */
	abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

	/** Role C: shows the dialog without tags when the item's asset can't be opened. */
	abstract Runnable newAssetErrorRunnable(AudioItem item);

	/** Role D: with no item, removes the progress and says that there is no track info. */
	abstract Runnable newTrackInfoErrorRunnable();

	/** Where the screen's metadata callback keeps the stream URL whose server gave no status page. */
	String getLastBadHtml() {
		return lastBadHtml;
	}

	void setLastBadHtml(String url) {
		lastBadHtml = url;
	}

	/** The text of the track-info dialog's last section. */
	String getTrackInfoDescription(AudioItem item) {
		// Subclasses may override this; by default the item's own description is used.
		return item.description;
	}

	/** The stores the helper files of Audio225347 and Audio225364 make through these: the task, the scroll, the pending item. */
	static void access$5100(AudioActivity activity) {
		// These three helpers each clear one field: the task here, the scroll offset next, then
		// the pending item.
		activity.trackInfoTask = null;
	}

	static void access$4900(AudioActivity activity) {
		activity.trackInfoScrollY = 0;
	}

	static void access$5300(AudioActivity activity) {
		activity.pendingTrackInfoItem = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setToolbarTitle(titleId);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		controlsStub.setLayoutResource(R.layout.music_controls);
		// NO_ID leaves the inflated root with the id it has in its own layout.
		controlsStub.setInflatedId(View.NO_ID);
		controlsStub.inflate();
		// All six controls share this activity as their listener, and onClick tells them apart by
		// id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags count; the service seeks only when it plays this playlist,
				// otherwise just the time label follows the thumb.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					showTime(R.id.time_current, progress);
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
		// All rows have a fixed size, so content changes do not re-measure the list.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Restores the track-info state written by onSaveInstanceState, under the same keys.
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			setLastBadHtml(state.getString("LastBad7Html"));
			pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
		}
		playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
		PlaylistStatus status = readManagerStatus();
		// While the manager is still working, its result arrives by broadcast; only an expansion
		// shows the refresh progress.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			if (status == PlaylistStatus.EXPANDING) {
				showRefreshAction();
			}
		} else if (playlistExpandable) {
			// Track info being restored asks for the stored playlist, however old.
			startPlaylistLoad(showingTrackInfo || pendingTrackInfoItem != null ? 0L : ONE_DAY);
		} else {
			// A screen that cannot expand builds its playlist at once from the resource arrays,
			// with no manager involved.
			playlist = newExpander().fromResources(this, filesId, titlesId, descriptionsId, typesId).build();
			refreshPlaylistAdapter();
		}
		// The volume keys act on the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding happens once per start; onStop unbinds and resets the flag.
		if (!serviceBound) {
			serviceBound = true;
			// BIND_AUTO_CREATE creates the service if it is not running yet.
			bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0),
					serviceConnection, BIND_AUTO_CREATE);
		}
		IntentFilter audioFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		audioFilter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		audioFilter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		audioFilter.addAction(AudioService.BROADCAST_ERROR);
		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Both receivers are registered in onStart and unregistered in onStop, so broadcasts reach
		// only a started screen.
		MivorioApplication.registerAppReceiver(this, audioServiceReceiver, audioFilter);
		IntentFilter managerFilter = new IntentFilter(manager + ".broadcast.PLAYLIST_LOADED");
		managerFilter.addAction(manager + ".broadcast.PLAYLIST_NOT_LOADED");
		managerFilter.addAction(manager + ".broadcast.PLAYLIST_EXPANDED");
		managerFilter.addAction(manager + ".broadcast.ERROR");
		managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, managerFilter);
		// On a first start audioService is still null, so the bar stays disabled until
		// onServiceConnected refreshes it.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to the screen: an EXPANDED playlist is expanded again, and a SAVED one is
		// reloaded if it is no older than a day.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = readManagerStatus();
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
		PlaylistStatus status = readManagerStatus();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
			savePlaylist();
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
		unregisterReceiver(audioServiceReceiver);
		unregisterReceiver(playlistManagerReceiver);
		// Collapses the progress so a restarted screen does not show a stale one.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running would post its result to a destroyed screen, so it is cancelled.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		titleBlinker.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The dialog's scroll offset is captured only while it is showing, so it can be restored
		// later.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		state.putString("LastBad7Html", getLastBadHtml());
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		state.putInt("TrackInfoScrollY", trackInfoScrollY);
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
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
		return getString(titleId);
	}

	/** The controls take the colour given, or else the toolbar theme's; shuffle and repeat take its inactive shade when off. */
	@Override
	protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarColor) {
		// -1 for either colour means none was given.
		if (toolbarBgColor != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(toolbarBgColor);
		}
		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarColor != -1) {
			accentColor = toolbarColor;
		} else if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		// Without a toolbar theme the secondary colour equals the accent, so the off state of
		// shuffle and repeat looks the same as on.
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

	private boolean isPlayingCurrentPlaylist() {
		// Most UI updates depend on this check: the service must exist, a playlist must exist, and
		// both must be the same playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isNoTrackShown() {
		// Compares the displayed title with the no_track string.
		return getString(R.string.no_track).equals(((TextView) findViewById(R.id.track_title)).getText().toString());
	}

	private void setTrackTitle(String title) {
		((TextView) findViewById(R.id.track_title)).setText(title);
	}

	/** Shows a time in ms; -1 (none) reads 0:00. */
	private void showTime(int viewId, int ms) {
		((TextView) findViewById(viewId)).setText(TimeFormatter.format(Math.max(ms, 0)));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing this playlist.
		playing = playing && isPlayingCurrentPlaylist();
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/** The seek bar works only while the service plays this playlist. */
	private void updateSeekBar() {
		if (!isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		// Without a track the bar is enabled but sits at 0.
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			setTrackTitle(audioService.getNowPlayingText());
			// A negative position, such as -1 for none, is clamped to 0.
			seekBar.setProgress(Math.max(audioService.getPosition(), 0));
			showTime(R.id.time_current, audioService.getPosition());
			showTime(R.id.time_total, audioService.getDuration());
			if (audioService.isPlaying()) {
				// Starts the once-a-second progress chain.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private SharedPreferences modePreferences() {
		// One preferences file shared by all playlist screens, so the modes carry from one screen
		// to the next.
		return getSharedPreferences(MODES, MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Defaults to OFF; a stored value must be a RepeatMode name.
		return Playlist.RepeatMode.valueOf(modePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.valueOf(modePreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// commit writes the mode synchronously before the toast shows.
		modePreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(toastMessage);
	}

	/** Shuffling reorders the playlist, and the service's copy unless it is the same list. */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffle) {
				// Turning shuffle on reorders the list; turning it off only changes the mode field
				// here.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled too when there is no screen playlist, or when its
			// order differs from the one just shuffled.
			if (shuffle && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		modePreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		showToast(toastMessage);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		repeatView.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		// OFF draws the icon in the secondary colour, and both repeat modes draw it in the accent.
		repeatView.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryColor : accentColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? accentColor : secondaryColor, PorterDuff.Mode.SRC_IN);
	}

	/** One toast, reused, so quick taps replace its text. */
	private void showToast(String text) {
		if (text != null) {
			if (toast == null) {
				// Created once with empty text; later calls only change the text and show it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	private Playlist.PlaylistExpander newExpander() {
		// Every built playlist gets this screen's id, AUTOMATIC source, the stored modes and the
		// concrete class name as owner.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = playlistId;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	private void refreshPlaylistAdapter() {
		// The adapter is created with the first playlist and then reused.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutId));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	private void startPlaylistLoad(long maxAge) {
		// The manager loads playlistFile, and the max age limits how old the stored copy may be.
		startService(new Intent(manager + ".action.LOAD", null, this, managerClass)
				.putExtra(EXTRA + "FILENAME", playlistFile).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	/** The manager builds the playlist from the track arrays and saves it; progress shows until it is done. */
	private void expandPlaylist() {
		// The manager first gets an empty playlist from the expander, then fills it from the four
		// arrays and saves it to playlistFile.
		setManagerPlaylist(newExpander().build());
		startService(new Intent(manager + ".action.EXPAND", null, getApplicationContext(), managerClass)
				.putExtra(EXTRA + "FILES_RES_ID", filesId)
				.putExtra(EXTRA + "TITLES_RES_ID", titlesId)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesId)
				.putExtra(EXTRA + "FILENAME", playlistFile)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		showRefreshAction();
	}

	private void savePlaylist() {
		// Hands the current playlist to the manager, which writes it to playlistFile.
		setManagerPlaylist(playlist);
		startService(new Intent(manager + ".action.SAVE", null, this, managerClass).putExtra(EXTRA + "FILENAME", playlistFile));
	}

	/** Carries the player's track and state over to a newly loaded copy of the playlist it plays. */
	private void syncServicePlaylist() {
		if (audioService == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// When both are the same object only the state is copied; a different copy of the same
			// playlist first takes over the current track.
			if (!servicePlaylist.isSameObject(playlist)) {
				if (!servicePlaylist.isSamePlaylist(playlist)) {
					// A service playing another playlist is left alone and keeps its list.
					return;
				}
				AudioItem current = audioService.getCurrentItem();
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is used if it still points at the playing item;
				// otherwise the item is searched for in the new copy, first as an item and then by
				// URI. For example, with the item at 2 in the service list and at 5 in the new
				// copy, index becomes 5.
				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), current)) {
					// With no current item the index is -1, which isValidIndex rejects, so the
					// copy keeps its own cursor.
					index = current == null ? -1 : playlist.indexOf(current) != -1 ? playlist.indexOf(current) : playlist.indexOfUri(current.uri);
				}
				if (playlist.isValidIndex(index)) {
					playlist.setCurrentIndex(index);
				}
			}
			playlist.playerState = audioService.getPlaybackState();
		}
		// Reached when the service had no playlist or held the same one; either way it now plays
		// the screen's copy.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
	}

	private void showRefreshAction() {
		// If the menu does not exist yet, the request is remembered and onCreateOptionsMenu
		// replays it.
		startProgressPending = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Moves the playlist cursor first, so the adapter and the service see the same current track.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = ((PlaylistAdapter) recyclerView.getAdapter()).getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// Only tapped rows that have an item and a connected service start playback at that
			// position.
			startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra(AudioService.EXTRA_TRACK_INDEX, position));
			updateSeekBar();
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play && audioService != null) {
			// Play hands over this playlist and starts at its current index, or at 0 without a
			// playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
					.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
		} else if (id == R.id.pause && audioService != null) {
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev || id == R.id.next) {
			// Another playlist playing, or none: only the cursor moves.
			if (isPlayingCurrentPlaylist()) {
				// Only the player of this playlist is told to skip; otherwise the branches below
				// apply.
				startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				// Redrawing shows the moved cursor.
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and anything else back to
			// OFF.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem = menu.findItem(R.id.share);
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		shareItem.setIcon(R.drawable.ic_share_black_24dp);
		if (playlistExpandable) {
			// The refresh item exists only for expandable screens; a pending progress request is
			// replayed now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked radio items are taken from the stored modes each time the menu opens.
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
			// A null message makes showToast do nothing, so menu choices set the mode silently.
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
			// Without a playlist the repeat choice changes nothing and falls through to super.
			if (playlist != null) {
				setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
						: item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.goto_current_track:
			// This choice only ever shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.stop:
			if (audioService != null) {
				// Stop is sent only with a connected service; the item is consumed either way.
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case R.id.share:
			share(describeNowPlaying());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** What the service plays, or else the playlist's current track, or else the app's name. */
	private String describeNowPlaying() {
		String text = "";
		// Example: now-playing text "Song" and a shareable URI u give "listening to Song" followed
		// by a space and u, using the listening_to format.
		if (audioService != null && audioService.hasTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.hasShareableUri()) {
				text += (text.length() > 0 ? " " : "") + currentItem.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Without a playing track the cursor's item is described, unless the cursor is -1.
			text = describeItem(playlist.getCurrentItem());
		}
		return text.length() > 0 ? text : getString(R.string.listening_to, IconLabels.getLabel(this, -1));
	}

	/** "Listening to" the title, with the artist, album and year in brackets and a web URI after it. */
	private String describeItem(AudioItem item) {
		String title = item.title;
		if (title == null || title.length() == 0) {
			// An untitled item falls back to its URI, or to "", and gets no tags.
			title = item.uri != null ? item.uri : "";
		} else {
			String tags = "";
			// Empty tags are skipped; with artist "A", no album and year "Y", the tags read "A,
			// Y", giving "Song (A, Y)".
			for (String tag : new String[] { item.artist, item.album, item.year }) {
				if (tag != null && tag.length() > 0) {
					tags += (tags.length() > 0 ? ", " : "") + tag;
				}
			}
			title += (tags.length() > 0 ? " (" + tags + ")" : "") + (item.hasShareableUri() ? " " + item.uri : "");
		}
		return getString(R.string.listening_to, title);
	}

	private void share(String text) {
		startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	/** Group ids pick the action (4 share, 6 track info); item ids are playlist positions. */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Invalid positions and a null playlist add no items, so no track menu opens.
		if (playlist != null && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu item id is the playlist position set in onCreateTrackMenu.
		AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		if (item != null && menuItem.getGroupId() == 4) {
			share(describeItem(item));
		} else if (item != null && menuItem.getGroupId() == 6) {
			// The fetch starts when the progress dialog is prepared.
			pendingTrackInfoItem = item;
			// showDialog(3) creates the dialog the first time and prepares it every time, so each
			// request starts a fetch.
			showDialog(3);
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/** Dialog 2 shows the track info, dialog 3 is the progress while it is fetched. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear the flag, so onSaveInstanceState stops saving the
					// scroll offset.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		} else if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch, forgets the item and removes the dialog so the
					// next request builds a new one; with no task running nothing happens.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the dialog from the saved fields, so a recreated screen shows the same text.
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			// The scroll is posted so it runs after layout; an earlier scroll would be lost.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == 3) {
			// A null pending item leads to role D.
			fetchTrackInfo(pendingTrackInfoItem);
		}
	}

	/** Shows a section of the track-info dialog with its text, or hides it where the text is empty. */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// Null and "" both hide the heading, divider and text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/** A live stream's status from its server (unless that server gave none before), or a file's tags. */
	private void fetchTrackInfo(AudioItem item) {
		if (item == null) {
			uiHandler.post(newTrackInfoErrorRunnable());
		} else if (item.type.isLiveStream()) {
			// A URL already known to have no status page skips the fetch and shows the dialog
			// without status.
			if (item.uri != null && !item.uri.equals(getLastBadHtml())) {
				MetadataFetchTask task = new MetadataFetchTask(newMetadataCallback(item));
				trackInfoTask = task;
				task.execute(item.uri);
			} else {
				showTrackInfo(item, TrackMetadata.empty());
			}
		} else if (item.isAsset()) {
			AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
			trackInfoTask = task;
			try {
				// A non-empty playlist folder prefixes the asset path: folder "music" and URI
				// "a.mp3" open "music/a.mp3".
				task.execute(getAssets().openFd(playlist != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri));
			} catch (IOException e) {
				// openFd failed, so no task runs; role C shows the dialog without tags.
				trackInfoTask = null;
				pendingTrackInfoItem = null;
				uiHandler.post(newAssetErrorRunnable(item));
			}
		} else {
			// Anything that is neither a stream nor an asset is read from its URI.
			RemoteTrackInfoTask task = new RemoteTrackInfoTask(newTrackInfoCallback(item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/** Shows the track's title and description, with a stream's song and status where there are. */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// Clears the task and pending item at once; the dialog changes are posted to the main
		// thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Removes the progress dialog so it is built fresh next time.
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// TrackMetadata.empty() is compared by reference; that value, or null, leaves the
				// status section empty.
				if (metadata != null && metadata != TrackMetadata.empty()) {
					String lineSep = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						// A non-empty song title is added below the track title after a blank
						// line.
						trackInfoTitle += lineSep + lineSep + metadata.getSongTitle();
					}
					// A streamStatus of 0 reads offline and any other value online, followed by
					// the listener counts and bitrate, one per line.
					trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				// This path always leaves artist, album and year empty, so those sections are
				// hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = getTrackInfoDescription(item);
				// New info always opens scrolled to the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}
}
