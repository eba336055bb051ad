/*
 * Finds the app's name resource and turns an id into its string; both methods fall back to
 * R.string.app_name when no usable id (0, or not above 0) is given.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;

/** Facts about the app itself. */
public final class AppInfo {
	private AppInfo() {
	}

	/** The resource id of the app's name (its label), looked up once by each screen. */
	public static int getAppNameResId(Context context) {
		int label = context.getApplicationInfo().labelRes;
		return label != 0 ? label : R.string.app_name;
	}

	public static String getAppName(Context context, int appNameResId) {
		return context.getString(appNameResId > 0 ? appNameResId : R.string.app_name);
	}
}
