/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class Audio225372$19
implements Runnable
{
	final Audio225372 activity;

	Audio225372$19(Audio225372 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
