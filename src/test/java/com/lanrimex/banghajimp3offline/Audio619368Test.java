/*
 * Runs the shared ScreenJobs checks on Audio619368. It supplies the screen class, the expected
 * first-track values and a bundled count of 3.
 */
package com.lanrimex.banghajimp3offline;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio619368's jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio619368Test extends ScreenJobs<Audio619368> {
	@Override
	Class<Audio619368> type() {
		return Audio619368.class;
	}

	@Override
	String[] firstTrack() {
		return new String[] {"Morning Tone", "Lanrimex Studio", "2021", "Evening Tone"};
	}

	@Override
	int bundled() {
		return 3;
	}
}
