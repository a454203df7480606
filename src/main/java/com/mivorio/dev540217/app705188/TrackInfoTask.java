package com.mivorio.dev540217.app705188;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (stream status, asset tags, remote tags): the type of the screens' task
 * field, which they cancel when dialog 3 is cancelled or the screen is destroyed.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
