/*
 * Groups states for loading, saving and expanding, each with its outcomes, plus UNKNOWN.
 */
package com.lanrimex.banghajimp3offline;

/** What a playlist manager is doing, or last did; stored in its preferences by name. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, SAVING, SAVED, ERROR_SAVING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING
}
