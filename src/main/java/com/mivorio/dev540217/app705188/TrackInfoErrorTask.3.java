/*
 * Closes the track info progress dialog and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio225357 owner;

	TrackInfoErrorTask(Audio225357 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);// TRACK_INFO_PROGRESS_DIALOG

		final Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}

}
