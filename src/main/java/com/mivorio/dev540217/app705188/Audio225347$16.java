/*
 * Metadata callback bound to one audio item: loaded metadata goes to Audio225347.showTrackInfo
 * with that item.
 */
package com.mivorio.dev540217.app705188;

final class Audio225347$16 implements MetadataFetchTask.LoadCallback
{
	final Audio225347 audio;
	final AudioItem item;
	
	Audio225347$16(final Audio225347 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadataLoaded(final TrackMetadata info) {
		audio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onMetadataError(final String errorMessage, final int id) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		switch (id) {
		default: {
			break;
		}
		case -3:
		case -1: {
			audio.lastBadHtml = errorMessage;
			break;
		}
	}
	}
}
