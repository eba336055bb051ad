/*
 * Ends a track info request that has no result: it removes the progress dialog of the Audio619371
 * and shows a long toast instead of the info dialog.
 */
package com.lanrimex.banghajimp3offline;

import android.widget.Toast;

final class Audio619371_MissingItemRunnable implements Runnable {
    final Audio619371 owner;

    Audio619371_MissingItemRunnable(Audio619371 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio619371.Dialogs.GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
