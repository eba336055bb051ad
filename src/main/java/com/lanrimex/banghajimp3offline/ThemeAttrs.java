/*
 * Static helpers that resolve theme attributes to colours or resource ids, build themes from a
 * style, and compute contrast and blended colours. Every colour lookup goes through color(). It
 * resolves the attribute, follows a resource reference to the default colour of its colour state
 * list, and otherwise returns the raw data. When the attribute is absent it returns the fallback
 * the caller gave.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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
		// The true flag resolves references, so resourceId is the final resource and not an
		// intermediate attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A theme made of the style themeRes alone. */
	public static Resources.Theme getTheme(Context context, int themeRes) {
		// The theme starts empty, so only attributes that themeRes and its parents set will
		// resolve.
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

	/** The background (primary) colour that the screen's theme shows with the style themeRes over it. */
	public static int getThemeColor(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying the context's theme first lets attributes that themeRes leaves unset fall back
		// to the screen's values. Passing force=true makes themeRes win wherever both set a value.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		// Returns opaque black when no colorPrimary resolves.
		return color(theme, R.attr.colorPrimary, 0xFF000000);
	}

	/** Black or white, whichever reads better on the colour. */
	public static int getContrastColor(int color) {
		// This weighted RGB sum lies in 0..255. Pure red gives about 76, so the result is white;
		// pure yellow gives about 226, so the result is black.
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 150 ? 0xFF000000 : 0xFFFFFFFF;
	}

	/** The colour half way between the two. */
	public static int blendColors(int first, int second) {
		// Each channel, alpha included, is averaged with integer division, which rounds down: 0x00
		// and 0xFF blend to 0x7F.
		return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2, (Color.red(first) + Color.red(second)) / 2,
				(Color.green(first) + Color.green(second)) / 2, (Color.blue(first) + Color.blue(second)) / 2);
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return fallback;
		}
		// A referenced resource is read as a ColorStateList, so a plain colour resource and a
		// selector both yield one int.
		if (value.resourceId != 0) {
			return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
		}
		// An inline colour literal is held directly in data.
		return value.data;
	}
}
