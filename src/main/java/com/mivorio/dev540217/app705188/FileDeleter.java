/*
 * Deletes the given paths on a background thread and passes one boolean to the Callback on the
 * main thread.
 */
package com.mivorio.dev540217.app705188;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean result);
	}

	private final Callback callback;

	public FileDeleter(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// A missing file, or one that cannot be deleted, makes the result false; the remaining
			// paths are still tried.
			if (!new File(path).delete())
				result = false;
		}
		// With no paths at all the result is true.
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread, so the callback can touch views.
		callback.onResult(result);
	}
}
