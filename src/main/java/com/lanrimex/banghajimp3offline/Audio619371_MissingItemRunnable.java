package com.lanrimex.banghajimp3offline;

import android.widget.Toast;

final class Audio619371_MissingItemRunnable implements Runnable {
    final Audio619371 owner;

    Audio619371_MissingItemRunnable(Audio619371 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
