/*
 * Runs the shared ScreenJobs checks on Audio619378, plus one failed live-stream lookup against a
 * port where nothing listens.
 */
package com.lanrimex.banghajimp3offline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio619378's jobs, and its listener for a failed live-stream lookup. */
@RunWith(RobolectricTestRunner.class)
public class Audio619378Test extends ScreenJobs<Audio619378> {
	@Override
	Class<Audio619378> type() {
		return Audio619378.class;
	}

	@Override
	String[] firstTrack() {
		return new String[] {"First Tone", "Lanrimex Studio", "2021", "Second Tone"};
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailsEndsTheLookupWithAToast() throws Exception {
		// Port 1 on localhost refuses the connection. The lookup must end with lookupTask and
		// trackInfoItem both null.
		aFailedLiveLookupEndsWithAToast("http://localhost:1/stream", () -> activity.lookupTask == null && activity.trackInfoItem == null);
	}
}
