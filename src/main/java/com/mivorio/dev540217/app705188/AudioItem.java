/*
 * Carries one track's metadata between screens and services by parcelling every field. A track's
 * identity is its uri alone: isSameTrack compares uris and lets a null uri match nothing, which
 * empty() relies on. TrackType.of classifies a track once, and the is* predicates derive what may
 * be cached, shown or shared from that single type.
 */
package com.mivorio.dev540217.app705188;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, made from its entry in a screen's <code>_track_types</code> array
	 * ("stream" for a live stream, "file" for anything else) and its file: a file named by a
	 * URL is a remote file, any other file is an asset in the playlist's folder.
	 */
	enum TrackType {
		ASSET, REMOTE, LIVE_STREAM;

		static TrackType of(String token, String file) {
			if ("stream".equals(token)) {
				return LIVE_STREAM;
			}
			return file != null && file.contains("://") ? REMOTE : ASSET;
		}

		/** Live streams are never downloaded or cached and have no length. */
		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	String title;
	String description;
	String album;
	String artist;
	String year;
	/** An asset path relative to the playlist's folder, or a URL. */
	String uri;
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * @return A placeholder that is the same track as no other item.
	 */
	static AudioItem empty() {
		return new AudioItem(null, null, null, TrackType.ASSET);
	}

	/**
	 * @return True if both items are non-null and name the same track.
	 */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		// A null first item yields false here, and a null second item yields false through the
		// instance method.
		return a != null && a.isSameTrack(b);
	}

	/**
	 * @return True if the other item names the same track (the same non-null uri).
	 */
	boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	/** @return True if the track is a file in the app's assets, under the playlist's folder. */
	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** @return True if the track is a remote file that can be downloaded to the cache. */
	boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	/** @return True if the uri is a web address worth showing and sharing. */
	boolean hasShareableUri() {
		// REMOTE and LIVE_STREAM both count, since only assets hold relative paths.
		return type != TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The first four strings feed the constructor's (uri, title, description, type) arguments
		// in createFromParcel, which Java evaluates left to right, so this order must not change.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
