/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class Audio225363$19 implements Runnable {
    final Audio225363 activity;
    
    Audio225363$19(final Audio225363 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
