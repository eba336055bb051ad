/*
 * Opens Audio619368 with external storage mounted and the Host services running, then waits for
 * its list. It then checks the track info dialog for the row at position 2, whose file has no
 * tags: the title and description show, while artist, year and shoutcast give null.
 */
package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Track info on Audio619368 of a track without tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio619368TrackTest {
	private Screen<Audio619368> screen;
	private Activity activity;

	@Before
	public void open() throws Exception {
		// Host.start runs before the screen opens, so its services, binders and broadcast manager
		// belong to this test's application.
		Host.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = new Screen<Audio619368>(Audio619368.class);
		activity = screen.activity;
		// The list must reach seven rows before any menu is used; otherwise the test fails here.
		assertTrue(screen.waitForRows(7));
	}

	@After
	public void close() {
		screen.close();
	}

	private String dialogText(int id) {
		return Screen.dialogText(id);
	}

	@Test
	public void aTrackWithoutTagsShowsItsTitleAndDescriptionOnly() throws Exception {
		screen.contextMenu(R.string.audio_context_menu_track_info, 2);
		// Waiting on the description text lets the lookup finish before the other fields are read.
		assertTrue(screen.waitForDialogText(R.id.description_text, "without tags"));
		assertEquals("Plain Tone", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.artist_text));
		assertNull(dialogText(R.id.year_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}
}
