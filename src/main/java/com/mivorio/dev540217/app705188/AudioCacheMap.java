/*
 * Holds per-URI cache records and implements CacheClient, so download code can query and update
 * them, with the listener told of every state change. Readers such as getCacheItem never add
 * entries and fall back to CacheItem.empty(); every setter goes through itemFor, which creates the
 * record on first use. The same fields travel two ways: writeTo/readFrom for the private cache
 * file used by the loader and saver services, and writeToParcel/CREATOR for intents. Each pair
 * must read fields in the order they were written.
 */
package com.mivorio.dev540217.app705188;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev540217.app705188.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: CacheItems by URI. Synchronized, because the screens' sync tasks use
 * it off the main thread. Files are downloaded to one folder on external storage. The status
 * listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements CacheClient, Parcelable {
	/**
	 * Stands for "no map"; never changed.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * readFrom throws for any file whose leading int differs from this value.
	 */
	private static final int FILE_VERSION = 1;

	/**
	 * Insertion order is kept, so writeTo and writeToParcel emit items in the order they were
	 * first added, and reading rebuilds that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Its callers are the synchronized setters, or readFrom and CREATOR on a map no other thread
	 * has yet. An unknown URI gets a blank CacheItem stored under it.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getCacheItem(String uri) {
		final CacheItem item = items.get(uri);
		// Returning a placeholder instead of null lets getItemStatus, getItemPath and getItemName
		// read fields without a check.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev540217.app705188/cache").getPath();
	}

	@Override
	public synchronized boolean isInCache(String uri) {
		// True for any URI with a record, even one still downloading; isCached also requires the
		// saved flag.
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		final CacheItem item = items.get(uri);
		return item != null && item.saved;
	}

	@Override
	public synchronized CacheState getItemStatus(String uri) {
		return getCacheItem(uri).state;
	}

	@Override
	public synchronized String getItemPath(String uri) {
		return getCacheItem(uri).path;
	}

	@Override
	public synchronized String getItemName(String uri) {
		// Takes the last path segment, e.g. a path ending in /cache/abc_song.mp3 gives
		// abc_song.mp3.
		return new File(getCacheItem(uri).path).getName();
	}

	@Override
	public synchronized void setItemProgress(String uri, int progress) {
		itemFor(uri).progress = progress;
	}

	@Override
	public synchronized void setItemStatusAndProgress(String uri, int progress, CacheState newStatus) {
		// Progress is set before setItemStatus fires the listener, so a listener that reads the
		// item back sees both new values.
		itemFor(uri).progress = progress;
		setItemStatus(uri, newStatus);
	}

	@Override
	public synchronized void setItemStatus(String uri, CacheState newStatus) {
		// The listener runs on the calling thread while the lock is held, on every call, even when
		// the state is unchanged.
		itemFor(uri).state = newStatus;
		if (listener != null)
			listener.onStatusChanged(uri, newStatus);
	}

	@Override
	public synchronized void setItemPath(String uri, String path) {
		itemFor(uri).path = path;
	}

	@Override
	public synchronized void setItemSaved(String uri, boolean saved) {
		itemFor(uri).saved = saved;
	}

	/**
	 * The file is named after the URL, prefixed with the URI's hash so that equal names from
	 * different URIs do not collide.
	 */
	@Override
	public String createItemPath(String uri) {
		// For example, a URI ending in /song.mp3 gives the hex of uri.hashCode(), then
		// "_song.mp3", inside getCacheDirectory(). It needs no lock because it touches no map
		// state.
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
	}

	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * The cache file format: a version, the item count, then each item's URI, path, progress,
	 * saved flag and state name.
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeBoolean(item.saved);
			out.writeUTF(item.state.name());
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		// A mismatch surfaces as IOException, which the loader turns into its ERROR broadcast.
		if (in.readInt() != FILE_VERSION)
			throw new IOException("Unknown cache file version.");
		final AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count reads no items. A URI repeated in the file reuses one record
		// through itemFor, so its last values win.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = map.itemFor(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.saved = in.readBoolean();
			// States are stored by name, so reordering CacheState constants keeps old files
			// readable, while renaming one makes valueOf throw.
			item.state = CacheState.valueOf(in.readUTF());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Unlike writeTo, there is no version int; CREATOR reads exactly these fields in this
		// order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			// The flag is written as 1 or 0 and read back as "not zero".
			dest.writeInt(item.saved ? 1 : 0);
			dest.writeString(item.state.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				final CacheItem item = map.itemFor(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				item.saved = in.readInt() != 0;
				item.state = CacheState.valueOf(in.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
