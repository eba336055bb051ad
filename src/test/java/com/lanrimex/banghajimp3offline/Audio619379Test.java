package com.lanrimex.banghajimp3offline;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio619379's jobs. */
@RunWith(RobolectricTestRunner.class)
public class Audio619379Test extends ScreenJobs<Audio619379> {
	@Override
	Class<Audio619379> type() {
		return Audio619379.class;
	}

	@Override
	String[] firstTrack() {
		return new String[] {"First Tone", "Lanrimex Studio", "2021", "Second Tone"};
	}
}
