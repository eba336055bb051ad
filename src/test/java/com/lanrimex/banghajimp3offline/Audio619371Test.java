/*
 * Runs the shared ScreenJobs checks on Audio619371 with its first-track values. It overrides
 * showsFileTags to return false.
 */
package com.lanrimex.banghajimp3offline;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio619371's jobs; its file info shows the title and description only, as its code does. */
@RunWith(RobolectricTestRunner.class)
public class Audio619371Test extends ScreenJobs<Audio619371> {
	@Override
	Class<Audio619371> type() {
		return Audio619371.class;
	}

	@Override
	String[] firstTrack() {
		return new String[] {"First Tone", "Lanrimex Studio", "2021", "Second Tone"};
	}

	@Override
	boolean showsFileTags() {
		return false;
	}
}
