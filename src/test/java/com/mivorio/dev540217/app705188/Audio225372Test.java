/*
 * Robolectric tests for the Audio225372 playlist screen, opened fresh through ScreenTestSupport
 * before each test. They check the four-track list, playback from a tap and from the control
 * buttons, and track info built from asset tags and from a stream status page. They also cover
 * receiver export flags, the saved playlist file, repeat and shuffle after reopening, sharing,
 * refresh and up navigation. Button and menu actions go through the click and select helpers,
 * which pass 100 to host.run before the test asserts on host.audioService or the screen.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio225372Test {
	private ScreenTestSupport host;
	private Audio225372 screen;

	@Before
	public void setUp() {
		host = new ScreenTestSupport();
		screen = host.open("Playlist 225372");
	}

	@Test
	public void showsItsPlaylist() {
		// The playlist has four rows, and the first row's text is the first track's title.
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone A", ScreenTestSupport.rowText(screen, 0));
	}

	@Test
	public void tapPlaysTheTrack() {
		// Tapping row 1 must start the second track, and the controls bar must show its title.
		host.tap(screen, 1);
		assertTrue(host.audioService.isPlaying());
		assertEquals("tone_b.wav", host.audioService.getCurrentItem().uri);
		assertEquals("Tone B", ScreenTestSupport.text(screen.findViewById(R.id.music_controls), R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		ScreenTestSupport.tagAssets("Song", "Band", "Album", "1999");
		View info = host.trackInfo(screen, 0);
		assertEquals("Song", ScreenTestSupport.text(info, R.id.title_text));
		assertEquals("Band", ScreenTestSupport.text(info, R.id.artist_text));
	}

	@Test
	public void trackInfoShowsTheStreamStatus() throws Exception {
		// The assertion expects the first field, 3, and the fifth field, 4, to come out as the
		// listener count. The finally block stops the server even when the assertion fails.
		HttpServer server = ScreenTestSupport.statusPage("3,1,5,32,4,64,Song");
		try {
			View info = host.trackInfo(screen, 3);
			assertTrue(ScreenTestSupport.text(info, R.id.shoutcast_text).contains("Listeners: 3 of 4"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void takesNoBroadcastFromOtherApps() {
		// The receiver's own text is the failure message, so a failing receiver can be told apart.
		// If no receiver is registered, the loop passes with nothing checked.
		for (ShadowApplication.Wrapper receiver : host.app.getRegisteredReceivers()) {
			assertEquals(receiver.toString(), Context.RECEIVER_NOT_EXPORTED, receiver.flags);
		}
	}

	@Test
	public void trackInfoAskedBeforeARotationShowsWhileThePlaylistStillLoads() {
		// A second activity is built from the same intent, so it can be recreated through its
		// controller.
		ActivityController<Audio225372> controller = Robolectric.buildActivity(Audio225372.class, screen.getIntent()).setup();
		host.run(0);
		// The tags are still being read when the screen turns.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
		controller.recreate();
		// Robolectric keeps an activity's dialogs itself, so the progress dialog the platform restores is shown here.
		controller.get().showDialog(3);
		host.run(100);
		assertEquals("Tone A", ScreenTestSupport.text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
	}

	@Test
	public void playlistIsExpandedOnFirstStartAndLoadedAfter() {
		// The first open writes the playlist file into the files directory. The second open must
		// still show the same rows and must have sent the loaded broadcast.
		assertTrue(new File(screen.getFilesDir(), "Audio225372_playlist.json").exists());
		Audio225372 again = host.open("Playlist 225372");
		assertEquals("Tone B", ScreenTestSupport.rowText(again, 1));
		assertTrue(broadcast("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.broadcast.PLAYLIST_LOADED"));
	}

	@Test
	public void controlsDriveThePlayer() {
		host.tap(screen, 0);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		click(R.id.next);
		assertEquals("tone_b.wav", host.audioService.getCurrentItem().uri);
		click(R.id.prev);
		assertEquals("tone_a.wav", host.audioService.getCurrentItem().uri);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a user drag would, and then expects
		// the player to seek to 500.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		host.run(0);
		assertEquals(500, host.audioService.getPosition());
		select(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
	}

	@Test
	public void repeatAndShuffleAreShownAndSurviveARestart() {
		select(R.id.repeat_mode_single);
		select(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		Audio225372 again = host.open("Playlist 225372");
		ImageView repeat = (ImageView) again.findViewById(R.id.indicator_repeat);
		// The reopened screen must show the single-repeat icon, which is checked by the resource
		// the drawable was built from.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheTrack() {
		host.tap(screen, 0);
		select(R.id.share);
		assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAgainAndGoToCurrentTrackSaysThereIsNone() {
		// Called without host.run, so the started service is read straight after the menu call.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals("com.mivorio.dev540217.app705188.Audio225372.PlaylistManager.action.EXPAND", host.app.getNextStartedService().getAction());
		// Nothing has been played in this test, so the toast reports that no track is current.
		select(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upReturnsToTheStartScreen() {
		select(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run(100);
	}

	private void select(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.run(100);
	}

	private boolean broadcast(String action) {
		// Scans every broadcast sent so far in this test, and returns true on the first intent
		// whose action matches.
		for (Intent intent : host.app.getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}
}
