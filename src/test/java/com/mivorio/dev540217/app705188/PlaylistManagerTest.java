/*
 * Checks the generated per-screen PlaylistManager classes, one per number in SCREENS, without
 * naming their methods. Each class is loaded by name, its static playlist setter and getter are
 * found through reflection by signature, and intents are run through its onHandleIntent directly
 * on the test thread. Action strings, extra keys and the shared preferences file name are all
 * built from the screen name. The STATUS string left in those preferences, together with the last
 * broadcast's action, tells how each EXPAND, SAVE, LOAD or CANCEL ended.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key; the same key names are appended for every manager.
	 */
	private static final String EXTRA = "com.mivorio.dev540217.app705188.PlaylistManager.extra.";
	/**
	 * Numbers appended to "Audio2253" to form each manager's class, resource and file names.
	 */
	private static final int[] SCREENS = { 47, 48, 50, 51, 52, 54, 55, 56, 57, 58, 59, 60, 63, 64, 66, 67, 68, 69, 71, 72, 73,
			74, 76, 77, 78, 79 };

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs one intent through the manager's own onHandleIntent, on a new service instance. */
	private void handle(Class<?> cls, Intent intent) throws Exception {
		// A new instance of the manager is built and created for every handled intent, then given
		// the intent synchronously.
		handle((IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get(), intent);
	}

	private static void handle(IntentService service, Intent intent) throws Exception {
		// getDeclaredMethod does not search superclasses, so this finds onHandleIntent only where
		// the manager class itself declares it; setAccessible allows the call whatever its access.
		Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(service, intent);
	}

	/** Gives the manager the screen's playlist as the screen hands it over before expanding: id only, no items. */
	private void setShell(Class<?> cls, int n) throws Exception {
		// Only the id is set; the test later expects the expanded playlist's folder to equal the
		// part of this id before the slash.
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.id = "Audio2253" + n + "/playlist_705188_540217_2253" + n;
		staticMethod(cls, true).invoke(null, shell.build());
	}

	/** The manager's static playlist getter or setter, whatever its name. */
	private static Method staticMethod(Class<?> cls, boolean setter) {
		// The first static method that matches wins: a setter takes one Playlist, a getter takes
		// nothing and returns Playlist. With no match the test fails with an AssertionError.
		for (Method m : cls.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && (setter ? m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class
					: m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class)) {
				m.setAccessible(true);
				return m;
			}
		}
		throw new AssertionError("no static playlist " + (setter ? "setter" : "getter") + " in " + cls);
	}

	private Intent intent(String screen, String action, String filename) {
		// Actions read "<package>.<screen>.PlaylistManager.action.<ACTION>"; the filename extra is
		// put even when it is null, as for CANCEL.
		return new Intent("com.mivorio.dev540217.app705188." + screen + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Action of the newest broadcast; the list lookup throws if nothing has been sent yet.
		return sent.get(sent.size() - 1).getAction();
	}

	private String status(String screen) {
		// STATUS from the screen's own preferences file, or null if the manager has not written
		// one.
		return app.getSharedPreferences("com.mivorio.dev540217.app705188." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	private int array(String name) {
		// Resource id of a named array, or 0 if no array has that name.
		return app.getResources().getIdentifier(name, "array", app.getPackageName());
	}

	/** EXPAND builds each screen's playlist from its arrays and saves it; LOAD reads back the same items. */
	@Test
	public void everyManagerExpandsSavesAndLoads() throws Exception {
		for (int n : SCREENS) {
			String screen = "Audio2253" + n, file = screen + "_playlist.json";
			Class<?> cls = Class.forName("com.mivorio.dev540217.app705188." + screen + "_PlaylistManager");
			setShell(cls, n);

			// One EXPAND carries all four arrays plus SAVE_AFTER_EXPANDING, so the same handled
			// intent builds the playlist and writes the file.
			handle(cls, intent(screen, "EXPAND", file)
					.putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"))
					.putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types"))
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			Playlist expanded = (Playlist) staticMethod(cls, false).invoke(null);
			// One item per entry in the screen's track files array.
			assertEquals(screen, app.getResources().getStringArray(array(screen + "_track_files")).length, expanded.size());
			assertEquals(screen, screen, expanded.folder);
			assertEquals(screen, "SAVED", status(screen));
			assertTrue(screen, new File(app.getFilesDir(), file).exists());

			// The static playlist is cleared so LOAD has to rebuild it from the file.
			staticMethod(cls, true).invoke(null, (Playlist) null);
			handle(cls, intent(screen, "LOAD", file));
			Playlist loaded = (Playlist) staticMethod(cls, false).invoke(null);
			assertTrue(screen, lastBroadcast().endsWith(".PLAYLIST_LOADED"));
			assertEquals(screen, "FRESH", status(screen));
			// The loaded playlist must be a new object, yet the same playlist in the same order.
			assertTrue(screen, loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
			// Item 1's title and type must come through the file unchanged as well.
			assertEquals(screen, expanded.getItem(1).title, loaded.getItem(1).title);
			assertEquals(screen, expanded.getItem(1).type, loaded.getItem(1).type);
		}
	}

	/** A cancel that reaches a manager before its expand is handled is reported once, as a cancel. */
	@Test
	public void cancelBeforeExpandIsReportedOnceAsCancelled() throws Exception {
		for (int n : SCREENS) {
			String screen = "Audio2253" + n;
			Class<?> cls = Class.forName("com.mivorio.dev540217.app705188." + screen + "_PlaylistManager");
			setShell(cls, n);
			// This one instance receives both the cancel and the expand.
			IntentService service = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
			// The cancel arrives through onStartCommand, as a start delivered while the expand has
			// not yet been handled.
			service.onStartCommand(intent(screen, "CANCEL", null), 0, 1);
			// Broadcasts are counted first so that only those caused by the expand are checked.
			int sent = shadowOf(app).getBroadcastIntents().size();
			handle(service, intent(screen, "EXPAND", screen + "_playlist.json"));
			List<Intent> after = shadowOf(app).getBroadcastIntents().subList(sent, shadowOf(app).getBroadcastIntents().size());
			// The expand sends exactly one broadcast, an ERROR, and the status records the cancel.
			assertEquals(screen, 1, after.size());
			assertTrue(screen, after.get(0).getAction().endsWith(".ERROR"));
			assertEquals(screen, "CANCELLED_EXPANDING", status(screen));
		}
	}

	/** A missing, stale or broken file loads nothing, and the broadcast tells why. */
	@Test
	public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
		String screen = "Audio225363", file = screen + "_playlist.json";
		// Audio225363's manager is used directly, with its static setter and getter called by
		// name.
		Class<?> cls = Audio225363_PlaylistManager.class;
		handle(cls, intent(screen, "LOAD", file));
		// Nothing has been saved yet, so LOAD ends in NOT_FOUND.
		assertEquals("NOT_FOUND", status(screen));
		assertTrue(lastBroadcast().endsWith(".PLAYLIST_NOT_LOADED"));

		// A minimal playlist is set only so SAVE has something to write.
		Audio225363_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("x/y", "t").build());
		handle(cls, intent(screen, "SAVE", file));
		assertEquals("SAVED", status(screen));
		Audio225363_PlaylistManager.setCurrentPlaylist(null);
		File saved = new File(app.getFilesDir(), file);
		// Backdating the file by 25 hours makes a plain LOAD report STALE and leave the playlist
		// null.
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
		handle(cls, intent(screen, "LOAD", file));
		assertEquals("STALE", status(screen));
		assertNull(Audio225363_PlaylistManager.getCurrentPlaylist());
		// With MAX_AGE_MILLISECS set to 0 the same backdated file loads as FRESH.
		handle(cls, intent(screen, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals("FRESH", status(screen));

		try (FileWriter w = new FileWriter(saved)) {
			// Text that is not a playlist makes LOAD end in ERROR_LOADING with a not-loaded
			// broadcast.
			w.write("not a playlist");
		}
		handle(cls, intent(screen, "LOAD", file));
		assertEquals("ERROR_LOADING", status(screen));
		assertTrue(lastBroadcast().endsWith(".PLAYLIST_NOT_LOADED"));
	}
}
