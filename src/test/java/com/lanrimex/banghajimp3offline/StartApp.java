/*
 * Drives the app under Robolectric from one JUnit test, which asserts nothing. It calls Host.start
 * and sets up MainActivity. If the screen property is set, it clicks each matching launcher row
 * and builds the activity that the first resulting intent names. It then prints every visible,
 * non-empty TextView and draws the window into a PNG. The run fails only when no row matches.
 */
package com.lanrimex.banghajimp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in Robolectric, its host here. It starts the
 * remote server stand-in and the launcher, opens the screen named by -Dscreen (a launcher title or
 * class name) when one is given, prints what is on screen and saves a PNG of it (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.start();
		Activity shown = Robolectric.setupActivity(MainActivity.class);
		String screen = System.getProperty("screen", "");
		if (screen.length() > 0) {
			ListView list = (ListView) shown.findViewById(R.id.list);
			// Forces the ListView to create its row views, so performItemClick below has rows to
			// click.
			shadowOf(list).populateItems();
			String[] classes = shown.getResources().getStringArray(R.array.launcher_classes);
			for (int i = 0; i < classes.length; i++) {
				// Row i is matched both by its class in launcher_classes and by its adapter item,
				// so both lists must stay in the same order. Every match is clicked, but only the
				// first intent started is used.
				if (classes[i].endsWith(screen) || screen.equals(list.getAdapter().getItem(i))) {
					shadowOf(list).performItemClick(i);
				}
			}
			Intent intent = shadowOf(shown).getNextStartedActivity();
			if (intent == null) {
				throw new IllegalArgumentException("No screen named " + screen);
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type =
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			shown = Robolectric.buildActivity(type, intent).setup().get();
		}
		Host.settle(3000);
		View root = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
		print(root);
		// The bitmap takes the decor view's laid-out size, which the w360dp-h720dp qualifiers set;
		// a width or height of 0 would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved target/screen.png");
	}

	/**
	 * Walks depth-first and returns before the children of any view that is not VISIBLE, so hidden
	 * subtrees print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
