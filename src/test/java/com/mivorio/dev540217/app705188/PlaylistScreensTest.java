/*
 * Parameterized Robolectric tests that run the same checks against each playlist screen listed in
 * screens(). Each run opens its screen through ScreenTestSupport and reads that screen's expected
 * file names and titles from string-array resources keyed by the screen id. The tests compare the
 * screen's rows, the track a tap plays, the track info views and the receiver flags against those
 * resources.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collection;

/**
 * Every playlist screen but Audio225372 (Audio225372Test has a test for each of its jobs), started from its row on
 * the start screen: it shows its playlist, plays a tapped track, and shows a track's info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> screens() {
		// Each id becomes a one-element parameter array. With the name pattern, a run is reported
		// as, for example, Audio225347.
		String[] ids = { "225347", "225348", "225350", "225351", "225352", "225354", "225355", "225356", "225357",
				"225358", "225359", "225360", "225363", "225364", "225366", "225367", "225368", "225369", "225371",
				"225373", "225374", "225376", "225377", "225378", "225379" };
		Object[][] screens = new Object[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			screens[i] = new Object[] { ids[i] };
		}
		return Arrays.asList(screens);
	}

	private final String id;
	private ScreenTestSupport host;
	private Activity screen;
	private String[] files;
	private String[] titles;

	public PlaylistScreensTest(String id) {
		this.id = id;
	}

	@Before
	public void setUp() {
		host = new ScreenTestSupport();
		screen = host.open("Playlist " + id);
		files = array("files");
		titles = array("titles");
	}

	private String[] array(String name) {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// Builds a resource name such as Audio225347_track_titles. If no such array exists,
		// getIdentifier returns 0 and getStringArray throws Resources.NotFoundException, so setUp
		// fails.
		return resources.getStringArray(resources.getIdentifier("Audio" + id + "_track_" + name, "array", screen.getPackageName()));
	}

	@Test
	public void showsItsPlaylist() {
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ScreenTestSupport.rowText(screen, i));
		}
	}

	@Test
	public void tapPlaysTheTrack() {
		// Uses index 1, so every listed playlist needs at least two tracks in its files and titles
		// arrays.
		host.tap(screen, 1);
		assertTrue(host.audioService.isPlaying());
		assertEquals(files[1], host.audioService.getCurrentItem().uri);
		assertEquals(titles[1], ScreenTestSupport.text(screen.findViewById(R.id.music_controls), R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		ScreenTestSupport.tagAssets("Song", "Band", "Album", "1999");
		assertEquals("Band", ScreenTestSupport.text(host.trackInfo(screen, 0), R.id.artist_text));
	}

	@Test
	public void trackInfoShowsTheStreamStatus() throws Exception {
		HttpServer server = ScreenTestSupport.statusPage("3,1,5,32,4,64,Song");
		try {
			// Opens the info for the first track whose entry in the types array is "stream".
			View info = host.trackInfo(screen, Arrays.asList(array("types")).indexOf("stream"));
			assertTrue(ScreenTestSupport.text(info, R.id.shoutcast_text).contains("Listeners: 3 of 4"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void takesNoBroadcastFromOtherApps() {
		for (ShadowApplication.Wrapper receiver : host.app.getRegisteredReceivers()) {
			// The loop passes without checking anything when no receiver is registered.
			assertEquals(receiver.toString(), Context.RECEIVER_NOT_EXPORTED, receiver.flags);
		}
	}
}
