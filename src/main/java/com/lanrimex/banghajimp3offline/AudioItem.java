/*
 * Holds one playlist entry's uri, texts and kind. Whether it is remote comes from the uri alone:
 * an http or https prefix counts as remote, and anything else, including null, counts as an asset.
 * Two items are the same track when their non-null uris are equal, whatever the other fields hold.
 * The parcel writes the fields in a fixed order that CREATOR reads back in that same order.
 */
package com.lanrimex.banghajimp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled in the assets (uri relative to the playlist's folder),
 * a remote file (http uri) or a live stream.
 */
public class AudioItem implements Parcelable {

	/** The kind of track, as the playlist's types array names it. */
	public enum Type {
		FILE("audio"), LIVE_STREAM("live");

		final String typeName;

		Type(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static Type fromName(String name) {
			// Any name other than "live", including null or "audio", gives FILE.
			return LIVE_STREAM.typeName.equals(name) ? LIVE_STREAM : FILE;
		}
	}

	/**
	 * empty() returns this one instance on every call, and its fields are public and writable.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public String genre = "";
	public String uri;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return !isRemote();
	}

	/** Only whole remote files can be downloaded into the cache. */
	public boolean isCacheable() {
		return isRemote() && !type.isLiveStream();
	}

	/** The same track: the same uri. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null on only one side does not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type is written by its enum name, which CREATOR turns back with Type.valueOf, not by
		// typeName.
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
