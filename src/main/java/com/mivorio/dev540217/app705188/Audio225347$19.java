/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class Audio225347$19 implements Runnable
{
	final Audio225347 audio;
	
	Audio225347$19(final Audio225347 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
