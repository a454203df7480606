/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
  final Audio225373 owner;

  TrackInfoFailure(Audio225373 activity) {
    owner = activity;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
