package com.lanrimex.banghajimp3offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio619374's jobs, and its own listener for a failed live-stream lookup. */
@RunWith(RobolectricTestRunner.class)
public class Audio619374Test extends ScreenJobs<Audio619374> {
	@Override
	Class<Audio619374> type() {
		return Audio619374.class;
	}

	@Override
	String[] firstTrack() {
		return new String[] {"First Tone", "Lanrimex Studio", "2021", "Second Tone"};
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailsEndsTheLookupWithAToast() throws Exception {
		aFailedLiveLookupEndsWithAToast(() -> activity.trackInfoTask == null && activity.gettingTrackInfo == null);
	}
}
