/*
 * A plain mutable holder for a live stream's status fields. empty() returns one shared instance,
 * and callers compare against it by identity to mean no metadata.
 */
package com.lanrimex.banghajimp3offline;

/** The status of a live stream, as its server's status page gives it. */
public class StreamMetadata {
	/**
	 * Every empty() call returns this same object, so any change to its public fields would show
	 * in all of them.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** Non-zero while the stream is on the air. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Defaults to an empty string, not null.
	 */
	String songTitle = "";

	/** The "no metadata" value, told apart by identity. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
