/*
 * On failure, closes dialog 3 and shows a long toast, leaving the activity's track fields
 * unchanged.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio225377 activity;

    TrackInfoErrorRunnable(Audio225377 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
