/*
 * Ends a failed track-info fetch on its owner activity: it removes the managed
 * DIALOG_TRACK_INFO_PROGRESS dialog and shows a long failure toast.
 */
package com.lanrimex.banghajimp3offline;

import android.widget.Toast;

final class MissingItemRunnable implements Runnable {
    final Audio619374 owner;

    MissingItemRunnable(Audio619374 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio619374.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
