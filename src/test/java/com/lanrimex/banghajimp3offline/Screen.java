/*
 * Wraps one player activity for a test. The constructor fetches the AudioService from Host and
 * builds the activity through its full setup. The helpers find views, tap rows, press menus, and
 * poll with Host.until until the list, the service state or a dialog reaches the wanted value.
 * close must run the pause, stop and destroy steps before another Screen is opened on the same
 * type.
 */
package com.lanrimex.banghajimp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Drives one player screen in the host as a user would: its list, buttons, menus and dialogs. */
final class Screen<T extends Activity> {
	final ActivityController<T> controller;
	final T activity;
	final AudioService service;

	Screen(Class<T> type) throws Exception {
		// Kept so tests can check playback on the service itself, not only through the screen's
		// views.
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(type).setup();
		activity = controller.get();
	}

	void close() {
		controller.pause().stop().destroy();
	}

	RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	boolean waitForRows(final int count) throws Exception {
		return Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter is null until the screen sets one, so it is checked first. The count
				// must match exactly; for example a screen with two bundled tracks waits for six
				// rows.
				return list().getAdapter() != null && list().getAdapter().getItemCount() == count;
			}
		}, 10000);
	}

	boolean waitFor(final AudioService.PlaybackState state) throws Exception {
		return Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.getState() == state;
			}
		}, 5000);
	}

	/** The text of a view in the dialog showing now; null when it is hidden or absent. */
	static String dialogText(int viewId) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing count, so a dismissed one left in Robolectric's list
			// gives null. The first visible TextView with that id wins.
			View view = dialog.isShowing() ? dialog.findViewById(viewId) : null;
			if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
				return ((TextView) view).getText().toString();
			}
		}
		return null;
	}

	/** Waits until a dialog shows the text in that view. */
	boolean waitForDialogText(final int viewId, final String text) throws Exception {
		return Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String shown = dialogText(viewId);
				return shown != null && shown.contains(text);
			}
		}, 10000);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	View row(int position) {
		RecyclerView list = list();
		// The list is laid out at 480 by 4000 pixels so its rows are bound. A position with no
		// bound row gives a null holder and a NullPointerException.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	void tapRow(int position) {
		row(position).performClick();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	/** The entry titled titleRes of the row's context menu, as the screen builds it; null if none. */
	MenuItem contextItem(int titleRes, int position) {
		// The menu is filled by the row's own context-menu code, so an entry the screen leaves out
		// for that row is not found and null is returned.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Picks the entry titled titleRes of the row's context menu. */
	void contextMenu(int titleRes, int position) {
		// Robolectric prepares a managed dialog only when it creates it (Android does on every
		// showDialog), so a closed info dialog is removed for the next one to be prepared.
		activity.removeDialog(2);
		activity.onContextItemSelected(contextItem(titleRes, position));
	}
}
