/*
 * Closes the owner's pending dialog and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.lanrimex.banghajimp3offline;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio619378 owner;

    UnableToGetInfoRunnable(final Audio619378 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
