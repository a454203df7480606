/*
 * Passes a metadata fetch result, with the activity and item fixed at construction, to
 * Audio225369.access$3100; for error codes -3 and -1 it stores the message in lastBadHtml, and it
 * ignores other codes.
 */
package com.mivorio.dev540217.app705188;

final class AudioLoadCallback
implements MetadataFetchTask.Listener
{

	AudioLoadCallback(final Audio225369 activity, final AudioItem item)
	{
		currentActivity = activity;
		itemToLoad = item;
	}
	
	@Override
	public final void onError(final String message, final int code)
	{
		switch(code)
		{
			case -3:
			case -1:
				currentActivity.lastBadHtml = message;
			default:
				return;
		}
	}
	@Override
	public final void onTrackResult(final TrackResult tr)
	{
		Audio225369.access$3100(currentActivity, itemToLoad, tr);
	}
	
	final Audio225369 currentActivity;
	
	private final AudioItem itemToLoad;
}
