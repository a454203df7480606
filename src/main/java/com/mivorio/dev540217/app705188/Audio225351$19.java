/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

// Created from Audio225351.java
final class Audio225351$19 implements Runnable {
	
	
	final Audio225351 owner;	
	
	Audio225351$19(final Audio225351 _this) {
		owner = _this;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
