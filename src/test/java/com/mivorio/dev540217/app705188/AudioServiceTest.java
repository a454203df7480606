/*
 * Drives AudioService through its transport intents with Robolectric's ShadowMediaPlayer, which
 * here reports every source as 1000 ms long, so moving the main looper's clock by that much ends
 * the current track. setUp binds to the service and takes the instance from its ServiceBinder,
 * handOver gives it a fresh playlist, and each action goes through startCommand followed by an
 * idle of the main looper. Results are read from the last state-changed broadcast, which state()
 * formats as the state word and the current item's uri, and from the service's own getters.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService through its own intents and binder. Robolectric's MediaPlayer plays every source
 * for a second; the track's end comes as the clock passes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Every MediaPlayer shadow created during a test, in creation order, so a test can raise an
	 * error on the newest one.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		// Every source gets the same MediaInfo with a 1000 ms duration, which endTrack matches
		// exactly.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		app = RuntimeEnvironment.getApplication();
		final Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The service is reached through the binder's serviceRef, the way a bound client gets it.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
	}

	/**
	 * Expands the names as both files and titles with no descriptions or types, then sets start
	 * index 0 and turns autoplay off, so nothing plays until a play action arrives.
	 */
	private Playlist handOver(String... files) {
		final Playlist playlist = new Playlist.PlaylistExpander("Audio225348/playlist_705188_540217_225348", "t")
				.expand(files, files, new String[0], new String[0]).build();
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoPlay(false);
		return playlist;
	}

	private void send(String action, int index) {
		// Every action carries EXTRA_TRACK_INDEX, and the idle afterwards runs whatever the
		// service posted to the main looper before the test reads the broadcasts.
		controller.withIntent(new Intent(action, null, app, service.getClass()).putExtra(AudioService.EXTRA_TRACK_INDEX, index)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	/** The last state broadcast's state and current item uri, as "Playing tone_a.wav". */
	private String state() {
		final Intent intent = last(AudioService.BROADCAST_STATE_CHANGED);
		final AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
		// A broadcast without a current item gives "null" after the state word, as in "Stopped
		// null".
		return intent.getStringExtra(AudioService.EXTRA_STATE) + " " + (item != null ? item.uri : null);
	}

	private void endTrack() {
		// Moves the clock by the full 1000 ms duration set in setUp, which ends the playing track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void transportActionsDriveThePlayer() {
		handOver("tone_a.wav", "tone_b.wav");
		send(service.getPlayAction(), 1);
		assertEquals("Playing tone_b.wav", state());
		assertEquals("tone_b.wav", service.getNowPlayingText());
		send(service.getPauseAction(), 0);
		assertEquals("Paused tone_b.wav", state());
		// Broadcasts are counted before resuming: a resume must add exactly one, the state change,
		// so the paused player is resumed and not prepared again.
		final int broadcasts = shadowOf(app).getBroadcastIntents().size();
		send(service.getPlayAction(), 1);
		assertEquals("Playing tone_b.wav", state());
		assertEquals("resumed, not prepared again", broadcasts + 1, shadowOf(app).getBroadcastIntents().size());
		send(service.getPreviousAction(), 0);
		assertEquals("Playing tone_a.wav", state());
		send(service.getNextAction(), 0);
		assertEquals("Playing tone_b.wav", state());
		send(service.getStopAction(), 0);
		assertEquals("Stopped null", state());
		assertNull(service.getCurrentItem());
		// After stop there is no current item and the position reads -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void endOfTrackMovesOnByRepeatAndShuffle() {
		final Playlist playlist = handOver("tone_a.wav", "tone_b.wav");
		send(service.getPlayAction(), 1);
		// Index 1 is the last track, so with repeat off its end stops playback.
		endTrack();
		assertEquals("repeat off stops after the last track", "Stopped null", state());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, track 0 starts again when it ends.
		send(service.getPlayAction(), 0);
		endTrack();
		assertEquals("Playing tone_a.wav", state());

		// With ALL_TRACKS the end of track 0 moves on to track 1, and the end of track 1 wraps
		// round to track 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		endTrack();
		assertEquals("Playing tone_b.wav", state());
		endTrack();
		assertEquals("Playing tone_a.wav", state());

		final String[] files = new String[10];
		for (int i = 0; i < files.length; i++)
			files[i] = i % 2 == 0 ? "tone_a.wav" : "tone_b.wav";
		// handOver replaces the playlist, so the repeat and shuffle modes are set on the new
		// object.
		final Playlist shuffled = handOver(files);
		shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		final List<AudioItem> order = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++)
			order.add(shuffled.getItem(i));
		// Playing the last index, 9, makes the track's end wrap round.
		send(service.getPlayAction(), 9);
		endTrack();
		final List<AudioItem> reordered = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++)
			reordered.add(shuffled.getItem(i));
		// The item order recorded before the wrap is compared with the order after it; playback
		// then continues at index 0 of the new order.
		assertNotEquals("a shuffled list wrapping round is shuffled anew", order, reordered);
		assertEquals(0, shuffled.getCurrentIndex());
		assertEquals(shuffled.getItem(0), service.getCurrentItem());
		assertEquals("Playing", last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
	}

	@Test
	public void unplayableSourcesEndInAnError() {
		// "missing.wav" fails as soon as play is sent; the stream uri gets a player whose error
		// the test fires by hand.
		handOver("missing.wav", "http://127.0.0.1:9/stream.mp3");
		send(service.getPlayAction(), 0);
		assertEquals("Stopped null", state());
		assertNotNull(last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

		shadowOf(app).clearBroadcastIntents();
		send(service.getPlayAction(), 1);
		// Fires the error on the newest player, the one created for the stream.
		players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Stopped null", state());
		// The error message names the uri that failed.
		assertEquals("Unable to play http://127.0.0.1:9/stream.mp3", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}
}
