package com.lanrimex.banghajimp3offline;

import android.widget.Toast;

/**
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
final class AudioInfoErrorRunnable implements Runnable {
	
	final Audio619368 owner;
	
	AudioInfoErrorRunnable(Audio619368 owner_) {
		owner = owner_;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
