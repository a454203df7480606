package com.mivorio.dev540217.app705188;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast using the unable_to_get_track_info
 * string.
 */
final class Audio225355$19 implements Runnable {
	final Audio225355 this$0;
	Audio225355$19(final Audio225355 this$0) {
		super();
		this.this$0 = this$0;
	}
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
