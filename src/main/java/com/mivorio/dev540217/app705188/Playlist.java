/*
 * Holds an ordered list of AudioItem with a cursor, currentIndex, that next(), previous() and
 * shuffle() move according to repeatMode; AudioService reads it as tracks end. Only the nested
 * classes fill the list: PlaylistExpander collects tracks and copies its fields into a new
 * Playlist in build(), while PlaylistLoader round-trips every plain field and every item through a
 * JSON file by reflection. The loader uses field names as JSON keys, so renaming or retyping a
 * field changes the file format and drops that value from files saved earlier.
 */
package com.mivorio.dev540217.app705188;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks a screen shows and plays, with the current track, the play modes and the metadata
 * the playlist was built with. Screens build it with a {@link PlaylistExpander}, or have their
 * playlist manager expand it in the background and keep it with a {@link PlaylistLoader}.
 */
public class Playlist {

	/**
	 * Saved by name(), so renaming a constant makes older files fail to load.
	 */
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves to its next track: a user's request, or the end of the track. */
	enum AdvanceReason { MANUAL, COMPLETED }

	/** Where the playlist came from. */
	enum PlaylistSource { AUTOMATIC }

	/**
	 * Of type ArrayList, so the reflective loader skips it as a plain field and writes it
	 * separately under "items".
	 */
	private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

	/** The id the screen gave, "AudioNNNNNN/playlist_...", like a path under the assets. */
	String id;
	String title;
	/** The asset folder of the playlist's asset tracks: the part of the id before its last '/'. */
	String folder;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Saved and loaded with the other plain fields.
	 */
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** -1 when no track is current. */
	int currentIndex = -1;
	int position;

	// Metadata the managers carry from the playlist they expand to the expanded one.
	String description, author, artist, imageUrl, link, album, genre, category, copyright;
	String ownerClassName, ownerId, extra;
	long createdAt, modifiedAt, lastPlayedAt, nextTrackStartAt;
	String fileId, titleKey;
	boolean flag;
	int maxItems;
	String titleSuffix, descriptionSuffix;
	String sourceUrl, baseUrl, sourceKey, sourceTag;
	int downloadTimeoutSeconds, downloadQuotaMb;
	String downloadDirectory;
	boolean shouldDeleteExistingDownloads;
	String mRedirectMapper, mMediaFileMapper, mWebsiteMapper, mSnippetMapper;

	/**
	 * Tells whether a screen's playlist is expanded by its playlist manager in the background (and
	 * then kept in a file for a day) instead of being built at once: true when a track is a remote
	 * file.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		// The two arrays are matched by index; a file with no type entry gets a null type.
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(trackTypesResId);
		final String[] files = resources.getStringArray(trackFilesResId);
		for (int i = 0; i < files.length; i++) {
			// Example: types {"x"} and files {"a", "b"} check "a" with "x" and "b" with null. One
			// REMOTE track is enough to return true.
			if (AudioItem.TrackType.of(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.REMOTE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called by the screens before they compare their playlist with the player's. Nothing needs
	 * preparing: the comparisons read the playlists as they are.
	 */
	static void prepare() {
	}

	int size() {
		return items.size();
	}

	/** @return The item at the index, or null if there is none. */
	AudioItem getItem(int index) {
		// Returns null for -1 too, so getCurrentItem() is null while no track is current.
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// There is no range check; an invalid index makes getCurrentItem() return null until a
		// valid one is set.
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** @return The uri of the item at the index, the key of its entry in the download cache. */
	String getUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** @return The index of this very item object, or -1. */
	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/** @return The index of the first item with the uri, or -1. */
	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing, so the result is -1. With duplicate uris the lowest
			// index wins.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		// -1 or any out-of-range index is never current.
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Moves to the next track. At the end of the list it wraps round unless repeat is off. When a
	 * track has completed with repeat one track, the same track stays current.
	 * @return False if there is no next track (the current index is then unchanged).
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// After a completion with ONE_TRACK, the index stays so the same track replays. A manual
		// skip, or an invalid current index, falls through to a normal advance.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// From -1 this gives 0, so the first next() starts at the top of the list.
		int index = currentIndex + 1;
		// Example: 3 tracks, current 2, gives index 3; with OFF it returns false, otherwise it
		// wraps to 0.
		if (index >= items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			index = 0;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Moves to the previous track, wrapping round to the last one unless repeat is off.
	 * @return False if there is no previous track (the current index is then unchanged).
	 */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// From 0, or from -1, the index drops below 0 and either wraps to the last track or fails
		// when repeat is off.
		int index = currentIndex - 1;
		if (index < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			index = items.size() - 1;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Puts the items in a new random order; the current item stays current. The earlier order is
	 * not kept.
	 */
	void shuffle() {
		final AudioItem current = getCurrentItem();
		// Uses Collections' default random source, so each call gives a different order.
		Collections.shuffle(items);
		// With no current item the index is left as it was, for example -1.
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/** @return True if the other playlist is this very object. */
	boolean isSameObject(Playlist other) {
		return other == this;
	}

	/**
	 * @return True if the other playlist is the same playlist, also as another object (a copy
	 * loaded, expanded or held by the player): it has the same id.
	 */
	boolean isSamePlaylist(Playlist other) {
		// Two distinct playlists with null ids are never the same playlist; two with equal ids
		// always are.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** @return True if the other playlist has the same tracks in the same order. */
	boolean hasSameOrder(Playlist other) {
		// The size check comes first, so the loop can index both lists safely.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist: a screen from its four resource arrays, a playlist manager from the
	 * arrays' strings, copying the metadata of the playlist it expands. Fields set before or after
	 * the tracks are added all go into the playlist {@link #build()} makes.
	 */
	static class PlaylistExpander {
		/**
		 * These fields mirror Playlist's and are copied one-to-one by build(); they can be set
		 * before or after expand().
		 */
		String id;
		String title;
		String ownerClassName;
		PlaylistSource source;
		RepeatMode repeatMode = RepeatMode.OFF;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		int currentIndex = -1;
		int position;

		String description, author, artist, imageUrl, link, album, genre, category, copyright;
		String ownerId, extra;
		long createdAt, modifiedAt, lastPlayedAt, nextTrackStartAt;
		String fileId, titleKey;
		boolean flag;
		int maxItems;
		String titleSuffix, descriptionSuffix;
		String sourceUrl, baseUrl, sourceKey, sourceTag;
		int downloadTimeoutSeconds, downloadQuotaMb;
		String downloadDirectory;
		boolean shouldDeleteExistingDownloads;
		String mRedirectMapper, mMediaFileMapper, mWebsiteMapper, mSnippetMapper;

		/**
		 * Every expand() call appends, so calling it twice doubles the tracks.
		 */
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so another thread can poll progress and cancel while expand() runs.
		 */
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;

		/** An empty expander, for a screen. */
		PlaylistExpander(Context context) {
		}

		/** An expander for the playlist with this id and title, for a playlist manager. */
		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of a screen's four string arrays, given by their resource ids. */
		PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			final Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track for each file, with the title, description and track type token at the
		 * same index (null where an array is shorter). Stops early when cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			// cancel() is checked before each track; tracks already added are kept, and finished
			// still becomes true.
			for (int i = 0; i < files.length && !cancelled; i++) {
				final String type = at(trackTypes, i);
				// Missing titles, descriptions or type tokens arrive as null.
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.of(type, files[i])));
			}
			running = false;
			finished = true;
			return this;
		}

		private static String at(String[] strings, int index) {
			return index < strings.length ? strings[index] : null;
		}

		Playlist build() {
			final Playlist p = new Playlist();
			// The built playlist gets its own list, so later expansions do not change it; the item
			// objects themselves are shared.
			p.items.addAll(items);
			p.id = id;
			p.title = title;
			// Example: id "music/list_a" gives folder "music". An id with no '/', or with '/' only
			// at index 0, gives "".
			p.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
			p.ownerClassName = ownerClassName;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			// The default -1 leaves the built playlist with no current track.
			p.currentIndex = currentIndex;
			p.position = position;
			p.description = description; p.author = author; p.artist = artist; p.imageUrl = imageUrl; p.link = link;
			p.album = album; p.genre = genre; p.category = category; p.copyright = copyright;
			p.ownerId = ownerId; p.extra = extra;
			p.createdAt = createdAt; p.modifiedAt = modifiedAt; p.lastPlayedAt = lastPlayedAt; p.nextTrackStartAt = nextTrackStartAt;
			p.fileId = fileId; p.titleKey = titleKey; p.flag = flag;
			p.maxItems = maxItems; p.titleSuffix = titleSuffix; p.descriptionSuffix = descriptionSuffix;
			p.sourceUrl = sourceUrl; p.baseUrl = baseUrl; p.sourceKey = sourceKey; p.sourceTag = sourceTag;
			p.downloadTimeoutSeconds = downloadTimeoutSeconds; p.downloadQuotaMb = downloadQuotaMb;
			p.downloadDirectory = downloadDirectory; p.shouldDeleteExistingDownloads = shouldDeleteExistingDownloads;
			p.mRedirectMapper = mRedirectMapper; p.mMediaFileMapper = mMediaFileMapper;
			p.mWebsiteMapper = mWebsiteMapper; p.mSnippetMapper = mSnippetMapper;
			return p;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/** @return True before tracks are added, unless cancelled. */
		boolean isPending() {
			// For example, a fresh expander is pending, one inside expand() is running, and after
			// expand() or cancel() it is neither.
			return !running && !finished && !cancelled;
		}

		boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist file in internal storage (the app's files folder), as JSON:
	 * every plain field of the playlist under its own name, and its items.
	 */
	static class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to cancel the loader. */
		volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was last saved, in milliseconds since the epoch. */
		long timestamp;

		private final Playlist playlist;
		/**
		 * Set only by a successful load(); readPlaylist() returns null until then.
		 */
		private JSONObject json;

		/** A loader that loads a file. */
		PlaylistLoader() {
			this(null);
		}

		/** A loader that saves this playlist. */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, a file that is not a
		 * playlist an IOException.
		 */
		void load(Context context, String filename) throws IOException {
			// A load marks itself RUNNING even if it was cancelled before, and only finish() can
			// set DONE or FAILED afterwards.
			state = LoaderState.RUNNING;
			try {
				final File file = new File(context.getFilesDir(), filename);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = new FileInputStream(file)) {
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				}
				// The timestamp is taken before parsing, so it is set even when the JSON turns out
				// to be invalid.
				timestamp = file.lastModified();
				json = new JSONObject(bytes.toString("UTF-8"));
				finish(LoaderState.DONE);
			}
			catch (IOException | JSONException e) {
				finish(LoaderState.FAILED);
				// A JSONException is wrapped, so callers only have to catch IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** @return The playlist of the loaded file, or null if none was loaded. */
		Playlist readPlaylist(Context context) throws IOException {
			if (json == null) {
				return null;
			}
			try {
				final Playlist p = new Playlist();
				readFields(json, p);
				// A file without an "items" array throws here and is reported as an IOException.
				final JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					// Starts from an empty item, so keys missing from the file leave that item's
					// defaults.
					final AudioItem item = AudioItem.empty();
					readFields(array.getJSONObject(i), item);
					p.items.add(item);
				}
				return p;
			}
			catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor to the file, creating its folder. */
		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				final JSONObject out = new JSONObject();
				writeFields(playlist, out);
				final JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					final JSONObject o = new JSONObject();
					writeFields(item, o);
					array.put(o);
				}
				out.put("items", array);
				final File file = new File(context.getFilesDir(), filename);
				// Creates folders named in the filename, for example "lists" for "lists/a.json".
				file.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(file)) {
					// The file is rewritten whole, replacing any earlier content.
					os.write(out.toString().getBytes("UTF-8"));
				}
				timestamp = file.lastModified();
				finish(LoaderState.DONE);
			}
			catch (IOException | JSONException e) {
				finish(LoaderState.FAILED);
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private void finish(LoaderState end) {
			// CANCELLED is sticky: a load or save that finishes after cancel() does not overwrite
			// it.
			if (state != LoaderState.CANCELLED) {
				state = end;
			}
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/** The instance fields of type String, int, long, boolean or an enum. */
		private static ArrayList<Field> plainFields(Class<?> cls) {
			final ArrayList<Field> fields = new ArrayList<Field>();
			// getDeclaredFields() covers only the class's own fields, not inherited ones.
			// Synthetic fields, such as a compiler-added outer reference, are skipped.
			for (Field f : cls.getDeclaredFields()) {
				final Class<?> t = f.getType();
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()
						&& (t == String.class || t == int.class || t == long.class || t == boolean.class || t.isEnum())) {
					fields.add(f);
				}
			}
			return fields;
		}

		private static void writeFields(Object from, JSONObject to) throws JSONException {
			try {
				for (Field f : plainFields(from.getClass())) {
					final Object value = f.get(from);
					// org.json removes the key when put is given null, so null strings are absent
					// from the file and keep their defaults on read.
					to.put(f.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
				}
			}
			catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static void readFields(JSONObject from, Object to) throws JSONException {
			try {
				for (Field f : plainFields(to.getClass())) {
					final String name = f.getName();
					final Class<?> t = f.getType();
					// Keys absent from the file are skipped, so the field keeps the value set by
					// the new object.
					if (!from.has(name)) {
						continue;
					}
					if (t == int.class) {
						f.setInt(to, from.getInt(name));
					} else if (t == long.class) {
						f.setLong(to, from.getLong(name));
					} else if (t == boolean.class) {
						f.setBoolean(to, from.getBoolean(name));
					} else if (t.isEnum()) {
						// Enums are read by name, matching how writeFields() stores them.
						f.set(to, Enum.valueOf((Class<Enum>) t, from.getString(name)));
					} else {
						// The remaining plain type is String.
						f.set(to, from.getString(name));
					}
				}
			}
			catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
