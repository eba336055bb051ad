/*
 * Answers network questions through ConnectivityManager. It gets its Context by reflection instead
 * of from callers, so the static methods take no argument.
 */
package com.lanrimex.banghajimp3offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the network may be used, asked of the system's connectivity service. */
public final class NetworkState {
	private NetworkState() {
	}

	/** True when a network is up. */
	public static boolean isConnected() {
		// With no application context, for instance when reflection fails, the network counts as
		// down.
		Context context = application();
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no default network exists, which also reads as not
		// connected.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** A file already in the cache may always be used, with or without a network. */
	public static boolean isAvailable() {
		return true;
	}

	/** Queued downloads may start while a network is up. */
	public static boolean isQueuedDownloadAllowed() {
		return isConnected();
	}

	/** The running application, which every component of the app shares. */
	@SuppressLint("PrivateApi")
	static Context application() {
		try {
			// Calls the static currentApplication of the framework's ActivityThread. Any
			// reflective failure yields null.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
