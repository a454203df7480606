/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class Audio225348$19 implements Runnable {
	Audio225348$19(Audio225348 aaudio225348) {
		owner = aaudio225348;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Audio225348 owner;
}
