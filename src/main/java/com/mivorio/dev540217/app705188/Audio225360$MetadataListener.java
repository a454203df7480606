/*
 * Passes each fetched track result to the activity together with the item this listener was made
 * for. From load status reports it keeps the returned HTML only for codes -3 and -1, leaving
 * lastHtml unchanged for any other code.
 */
package com.mivorio.dev540217.app705188;

final class Audio225360$MetadataListener implements MetadataFetchTask.LoadCallback
{
	final Audio225360 audio225360;
	final AudioItem item;
	
	Audio225360$MetadataListener(Audio225360 audio, AudioItem audioItem) 
	{
		audio225360 = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackResult(TrackResult trackResult)
	{
		Audio225360.access$3100(audio225360, item, trackResult);
	}

	@Override
	public final void onLoadStatus(String html, int code)
	{
		switch(code)
		{
		default:
			break;
		case -3:
		case -1:
			audio225360.lastHtml = html;
			break;
		}
	}
}
