/*
 * Drives the app's screens in Robolectric as the system would. The constructor makes one
 * AudioService and one AudioCacheService and registers their binders with the shadow application.
 * run() later hands started intents to those same instances, so bound calls and started calls
 * share one service state. open() builds a screen from the intent the start list fires, and row()
 * and the helpers after it read and click rows of a laid-out list. tagAssets() and statusPage()
 * prepare the tags and the HTTP answer that the screens then read.
 */
package com.mivorio.dev540217.app705188;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * The host's part for the screen tests, done as Android would: the app's services are bound and the intents the
 * app starts are delivered; MediaPlayer plays every source for a second.
 */
class ScreenTestSupport {
	/**
	 * The shared shadow application; run() takes the intents the app started from its queue.
	 */
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	final AudioService audioService;
	final AudioCacheService cacheService;

	ScreenTestSupport() {
		// Every data source reports a 1000 ms duration and no preparation delay, and this is set
		// before either service is built.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Registered by component name, so any bind intent for AudioService gets this instance's
		// binder.
		app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
				audioService.onBind(new Intent()));
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent cache = new Intent(AudioCacheService.ACTION_START, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
		// Unlike the audio binder, the cache binder is tied to this action and component, not to
		// the component alone.
		app.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
	}

	/** Opens the screen whose row on the start screen reads title, and runs what it starts. */
	<A extends Activity> A open(String title) {
		Activity000 start = Robolectric.setupActivity(Activity000.class);
		ListView rows = AppStartTest.rows(start);
		// Every row whose title matches is clicked, so a repeated title clicks more than once, and
		// only the first started intent is then opened.
		for (int i = 0; i < rows.getCount(); i++) {
			if (title.equals(rows.getAdapter().getItem(i))) {
				rows.performItemClick(null, i, 0);
			}
		}
		// If no row matched, nothing was started and intent is null, so the next line throws a
		// NullPointerException instead of failing an assertion.
		Intent intent = shadowOf(start).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the screen through create, start and resume, and run(0) then delivers
			// the services it started without moving the clock.
			A screen = Robolectric.buildActivity(cls, intent).setup().get();
			run(0);
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Delivers every intent the app has started to its service, until none is left; lets the clock run ms. */
	void run(long ms) {
		// At most 20 intents are delivered per call, so a service that keeps starting others
		// cannot keep this loop going.
		for (int round = 0; round < 20; round++) {
			Intent intent = app.getNextStartedService();
			if (intent == null) {
				// The clock moves on every round that finds the queue empty. For example, run(100)
				// delivering A, whose delayed work starts B, advances 100 ms before B and another
				// 100 ms before returning, 200 ms in all.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
				if ((intent = app.getNextStartedService()) == null) {
					return;
				}
			}
			deliver(intent);
		}
	}

	private void deliver(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cls == AudioService.class) {
				// The shared instances always get flags 0 and start id 1.
				audioService.onStartCommand(intent, 0, 1);
			} else if (cls == AudioCacheService.class) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				@SuppressWarnings("unchecked")
				IntentService service = Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().get();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Runs what the service posted to the main thread before the next intent is taken.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(Activity screen, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// measure(0, 0) passes unspecified specs. The fixed 1000 by 5000 layout makes the layout
		// manager create row views, and a position laid out past that height has no view, so
		// findViewByPosition gives null.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 5000);
		return list.getLayoutManager().findViewByPosition(position);
	}

	static String rowText(Activity screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
	}

	/** Taps the row and lets the player run. */
	void tap(Activity screen, int position) {
		row(screen, position).performClick();
		run(100);
	}

	/** Asks for the track's info from its context menu; returns the track-info dialog's view. */
	View trackInfo(Activity screen, int position) throws InterruptedException {
		// The item id carries the row position, and the screen's handler gets the item directly,
		// with no menu shown.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// The task reads in the background: wait for its result, for ten seconds at the most.
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			run(20);
			Thread.sleep(20);
		}
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	/** Gives every asset the tags Robolectric's MediaMetadataRetriever hands over. */
	static void tagAssets(String title, String artist, String album, String year) {
		// Every file descriptor maps to the key "asset", so this DataSource, built from a blank
		// descriptor, matches whatever asset the app opens, and all assets share these four tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A stand-in status page on the port the playlists' live streams name; close it after the test. */
	static HttpServer statusPage(String line) throws IOException, InterruptedException {
		HttpServer server = null;
		// Another run on this machine may hold the port for a moment.
		for (int i = 0; server == null; i++) {
			try {
				// The port is fixed at 8000, and binding is retried 100 ms apart, so the 101st
				// failure, after about ten seconds, passes the BindException on.
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
			} catch (BindException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Only /7.html is answered, with the line wrapped in an HTML body, and the handler runs on
		// the server's own thread.
		server.createContext("/7.html", exchange -> {
			byte[] body = ("<html><body>" + line + "</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
