/*
 * Displays a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second bound AudioCacheService for download and cache state. The playlist
 * is either built at once from resource arrays or loaded and expanded in the background by
 * Audio225376_PlaylistManager, whose broadcasts come back through PlaylistManagerReceiver and
 * replace the activity's playlist. onStart binds both services and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters, so the serviceBound, cacheConnected and
 * receiver fields pair each start with its stop. A per-row context menu leads to setting ringtones
 * through a chain of write-settings and storage permission steps, to sharing, and to a track info
 * dialog filled by background fetch tasks. Shuffle and repeat modes are stored in
 * SharedPreferences and copied into both the activity's playlist and the service's playlist.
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
import android.text.format.DateUtils;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as both row-tap and row-menu listener of
 * the PlaylistAdapter, since refreshPlaylistAdapter passes this activity for those constructor
 * arguments.
 */
public class Audio225376
extends MivorioActivity
implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener
{
	/*
	 * Static variables.
	 */
	static private boolean initialized = true;
	/**
	 * Static, so every instance shares one reachability helper; isParentReachable asks it with the
	 * "material" key.
	 */
	static private MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

	/**
	 * Used as the SharedPreferences file name for PLAYLIST_MODE and REPEAT_MODE. This is a
	 * different file from getPreferences, which savePreferences and refreshPlaylistAdapter use for
	 * the list position.
	 */
	private static final String ACTIVITY_NAME = "com.mivorio.dev540217.app705188.AudioActivity";

	/**
	 * Managed dialog ids: showing DIALOG_TRACK_INFO_PROGRESS starts the fetch in onPrepareDialog,
	 * and the fetch callback then shows DIALOG_TRACK_INFO with the results.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone flow.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * These codes serve both as permission request codes and as the selector of the ringtone type
	 * in requestStoragePermission and onRequestPermissionsResult, e.g. code 2 leads to
	 * RingtoneManager.TYPE_NOTIFICATION.
	 */
	protected static final int RINGTONE_REQUEST_CODE = 1;
	protected static final int NOTIFICATION_REQUEST_CODE = 2;
	protected static final int ALARM_REQUEST_CODE = 3;

	/**
	 * Context menu group ids. Each menu item's id is the playlist position of its row, so
	 * onContextItemSelected reads the action from getGroupId and the row from getItemId.
	 */
	protected static final int AUDIO_RINGTONE_GROUP = 1;
	protected static final int AUDIO_NOTIFICATION_GROUP = 2;
	protected static final int AUDIO_ALARM_GROUP = 3;
	protected static final int AUDIO_SHARE_GROUP = 4;
	protected static final int AUDIO_TRACK_INFO_GROUP = 6;
	/**
	 * These groups act on the cache service or on playback for the chosen row.
	 */
	protected static final int TO_DOWNLOAD_GROUP = 11;
	protected static final int TO_CACHE_GROUP = 12;
	protected static final int CANCEL_DOWNLOAD_GROUP = 13;
	protected static final int THIS_TRACK_NOW_GROUP = 14;
	protected static final int THIS_TRACK_NEXT_GROUP = 15;
	protected static final int PAUSE_THIS_TRACK_GROUP = 16;
	protected static final int STOP_THIS_TRACK_GROUP = 17;
	protected static final int RESET_THIS_TRACK_GROUP = 18;
	protected static final int REMOVE_FROM_DISK_GROUP = 19;

	/*
	 * UI elements.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also read by savePreferences to record the first fully visible row, and by
	 * refreshPlaylistAdapter to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/*
	 * Instance variables.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only by the cacheConnection callbacks; onStart binds the cache service only while it is
	 * false and onStop unbinds only while it is true.
	 */
	private boolean cacheConnected;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A fresh task is started on every cache connection, and onStop cancels it.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept so onPrepareDialog can fill its
	 * child views and onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the info dialog's content and are written to and read back from
	 * the instance-state bundle, so a recreated activity can redraw the dialog without fetching
	 * again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means the progress dialog is up; it is saved
	 * under "GettingTrackInfo" so onCreate knows a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch failed; hasNewBadHtml compares against it so
	 * that stream is not queried again. Being volatile, a write on one thread is seen by later
	 * reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays call for expansion; it gates the save in onStop and the reload
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh plays track 0 and clears it;
	 * onCreate always resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * The refresh action may be requested before the options menu exists. showRefreshAction then
	 * sets startProgressWhenReady, and onCreateOptionsMenu replays it once menuRefresh is found.
	 */
	private MenuItem menuRefresh;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheClient pendingDownload;
	/**
	 * Passed to IconLabels.getLabel to build share text when no track description is available;
	 * starts at -1.
	 */
	int fallbackId = -1;
	/**
	 * Together with pendingRingtoneType, carries the request code and the row position across
	 * permission dialogs and the settings screen; -1 in both means nothing is pending. Despite its
	 * name, pendingRingtoneType holds the playlist position, not a RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start equal; applyToolbarColor replaces them from the toolbar theme or a
	 * palette swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding stops onStart from binding a second time while a bind is still in flight;
	 * onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity. Fetch callbacks use it to change dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Cast the IBinder to a ServiceBinder and get the service.
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the service through serviceRef; the service reference is kept
			// until onDestroy clears it.
			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;
			updateSeekBar();
			// A paused service starts the blinker right away, so the current time flashes as soon
			// as the screen binds.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Reconciles the two playlists. If the service has none or an empty one, it gets ours
			// without autoplay. If it already holds the same playlist, the activity adopts the
			// service's instance so both share one current index and mode state. A different
			// playlist in the service is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(pl))
				{
					playlist = pl;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// The adapter must be pointed at the adopted instance, or the rows would keep
					// showing the replaced list.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(pl);
					}
				}

				// Autoplay waits for the connection because playTrack needs audioService to start
				// playback.
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Indicators are redrawn from the stored modes, because applyToolbarColor tints both
			// with the inactive colour regardless of mode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Cast the IBinder to a ServiceBinder and get the service.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheConnected = true;
			// Asks the cache service to queue a save to this activity's own cache file.
			audioCacheService.queueSave("Audio225376_cache.dat");
			// The task reads the activity's playlist and services directly, so it gets the
			// activity reference before execute.
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio225376.this;
			cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheConnected = false;
			// A pending download has no cache service to go to once disconnected.
			pendingDownload = null;
		}
	};

	// Toggles the visibility of the current time while paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips visibility and then blinkOn, so with blinkOn false the first tick
			// hides the time and the second shows it. The blinker is started on pause and stopped
			// on play, prepare, stop and in onDestroy.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reschedules itself one second later only while the service reports playing, so the
			// loop ends by itself when playback stops; updateSeekBar restarts it. A position of -1
			// is shown as "0:00".
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio225376.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio225376_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Sets up the controls and the list, restores dialog and refresh state from the bundle, and
	 * then obtains a playlist one of three ways: loading a saved one, building one from resources,
	 * or waiting for a load already in flight.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio225376_activity_title);

		// Inflate the music controls layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout
			// instead of taking the stub's.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields; updatePlayPauseButtons looks them up again if they are
		// still null.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that content changes do not change its own size,
		// so it can skip full relayouts.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoreTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// The info dialog must come back if either a fetch was pending or the dialog was
			// showing.
			restoreTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status line back into the title view after recreation.
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;
		// If the playlist manager is already loading, its broadcast will deliver the playlist, so
		// nothing is started here.
		if (!Audio225376_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio225376_track_types, R.array.Audio225376_track_files);
			if (playlistExpandable)
			{
				// Load existing playlist.
				needRefreshAction = true;
				// With no info dialog involved the load accepts a saved playlist up to
				// DateUtils.DAY_IN_MILLIS old (86,400,000 ms). While the dialog is being restored,
				// 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// No playlist to load, create it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio225376/playlist_705188_540217_225376";
				// The non-expandable path builds the playlist synchronously from the four resource
				// arrays and shows it at once.
				Playlist.PlaylistExpander tracksExpander = expander.
							fromResources(	this,
										R.array.Audio225376_track_files,
										R.array.Audio225376_track_titles,
										R.array.Audio225376_track_descriptions,
										R.array.Audio225376_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a first creation during a load, both flags are computed together; after
				// recreation they come from the bundle instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio225376_track_types, R.array.Audio225376_track_files);
			}

			// If the menu does not exist yet, showRefreshAction only records
			// startProgressWhenReady for onCreateOptionsMenu.
			if (Audio225376_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Routes hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Main bottom banner.
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the toolbar theme's text colour.
		applyToolbarColor(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the audio service if needed; the START action intent is also
		// reused by playTrack for its own bind.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playerIntent = new Intent(	"com.mivorio.dev540217.app705188.audio.action.START",
												null,
												this,
												AudioService.class);
			playerIntent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheConnected)
		{
			bindService(new Intent("com.mivorio.dev540217.app705188.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so every start registers it exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app705188.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				MivorioApplication.registerAppReceiver(this, audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				MivorioApplication.registerAppReceiver(this, setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				MivorioApplication.registerAppReceiver(this, playlistManagerReceiver, filter);
			}
		}
		// Redraws the seek bar, which is enabled only once the bound service plays this playlist.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are written back to file on stop unless the manager is already
		// saving.
		if (playlistExpandable && !Audio225376_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding happens only if the connection completed; serviceBinding is cleared with
		// serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheConnected)
		{
			unbindService(cacheConnection);
			cacheConnected = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling titleView makes the next updateSeekBar reload the now-playing title from the
		// service; seekBar is found again there.
		titleView = null;
		seekBar = null;

		// Collapses the refresh action and drops any deferred progress request.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Persists scroll position, player state and current track each time the activity pauses.
		savePreferences();

		configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The bundle records whether a fetch or the dialog was active so onCreate can restore it.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is shown; otherwise no key is
		// written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();
		if (id == R.id.play)
		{
			// Play hands the activity's playlist to the service and starts the current index, or
			// index 0 when there is no playlist. E.g. current index 3 sends TRACK_INDEX 3.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(	audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getEventName();
				String eventTag = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(	audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(	audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist it moves to the previous track itself;
			// otherwise only the local cursor moves and the rows are redrawn, and with no playlist
			// a toast explains.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(	audioService.getPreviousAction(),
											null,
											this,
											audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Same three cases as previous, with a MANUAL advance reason for the local cursor.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(	audioService.getNextAction(),
											null,
											this,
											audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
			// step.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode)
			{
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

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions from the adapter are ignored.
		if (position >= 0)
		{
			playTrack(position);

			String eventName = getEventName();
			String eventTag = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Every item carries the row position as its id. Track info appears only for a real item;
		// ringtone needs both the flag and a phone radio, while notification, alarm and share need
		// only their flags.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellularRadio())
			{
				menu.add(	AUDIO_RINGTONE_GROUP,
							position,
							0,
							R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(	AUDIO_NOTIFICATION_GROUP,
							position,
							0,
							R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(	AUDIO_ALARM_GROUP,
							position,
							0,
							R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(AUDIO_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled;
		final int position = menuItem.getItemId();
		// An id of ListView.INVALID_POSITION (-1) means no row position, so the base class handles
		// the item.
		if (position != ListView.INVALID_POSITION)
		{
			switch (menuItem.getGroupId())
			{
			// If writing system settings is already allowed, go straight to the storage permission
			// step; otherwise ask for write settings first. The row position travels in
			// pendingRingtoneType until the flow ends.
			case AUDIO_RINGTONE_GROUP:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(RINGTONE_REQUEST_CODE, position);
					}
					else
					{
						requestWriteSettings(RINGTONE_REQUEST_CODE, position);
					}
				}
				break;
			case AUDIO_NOTIFICATION_GROUP:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
					}
					else
					{
						requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
					}
				}
				break;
			case AUDIO_ALARM_GROUP:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(ALARM_REQUEST_CODE, position);
					}
					else
					{
						requestWriteSettings(ALARM_REQUEST_CODE, position);
					}
				}
				break;
			case AUDIO_SHARE_GROUP:
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							// If the description comes back empty, the share text falls back to
							// the fallbackId label.
							String shareString = describeItem(item);
							if (shareString.length() == 0)
							{
								shareString = getString(R.string.listening_to, IconLabels.getLabel(this, fallbackId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
						{
							Toast.makeText(	this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(	this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case AUDIO_TRACK_INFO_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// Storing the item and showing the progress dialog is enough:
						// onPrepareDialog starts the fetch for pendingTrackInfoItem.
						item.type.isLiveStream();
						pendingTrackInfoItem = item;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case TO_DOWNLOAD_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					// Downloads are only offered for downloadable, non-stream items. With the
					// cache service bound the call is direct; otherwise a DOWNLOAD intent starts
					// the service with AUTOPLAY true, matching the true last argument of the
					// direct call.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, true);
						}
						else
						{
							Intent intent = new Intent(	"com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", true);
							startService(intent);
						}

						String eventName = getEventName();
						String eventTag = getActivityTitleForAnalytics();
					}
				}
				break;
			case TO_CACHE_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					// Same as the download case, but with false for the last argument and AUTOPLAY
					// false.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, false);
						}
						else
						{
							Intent intent = new Intent(	"com.mivorio.dev540217.app705188.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev540217.app705188.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_GROUP:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case THIS_TRACK_NOW_GROUP:
				{
					playTrack(position);

					String eventName = getEventName();
					String eventTag = getActivityTitleForAnalytics();
					break;
				}
			case THIS_TRACK_NEXT_GROUP:
				{
					playTrack(position);

					String eventName = getEventName();
					String eventTag = getActivityTitleForAnalytics();
					break;
				}
			case PAUSE_THIS_TRACK_GROUP:
				// Pause and stop act only when the service plays this playlist and the row is its
				// current track; other rows are ignored.
				if (audioService != null && playlist != null)
				{
					if (isPlayingPlaylist() && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(	audioService.getPauseAction(),
													null,
													this,
													audioService.getClass());
						startService(intent);
					}
				}
				break;
			case STOP_THIS_TRACK_GROUP:
				if (audioService != null && playlist != null)
				{
					if (isPlayingPlaylist() && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(	audioService.getStopAction(),
													null,
													this,
													audioService.getClass());
						startService(intent);
					}
				}
				break;
			case RESET_THIS_TRACK_GROUP:
				if (audioService != null && playlist != null)
				{
					// Reset this track's position to the beginning.
					boolean wasPlaying = false;
					// Only the current, playing row is seeked to 0, but any row with a bound cache
					// service has its stored progress reset; wasPlaying then just decides whether
					// to redraw the rows.
					if (isPlayingPlaylist() && playlist.isCurrentIndex(position))
					{
						wasPlaying = true;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
					}
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						wasPlaying = true;
					}
					if (wasPlaying)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case REMOVE_FROM_DISK_GROUP:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// Deletes through the bound service, or through a DELETE intent when it is
						// not bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.uri);
						}
						else
						{
							Intent intent = new Intent(	"com.mivorio.dev540217.app705188.AudioCache.action.DELETE",
														null,
														getApplicationContext(),
														AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app705188.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// An unknown group returns the base result directly and skips setting handled.
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Managed dialogs are created once per id and reused until removeDialog, so this view
			// persists across later showDialog calls.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the spinner stops the fetch and removes the dialog so the next show
			// builds a fresh one. It does this only while a task exists.
			pd.setOnCancelListener(	new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									if (trackInfoTask != null)
									{
										trackInfoTask.cancel(true);
										trackInfoTask = null;
										pendingTrackInfoItem = null;
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}
								}
							});
			return pd;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Each section's heading, rule and text are shown together when its value is non-empty
			// and set GONE otherwise; a missing title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is posted so it applies after layout. Because
						// this sits in the description branch, the offset is restored only when
						// there is a description.
						final ScrollView scrollView1 = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView1 != null)
						{
							scrollView1.post(	new Runnable()
											{
												@Override
												public final void run()
												{
													scrollView1.scrollTo(0, trackInfoScrollY);
												}
											});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			// Preparing the progress dialog starts the fetch, so each showDialog for it begins a
			// new one.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose URI equals lastBadHtml skips the query and shows an empty
					// metadata result at once.
					if (hasNewBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						MetadataFetchTask.LoadCallback streamInfoListener = new MetadataFetchTask.LoadCallback()
						{
							@Override
							public void onTrackMetadataLoaded(TrackMetadata metadata)
							{
								// A null result records this URI as failing, so the next request
								// for it takes the empty path.
								if (metadata == null)
								{
									// Remember the failing stream so it is not queried again.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}

							// A server that answers no status page is remembered, so its status isn't asked again.
							@Override
							public void onMetadataError(String url, int errorId)
							{
								// Only error ids -1 and -3 are remembered; other errors leave
								// lastBadHtml unchanged.
								if (errorId == -1 || errorId == -3)
								{
									lastBadHtml = url;
								}
							}
						};
						MetadataFetchTask asiTask = new MetadataFetchTask(streamInfoListener);
						// Stored so cancelling the spinner or onDestroy can stop the task.
						trackInfoTask = asiTask;
						asiTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoCallback trackInfoListener = new TrackInfoCallback()
					{
						// A null trackData blanks artist, album and year instead of keeping earlier values.
						@Override
						public void onTrackInfoLoaded(TrackInfo trackData)
						{
							// Runs when the tag read ends: closes the spinner, copies title and
							// description from the item, clears the stream block, resets scroll,
							// and opens the info dialog.
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							trackInfoTask = null;
							trackInfoTitle = item.title;
							trackInfoArtist = trackData != null ? trackData.artist : "";
							trackInfoAlbum = trackData != null ? trackData.album : "";
							trackInfoYear = trackData != null ? trackData.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTrackInfoItem = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetInfoTask;
						try
						{
							// Asset paths are relative to the playlist folder: folder "music" and
							// uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the
							// uri as is.
							String subpath = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
							{
								subpath = audioFolder + "/" + subpath;
							}
							// If the asset cannot be opened, the catch clears the task and pending
							// item and removes the spinner.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(subpath)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								// Removal is posted to the handler, so it happens after
								// onPrepareDialog returns.
								handler.post(	new Runnable()
												{
													@Override
													public final void run()
													{
														removeDialog(DIALOG_TRACK_INFO_PROGRESS);
													}
												});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// With no pending item, e.g. after recreation with nothing left to fetch, the
					// spinner is removed straight away.
					handler.post(	new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										}
									});
				}
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_REQUEST_CODE:
			// On a grant the ringtone job starts for the stored row position, e.g. code 1 with
			// position 4 calls startSetRingtone(4, TYPE_RINGTONE). Pending state is cleared
			// whatever the result.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			// Back from the system settings screen, the write permission is checked again: if
			// granted, the flow moves on to the storage step; otherwise the pending request is
			// dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the toolbar with its icon, or removed when sharing is
		// off.
		if (shareEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists; a progress request deferred before
		// the menu existed is replayed now that menuRefresh is found.
		if (needRefreshAction)
		{
			menuRefresh = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			menuRefresh = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
			// Refresh saves the list position and restarts expansion, which shows progress until
			// PLAYLIST_EXPANDED or an expansion error arrives.
			savePreferences();
			expandPlaylist();
			String eventName = getEventName();
			String eventTag = getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(	audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			{
				String playText = "";
				// Share text prefers what the service is playing: "listening to" plus the
				// now-playing text, then the URI if shareable. Without a service track, the local
				// current item is described; an empty result falls back to the fallbackId label.
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0
						&& !trackName.equals(getString(R.string.no_track)))
					{
						playText = getString(R.string.listening_to, trackName);
					}
					AudioItem metadata = audioService.getCurrentItem();
					if (metadata != null && metadata.hasShareableUri())
					{
						if (playText.length() > 0)
						{
							playText += " ";
						}
						playText += metadata.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					playText = describeItem(playlist.getCurrentItem());
				}
				if (playText.length() == 0)
				{
					playText = getString(R.string.listening_to, IconLabels.getLabel(this, fallbackId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		case R.id.shuffle_mode_on:
			// The shuffle choices leave handled false, so the base class also sees them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat choices count as handled only when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// This choice only shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// Checks the radio item that matches the stored mode; any repeat mode not listed
				// checks off.
				MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				int id = -1;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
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
				MenuItem repeatModeItem = repeatSubMenu.findItem(id);
				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops any info fetch, drops the service reference and stops the blinker, so no callback
		// or blink touches the destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// On return, an EXPANDED status triggers a fresh expansion and a SAVED status reloads
			// with a one-day maximum age; other statuses do nothing.
			PlaylistStatus status = Audio225376_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int swatch)
	{
		// A toolbar swatch of -1 leaves the controls' background as it is; the second swatch
		// always goes to applyToolbarColor, where -1 means the theme's text colour.
		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatch);
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(	"com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.action.EXPAND",
											null,
											getApplicationContext(),
											Audio225376_PlaylistManager.class);

		// The expander gets id, modes and owner but no tracks; the track resource ids travel in
		// the intent, and the manager reads this shell as its current playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio225376/playlist_705188_540217_225376";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio225376_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra(	"com.mivorio.dev540217.app705188.PlaylistManager.extra.FILES_RES_ID",
								R.array.Audio225376_track_files);
		expandIntent.putExtra(	"com.mivorio.dev540217.app705188.PlaylistManager.extra.TITLES_RES_ID",
								R.array.Audio225376_track_titles);
		expandIntent.putExtra(	"com.mivorio.dev540217.app705188.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								R.array.Audio225376_track_descriptions);
		expandIntent.putExtra(	"com.mivorio.dev540217.app705188.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								R.array.Audio225376_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225376_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		expandIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshAction();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent loadIntent = new Intent(	"com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.action.LOAD",
										null,
										this,
										Audio225376_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225376_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Reads the stored enum name with SEQUENTIAL as default; a stored name that is not a
			// constant makes valueOf throw IllegalArgumentException.
			String value = prefs.getString(	"PLAYLIST_MODE",
											Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode is applied to the activity's playlist and, separately, to the service's
		// playlist, which may be a different object.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// If we are shuffling, reset sequence to insure unique shuffling.
				playlist.shuffle();
			}
		}

		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null)
		{
			pl.shuffleMode = mode;
			// The service's copy is reshuffled only when there is no local playlist or
			// hasSameOrder reports a different order from ours.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !pl.hasSameOrder(playlist) : true))
			{
				pl.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is kept and its text replaced, so quick toggles update a single toast.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			// SHUFFLE keeps the current drawable and tints it active; every other mode resets the
			// shuffle icon and tints it inactive.
			switch (mode)
			{
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// Use full brightness for shuffle on state.
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Same scheme as shuffle, under REPEAT_MODE with OFF as default.
			String value = prefs.getString(	"REPEAT_MODE",
											Playlist.RepeatMode.OFF.name());
			repeatMode =  Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told first, then the local playlist, indicator and stored preference.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save to preferences as well, to allow repeat mode to persist between sessions.
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain repeat icon and
			// differs from OFF only in being tinted active.
			switch (mode)
			{
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// Repeating single track.
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				// Repeating complete playlist.
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist is passed to the manager through its static current-playlist slot before
		// the SAVE intent starts; the PLAYLIST_SAVED reply is ignored.
		Intent saveIntent = new Intent(	"com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.action.SAVE",
										null,
										this,
										Audio225376_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.FILENAME", "Audio225376_playlist.json");
		Audio225376_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void savePreferences()
	{
		if (layoutManager == null)
		{
			return;
		}
		// E.g. first fully visible row 12 is stored as listIndex 12; NO_POSITION, as with an empty
		// list, is stored as 0.
		int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItemIndex == RecyclerView.NO_POSITION)
		{
			firstItemIndex = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstItemIndex);
				if (playlist != null)
				{
					// Player state name and current index are stored only when a playlist exists.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls only swap its playlist, then scroll to the
			// stored listIndex.
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(	this,
																this,
																this,
																playlist,
																R.layout.audio_list_row_audio225376);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				boolean loadedPlaylistMatchesServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Pending autoplay starts track 0 when the service is stopped, or paused on a
				// different playlist; either way the flag is cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !loadedPlaylistMatchesServicePlaylist))
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	// Hands the playlist to the audio service, keeping the playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new playlist to the field first, so isSameObject compares against the
		// new list; when the service already holds that very object, index matching is skipped. A
		// service playlist that is neither the same object nor the same playlist makes the method
		// return without handing anything over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item at that index matches the
					// current item. Otherwise the current item is searched in the new list, first
					// as an item and then by URI; -1 leaves the new list's index unchanged.
					if (playingIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem()))
					{
						AudioItem metadata = audioService.getCurrentItem();
						if (metadata != null)
						{
							playingIndex = newPlaylist.indexOf(metadata);
							if (playingIndex == -1)
							{
								// Not found by item, now search by path.
								playingIndex = newPlaylist.indexOfUri(metadata.uri);
							}
						}
						else
						{
							playingIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playingIndex))
					{
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// Player state is copied from the service before the handover so the rows show the
				// real state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// Empty metadata is detected by identity with TrackMetadata.empty(). A song title is added
		// below a blank line, e.g. "Radio X" and "Song" give "Radio X", a blank line, then "Song".
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String br = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + br + br + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// The stream block lists online status, current and unique listeners, peak, maximum
			// and bitrate, one per line; artist, album and year are then blanked for streams.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(br)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					.append(br)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(br)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(br)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(	AudioItem item,
								TrackMetadata metadata)
	{
		// Clearing the task and pending item at once keeps a later cancel or restore from acting
		// on a finished fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			final AudioItem item1 = item;
			final TrackMetadata metadata1 = metadata;

			// All dialog work is posted to the handler, so these callbacks never touch dialogs
			// from the calling thread.
			handler.post(	new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									setTrackInfo(item1, metadata1);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
									hasNewBadHtml(item1.uri);
								}
							});
		}
	}

	private boolean hasNewBadHtml(String html)
	{
		// E.g. lastBadHtml "x" and uri "x" give false, so the fetch is skipped; a null uri also
		// gives false.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// Requires a bound cache service, a non-empty uri and an existing file at the service's
		// item path; CacheStatusTask calls it from its background thread.
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The local cursor moves even when playback cannot start.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter1 = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter1 != null)
		{
			// The item comes from the adapter; without an adapter item or a bound service, nothing
			// is sent to the service.
			audioItem = adapter1.getItem(index);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(	audioService.getPlayAction(),
										null,
										this,
										audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app705188.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling titleView makes updateSeekBar reload the now-playing text. If the service is
			// not bound, the same play intent is also used to bind.
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// Most controls call this to tell whether the service is playing this screen's playlist
		// rather than another one.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) settings write access is granted at install, so no check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showConfirmDialog(	String message,
									DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestStoragePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		// Without storage permission, a rationale dialog comes first when the platform asks for
		// one; otherwise permission is requested directly and onRequestPermissionsResult
		// continues. If already granted, the ringtone job starts at once and the pending state is
		// cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(	getString(R.string.file_save_permission_request),
									new DialogInterface.OnClickListener()
									{
										@Override
										public final void onClick(DialogInterface dialog, int which)
										{
											switch (which)
											{
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Audio225376.this,
																					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
									},
									new DialogInterface.OnCancelListener()
									{
										@Override
										public final void onCancel(DialogInterface dialog)
										{
											pendingRequestCode = -1;
											pendingRingtoneType = -1;
										}
									});
			}
			else
			{
				ActivityCompat.requestPermissions(	this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
			case RINGTONE_REQUEST_CODE:
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showConfirmDialog(	getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									switch (which)
									{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										// Opens the system screen for this package's
										// write-settings access; onActivityResult resumes with
										// WRITE_SETTINGS_REQUEST_CODE.
										permissionsIntent.setData(Uri.parse("package:com.mivorio.dev540217.app705188"));
										startActivityForResult(	permissionsIntent,
																WRITE_SETTINGS_REQUEST_CODE);
										break;
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}
								}
							},
							new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
								}
							});
	}

	private void startSetRingtone(int position, int ringtoneType)
	{
		// Setting a sound requires mounted external storage, a playlist, a valid row and a
		// non-stream item; a ringtone also needs a phone radio. Each failed check shows its own
		// toast instead.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// Get the selected item from the playlist.
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// Start the service.
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service gets the item, the playlist folder for asset paths, and
							// the RingtoneManager type; it answers with RINGTONE_SET or ERROR
							// broadcasts.
							intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(	this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(	this,
										getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
										Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(	this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(	this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(	this,
							getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasCellularRadio()
	{
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no radio.
		boolean hasRadio = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasRadio = false;
		}

		return hasRadio;
	}

	private String getTypeLabel(int ringtoneType)
	{
		int typeName;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;
		default:
			// Any type other than ringtone, notification or alarm throws; the callers here pass
			// only those three.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeName);
	}

	private void showRefreshAction()
	{
		// Expanding the refresh item's action view shows progress; with no menu yet, the request
		// is kept in startProgressWhenReady.
		if (menuRefresh != null)
		{
			MenuItemCompat.expandActionView(menuRefresh);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (menuRefresh != null)
		{
			MenuItemCompat.collapseActionView(menuRefresh);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar()
	{
		// The seek bar is enabled only when the bound service plays this playlist, and is disabled
		// otherwise.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Max is set to the duration, and the title is refreshed only while titleView
					// is null, e.g. after onStop or playTrack nulled it.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress loop only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call; it seeks only for user drags.
				seekBar.setOnSeekBarChangeListener(	new SeekBar.OnSeekBarChangeListener()
																{
																	@Override
																	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
																	{
																		if (fromUser && audioService != null)
																		{
																			// Seek only when this playlist is the one playing.
																			if (isPlayingPlaylist())
																			{
																				audioService.seekTo(progress);
																			}
																			setCurrentTimeText(TimeFormatter.format(progress));
																		}
																	}

																	@Override
																	public final void onStartTrackingTouch(SeekBar seekBar)
																	{
																	}

																	@Override
																	public final void onStopTrackingTouch(SeekBar seekBar)
																	{
																	}
																});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only for this playlist: if the service plays another list, the play
		// button stays visible.
		boolean playing = isPlaying && isPlayingPlaylist();
		// Play button is visible only when not playing.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Pause button is visible only when playing.
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTitleText(String text)
	{
		// statusText is stored even when the view is missing, so it is saved in the instance
		// state.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private String describeItem(final AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				description = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// E.g. title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)";
				// artist only gives "Song (B)"; year only gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					description += " (";
					if (hasAlbum)
					{
						description += album;
						if (hasArtist)
						{
							description += ", " + artist;
						}
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description += artist;
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}
					description += ")";
				}
				// A shareable URI is appended after a space; an item without a title uses only its
				// uri, and the result is wrapped in the listening_to string.
				if (item.hasShareableUri())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	private void applyToolbarColor(int swatch)
	{
		// -1 takes the toolbar theme's text colour, if that theme exists; any other value is used
		// as the active colour directly.
		if (swatch == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = swatch;
		}
		// The inactive colour equals the active one unless a toolbar theme supplies a secondary
		// text colour derived from it.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Set up play and pause controls.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat are tinted inactive here; updateShuffleIndicator and
		// updateRepeatIndicator later retint them by mode.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both result actions are received but nothing is done for either.
			if ("com.mivorio.dev540217.app705188.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app705188.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or its playlist matches the old local one.
				boolean loadedPlaylistMatchesServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Always set the modes in the loaded playlist from preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Adopts the manager's playlist, applies the stored modes, syncs it with the
				// service and the rows, and writes it back to file.
				Playlist pl = Audio225376_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (loadedPlaylistMatchesServicePlaylist)
					{
						// If the service had matched the old list, it is given the new one
						// directly, since syncServicePlaylist may have returned early.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar and blinker are brought in line with the new list right after
					// the load.
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, or one too old, so it is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean loadedPlaylistMatchesServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Always set the modes in the expanded playlist from preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio225376_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (loadedPlaylistMatchesServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the progress started by expandPlaylist or by onCreate.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.mivorio.dev540217.app705188.Audio225376.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("com.mivorio.dev540217.app705188.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					// The status arrives as an enum name; only ERROR_EXPANDING stops the refresh
					// progress.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this activity's playlist.
			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.PLAYER_TYPE", 0);
					// A missing STATE extra makes valueOf throw NullPointerException.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
					case Preparing:
						// Preparing already shows the pause button and resets time and progress to
						// 0 before audio starts.
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// On stop, the seek bar is looked up if needed and reset, and the title is
						// blanked unless it already shows the no_track text.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					case Playing:
						// updateSeekBar also restarts the one-second progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
					}

					// Rows are redrawn after every state change so each row's state matches the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are dropped while seekBar is null, e.g. between onStop and
					// the next updateSeekBar.
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev540217.app705188.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update the title, but only if not displaying stopped message.
					String title = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT");
					// E.g. an empty extra shows the no_track text, while a title arriving when
					// stopped with a non-no_track title shown becomes "".
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
					setTitleText(title);
				}
				else if ("com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev540217.app705188.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE");
					if (error != null)
					{
						// The error message replaces the title.
						setTitleText(error);
					}
				}
			}
		}
	}

	/**
	 * Brings the cache service's records in line with the playlist on a background thread, reading
	 * the activity's fields directly. It returns whether any record changed so the rows are
	 * redrawn.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio225376 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean someDataRemoved = false;

			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean downloadQueueEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() serves as current item, so no row
					// matches it.
					AudioItem currentItem = playingThisPlaylist
											? activity.audioService.getCurrentItem()
											: AudioItem.empty();
					int itemCount = activity.playlist.size();
					// Checks isCancelled on each row, so onStop's cancel ends the loop early.
					for (	int i = 0;
							i < itemCount
							&& !isCancelled();
							i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentItemMatches = item.isSameTrack(currentItem);

							if (activity.audioCacheService.isInCache(uri))
							{
								// A saved flag is cleared when caching is off or the cached file
								// is gone.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// Clear the cached flag when the cached file is missing.
								if (cacheItem.saved && !(cachingEnabled && activity.isCachedFileAvailable(uri)))
								{
									activity.audioCacheService.setItemSaved(uri, false);
									someDataRemoved = true;
								}

								CacheItem.CacheState cacheItemStatus = cacheItem.state;
								// With auto-download on, queued downloadable non-stream items are
								// started.
								if (downloadQueueEnabled && cacheItemStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentItemMatches))
								{
									// If not playing this item, mark as stopped.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									someDataRemoved = true;
								}
							}

							// Set the state of the item the audio service is playing.
							if (playingThisPlaylist && currentItemMatches)
							{
								// The current row gets STREAMING or PLAYING while playing, or
								// PAUSED while paused.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										someDataRemoved = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										someDataRemoved = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									someDataRemoved = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service, only the saved flags are checked.
					int itemCount = activity.playlist.size();
					for (	int i = 0;
							i < itemCount
							&& !isCancelled();
							i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)
									&& activity.audioCacheService.getCacheItem(uri).saved
									&& !(cachingEnabled && activity.isCachedFileAvailable(uri)))
							{
								// Clear the cached flag when the cached file is missing.
								activity.audioCacheService.setItemSaved(uri, false);
								someDataRemoved = true;
							}
						}
					}
				}
			}

			// True whenever any record changed, not just when one was removed.
			return new Boolean(someDataRemoved);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Boolean dataRemoved)
		{
			// Rows are redrawn only for a task that was not cancelled and changed something.
			if (!isCancelled() && dataRemoved && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
