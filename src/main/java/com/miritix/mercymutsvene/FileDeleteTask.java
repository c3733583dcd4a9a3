/*
 * Deletes the given paths on an AsyncTask worker thread and hands one combined result to the
 * callback on the main thread; a null callback drops the result.
 */
package com.miritix.mercymutsvene;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths the result is true; a path that cannot be deleted makes it false, even if
		// all the others go.
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// a file that is already gone counts as deleted
			if (!file.delete() && file.exists())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null)
			callback.onDeleteFinished(success);
	}
}
