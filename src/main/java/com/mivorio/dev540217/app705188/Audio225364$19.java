/*
 * Reports on the Audio225364 activity, through a long toast, that track info could not be
 * obtained.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class Audio225364$19
	implements Runnable
{

	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the message appears.
		this$0.removeDialog(3);
		// The outer Audio225364 serves as the Context for the toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio225364 this$0;

	Audio225364$19(Audio225364 audio225364)
	{
		super();
		this$0 = audio225364;
	}
}
