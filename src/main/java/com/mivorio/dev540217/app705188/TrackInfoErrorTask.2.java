/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(Audio225356 owner) {
		this.owner = owner;
	}
    final Audio225356 owner;
	
	@Override
	public final void run () {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
