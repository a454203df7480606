/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio225368 owner;

	TrackInfoErrorRunnable(Audio225368 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
