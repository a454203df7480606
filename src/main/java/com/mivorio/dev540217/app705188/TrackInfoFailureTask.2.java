/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoFailureTask
implements Runnable
{
	final Audio225369 owner;

	TrackInfoFailureTask(final Audio225369 activity)
	{
		owner = activity;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
