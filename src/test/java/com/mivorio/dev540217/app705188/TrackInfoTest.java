/*
 * Runs MetadataFetchTask and AssetInfoTask for real and waits for their callbacks by sleeping and
 * idling the main looper in turn. Stream status comes from a local HttpServer on a free port, and
 * a refused connection comes from a port just released. Asset tags come from
 * ShadowMediaMetadataRetriever, keyed to the same file region the task reads.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/** What a MetadataFetchTask handed its callback: the result, and any "url errorId" reports. */
	static class Fetch implements MetadataFetchTask.LoadCallback {
		/**
		 * Stays null until the task calls back, which is what fetch() waits on.
		 */
		TrackMetadata metadata;
		final List<String> errors = new ArrayList<>();

		public void onTrackMetadataLoaded(TrackMetadata metadata) {
			this.metadata = metadata;
		}

		public void onMetadataError(String url, int errorId) {
			// Each report is kept as "url errorId", so a whole run compares as one list string.
			errors.add(url + " " + errorId);
		}
	}

	private static Fetch fetch(String url) throws InterruptedException {
		Fetch fetch = new Fetch();
		new MetadataFetchTask(fetch).execute(url);
		// Waits at most 1000 rounds of 10 ms, about ten seconds, while idle() runs the result
		// posted to the main looper. On timeout, metadata is still null.
		for (int i = 0; i < 1000 && fetch.metadata == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return fetch;
	}

	/** Serves page as the status page /7.html on the loopback. */
	private static HttpServer serve(String page) throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
		HttpServer server = serve("<html><body>3,1,7,100,5,128,Band - Song, live</body></html>");
		try {
			// The URL names /;stream.mp3, yet only /7.html is served, so a filled result shows the
			// task reads the status page at the stream's host and port.
			Fetch fetch = fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
			TrackMetadata md = fetch.metadata;
			assertEquals("[]", fetch.errors.toString());
			// The fields map in order: 3 current, 1 status, 7 peak, 100 max, 5 unique, 128
			// bitrate. The title keeps its comma, so only the first six commas split fields.
			assertEquals("3 1 7 100 5 128 Band - Song, live", md.currentListeners + " " + md.streamStatus + " "
					+ md.peakListeners + " " + md.maxListeners + " " + md.uniqueListeners + " " + md.bitrate + " "
					+ md.getSongTitle());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unreadablePageAndRefusedConnectionReportTheUrlAndGiveEmpty() throws Exception {
		HttpServer server = serve("<html><body>Not found</body></html>");
		String badPage = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			Fetch fetch = fetch(badPage);
			// A page without the comma-separated fields reports the URL as given, with -1.
			assertEquals("[" + badPage + " -1]", fetch.errors.toString());
			// assertSame requires the shared TrackMetadata.empty() object, not merely an equal
			// one.
			assertSame(TrackMetadata.empty(), fetch.metadata);
		} finally {
			server.stop(0);
		}
		int closedPort;
		// Binds a free loopback port and closes it again, so a connection there is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		String refused = "http://127.0.0.1:" + closedPort + "/";
		Fetch fetch = fetch(refused);
		// A refused connection reports -2 and also gives the empty result.
		assertEquals("[" + refused + " -2]", fetch.errors.toString());
		assertSame(TrackMetadata.empty(), fetch.metadata);
	}

	@Test
	public void assetTagsReachTheCallbackOnTheUiThread() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		try (OutputStream out = new FileOutputStream(file)) {
			// The bytes are never decoded, because the retriever shadow answers from the tags
			// added below.
			out.write(new byte[64]);
		}
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// This DataSource must match the descriptor, offset and length the task hands the
		// retriever, or the tags are not found.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TrackInfo[] received = new TrackInfo[1];
		Thread[] thread = new Thread[1];
		new AssetInfoTask(info -> {
			received[0] = info;
			thread[0] = Thread.currentThread();
		}).execute(asset);
		for (int i = 0; i < 1000 && received[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The callback must run on the main looper's thread, which idle() drives from this test.
		assertSame(Looper.getMainLooper().getThread(), thread[0]);
		TrackInfo info = received[0];
		assertEquals("Song Band Album 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);
	}
}
