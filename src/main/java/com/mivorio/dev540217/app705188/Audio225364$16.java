/*
 * Receives metadata-fetch results for the AudioItem captured at construction, passing loaded
 * metadata with that item to Audio225364.access$3100 and keeping some error messages.
 */
package com.mivorio.dev540217.app705188;

final class Audio225364$16
	implements MetadataFetchTask.LoadCallback
{

	@Override
	public final void onTrackMetadataLoaded(TrackMetadata trackmetadata)
	{
		Audio225364.access$3100(this$0, val$item, trackmetadata);
	}

	@Override
	public final void onMetadataError(String s, int i)
	{
		// Only codes -3 and -1 store the message in lastError; any other code is ignored and
		// leaves lastError unchanged.
		switch (i)
		{
		default:
			break;

		case -3: 
		case -1: 
			this$0.lastError = s;
			break;
		}
	}

	final Audio225364 this$0;
	final AudioItem val$item;

	Audio225364$16(Audio225364 audio225364, AudioItem audioitem)
	{
		super();
		this$0 = audio225364;
		val$item = audioitem;
	}
}
