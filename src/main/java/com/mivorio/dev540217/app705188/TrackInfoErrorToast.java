package com.mivorio.dev540217.app705188;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info
 * could not be retrieved.
 */
final class TrackInfoErrorToast implements Runnable {

	final Audio225358 owner;

	TrackInfoErrorToast(Audio225358 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open behind the message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
