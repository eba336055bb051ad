/*
 * Callback that receives a cache item's key and its new CacheState on each transition.
 */
package com.lanrimex.banghajimp3offline;

/** Told of every change of a cache item's state. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
