/*
 * Checks the launcher and the way back to it. The first test starts MainActivity, compares its
 * list adapter with the five screen titles in order, and taps one row. The second opens one player
 * screen through Screen and presses its home button. Both read the Intent that would be started
 * from Robolectric's shadow instead of running the next activity.
 */
package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheFiveScreensAndOpensTheOneTapped() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.list);
		String[] titles = {
				activity.getString(R.string.Audio619368_activity_title),
				activity.getString(R.string.Audio619371_activity_title),
				activity.getString(R.string.Audio619374_activity_title),
				activity.getString(R.string.Audio619378_activity_title),
				activity.getString(R.string.Audio619379_activity_title)};
		// The count is checked first, so an extra or missing screen fails here before any title is
		// compared by index.
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list.getAdapter().getItem(i));
		}
		// The row views must be built before performItemClick can tap one. Position 3 is the
		// fourth title, so the started component must be Audio619378.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(3);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.lanrimex.banghajimp3offline.Audio619378", started.getComponent().getClassName());
	}

	@Test
	public void upFromAScreenReturnsToTheLauncher() throws Exception {
		Host.start();
		Screen<Audio619379> screen = new Screen<Audio619379>(Audio619379.class);
		// DISPLAY_HOME_AS_UP is one bit of the display options, so the mask test passes whatever
		// other options are also set.
		assertTrue((screen.activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		screen.menu(android.R.id.home);
		Intent up = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.activity.isFinishing());
		screen.close();
	}
}
