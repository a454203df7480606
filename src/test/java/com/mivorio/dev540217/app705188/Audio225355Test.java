package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio225355Test {
	private ScreenTestSupport host;
	private Audio225355 screen;

	@Before
	public void setUp() {
		host = new ScreenTestSupport();
		screen = host.open("Playlist 225355");
	}

	@Test
	public void showsItsPlaylist() {
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Live stream", ScreenTestSupport.rowText(screen, 2));
	}

	@Test
	public void tapPlaysTheTrack() {
		host.tap(screen, 1);
		assertTrue(host.audioService.isPlaying());
		assertEquals("tone_b.wav", host.audioService.getCurrentItem().uri);
		assertEquals("Tone B", ScreenTestSupport.text(screen.findViewById(R.id.music_controls), R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheAssetTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		View info = host.trackInfo(screen, 0);
		assertEquals("Tone A", ScreenTestSupport.text(info, R.id.title_text));
		assertEquals("Band", ScreenTestSupport.text(info, R.id.artist_text));
	}

	@Test
	public void trackInfoShowsTheStreamStatus() throws Exception {
		HttpServer server = ScreenTestSupport.statusPage("3,1,5,32,4,64,Song");
		try {
			View info = host.trackInfo(screen, 2);
			assertTrue(ScreenTestSupport.text(info, R.id.shoutcast_text).contains("Listeners: 3 of 4"));
		} finally {
			server.stop(0);
		}
	}
}
