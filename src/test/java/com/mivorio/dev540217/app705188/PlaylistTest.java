/*
 * Unit checks for Playlist and AudioItem, built from playlist(), which makes tracks "t0.wav"
 * upward and uses each name as both file and title. The tests cover the three kinds of comparison,
 * next and previous under each repeat mode and under shuffle, index and uri lookups, and items
 * built from the app's resource arrays, including one sent through a parcel.
 */
package com.mivorio.dev540217.app705188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(String id, int tracks) {
		// Files t0.wav to t<n-1>.wav serve as both files and titles, with empty description and
		// type arrays.
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".wav";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "title");
		return expander.expand(files, files, new String[0], new String[0]).build();
	}

	@Test
	public void comparisonsTellObjectPlaylistAndOrderApart() {
		Playlist a = playlist("Audio1/p", 12), copy = playlist("Audio1/p", 12);
		// Two playlists built alike are separate objects, yet the same playlist in the same order.
		assertTrue(a.isSameObject(a) && !a.isSameObject(copy));
		assertTrue(a.isSamePlaylist(copy) && a.hasSameOrder(copy));
		// A different id is never the same playlist, and null is never the same playlist or order.
		assertFalse(a.isSamePlaylist(playlist("Audio2/p", 12)) || a.isSamePlaylist(null) || a.hasSameOrder(null));
		// Shuffles until the order differs; the copy must still count as the same playlist.
		while (copy.hasSameOrder(a)) {
			copy.shuffle();
		}
		assertTrue(a.isSamePlaylist(copy));
		// A list one track shorter never has the same order.
		assertFalse(a.hasSameOrder(playlist("Audio1/p", 11)));
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		Playlist p = playlist("Audio1/p", 3);
		// On a fresh playlist a manual next lands on index 0, and previous from index 0 fails.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		p.setCurrentIndex(2);
		// With repeat off, completing the last track returns false and the index stays at 2.
		assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: next from 2 goes to 0 and previous from 0 goes back to 2.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 2 when the track completes, but a manual next still moves on,
		// wrapping to 0.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());

		AudioItem current = p.getCurrentItem();
		p.shuffle();
		// Shuffling keeps the same current item object, and after a next the current item is the
		// one at the new current index.
		assertSame(current, p.getCurrentItem());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertSame(p.getItem(p.getCurrentIndex()), p.getCurrentItem());
	}

	@Test
	public void indexChecks() {
		Playlist p = playlist("Audio1/p", 2);
		// A two-track list accepts only indices 0 and 1, and -1 is never current.
		assertFalse(p.isValidIndex(-1) || p.isValidIndex(2) || p.isCurrentIndex(-1));
		assertNull(p.getItem(2));
		p.setCurrentIndex(1);
		assertTrue(p.isCurrentIndex(1) && !p.isCurrentIndex(0));
		assertEquals(1, p.indexOfUri("t1.wav"));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		// Two empty items are never the same track, and neither is an item and null.
		assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()) || AudioItem.isSameTrack(p.getItem(0), null));
	}

	@Test
	public void trackTypesAndExpandabilityComeFromTheArrays() {
		// The expandability check gives true for Audio225348's arrays and false for Audio225363's.
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio225348_track_types, R.array.Audio225348_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio225363_track_types, R.array.Audio225363_track_files));
		Playlist p = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).fromResources(RuntimeEnvironment.getApplication(),
				R.array.Audio225348_track_files, R.array.Audio225348_track_titles, R.array.Audio225348_track_descriptions,
				R.array.Audio225348_track_types).build();
		// Built from Audio225348's arrays: item 0 is an asset with no shareable uri, item 2 is
		// downloadable and not live, and item 3 is a live stream that is shareable and not
		// downloadable.
		assertTrue(p.getItem(0).isAsset() && !p.getItem(0).hasShareableUri());
		assertTrue(p.getItem(2).isDownloadable() && !p.getItem(2).type.isLiveStream());
		assertTrue(p.getItem(3).type.isLiveStream() && !p.getItem(3).isDownloadable() && p.getItem(3).hasShareableUri());

		Parcel parcel = Parcel.obtain();
		// Item 3 sent through a parcel must keep its track identity, live stream type, title and
		// description.
		p.getItem(3).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(back.isSameTrack(p.getItem(3)) && back.type.isLiveStream());
		assertEquals(p.getItem(3).title + "|" + p.getItem(3).description, back.title + "|" + back.description);
	}
}
