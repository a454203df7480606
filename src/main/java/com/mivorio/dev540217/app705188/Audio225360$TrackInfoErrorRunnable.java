/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the activity as the toast's context.
 */
package com.mivorio.dev540217.app705188;

import android.widget.Toast;

final class Audio225360$TrackInfoErrorRunnable implements Runnable
{
    final Audio225360 audio225360;

    Audio225360$TrackInfoErrorRunnable(Audio225360 audio)
    {
        audio225360 = audio;
    }

    @Override
    public final void run()
    {
    	audio225360.removeDialog(3);
		Toast.makeText(audio225360, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
