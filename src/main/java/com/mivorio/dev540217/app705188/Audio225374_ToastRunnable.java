package com.mivorio.dev540217.app705188;

import android.widget.Toast;

/**
 * Class helps load metadata asynchronously and update screen
 * @see #run()
 */
final class Audio225374_ToastRunnable implements Runnable {
	/**
	 * Removes dialog 3 and shows a long toast saying the track info could not be loaded.
	 */
	final Audio225374 activity;
	
	/*
	 * Constructor	
	 */
	Audio225374_ToastRunnable(Audio225374 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		
		// Toast needs a thread with a Looper, so run this on the UI thread.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
