package com.lanrimex.banghajimp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens ask it for a banner in their ad layout, and it shows
 * none.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load a banner into the layout; no ad service is here, so the layout stays empty. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/** Would restart the ad service when a screen comes back; nothing to restart. */
	public static void reset() {
	}
}
