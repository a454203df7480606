/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio225367 owner;

TrackInfoFailureRunnable(Audio225367 audio225367) {
        owner = audio225367;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
