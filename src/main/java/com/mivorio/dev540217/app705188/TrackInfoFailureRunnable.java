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
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(
            owner,
            R.string.unable_to_get_track_info,
            1).show();
    }
}
