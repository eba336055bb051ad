package com.lanrimex.banghajimp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/** Reads colours and resources held by theme attributes. */
public final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** The colour the context's theme holds in attr; 0 when unset. */
	public static int resolveColor(Context context, int attr) {
		return color(context.getTheme(), attr, 0);
	}

	/** The resource id the context's theme holds in attr; 0 when unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A theme made of the style themeRes alone. */
	public static Resources.Theme getTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The title (foreground) colour of a toolbar theme. */
	public static int getTitleColor(Resources.Theme theme) {
		return color(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	/** The colour of the indicators that are off, taken from the theme's accent. */
	public static int getAccentColor(Resources.Theme theme, int fallback) {
		return color(theme, R.attr.colorAccent, fallback);
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return fallback;
		}
		if (value.resourceId != 0) {
			return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
		}
		return value.data;
	}
}
