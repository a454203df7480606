/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio225379 owner;

    AudioTrackInfoErrorRunnable(final Audio225379 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
