/*
 * Gives every screen the same onCreate sequence. The subclass lays out its view through the
 * abstract hook. The support toolbar is then hidden if the subclass turns it off. The Up arrow
 * shows only when isParentReachable() is true and at least one parent class name is given.
 * Pressing Up starts the first named parent with clear-top and single-top flags, so an instance
 * already in the task is brought forward instead of stacked, and finishes this screen. The other
 * hooks return defaults for subclasses to override.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it lays out the screen through the {@link #setContentView()} hook, sets up
 * the toolbar and returns Up to the parent that {@link #getParentClassNamesArray()} names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells which theme style the app uses. */
	public static class ThemeHelper {
		public ThemeHelper() {
		}

		public boolean isThemeStyle(Context context, String style) {
			return context.getString(R.string.app_theme_style).equals(style);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the action bar is read, so whatever the subclass sets up in its layout hook
		// is in place when the toolbar is configured.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] parents = getParentClassNamesArray();
		// Only the home item is handled here, and only under the same two conditions that showed
		// the arrow in onCreate; every other item goes to the superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
			Intent intent = new Intent();
			intent.setClassName(this, parents[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Lays out the screen; called from onCreate before it returns. */
	protected abstract void setContentView();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** Receives the toolbar's background and title colours; -1 means none. */
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}
}
