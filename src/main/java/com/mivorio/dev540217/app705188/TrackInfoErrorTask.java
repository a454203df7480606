/*
 * Runnable that dismisses dialog 3 on the given activity and shows the unable_to_get_track_info
 * string as a long toast, so it must run on the UI thread.
 */
package com.mivorio.dev540217.app705188;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Activity audio;
	
	TrackInfoErrorTask(Activity audioPlayer) {
		audio = audioPlayer;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
