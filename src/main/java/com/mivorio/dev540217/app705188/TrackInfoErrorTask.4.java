/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * in a long toast.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio225378 activity;

	TrackInfoErrorTask(final Audio225378 activity) {
		this.activity = activity;
	}

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
