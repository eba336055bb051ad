package com.lanrimex.banghajimp3offline;

import android.os.AsyncTask;

/** A track-info lookup off the main thread; its result reaches its listener on the main thread. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
