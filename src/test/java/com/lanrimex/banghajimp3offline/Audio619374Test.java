package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
		assertTrue(screen.waitForRows(6));
		screen.service.getPlaylist().getItem(live()).uri = "http://localhost:1/stream";
		screen.contextMenu(R.string.audio_context_menu_track_info, live());
		assertTrue(Host.until(() -> activity.getString(R.string.unable_to_get_track_info)
				.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertNull(activity.trackInfoTask);
		assertNull(activity.gettingTrackInfo);
	}
}
