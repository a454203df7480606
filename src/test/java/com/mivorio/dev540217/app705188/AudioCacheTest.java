/*
 * Exercises AudioCacheService end to end under Robolectric, each test sending the service an
 * intent and then letting send() drain every service it started. send() rebuilds each started
 * intent from a parcel and runs FileDownloader, AudioCacheSaver or AudioCacheLoader synchronously
 * on the test thread, then idles the main looper so their broadcasts are recorded. A local
 * HttpServer answers paths ending in .mp3 with the AUDIO bytes as audio/mpeg and every other path
 * with an HTML page, so one server covers both the accepted and the rejected download. Results are
 * read back through the service's cache item getters and the broadcasts the application recorded.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev540217.app705188.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService through its own intents. The services it starts are run in turn, their
 * intents parcelled as the system would, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Body served for every .mp3 path: 20000 zero bytes, compared byte for byte with the file the
	 * download writes.
	 */
	private static final byte[] AUDIO = new byte[20000];

	/**
	 * Created and started in setUp and stopped in tearDown, so each test gets its own server and
	 * port.
	 */
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Set on the shadow before the service is created, so external storage already reads as
		// mounted when create runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and base is built from the port actually bound,
		// so tests never depend on a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path's suffix picks the reply: "track.mp3" gets the audio body, while
			// "page" gets the HTML body.
			final boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
			final byte[] body = audio ? AUDIO : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
			// The exact body length is sent with the headers rather than a chunked reply.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app = RuntimeEnvironment.getApplication();
		// Only create runs here; each test delivers its own intents through startCommand in
		// send().
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Builds an explicit intent to AudioCacheService with one string extra; callers can chain more
	 * extras onto the returned intent.
	 */
	private Intent intent(String action, String extra, String value) {
		return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
	}

	/**
	 * Delivers the intent, then keeps taking the next service start the application recorded until
	 * none is left, so starts made by a worker while the loop runs are handled in the same call.
	 */
	private void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// Writing to a parcel and reading a copy back means the worker gets only what survives
			// parcelling, and not the object the service built.
			final Parcel parcel = Parcel.obtain();
			next.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			final Intent copy = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			// The copy's extras are unparcelled with the app's class loader, which can resolve app
			// classes such as AudioCacheMap.
			copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
			final String name = next.getComponent().getClassName();
			// Dispatches by component class name; any start that is neither the downloader nor the
			// saver is run as the loader. onHandleIntent is called directly, so the work finishes
			// before the loop goes on.
			if (name.equals(FileDownloader.class.getName()))
				Robolectric.buildIntentService(FileDownloader.class, copy).create().get().onHandleIntent(copy);
			else if (name.equals(AudioCacheSaver.class.getName()))
				Robolectric.buildIntentService(AudioCacheSaver.class, copy).create().get().onHandleIntent(copy);
			else
				Robolectric.buildIntentService(AudioCacheLoader.class, copy).create().get().onHandleIntent(copy);
			// Idling here delivers this worker's broadcasts and posted callbacks before the next
			// recorded start is taken.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The loop overwrites found on each match, so the most recent broadcast with the action wins;
	 * null if none was sent.
	 */
	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	private String download(String uri) {
		// Autoplay is set so the test can check it is echoed in the downloaded broadcast.
		send(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
		// The path is read after send() has run the downloader, so it is the path the service
		// ended up with for this uri.
		return service.getItemPath(uri);
	}

	@Test
	public void downloadWritesFileAndEndsDownloaded() throws Exception {
		final String uri = base + "track.mp3";
		final File file = new File(download(uri));
		// The downloaded file must lie inside the service's cache directory.
		assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		assertTrue(service.getCacheItem(uri).saved);
		final Intent downloaded = lastBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
		assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// Progress counts up to the size: done bytes never exceed the total.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (FileDownloader.ACTION_BROADCAST_PROGRESS.equals(intent.getAction()))
				assertTrue(intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1) <= intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
	}

	@Test
	public void unacceptableTypeEndsInErrorAndLeavesNoFile() {
		// A path without .mp3 gets text/html from the server, which the download must reject.
		final String uri = base + "page";
		final File file = new File(download(uri));
		assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
		assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_ERROR));
		assertFalse(file.exists());
		// Neither the final path nor the same path with .part appended may be left on disk.
		assertFalse(new File(file.getPath() + ".part").exists());
	}

	/** The system queues a cancel for a track the downloader is not fetching; there it is no download. */
	@Test
	public void queuedCancelIsNoDownload() {
		// The cancel goes straight to a fresh FileDownloader, not through the service, while
		// nothing is being fetched.
		final Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "a.mp3");
		Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onHandleIntent(cancel);
		// No error broadcast means the downloader did not report the cancel as a failed download.
		assertNull(lastBroadcast(FileDownloader.ACTION_BROADCAST_ERROR));
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		final String uri = base + "track.mp3";
		final File file = new File(download(uri));
		send(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri));
		// The delete completes off the test thread, so this polls up to 100 times at 20 ms, about
		// two seconds, idling the main looper each time until the deleted broadcast appears.
		for (int i = 0; i < 100 && lastBroadcast(AudioCacheService.BROADCAST_DELETED) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(file.exists());
		assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_DELETED));
		// The item is still found by uri after the delete; only its saved flag is cleared.
		assertFalse(service.getCacheItem(uri).saved);
	}

	@Test
	public void deleteEndingAfterTheServiceStopsStillRemovesFile() {
		final String uri = base + "track.mp3";
		final File file = new File(download(uri));
		final List<Runnable> deletes = new ArrayList<>();
		// From here every AsyncTask submitted is held in deletes instead of run, so the delete can
		// be made to finish only after the service is gone.
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		send(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri));
		// The service is destroyed while the delete is still held.
		controller.destroy();
		// The held tasks run now on the test thread; the file must still be removed and the
		// deleted broadcast still sent.
		deletes.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_DELETED));
	}

	@Test
	public void savedMapIsLoadedBackAndMissingFileLoadsEmpty() {
		// "a" is saved, downloaded and has a path; "b" is only queued with progress 1234 and never
		// marked saved, so the reload must keep the two apart.
		service.setItemPath("a", "/x/a.mp3");
		service.setItemSaved("a", true);
		service.setItemStatus("a", CacheState.DOWNLOADED);
		service.setItemStatusAndProgress("b", 1234, CacheState.QUEUED);
		send(intent(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "Audio1_cache.dat"));
		assertNotNull(lastBroadcast(AudioCacheService.BROADCAST_SAVED));

		// Loading a file name that was never saved leaves a map without "a", so a missing file
		// loads as empty.
		send(intent(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "Audio2_cache.dat"));
		assertFalse(service.isInCache("a"));

		// Reloading the saved file must bring back every field set above.
		send(intent(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "Audio1_cache.dat"));
		final CacheItem a = service.getCacheItem("a");
		final CacheItem b = service.getCacheItem("b");
		assertEquals("/x/a.mp3", a.path);
		assertTrue(a.saved);
		assertEquals(CacheState.DOWNLOADED, a.state);
		assertFalse(b.saved);
		assertEquals(CacheState.QUEUED, b.state);
		assertEquals(1234, b.progress);
	}
}
