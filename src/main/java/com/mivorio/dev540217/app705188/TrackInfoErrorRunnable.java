/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio225359 audio;

    TrackInfoErrorRunnable(Audio225359 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
