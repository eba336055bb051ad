/*
 * Only the first path passed to execute is deleted. The listener may be null; otherwise it
 * receives File.delete's result, which is false when nothing was removed.
 */
package com.lanrimex.banghajimp3offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its listener on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onDeleteResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			listener.onDeleteResult(result);
		}
	}
}
