/*
 * Turns action intents into playback on a single MediaPlayer, and reports every change by
 * broadcast. Screens bind to reach this object, hand it a Playlist and the auto-play flag, then
 * send START, PLAY, PAUSE, STOP, NEXT or PREVIOUS. Each track goes through load(), which replaces
 * the player and prepares it asynchronously; onPrepared then starts it, and onCompletion or
 * onError moves on or stops. The fields state, currentItem and player change together through
 * setState(), load(), stop() and release(). The Playlist object is shared with the screens, so its
 * current index and modes are read and written from both sides.
 */
package com.mivorio.dev540217.app705188;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of the playlist the screens hand it, one
 * MediaPlayer at a time. The screens send it the actions of the getters below and follow it by
 * its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Only Playing and Paused have a prepared player, which is what hasTrack() tests. Preparing
	 * lasts from load() until onPrepared.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Intent actions handled by onStartCommand; the getters at the end of the class hand the same
	 * strings out.
	 */
	public final static String ACTION_START = "com.mivorio.dev540217.app705188.audio.action.START";
	public final static String ACTION_PLAY = "com.mivorio.dev540217.app705188.audio.action.PLAY";
	public final static String ACTION_PAUSE = "com.mivorio.dev540217.app705188.audio.action.PAUSE";
	public final static String ACTION_STOP = "com.mivorio.dev540217.app705188.audio.action.STOP";
	public final static String ACTION_NEXT = "com.mivorio.dev540217.app705188.audio.action.NEXT";
	public final static String ACTION_PREVIOUS = "com.mivorio.dev540217.app705188.audio.action.PREVIOUS";

	/**
	 * Broadcast actions; broadcast() adds CATEGORY_DEFAULT to each of them.
	 */
	public final static String BROADCAST_STATE_CHANGED = "com.mivorio.dev540217.app705188.broadcast.STATE_CHANGED";
	public final static String BROADCAST_POSITION_CHANGED = "com.mivorio.dev540217.app705188.broadcast.POSITION_CHANGED";
	public final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev540217.app705188.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public final static String BROADCAST_TRACK_CHANGED = "com.mivorio.dev540217.app705188.broadcast.TRACK_CHANGED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev540217.app705188.broadcast.ERROR";

	/**
	 * Extra keys: the first two are read from incoming intents, the rest are put on outgoing
	 * broadcasts.
	 */
	public final static String EXTRA_TRACK_INDEX = "com.mivorio.dev540217.app705188.extra.TRACK_INDEX";
	public final static String EXTRA_PLAYER_TYPE = "com.mivorio.dev540217.app705188.extra.PLAYER_TYPE";
	public final static String EXTRA_STATE = "com.mivorio.dev540217.app705188.extra.STATE";
	public final static String EXTRA_CURRENT_ITEM = "com.mivorio.dev540217.app705188.extra.CURRENT_ITEM";
	public final static String EXTRA_SEEK_POSITION = "com.mivorio.dev540217.app705188.extra.SEEK_POSITION";
	public final static String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev540217.app705188.extra.NOW_PLAYING_TEXT";
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE";

	/**
	 * The track a START with auto-play on begins at, and a PLAY without a track index. The screens
	 * set it to 0 with every playlist they hand over.
	 */
	public int startIndex;
	/**
	 * Read only when START arrives; false until setAutoPlay() is called.
	 */
	private boolean autoPlay;
	/**
	 * Null until setPlaylist(); every action and getter checks for null before using it.
	 */
	private Playlist playlist;
	/**
	 * A new player for every track, and null whenever released.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/** The track loaded in the player; null when stopped. */
	private AudioItem currentItem;
	/**
	 * Kept from the last intent that carried EXTRA_PLAYER_TYPE and echoed in every state
	 * broadcast; it is 0 until such an intent arrives.
	 */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder around this same instance, so bound screens call its public
		// methods directly.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// Passing the current value as the default means an intent without the extra leaves
		// playerType unchanged.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_START.equals(action)) {
			// Without auto-play, START only records the player type.
			if (autoPlay) {
				play(startIndex);
			}
		} else if (ACTION_PLAY.equals(action)) {
			// Without EXTRA_TRACK_INDEX this plays startIndex. An index outside the playlist is
			// dropped by play().
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			// A pause in any other state, such as Preparing, is ignored, so pause() is only called
			// on a started player.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// MANUAL skips past ONE_TRACK repeat. When next() returns false (last track, repeat
			// off), nothing is reloaded and the current track goes on.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				load(playlist.getCurrentItem());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			// At the first track with repeat off, previous() returns false and nothing changes.
			if (playlist != null && playlist.previous()) {
				load(playlist.getCurrentItem());
			}
		}
		// Not sticky: if the process is killed, the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Frees the player without a state broadcast.
		release();
	}

	/** Resumes the track if it is the paused one, or else loads and plays it. */
	private void play(int index) {
		// getItem() returns null for a bad index, so a missing playlist and an out-of-range index
		// end here the same way.
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		// The index goes into the playlist before loading, so later NEXT, PREVIOUS and
		// onCompletion continue from this track.
		playlist.setCurrentIndex(index);
		// Example: paused on track 2, a PLAY for index 2 resumes where it paused, while a PLAY for
		// index 3 loads track 3 anew.
		if (state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			load(item);
		}
	}

	/**
	 * Starts preparing the track in a new player: an asset from the playlist's folder, anything
	 * else by its URL. It starts playing once prepared.
	 */
	private void load(AudioItem item) {
		// The previous player is released first, so only one player exists at any time.
		release();
		currentItem = item;
		// Track and text broadcasts go out before the Preparing state, and currentItem is already
		// the new item, so all three carry the new track.
		sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// The asset path is the folder plus the item's uri; for example, folder "music"
				// and uri "a.mp3" open "music/a.mp3".
				final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				// The offset and length are needed because an asset descriptor can point into the
				// middle of the application package.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The player keeps its own reference once setDataSource returns, so the descriptor
				// can be closed here.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows later on the player's callback.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// A source that cannot be opened or set stops playback and broadcasts the error,
			// leaving the state Stopped.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// This is the only place a freshly loaded player is started and Playing is first set.
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Moves on by the playlist's repeat mode. A shuffled playlist that wraps round is shuffled
	 * anew and plays on from its first track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Captured before next() changes the index, so a wrap back to the start of the list can be
		// detected.
		final int last = playlist != null ? playlist.getCurrentIndex() : 0;
		// With no playlist, or at the last track with repeat off, playback ends in Stopped.
		if (playlist == null || !playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			stop();
			return;
		}
		// Example: 4 tracks, ALL_TRACKS, last = 3; next() gives 0, and 0 < 3, so the list is
		// reshuffled. With ONE_TRACK the index stays 3, so the same track replays without a
		// reshuffle.
		if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.getCurrentIndex() < last) {
			playlist.shuffle();
			// shuffle() keeps the finished track current wherever it lands, so the index is reset
			// to start the new order at its top.
			playlist.setCurrentIndex(0);
		}
		// Even a repeated track gets a fresh player through load().
		load(playlist.getCurrentItem());
	}

	/** Returning true keeps the player from calling onCompletion as well. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Covers errors both while preparing and while playing.
		fail();
		return true;
	}

	private void fail() {
		// The message is built before stop() clears currentItem; after that it would hold the
		// no-track text.
		final String message = getString(R.string.unable_to_play, getNowPlayingText());
		// Receivers get the Stopped state broadcast before the error broadcast.
		stop();
		sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void stop() {
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void release() {
		// The null check makes this a no-op when nothing is loaded, as with onDestroy after a
		// stop.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		// Every call broadcasts, even when the state is unchanged, with the current item (null
		// when stopped) and the player type.
		state = newState;
		sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	private static Intent broadcast(String action) {
		final Intent intent = new Intent(action);
		// An intent with a category only matches filters that list it, so receivers must declare
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** @return The live playlist object last handed over, or null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist the next actions act on. What plays now keeps playing. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a START begins playing at startIndex by itself. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** @return True while playing a track from the network rather than from the assets. */
	public boolean isStreaming() {
		// Also true while a network track is Preparing or Paused.
		return currentItem != null && !currentItem.isAsset();
	}

	/** @return True if a track is prepared, so its position and duration are known. */
	public boolean hasTrack() {
		// Preparing is excluded because the player has no valid position or duration before
		// onPrepared.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** @return The loaded track, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** @return The loaded track's title, or the no-track text. */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
	}

	/** @return The position in ms, or -1 when no track is prepared. */
	public int getPosition() {
		// Also -1 while Preparing.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** @return The duration in ms, or -1 when no track is prepared. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
			// The broadcast carries the requested ms, not the position the player actually lands
			// on.
			sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, the defaults OFF and SEQUENTIAL are reported.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// The mode is kept in the playlist, so it travels with it. Without a playlist the call is
		// dropped.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
