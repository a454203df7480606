/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio225350 owner;
	TrackInfoFailureTask(Audio225350 owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
			
}
