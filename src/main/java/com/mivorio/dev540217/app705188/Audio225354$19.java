/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class ErrorCallback implements Runnable {
	private final Audio225354 activity;

	ErrorCallback(Audio225354 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
